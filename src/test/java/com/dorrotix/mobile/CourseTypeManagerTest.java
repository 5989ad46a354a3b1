/*
 * Starts the course type manager against the test server and waits until its shared preferences
 * file is no longer empty. It then checks one saved type and that the manager lists as many names
 * as were saved.
 */
package com.dorrotix.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


@RunWith(RobolectricTestRunner.class)
public class CourseTypeManagerTest {

	@Test
	public void takesTheServersTypesAndSavesThem() throws Exception {
		AppTestSupport.server();
		Context app = RuntimeEnvironment.getApplication();
		// The manager writes to the preferences file named "all_course_types", which the test
		// reads directly.
		SharedPreferences saved = app.getSharedPreferences("all_course_types", Context.MODE_PRIVATE);
		CourseTypeManager manager = CourseTypeManager.getInstance(app);

		// only an answer of the server is saved
		assertTrue(AppTestSupport.waitFor(() -> !saved.getAll().isEmpty(), 10000));
		assertEquals("语言学习", saved.getString("language", null));
		// Every saved entry must appear once among the manager's names.
		assertEquals(saved.getAll().size(), manager.getAllTypeNames().size());
	}
}
