/*
 * Checks that PicksGridAdapter shows each CourseModel's title in its cell and that clicking the
 * cell starts CourseDetailActivity with that course's id in the "course_id" extra. It also checks
 * the case where the cell view is passed back in as convertView for another position.
 */
package com.dorrotix.mobile.homepage;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.dorrotix.mobile.R;
import com.dorrotix.mobile.common.model.CourseModel;
import com.dorrotix.mobile.coursedetail.CourseDetailActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PicksGridAdapterTest {

	/** Each cell shows its course and opens that course, also when the cell is recycled. */
	@Test
	public void cellOpensItsOwnCourse() throws InterruptedException {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		List<CourseModel> courses = new ArrayList<CourseModel>();
		courses.add(new CourseModel(11, "课程一", null));
		courses.add(new CourseModel(12, "课程二", null));
		PicksGridAdapter adapter = new PicksGridAdapter(activity, activity, courses);
		// The GridView only serves as the parent argument of getView; the adapter is never
		// attached to it.
		GridView parent = new GridView(activity);

		View cell = adapter.getView(0, null, parent);
		assertEquals("课程一", ((TextView) cell.findViewById(R.id.course_title)).getText().toString());
		cell.performClick();
		assertEquals(11, nextCourseId(activity));

		// Passes the first cell back as convertView, so the adapter has to rebind both the title
		// and the click target instead of still opening course 11.
		cell = adapter.getView(1, cell, parent);
		assertEquals("课程二", ((TextView) cell.findViewById(R.id.course_title)).getText().toString());
		Thread.sleep(600); // a second tap within 500 ms counts as a double tap
		cell.performClick();
		assertEquals(12, nextCourseId(activity));
	}

	private static int nextCourseId(Activity activity) {
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(CourseDetailActivity.class.getName(), intent.getComponent().getClassName());
		// The default of -1 makes a missing extra fail the id checks.
		return intent.getIntExtra("course_id", -1);
	}
}
