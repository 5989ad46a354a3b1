/*
 * Defines the schema of a per-user SQLite file: two tables, favorites and play history, sharing
 * one column layout keyed by course id. SQLiteOpenHelper calls onCreate on first open and
 * onUpgrade when the stored version is below version, and the upgrade discards all rows and
 * rebuilds. The column name constants are also used by CourseDAO to build its queries.
 */
package com.dorrotix.mobile.coursedetail.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dorrotix.mobile.Constants;
import com.dorrotix.mobile.utils.SDCardUtils;

import java.io.File;

public class DBOpenHelper extends SQLiteOpenHelper
{
    /**
     * Raising this value makes onUpgrade run on devices holding an older database file.
     */
    private static int version = 2;

    /**
     * 收藏课程对应的表
     */
    public static String TABLE_FAVORITE_COURSES = "favorite_courses";
    /**
     * 课程ID
     */
    public static String COURSE_ID = "id";
    
    /**
     * 课程标题
     */
    public static String COURSE_TITLE = "title";
    
    /**
     * 课程封面地址
     */
    public static String COURSE_COVER_URL = "cover_url";
    
    /**
     * 授课老师
     */
    public static String COURSE_TEACHER = "teacher";
    
    /**
     * 当前课程播放章节
     */
    public static String COURSE_CATALOGUE_INDEX = "catalogue_index";
    
    /**
     * 当前课程总章节数
     */
    public static String COURSE_CATALOGUE_COUNT = "catalogue_count";
    
    /**
     * 视频播放进度缓存
     */
    public static String COURSE_VIDEO_PLAY_PROGRESS = "video_play_progress";
    
    public static String TABLE_STUDY_HISTORY_COURSES = "play_history_courses";
    
    
    /**
     * Column list appended after each table name, so both tables have the same seven columns in
     * this order.
     */
    private static final String CourseTableString = " (" + COURSE_ID + " integer primary key , " + COURSE_TITLE
                                                            + " text, " + COURSE_COVER_URL + " text, " + COURSE_TEACHER + " text, "
                                                            + COURSE_CATALOGUE_INDEX + " integer, "
                                                            + COURSE_CATALOGUE_COUNT + " integer, " + COURSE_VIDEO_PLAY_PROGRESS + " integer )";
    
    public static final String SQL_FAVORITE_COURSES = "create table " + TABLE_FAVORITE_COURSES + CourseTableString;
    public static final String SQL_PLAY_HISTORY_COURSES= "create table " + TABLE_STUDY_HISTORY_COURSES + CourseTableString;

    public DBOpenHelper(Context context, String userId) {
        // The file name is the given id plus ".db", so each id passed here gets its own database
        // file.
        super(context, userId + ".db", null, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        db.execSQL(SQL_FAVORITE_COURSES);
        db.execSQL(SQL_PLAY_HISTORY_COURSES);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // Both tables are dropped and recreated empty, so any upgrade loses saved favorites and
        // history; the cache directory is then handed to SDCardUtils for deletion.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_FAVORITE_COURSES);
       db.execSQL("DROP TABLE IF EXISTS " + TABLE_STUDY_HISTORY_COURSES);
        onCreate(db);
        
        // 清空所有缓存文件
        File file = new File(Constants.DIR_CACHE);
        SDCardUtils.recursionDeleteFile(file, false);
    }

}
