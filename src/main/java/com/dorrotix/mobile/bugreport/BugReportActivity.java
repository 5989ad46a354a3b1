/*
 * Shows the crash report passed in the crash_info extra, with every match of the app's package
 * name colored red, plus a line saying whether the report was saved and where. The path extra
 * decides that message: when it is missing or empty, the save failed. The OK button just finishes
 * the activity.
 */
package com.dorrotix.mobile.bugreport;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import com.dorrotix.mobile.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BugReportActivity extends Activity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bug_report);
		String crashInfo = getIntent().getStringExtra("crash_info");
		TextView contentView = (TextView) findViewById(R.id.info);
		contentView.setText(highlightPackageName(crashInfo));
		String filepath = getIntent().getStringExtra("path");
		if (TextUtils.isEmpty(filepath)) {
			TextView tipsView = (TextView) findViewById(R.id.tips);
			tipsView.setText("Can not save crash info to SD card!");
		} else {
			TextView tipsView = (TextView) findViewById(R.id.tips);
			tipsView.setText("Crash info already saved to:\n" + filepath);
		}
		findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				BugReportActivity.this.finish();
			}
		});
	}
	
	private SpannableString highlightPackageName(String content) {
		PackageInfo packageInfo = null;
        try {
			packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		SpannableString info = new SpannableString(content);
		if (packageInfo != null && !TextUtils.isEmpty(packageInfo.packageName)) {
            Pattern p = Pattern.compile(packageInfo.packageName);
            Matcher m = p.matcher(info);
            // Each match gets its own red span, so the stack frames from the app's own packages
            // stand out.
            while (m.find()) {
                int start = m.start();
                int end = m.end();
                info.setSpan(new ForegroundColorSpan(Color.RED), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return info;
    }
}
