/*
 * Keeps per-piece download progress in the download_info table through SelfDownloadDbHelper. Each
 * row is one byte range of a file (file_name, md5, start, end, finished). Rows are inserted in a
 * batch when a file is split, read back in full when a download restarts, updated by file name
 * plus start offset, and deleted by file name. Every method opens the database and closes it
 * before it returns.
 */
package com.velverel.plugin.coz2.DownloadService;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class SelfDownloadDAO {
	
    private SelfDownloadDbHelper dbHelper = null;
	
    public SelfDownloadDAO(Context context) {
        dbHelper = new SelfDownloadDbHelper(context);
    }
    
    /**
     * All rows are written in one transaction, so the pieces of a file are committed together.
     */
    public void insertDownloadThreads(List<SelfDownloadModel> models)
    {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        
        db.beginTransaction();
        
        for (SelfDownloadModel model : models) {
            ContentValues values = new ContentValues();
            values.put("file_name", model.getFileName());
            values.put("md5", model.getMd5());
            values.put("start", model.getStart());      
            values.put("end", model.getEnd());
            values.put("finished", model.getFinished());      
            db.insert("download_info", null, values);      
        }
           
        db.setTransactionSuccessful();
        
        db.endTransaction();
        

        db.close();
    }
    
    public List<SelfDownloadModel> selectAllThreads() {      
        SQLiteDatabase db = dbHelper.getReadableDatabase(); 
        List<SelfDownloadModel> models = new ArrayList<SelfDownloadModel>();
              
        // An empty selection with no arguments applies no filter and returns every row, across all
        // files.
        Cursor cursor = db.query("download_info", null, "", new String[] {}, null, null, null);      
        while (cursor.moveToNext()) {
        	SelfDownloadModel model = new SelfDownloadModel();
        	model.setDbId(cursor.getInt(cursor.getColumnIndex("_id")));
        	model.setFileName(cursor.getString(cursor.getColumnIndex("file_name")));
        	model.setMd5(cursor.getString(cursor.getColumnIndex("md5")));
        	model.setStart(cursor.getInt(cursor.getColumnIndex("start")));
        	model.setEnd(cursor.getInt(cursor.getColumnIndex("end")));
        	model.setFinished(cursor.getInt(cursor.getColumnIndex("finished")));
            models.add(model);      
        }      
        cursor.close();
        db.close();    
        
        return models;      
    }   
    
    public void updateDownloadThread(int finish, String fileName, int start) {      
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // A piece is identified by its file name together with its start offset; finished counts
        // the bytes written from start.
        db.execSQL("update download_info set finished = ? where file_name = ? and start = ?",       
               new Object[] {finish, fileName,start});
        db.close();
    }  

    /**
     * Removes every piece row of the file at once.
     */
    public void deleteThreadByName(String fileName) {      
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        db.delete("download_info", "file_name = ?", new String[] {fileName});     
        db.close();
    }  
}
