package com.dorrotix.mobile.allcourses;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.dorrotix.mobile.AppTestSupport;
import com.dorrotix.mobile.R;
import com.dorrotix.mobile.common.model.CourseModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CoursesListAdapterTest {

	/** A reused row shows no other course's cover: neither one it showed nor one still on its way. */
	@Test
	public void aReusedRowWithoutCoverShowsThePlaceholder() {
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		List<CourseModel> rows = new ArrayList<CourseModel>();
		rows.add(new CourseModel(1, "有封面", AppTestSupport.server().baseUrl() + "/files/img/reused-row.png"));
		rows.add(new CourseModel(2, "无封面", null));
		CoursesListAdapter adapter = new CoursesListAdapter(host, host, rows);
		ListView list = new ListView(host);

		// the cover is on its way when the row is reused; another row with it tells when it came
		View row = adapter.getView(0, null, list);
		View other = adapter.getView(0, null, list);
		adapter.getView(1, row, list);
		// the image loader hands its answers over after a short delay
		assertTrue(AppTestSupport.waitFor(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			return !placeholder(other);
		}, 10000));
		assertTrue(placeholder(row));

		// the cover is shown when the row is reused
		adapter.getView(1, other, list);
		assertTrue(placeholder(other));
	}

	private static boolean placeholder(View row) {
		ImageView cover = (ImageView) row.findViewById(R.id.cover);
		return shadowOf(cover.getDrawable()).getCreatedFromResId() == R.drawable.default_load_image;
	}
}
