package com.velverel.plugin.coz2.DownloadService;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

/**
 * One file of a download request: name, url, md5, size and its check state
 * (0 ok, 1 to download, -1 to delete).
 */
public class DownloaderFile {

    /**
     * A file starts at -1 only when both url and md5 are null. Either one alone gives 0.
     */
    private final String fileName;
    private final String downloadUrl;
    private final String md5;
    private final int fileSize;
    private int state;

    public DownloaderFile(String fileName, String downloadUrl, String md5, int fileSize) {
        this.fileName = fileName;
        this.downloadUrl = downloadUrl;
        this.md5 = md5;
        this.fileSize = fileSize;
        this.state = downloadUrl == null && md5 == null ? -1 : 0; // known only from the disk: to delete
    }

    public String getFileName() {
        return fileName;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public String getMd5() {
        return md5;
    }

    public int getFileSize() {
        return fileSize;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    /**
     * Lower-case hex md5 of the file at path, or null when it can't be read.
     */
    public static String md5sum(String path) {
        // The stream is closed on every path, including a read error.
        try (InputStream in = new FileInputStream(path)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // Read in 8 KB blocks, so a large file is never held whole in memory.
            byte[] buffer = new byte[8192];
            int length;
            while ((length = in.read(buffer)) != -1) {
                digest.update(buffer, 0, length);
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                // %02x pads each byte to two digits: 0x0a gives "0a", so the result is always 32
                // characters.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            // A missing file, an unreadable file and no MD5 provider all give null, and callers
            // cannot tell them apart.
            return null;
        }
    }
}
