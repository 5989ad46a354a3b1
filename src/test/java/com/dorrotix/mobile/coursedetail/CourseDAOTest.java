/*
 * Checks CourseDAO's local favourite and study-history tables: a repeated add keeps one row
 * carrying the latest values, the two tables share no rows, delete removes the row, and a course
 * with id 0 is refused.
 */
package com.dorrotix.mobile.coursedetail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.dorrotix.mobile.common.model.CourseCatalogueModel;
import com.dorrotix.mobile.common.model.CourseModel;
import com.dorrotix.mobile.coursedetail.dao.CourseDAO;
import com.dorrotix.mobile.coursedetail.dao.DBOpenHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CourseDAOTest {

	/** One row per course and table: adding again replaces it; the tables are apart. */
	@Test
	public void favouriteAndHistoryTablesKeepOneRowPerCourse() {
		Context context = RuntimeEnvironment.getApplication();
		String fav = DBOpenHelper.TABLE_FAVORITE_COURSES;
		String history = DBOpenHelper.TABLE_STUDY_HISTORY_COURSES;
		CourseModel course = new CourseModel(7, "课程", "http://cover");
		course.teacher = "老师";
		course.catalogues.add(new CourseCatalogueModel("第一章", "http://v/1"));
		course.catalogues.add(new CourseCatalogueModel("第二章", "http://v/2"));
		course.catalogueIndex = 2;
		course.videoPlayPosition = 1500;

		// Both adds to history must succeed, and the second, at position 3000, replaces the row
		// written at 1500.
		assertTrue(CourseDAO.add(context, history, course) > 0);
		course.videoPlayPosition = 3000;
		assertTrue(CourseDAO.add(context, history, course) > 0);
		// A row in history must not show up in the favourite table.
		assertFalse(CourseDAO.isExist(context, fav, 7));

		assertEquals(1, CourseDAO.getCourseListWithfilterNum(context, history, 0, 10).size());
		CourseModel row = CourseDAO.getCourse(context, history, 7);
		assertEquals("课程", row.title);
		assertEquals("http://cover", row.coverUrl);
		assertEquals("老师", row.teacher);
		assertEquals(2, row.catalogueIndex);
		// cataloguesCount comes out as 2 from the two chapters added above.
		assertEquals(2, row.cataloguesCount);
		assertEquals(3000, row.videoPlayPosition);

		assertEquals(1, CourseDAO.delete(context, history, 7));
		assertFalse(CourseDAO.isExist(context, history, 7));
		assertNull(CourseDAO.getCourse(context, history, 7));
		// A course with id 0 makes add return -1 instead of a row id.
		assertEquals(-1, CourseDAO.add(context, fav, new CourseModel(0, "无编号")));
	}
}
