/*
 * Stores and reads course rows in whichever course table the caller names, each method calling
 * openDB first and then working on the shared db field. Every database call here runs inside this
 * class's own lock, so these operations do not interleave with each other. Rows are keyed by
 * course id: add replaces any row with the same id, and the read methods map rows back to
 * CourseModel by column position.
 */
package com.dorrotix.mobile.coursedetail.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.dorrotix.mobile.common.model.CourseModel;

import java.util.ArrayList;
import java.util.List;

/**
 * [功能]课程DB操作封装
 */
public class CourseDAO extends BaseDAO
{
    /**
     * Guards the database work in this class; it is a different object from the lock BaseDAO holds
     * while opening.
     */
    private static final Object lock = new Object(); 
    
    /**
     * [简要描述]添加课程
     * @param context
     * @param tableName
     * @param cm
     */
    public static long add(Context context ,String tableName, CourseModel cm) {
        // Models that are null or lack a positive id are skipped and -1 is returned; otherwise the
        // result is the row id from insert, which SQLite also reports as -1 when the insert fails.
        if (cm != null && cm.id > 0) {
            synchronized (lock) {
                long itemId=0;
    
                openDB(context);
                String whereClause = DBOpenHelper.COURSE_ID + " = '" + cm.id + "'";
                // Deleting any old row first makes add an upsert: a course saved twice keeps one
                // row holding the newest values.
                db.delete(tableName, whereClause, null);
    
                ContentValues values = new ContentValues();
                values.put(DBOpenHelper.COURSE_ID, cm.id);
                values.put(DBOpenHelper.COURSE_TITLE, cm.title);
                values.put(DBOpenHelper.COURSE_COVER_URL, cm.coverUrl);
                values.put(DBOpenHelper.COURSE_TEACHER, cm.teacher);
                values.put(DBOpenHelper.COURSE_CATALOGUE_INDEX, cm.catalogueIndex);
                // Stores the size of catalogues, so catalogues must not be null here; reads put
                // this column into cataloguesCount.
                values.put(DBOpenHelper.COURSE_CATALOGUE_COUNT, cm.catalogues.size());
                values.put(DBOpenHelper.COURSE_VIDEO_PLAY_PROGRESS, cm.videoPlayPosition);
                itemId = db.insert(tableName, null, values);
    
                return itemId;
            }
        }
        return -1;
    }
    
    /**
     * [简要描述]删除课程
     * @param context
     * @param tableName
     * @param id
     * @return
     */
    public static int delete(Context context, String tableName, int id)
    {
        // Non-positive ids return -1 without touching the database; otherwise the result is the
        // number of deleted rows, 0 or 1 for the tables DBOpenHelper creates, where id is the
        // primary key.
        if (id <= 0) {
            return -1;
        }
        
        synchronized (lock) {
            openDB(context);
            String whereClause = DBOpenHelper.COURSE_ID + " = '" + id + "'";
            return db.delete(tableName, whereClause, null);
        }
    }
    
    /**
     * [简要描述]查看课程是否存在
     * @param context
     * @param tableName
     * @param id
     * @return
     */
    public static boolean isExist(Context context, String tableName, int id) {
        if (id <= 0) {
            return false;
        }
        
        synchronized (lock) {
            openDB(context);
            
            String sql = DBOpenHelper.COURSE_ID + " = '" + id +"' ";
            Cursor cs = db.query(tableName, null, sql, null, null, null, null);
            
            // A row exists exactly when the cursor can move to a first row; the cursor is closed
            // on both branches before returning.
            if (cs.moveToFirst()) {
                cs.close();
                return true;
            } else {
                cs.close();
                return false;
            }
        }
    }
    
    /**
     * [简要描述]返回对应的CourseModel
     * @param context
     * @param tableName
     * @param id
     * @return
     */
    public static CourseModel getCourse(Context context, String tableName, int id) {
        // Stays null for a non-positive id or when no row matches.
        CourseModel cm = null;
        
        if (id > 0) {
            synchronized (lock) {
                openDB(context);
                
                String sql = DBOpenHelper.COURSE_ID + " = '" + id +"' ";
                Cursor cs = db.query(tableName, null, sql, null, null, null, null);
                
                if (cs.moveToFirst()) {
                    cm = initCourseModelByCursor(cs); 
                    cs.close();
                } else {
                    cs.close();
                }
            }
        }
        
        return cm;
    }
    
    /**
     * [简要描述]获取课程列表信息
     * @param context
     * @param tableName
     * @param startIndex
     * @param length
     * @return
     */
    public static List<CourseModel> getCourseListWithfilterNum(Context context, String tableName, int startIndex, int length) {
        synchronized (lock) {
            openDB(context);
            List<CourseModel> lists = new ArrayList<CourseModel>();
    
            Cursor cs = db.query(tableName, null, null, null, null, null, null);
            // Pages by cursor position: with startIndex 10 and length 5 the loop reads rows 10 to
            // 14 in query order and stops early once moveToNext fails; a startIndex past the end
            // gives an empty list.
            boolean isMove = cs.moveToPosition(startIndex);
            for (int i = 0; isMove &&  i < length; i++, isMove = cs.moveToNext()) {
                CourseModel cm = initCourseModelByCursor(cs);
                lists.add(cm);
            }
            
            cs.close();
            
            return lists;
        }
    }
    
    /**
     * [简要描述] 根据Cursor对象创建CourseModel
     * @param cursor
     * @return
     */
    private static CourseModel initCourseModelByCursor(Cursor cursor) {
        // Column indexes follow the column order in DBOpenHelper's table definition, because the
        // query passes null for the columns and so returns all of them in table order.
        CourseModel cm = new CourseModel(cursor.getInt(0), cursor.getString(1));
        cm.coverUrl = cursor.getString(2);
        cm.teacher = cursor.getString(3);
        cm.catalogueIndex = cursor.getInt(4);
        cm.cataloguesCount = cursor.getInt(5); 
        cm.videoPlayPosition = cursor.getInt(6);
        
        return cm;
    }
    
}
