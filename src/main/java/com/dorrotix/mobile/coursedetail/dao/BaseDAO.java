/*
 * Keeps one shared writable SQLite handle for all DAO subclasses, opened lazily on the
 * "anonymous_user" database through DBOpenHelper and cleared by closeDB so that the next openDB
 * opens it again.
 */
package com.dorrotix.mobile.coursedetail.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
 * [功能]
 * DB操作基类
 * 
 */
public class BaseDAO
{
    public static SQLiteDatabase db; 
    private static final Object lock = new Object(); 
    
    /**
     * [简要描述]初始化db
     * @param context
     * @return
     */
    public static SQLiteDatabase openDB(Context context){
        synchronized (lock) {
            // Reopens when the handle is null or was closed elsewhere, so callers can use db right
            // after this call.
            if(db == null || !db.isOpen()){
                db = new DBOpenHelper(context, "anonymous_user").getWritableDatabase();
            }
            
            return db;
        }
    }
    
    /**
     * [简要描述]关闭数据库
     */
    public static void closeDB()
    {
        if (db != null) {
            db.close();
            db = null;
        }
    }
}
