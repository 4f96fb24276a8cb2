/*
 * Downloads a list of files by splitting each into byte-range pieces that up to five worker
 * threads fetch at once with HTTP Range requests, keeping progress in SQLite so a later run can
 * resume. run prepares a Looper, reconciles stored piece rows with the requested files, creates
 * pieces for new files, queues every piece and then loops. addDownloadThreads starts the workers;
 * each writes into a shared .mtd file and posts progress or errors to InnerDownloadHandler. The
 * handler runs on this thread, updates counters and rows, checks the md5 once all of a file's
 * pieces are done, and starts queued pieces. Progress, completion and errors reach
 * SelfDownloadService as startService intents.
 */
package com.velverel.plugin.coz2.DownloadService;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.channels.FileLock;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class SelfDownloadThread extends Thread {
	
	/**
	 * Target piece length in bytes; the split loop in run decides how the remainder is handled.
	 */
	static private int normalParticleSize = 1024 * 1024; //1M
	/**
	 * Suffix of the file the pieces are written into; it is renamed to the plain name after the
	 * md5 check.
	 */
	static private String fileTmpSuffix = ".mtd";
	/**
	 * Cap on concurrent InnerDownloadThreads, counted by currentDownloadThreads.
	 */
	static private int maxDownloadThreads = 5;
		
	private static final int MSG_UPDATE = 1001;
	private static final int MSG_ERROR = 1002;

	private List<DownloaderFile> mDownloadFiles = null;
	/**
	 * Every piece of every requested file, finished or not; the handler looks up pieces here.
	 */
	private List<SelfDownloadModel> mDownloadTasks = null;
	private Queue<SelfDownloadModel> mDownloadQueues = null;
	private SelfDownloadDAO mDAO;
	/**
	 * Changed only on the looper thread: raised when a worker starts and lowered by the handler
	 * when a piece completes.
	 */
	private int currentDownloadThreads;
	private int _totalSize;
	/**
	 * Finished bytes over all pieces; run sets it from stored rows and each applied progress
	 * message raises it.
	 */
	private int _downloadSize;
	
	// Read and written from the service's thread and the piece threads as well.
	private volatile Handler mHandler;
	/**
	 * The single end flag: set once by onError, then read by the handler and by every worker loop.
	 */
	private volatile boolean stopped;
	/**
	 * Set just before Looper.loop so that onError knows there is a loop to quit.
	 */
	private boolean looping;
	/**
	 * Marks a stop requested through stopThread, so that no error intent goes back to the service.
	 */
	private volatile boolean stopByService;
	
    private Context applicationContext;
	
    public SelfDownloadThread(Context context, List<DownloaderFile> files) {
    	
    	currentDownloadThreads = 0;
    	applicationContext = context.getApplicationContext();
    	mDownloadFiles = files;
       	mDAO = new SelfDownloadDAO(applicationContext);
       	stopped = false;
       	looping = false;
       	stopByService = false;
    }
    
    /**
     * May be called from another thread. The error goes through the handler so that onError runs
     * on the looper thread; stopByService stops onError from sending an error intent back to the
     * service. Before run has made the handler, run takes the stop once it has.
     */
    public void stopThread()
    {
    	if (stopped == false && stopByService == false) {
    		stopByService = true;
    		if (mHandler != null) {
    			Message.obtain(mHandler, MSG_ERROR, "Service stopped").sendToTarget();
    		}
    	}
    }
    
    /**
     * Takes effect at most once, because stopped is set first; it ends the loop and, unless the
     * service asked for the stop, sends the reason to the service.
     */
    private void onError(String reason)
    {
    	if (stopped == false) {
    		stopped = true;
    		
    		if (looping) {
    			// myLooper is this download thread's looper, because onError is reached only from
    			// run, addDownloadThreads or the handler, all on that thread.
    			Looper.myLooper().quit();
    		}
    		
    		if (stopByService == false) {
    			Intent intent = new Intent();
    			intent.setClassName(applicationContext.getPackageName(), SelfDownloadService.class.getName());
    			intent.putExtra("EXTRA_ERROR_REASON", reason);
    			intent.setAction("ACTION_DOWNLOAD_ERROR");	        	
    			applicationContext.startService(intent);
    		}
    	}
    }
    
    @Override  
    public void run() {
    	// Must come before InnerDownloadHandler is created later in this method, so that the
    	// handler binds to this thread.
    	Looper.prepare();
    	
    	List<SelfDownloadModel> dbTasks = null;
    	
    	// get from database
    	try {
    		// An exception while opening or reading the database ends the download before any
    		// piece starts.
    		dbTasks = mDAO.selectAllThreads();
    	} catch (Exception e) {
    		onError("full disk maybe");
    		return;
    	}

    	//delete not exist or invalid data
    	List<SelfDownloadModel> hits = new ArrayList<SelfDownloadModel>();
    	
    	// Keyed by file name; if two requested files share a name, the later one wins.
    	HashMap<String, DownloaderFile> requestedFiles = new HashMap<String, DownloaderFile>();
		for (DownloaderFile file : mDownloadFiles) {
			requestedFiles.put(file.getFileName(), file);
		}
		HashMap<String, Integer> deletedFiles = new HashMap<String, Integer>();
		
    	// Rows for files no longer requested, or with a changed md5, are dropped together with
    	// their partial .mtd file. deletedFiles makes sure each file is deleted only once, not once
    	// for every piece row.
    	for (SelfDownloadModel model : dbTasks) {
    		String key = model.getFileName();
    		
    		if (requestedFiles.containsKey(key) == false) {
    			if (deletedFiles.containsKey(key) == false) {
	    		    File f = new File(model.getFileName() + fileTmpSuffix);
	    		    if (f.exists()) {
	    		    	f.delete();
	    		    }
	    		    
	    		    mDAO.deleteThreadByName(model.getFileName());
	    		    deletedFiles.put(key, 1);
    			}
    		} else {
    			DownloaderFile requestedFile = requestedFiles.get(key);
    			// A stored row with the same name but a different md5 belongs to another version,
    			// so its partial file is discarded and the file is treated as new below.
    			if (model.getMd5().equals(requestedFile.getMd5()) == false) {
        			if (deletedFiles.containsKey(key) == false) {
	    		    	File f = new File(model.getFileName() + fileTmpSuffix);
	    		    	if (f.exists()) {
	    		    		f.delete();
	    		    	}
        		    
	    		    	mDAO.deleteThreadByName(model.getFileName());
	    		    	deletedFiles.put(key, 1);
	    			}
    			} else {
    				// Kept rows still lack their DownloaderFile; the merge loop attaches it.
    				hits.add(model);
    			}
    		}
    	}
    	
    	//merge tasks
    	int totalSize = 0;
    	// Sum of the finished bytes of kept rows, so resumed progress starts from what was already
    	// stored.
    	int downloadSize = 0;
    	for (DownloaderFile fileItem : mDownloadFiles) {
    		int fileSize = fileItem.getFileSize();
    		totalSize += fileSize;
    		
    		// A file with no kept rows is new, including one whose rows were just deleted.
    		boolean isNew = true;
    		int finish = 0;
    		
    		for (SelfDownloadModel model : hits) {
    			//hit version
    			if (model.getFileName().equals(fileItem.getFileName())) {
    				isNew = false;
    				
    				finish += model.getFinished();
    				downloadSize += model.getFinished();

    				model.setDownloaderFile(fileItem);
    			}
    		}
    		
    		if (isNew) {
    		    // if is new, allocate pieces task
    			List<SelfDownloadModel> sqlResult = new ArrayList<SelfDownloadModel>();
        		int start = 0;
        		int end = 0;
        		// With 1 MiB pieces, a 2.4 MiB file gives [0,1M) and then [1M,2.4M), because 0.4M
        		// is less than half a piece; a 2.6 MiB file gives three pieces, the last one
        		// [2M,2.6M); a 0.3 MiB file gives one piece; a zero-size file gives none.
        		while (start < fileSize) {
        			end = start + normalParticleSize;
        			// a short remainder is merged into the last piece
        			if ((fileSize - end) < normalParticleSize / 2) {
        				end = fileSize;
        			}
        			SelfDownloadModel thread = new SelfDownloadModel();
        			thread.setMd5(fileItem.getMd5());
        			thread.setStart(start);
        			thread.setEnd(end);
        			thread.setFinished(0);
        			thread.setFileName(fileItem.getFileName());
        			thread.setDownloaderFile(fileItem);
        			hits.add(thread);

        			sqlResult.add(thread);
        			start = end; 
        		}
        		
        		mDAO.insertDownloadThreads(sqlResult);
        		//end merge task
    		} else {	
    			// Every stored piece reports done, so the .mtd content is checked here and nothing
    			// is downloaded for this file.
    			if (finish >= fileSize) {
    				String md5 = DownloaderFile.md5sum(fileItem.getFileName() + fileTmpSuffix);

        			if (md5 == null) {
        				// Rows are deleted and reinserted with finished 0 so the database matches
        				// the reset models, which stay in hits and are downloaded again.
        				mDAO.deleteThreadByName(fileItem.getFileName());
        				// The .mtd file is gone, so its pieces start again from nothing.
        				List<SelfDownloadModel> again = new ArrayList<SelfDownloadModel>();
        				for (SelfDownloadModel model : hits) {
        					if (model.getFileName().equals(fileItem.getFileName())) {
        						downloadSize -= model.getFinished();
        						model.setFinished(0);
        						again.add(model);
        					}
        				}
        				mDAO.insertDownloadThreads(again);
        			} else {
        				// A matching md5 moves the .mtd file onto the final name, replacing any
        				// older file; its pieces stay in hits as finished, so they are queued but
        				// never started.
        				if (md5.equals(fileItem.getMd5())) {
        					File f = new File(fileItem.getFileName());
        					if (f.exists()) {
        						f.delete();
        					}
    			    		
        					new File(fileItem.getFileName() + fileTmpSuffix).renameTo(f);
        				    mDAO.deleteThreadByName(fileItem.getFileName());
        				} else {
        					new File(fileItem.getFileName() + fileTmpSuffix).delete();
        				    mDAO.deleteThreadByName(fileItem.getFileName());
        				    
        				    // onError sets stopped, so addDownloadThreads starts no worker and the
        				    // loop is not entered.
        				    onError("md5 check error, please try again");
        				}
        			}	
    			}
    		}
    	}

		// Every piece is queued, finished or not; addDownloadThreads drops finished ones without
		// starting a worker.
		mDownloadTasks = hits;
		mDownloadQueues = new LinkedList<SelfDownloadModel>();
		for (SelfDownloadModel model : mDownloadTasks) {
			mDownloadQueues.add(model);
		}
		
		// Created on this thread, so its messages, including those posted by workers, are handled
		// inside Looper.loop below.
		mHandler = new InnerDownloadHandler();		 	
		if (stopByService) {
			onError("Service stopped");
		}
    	_totalSize = totalSize;
    	_downloadSize = downloadSize;

    	addDownloadThreads();
    	
    	//all download is finished
    	if (currentDownloadThreads == 0 && _downloadSize >= _totalSize) {
    		Intent intent = new Intent();
    		intent.setClassName(applicationContext.getPackageName(), SelfDownloadService.class.getName());
    		intent.putExtra("EXTRA_DOWNLOAD_TOTAL", _totalSize);
    		intent.putExtra("EXTRA_DOWNLOAD_FINISHED", _downloadSize);
    		intent.setAction("ACTION_DOWNLOAD_PROGRESS");	        	
    		applicationContext.startService(intent);
    	} else {   		
    		// After an error the loop is skipped and run ends.
    		if (stopped == false) {
    			looping = true;
    	    	Looper.loop();
    		}
    	}
    }
    
    /**
     * Called only on the looper thread, from run and from the handler, so currentDownloadThreads
     * is only changed on that thread.
     */
    private void addDownloadThreads()
    {  
    	// Finished pieces are polled and dropped without being counted, so polling continues until
    	// five workers run or the queue is empty.
    	while (currentDownloadThreads < maxDownloadThreads && stopped == false) {  	   
    		SelfDownloadModel task = mDownloadQueues.poll();
    		if (task != null) {
    	        try {  	        	
    	        	DownloaderFile fileItem = task.getDownloaderFile();
    	        	
            	    // The file name must be a path that contains File.separator; otherwise
            	    // lastIndexOf returns -1 and substring throws.
            	    String fileDir = task.getFileName().substring(0, task.getFileName().lastIndexOf(File.separator));
    	    		File dir = new File(fileDir);
    	    		if (!dir.exists()) {
    	    			dir.mkdirs();
    	    		}
    	    		
    	    		File tmpFile = new File(task.getFileName() + fileTmpSuffix);
    	    		// The first piece of a file creates the .mtd file at full size so that each
    	    		// worker can seek to its own offset; later pieces reuse it.
    	    		if (tmpFile.exists() == false) {
        	        	RandomAccessFile rbFile = new RandomAccessFile(tmpFile, "rwd");
        	        	rbFile.setLength(fileItem.getFileSize());
        	        	rbFile.close();
    	    		}	    	
    	    		
    	    		// A piece whose finished plus start reaches end is already done and gets no
    	    		// worker.
    	    		if (task.getFinished() + task.getStart() < task.getEnd()) {
    	    			new InnerDownloadThread(task, mHandler).start();
    	    			currentDownloadThreads++;
    	    		}

    	    	} catch (FileNotFoundException e) {
    	    		e.printStackTrace();
    	    		
    	    		onError("File Not Found!");	    	    		
    	    	} catch (IOException e) {
    	    		e.printStackTrace();
    	    		
    	    		onError("IO Error, maybe disk full!");
    	    	}    				
    		} else {
    			break;
    		}
    	}
    }	
    

    private class InnerDownloadHandler extends Handler {  
    	@Override  
    	public void handleMessage(Message msg) {
    		// Messages still queued after onError, including worker progress, are ignored.
    		if (stopped) return;
    		
    		switch(msg.what) {
	    		case MSG_UPDATE:
	    			DownloaderFile downloader = (DownloaderFile)msg.obj;
					for (SelfDownloadModel download: mDownloadTasks) {
						// A piece is matched by file name and start offset; arg2 is the byte count
						// done within the piece, and only an increase is applied, so repeated or
						// stale counts change nothing.
						if (download.getFileName().equals(downloader.getFileName()) 
								&& download.getStart() == msg.arg1
								&& msg.arg2 > download.getFinished())
						{
							// Example: with 300000 stored and a message carrying 500000,
							// _downloadSize grows by 200000.
							_downloadSize += msg.arg2 - download.getFinished();
							download.setFinished(msg.arg2);
							
							//update to database
		    				mDAO.updateDownloadThread(download.getFinished(), download.getFileName(), download.getStart());
		    				
		    				//do rename and add other pieces task
		    				if (download.getFinished() + download.getStart() == download.getEnd()) {
			    				// Reached once per piece, when its count reaches its length; the
			    				// file is complete only if every piece with this name is complete.
			    				boolean allFinished = true;
		
								for (SelfDownloadModel downloadCheck : mDownloadTasks) {
									if (downloadCheck.getFileName().equals(download.getFileName())) {
										if (downloadCheck.getFinished() + downloadCheck.getStart() < downloadCheck.getEnd()) {
											allFinished = false;
											break;
										}
									}
								}	

								// A worker slot is freed only when its piece completes; a worker
								// that ends short reports an error instead.
								currentDownloadThreads--;
								if (allFinished) {
									// The whole .mtd content is checked against the expected md5
									// before it appears under the final name.
									String md5 = DownloaderFile.md5sum(download.getFileName() + fileTmpSuffix);
									if (md5 != null && md5.equals(download.getMd5())) {
										File f = new File(download.getFileName());
										if (f.exists()) {
											f.delete();
										}
							    		
										new File(download.getFileName() + fileTmpSuffix).renameTo(f);
									    mDAO.deleteThreadByName(download.getFileName());
									} else {
										new File(download.getFileName() + fileTmpSuffix).delete();
									    mDAO.deleteThreadByName(download.getFileName());
									    
									    onError("md5 check error, please try again");		
									}
								}
								
			    				// Fills the freed slot from the queue; after onError nothing is
			    				// started.
			    				addDownloadThreads();		    					
		    				}
		    				
		    				//notify intent
		    				if (stopped == false && stopByService == false) {
			    	        	Intent intent = new Intent();
			    	        	intent.setClassName(applicationContext.getPackageName(), SelfDownloadService.class.getName());
			    	        	intent.putExtra("EXTRA_DOWNLOAD_TOTAL", _totalSize);
			    	        	intent.putExtra("EXTRA_DOWNLOAD_FINISHED", _downloadSize);
			    	        	intent.setAction("ACTION_DOWNLOAD_PROGRESS");	        	
			    	        	applicationContext.startService(intent);
		    				}
						}
					}
	    			break;
				case MSG_ERROR:
					onError((String)msg.obj);
					break;  				
    		}

    		super.handleMessage(msg);  
    	}  
    }  
    
    /**
     * Fetches one piece into its range of the shared .mtd file and reports only through the
     * handler; it never touches the database or the counters.
     */
    private class InnerDownloadThread extends Thread {
		private SelfDownloadModel myDownload;
		private Handler myHandler;
		
		public InnerDownloadThread(SelfDownloadModel pDownload, Handler pHandler) {		
			myDownload = pDownload;
			myHandler = pHandler;
		}
		
		@Override  
		public void run() {
	    	InputStream inputStream = null;
	    	HttpURLConnection conn = null;
	    	RandomAccessFile threadFile = null;
	        try {
	            URL url = new URL(myDownload.getDownloaderFile().getDownloadUrl());    
	            conn = (HttpURLConnection) url.openConnection();   	            
	            conn.setConnectTimeout(5 * 1000);    
	            conn.setRequestMethod("GET");
	            // Resume point: a piece with start 1048576, end 2097152 and 200000 finished
	            // requests bytes=1248576-2097151.
	            int start = myDownload.getStart() + myDownload.getFinished();
	            conn.setRequestProperty("Range", "bytes=" + start + "-" + (myDownload.getEnd() - 1));
	            File file = new File(myDownload.getFileName() + fileTmpSuffix);	            
	    			
	            threadFile = new RandomAccessFile(file, "rwd");
	            threadFile.seek(start);	            
	            // Exclusive lock on this piece's byte range only, so workers on other pieces of
	            // the same file are not blocked.
	            FileLock lock = threadFile.getChannel().lock(myDownload.getStart(), myDownload.getEnd() - myDownload.getStart(), false);
	            
	            // Counts bytes from the piece start, the same meaning as finished, which is what
	            // MSG_UPDATE carries in arg2.
	            int curGot = myDownload.getFinished();
	            
	            // http status:    206：请求部分资源成功码  
	            if (conn.getResponseCode() == 206) {	            
	            	inputStream = conn.getInputStream();  
                    byte[] buffer = new byte[1024];  
                    int length = -1;
                    
                    long lastUpdate = System.currentTimeMillis();
                    while ((length = inputStream.read(buffer)) != -1) {
                    	// Checked after each read, so a stop ends the transfer within one buffer.
                    	if (stopped) break;
                    	
                    	threadFile.write(buffer, 0, length);
                    	curGot += length;
                    	
                    	long newUpdate = System.currentTimeMillis();
                    	// Intermediate updates are limited to one per half second and skipped once
                    	// the piece is full, since the message after the loop carries the final
                    	// count.
                    	if (newUpdate - lastUpdate > 500 && curGot < myDownload.getEnd() - myDownload.getStart()) {
                    		lastUpdate = newUpdate;
                    		Message.obtain(myHandler, MSG_UPDATE, myDownload.getStart(), curGot, myDownload.getDownloaderFile()).sendToTarget();
                    	}
                    }
                    
	                lock.release();
	                threadFile.close();

	                // The final count is always sent, so the handler can mark the piece complete
	                // and free its slot.
	                Message.obtain(myHandler, MSG_UPDATE, myDownload.getStart(), curGot, myDownload.getDownloaderFile()).sendToTarget();
	                // A stream that ends before the piece does leaves the piece open: the download
	                // ends with an error, and a later run resumes from what was kept.
	                if (curGot < myDownload.getEnd() - myDownload.getStart()) {
	                	Message.obtain(myHandler, MSG_ERROR, "piece ended early, please try again").sendToTarget();
	                }
	            } else {
	            	// Any status other than 206 means the range was not honoured, so the piece
	            	// cannot be placed and the download fails.
	            	lock.release();
	            	threadFile.close();
	            	
	            	Message.obtain(myHandler, MSG_ERROR, "Do not support particle!").sendToTarget();
	            }   
	        } catch (Exception e) {
	            e.printStackTrace();
	            // The exception message, which may be null, becomes the reason passed to onError.
	            Message.obtain(myHandler, MSG_ERROR, e.getMessage()).sendToTarget();
	        } finally {
	            if (conn != null) {
	            	conn.disconnect();
	            }
	        	try {
		            if (inputStream != null)
		            	inputStream.close();
		            // Closing the file also releases its lock, when an exception skipped both.
		            if (threadFile != null)
		            	threadFile.close();
	            } catch (IOException e) {
	            	e.printStackTrace();
	            }
	        }
		}   
    }    
}
