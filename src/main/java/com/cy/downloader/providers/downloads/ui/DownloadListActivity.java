/*
 * Lists DownloadManager's requests in a ListView and plays a finished one when it is tapped. While
 * the screen is resumed, mRefresh copies the shared list into mItems, newest first, and redraws
 * every second. onPause removes the pending refresh, so nothing runs while the screen is hidden.
 * The rows show the live Request objects, whose status and byte counts the download service keeps
 * changing between refreshes.
 */
package com.cy.downloader.providers.downloads.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cy.downloader.providers.DownloadManager;
import com.dorrotix.mobile.R;
import com.dorrotix.mobile.video.FullScreenVideoActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * The downloads of this process with their state, newest first, refreshed every second while
 * shown.
 */
public class DownloadListActivity extends Activity {

	private static final long REFRESH_INTERVAL = 1000;

	/**
	 * A copy for the adapter, so the list view reads the shared list only under its lock inside
	 * mRefresh; it holds the same Request objects.
	 */
	private final List<DownloadManager.Request> mItems = new ArrayList<DownloadManager.Request>();
	private final Handler mHandler = new Handler();
	private BaseAdapter mAdapter;

	public static void startSelf(Context context) {
		Intent intent = new Intent(context, DownloadListActivity.class);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_download_list);
		ListView listView = (ListView) findViewById(R.id.download_list);
		mAdapter = new BaseAdapter() {
			@Override
			public int getCount() {
				return mItems.size();
			}

			@Override
			public Object getItem(int position) {
				return mItems.get(position);
			}

			@Override
			public long getItemId(int position) {
				return mItems.get(position).getId();
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView == null) {
					convertView = getLayoutInflater().inflate(R.layout.download_list_item, parent, false);
				}
				DownloadManager.Request request = mItems.get(position);
				((TextView) convertView.findViewById(R.id.download_title)).setText(request.getTitle());
				((ProgressBar) convertView.findViewById(R.id.download_progress)).setProgress(
						request.getStatus() == DownloadManager.STATUS_SUCCESSFUL ? 100 : request.getProgress());
				((TextView) convertView.findViewById(R.id.download_status)).setText(statusText(request));
				return convertView;
			}
		};
		listView.setAdapter(mAdapter);
		listView.setEmptyView(findViewById(R.id.download_empty));
		// A finished download plays full screen from its file.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Positions index mItems as rebuilt by the latest refresh, so a tap picks the row
				// as last drawn.
				DownloadManager.Request request = mItems.get(position);
				if (request.getStatus() == DownloadManager.STATUS_SUCCESSFUL) {
					FullScreenVideoActivity.startSelf(DownloadListActivity.this, request.getTitle(),
							request.getDestinationPath());
				}
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs the first refresh at once; from then on it reposts itself.
		mRefresh.run();
	}

	@Override
	protected void onPause() {
		// Removing the callback ends the chain; without this, the runnable would keep reposting
		// itself after the screen is left.
		mHandler.removeCallbacks(mRefresh);
		super.onPause();
	}

	private final Runnable mRefresh = new Runnable() {
		@Override
		public void run() {
			List<DownloadManager.Request> downloads = DownloadManager.getDownloads();
			mItems.clear();
			synchronized (downloads) {
				for (DownloadManager.Request r : downloads) {
					// Inserting each request at index 0 reverses the oldest-first shared list, so
					// the newest download comes first.
					mItems.add(0, r);
				}
			}
			mAdapter.notifyDataSetChanged();
			mHandler.postDelayed(this, REFRESH_INTERVAL);
		}
	};

	private String statusText(DownloadManager.Request request) {
		switch (request.getStatus()) {
		case DownloadManager.STATUS_RUNNING:
			return getString(R.string.download_status_running, request.getProgress());
		case DownloadManager.STATUS_SUCCESSFUL:
			return getString(R.string.download_status_successful);
		case DownloadManager.STATUS_FAILED:
			return getString(R.string.download_status_failed);
		default:
			// Pending requests and any other status land here.
			return getString(R.string.download_status_pending);
		}
	}
}
