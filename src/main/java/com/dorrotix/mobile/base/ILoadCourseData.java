/*
 * Declares a single callback, tryLoadCourseData, which takes a CourseModel.
 */
package com.dorrotix.mobile.base;

import com.dorrotix.mobile.common.model.CourseModel;

public interface ILoadCourseData {

	public void tryLoadCourseData(CourseModel firstCourse);
}
