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
    public static SQLiteDatabase dao; 
    private static final Object obj = new Object(); 
    
    /**
     * [简要描述]初始化db
     * @param context
     * @return
     */
    public static SQLiteDatabase openDB(Context context){
        synchronized (obj) {
            if(dao == null || !dao.isOpen()){
                dao = new DBOpenHelper(context, "anonymous_user").getWritableDatabase();
            }
            
            return dao;
        }
    }
    
    /**
     * [简要描述]关闭数据库
     */
    public static void closeDB()
    {
        if (dao != null) {
            dao.close();
            dao = null;
        }
    }
}
