/*
 * Creates and opens self_download.db, whose download_info table keeps each file piece's name, md5,
 * byte range and finished count.
 */
package com.velverel.plugin.coz2.DownloadService;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The database of download pieces: table download_info, one row per piece.
 */
public class SelfDownloadDbHelper extends SQLiteOpenHelper {

    public SelfDownloadDbHelper(Context context) {
        super(context, "self_download.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("create table download_info (_id integer primary key autoincrement, "
                + "file_name text, md5 text, start integer, end integer, finished integer)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change drops the table and builds it again, so saved piece progress is lost
        // on upgrade.
        db.execSQL("drop table if exists download_info");
        onCreate(db);
    }
}
