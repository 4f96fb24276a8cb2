/*
 * Mirrors one download_info row field for field (dbId for _id, then file_name, md5, start, end and
 * finished) and adds a link to the piece's DownloaderFile, which is not stored in the table.
 */
package com.velverel.plugin.coz2.DownloadService;

/**
 * One piece of a file: bytes start to end (exclusive), of which finished are done.
 */
public class SelfDownloadModel {

    private int dbId;
    private String fileName;
    private String md5;
    private int start;
    private int end;
    private int finished;
    private DownloaderFile downloaderFile;

    public void setDbId(int dbId) {
        this.dbId = dbId;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public int getStart() {
        return start;
    }

    public void setStart(int start) {
        this.start = start;
    }

    public int getEnd() {
        return end;
    }

    public void setEnd(int end) {
        this.end = end;
    }

    /**
     * Worked example: a piece with start 0, end 1000 and finished 400 still has 600 bytes to
     * fetch.
     */
    public int getFinished() {
        return finished;
    }

    public void setFinished(int finished) {
        this.finished = finished;
    }

    public DownloaderFile getDownloaderFile() {
        return downloaderFile;
    }

    public void setDownloaderFile(DownloaderFile downloaderFile) {
        this.downloaderFile = downloaderFile;
    }
}
