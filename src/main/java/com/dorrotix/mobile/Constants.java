/*
 * Holds app-wide constants: goods and order type codes with a mapping between them, storage paths,
 * layout ratios and sizes, paging, and preference names and limits for hot words and search
 * history.
 */
package com.dorrotix.mobile;

import android.os.Environment;

import com.dorrotix.mobile.utils.ViewUtils;

import java.io.File;

public class Constants {

    public static final int GOODS_TYPE_COMMON = 1;  //普通商品
    public static final int GOODS_TYPE_LIVE = 2;    //生鲜
    public static final int GOODS_TYPE_RUSH = 3;	//抢购

    public static final int ORDER_TYPE_BOOK = 1;
    public static final int ORDER_TYPE_COMMON = 2;

    /**
     * Only GOODS_TYPE_COMMON maps to ORDER_TYPE_COMMON. Live, rush and any unknown code all map to
     * ORDER_TYPE_BOOK, so 3 gives 1.
     */
    public static int GoodsType2OrderType(int type) {
        return type == GOODS_TYPE_COMMON ? ORDER_TYPE_COMMON : ORDER_TYPE_BOOK;
    }

    /**
     * Read once at class load; every path below builds on it, e.g. root/dorrotix/cache/bugreport.
     */
    public static final String  DIR_SD_CARD = Environment.getExternalStorageDirectory().getAbsolutePath();
    public static final String  DIR_ROOT = DIR_SD_CARD + File.separator + "dorrotix";
    public static final String  DIR_CACHE = DIR_ROOT + File.separator + "cache";
    public static final String  DIR_VIDEO = DIR_ROOT + File.separator + "video";
    public static final String  DIR_BUG_REPORT = DIR_CACHE + File.separator + "bugreport";

	/**
	 * These are height-to-width factors: a width of 1000 px times 0.56 gives 560 px.
	 */
	public static final float VIDEO_H_W_RATIO = 0.56f;
	public static final float COURSE_THUMBNAIL_H_W_RATIO = 0.56f;
	public static final float TOP_PIC_H_W_RATIO = 0.4f;
	
	/**
	 * These are converted from dip to pixels once, when the class loads, and do not follow later
	 * display changes.
	 */
	public static final int VIDEO_THUMBNAIL_WIDTH = ViewUtils.dipToPixel(96);
	public static final int VIDEO_THUMBNAIL_HEIGHT = ViewUtils.dipToPixel(54);
	
	public static final int DEFAULT_PAGE_SIZE = 20;
	
	public static final String HWD_PREF_FILE = "hwd_record";
	public static final String HWD_WORDS = "hwd_words";
	public static final String HWD_FILE_TIME = "hwd_file_time";
	public static final long HWD_FILE_UPDATE_INTERVAL = 86400000L;	//1 day
	/**
	 * Up to 10 of the 50 hot words are shown at a time.
	 */
	public static final int HOT_WORD_SHOW_COUNT = 10;
	public static final int HOT_WORD_TOTAL_COUNT = 50;
	
	public static final String SEARCH_HISTORY = "search_history";
	/**
	 * Caps the search history at 10 records under the SEARCH_HISTORY key.
	 */
	public static final int SEARCH_HISTORY_RECORD_NUM = 10;
}
