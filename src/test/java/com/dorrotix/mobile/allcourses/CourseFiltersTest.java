/*
 * Drives a CourseFilters view in a Robolectric activity and counts listener calls in a one-element
 * array, because the anonymous listener can only change captured state through a final reference.
 * Picking a type and then a sort each report one change. An unknown type name falls back to the
 * all-types label. setAsFilter copies another filter's type and sort.
 */
package com.dorrotix.mobile.allcourses;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.ViewGroup;

import com.dorrotix.mobile.CourseTypeManager;
import com.dorrotix.mobile.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CourseFiltersTest {

	@Test
	public void filtersCheckTheCourseTypeAndReportChanges() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		final int[] changes = { 0 };
		CourseFilters filters = new CourseFilters(activity, new CourseFilters.OnFilterChangedListener() {
			@Override
			public void onFilterChanged() {
				changes[0]++;
			}
		});
		List<String> names = new ArrayList<String>(CourseTypeManager.getInstance(activity).getAllTypeNames());
		filters.initData(names.get(1));
		assertEquals(1, changes[0]);
		// For the name at position 1 of getAllTypeNames the checked index is 2, one ahead of its
		// place in that list.
		assertEquals(2, filters.getCheckedTypeIndex());
		assertEquals(names.get(1) + "·按最新", filters.getSelectedFiltersString());

		((ViewGroup) filters.findViewById(R.id.sort_radio_group)).getChildAt(1).performClick();
		assertEquals(2, changes[0]);
		assertEquals("按最热", filters.getCheckedSortString());

		CourseFilters other = new CourseFilters(activity, null);
		other.initData("没有这个类型");
		assertEquals("全部类型·按最新", other.getSelectedFiltersString());
		other.setAsFilter(filters);
		assertEquals(names.get(1), other.getCheckedTypeString());
		assertEquals(1, other.getCheckedSortIndex());
	}
}
