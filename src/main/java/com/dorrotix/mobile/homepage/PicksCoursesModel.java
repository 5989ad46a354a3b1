/*
 * Plain holder pairing a group title with its list of courses, both stored as passed in.
 */
package com.dorrotix.mobile.homepage;

import com.dorrotix.mobile.common.model.CourseModel;

import java.util.List;

public class PicksCoursesModel {
    public String groupTitle;
    public List<CourseModel> courses;

    public PicksCoursesModel(String title, List<CourseModel> course) {
        this.groupTitle = title;
        this.courses = course;
    }
}
