/*
 * Static helpers used by the search screen: pick m distinct random indices below n, pull the
 * entries at those indices from a list, store hot words or search history in SharedPreferences,
 * and close a stream without raising errors.
 */
package com.dorrotix.mobile.search;

import android.content.Context;
import android.content.SharedPreferences;

import com.dorrotix.mobile.Constants;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;

/**
 * 获取推荐搜索数据的工具类
 * 
 */
public class FileUtil {

	// 按索引列表从总搜索数据中取出搜索条目
	public static ArrayList<String> fetchList(ArrayList<String> totalList,
			ArrayList<Integer> indexList) {
		// The loop walks totalList, not indexList, so results keep source order, a repeated index
		// yields one entry and an index past the end is skipped; e.g. totalList [a,b,c,d] with
		// indexList [3,1] gives [b,d].
		int totalLen = totalList.size();
		int indexLen = indexList.size();
		ArrayList<String> subList = new ArrayList<String>(indexLen);
		for (int index = 0; index < totalLen; index++) {
			if (indexList.contains(index)) {
				subList.add(totalList.get(index));
			}
		}
		return subList;
	}

	// 在[0, n)中随机产生m个互不相同的数
	public static ArrayList<Integer> randomFetch(int m, int n) {
		// Stays null when m or n is zero or negative, so callers get null rather than an empty
		// list.
		ArrayList<Integer> indexList = null;
		if (m > 0 && n > 0) {
			indexList = new ArrayList<Integer>();
			// When m ≥ n every index 0..n-1 is returned in order; e.g. m=5, n=3 gives [0,1,2].
			if (m >= n) {
				for (int i = 0; i < n; i++) {
					indexList.add(i);
				}
			} else {
				// Draws until m distinct values are collected, redrawing repeats; e.g. m=2, n=5
				// may give [4,0].
				Random random = new Random();
				while (indexList.size() < m) {
					int index = random.nextInt(n);
					if (!indexList.contains(index)) {
						indexList.add(index);
					}
				}
			}
		}
		return indexList;
	}

	// 将相关联的热词存贮起来
	public static void recordHotWord(Context ctx, ArrayList<String> list) {
		SharedPreferences sp = ctx.getSharedPreferences(
				Constants.HWD_PREF_FILE, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		HashSet<String> words = new HashSet<String>();
		// A null list stores an empty set, and the time stamp is written either way.
		if (list != null) {
			words.addAll(list);
		}
		editor.putStringSet(Constants.HWD_WORDS, words);
		editor.putLong(Constants.HWD_FILE_TIME, System.currentTimeMillis());
		editor.commit();
	}

	// 将搜索记录关键的内容保存
	public static void recordSearchHistory(Context ctx,
			Map<String, Long> history) {
		SharedPreferences searchHistoryPref = ctx.getSharedPreferences(
				Constants.SEARCH_HISTORY, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = searchHistoryPref.edit();
		// Clearing first makes the file hold exactly the map's keys, so words removed from the map
		// are gone after commit.
		editor.clear();
		for (Map.Entry<String, Long> entry : history.entrySet()) {
			editor.putLong(entry.getKey(), entry.getValue());
		}
		editor.commit();
	}

	public static void closeStream(Closeable stream) {
		// A null stream is ignored, and an IOException from close is swallowed.
		try {
			if (stream != null) {
				stream.close();
			}
		} catch (IOException e) {
		}
	}
}
