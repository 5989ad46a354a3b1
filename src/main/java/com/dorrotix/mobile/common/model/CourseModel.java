/*
 * A course and its chapters, carried between components as a Parcelable. writeToParcel and CREATOR
 * must read and write the fields in the same order and with the same types, or every field after
 * the first mismatch is read wrongly.
 */
package com.dorrotix.mobile.common.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class CourseModel implements Parcelable {
	public int id;
	public String title;
	public String coverUrl;
	/**
	 * Course type key, named by CourseTypeManager.
	 */
	public String type;
	public String teacher;
	public String intro;

	/**
	 * Both lists start empty rather than null, because createFromParcel fills these same list
	 * objects through readTypedList.
	 */
	public List<CourseCatalogueModel> catalogues = new ArrayList<CourseCatalogueModel>();
	public List<CourseModel> boundCourses = new ArrayList<CourseModel>();

	/**
	 * 1-based chapter in catalogues; 0 means no chapter chosen yet.
	 */
	public int catalogueIndex;
	/**
	 * Play position of the current chapter in ms.
	 */
	public int videoPlayPosition;
	/**
	 * Set on its own; no code here ties it to catalogues.size().
	 */
	public int cataloguesCount;

	public CourseModel(int id, String title, String coverUrl) {
		this.id = id;
		this.title = title;
		this.coverUrl = coverUrl;
	}

	public CourseModel(int id, String title) {
		this.id = id;
		this.title = title;
	}

	/**
	 * Used by CREATOR, which then fills every field from the parcel.
	 */
	public CourseModel() {
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dst, int flags) {
		// The order must match createFromParcel.
		dst.writeInt(id);
		dst.writeString(title);
		dst.writeString(coverUrl);
		dst.writeString(type);
		dst.writeString(teacher);
		dst.writeString(intro);
		dst.writeTypedList(catalogues);
		dst.writeTypedList(boundCourses);
		dst.writeInt(catalogueIndex);
		dst.writeInt(videoPlayPosition);
		dst.writeInt(cataloguesCount);
	}

	public static final Parcelable.Creator<CourseModel> CREATOR = new Parcelable.Creator<CourseModel>() {

		@Override
		public CourseModel createFromParcel(Parcel source) {
			CourseModel result = new CourseModel();
			result.id = source.readInt();
			result.title = source.readString();
			result.coverUrl = source.readString();
			result.type = source.readString();
			result.teacher = source.readString();
			result.intro = source.readString();
			source.readTypedList(result.catalogues, CourseCatalogueModel.CREATOR);
			// Bound courses are read back with this same CREATOR, so they nest recursively.
			source.readTypedList(result.boundCourses, CourseModel.CREATOR);
			result.catalogueIndex = source.readInt();
			result.videoPlayPosition = source.readInt();
			result.cataloguesCount = source.readInt();
			return result;
		}

		@Override
		public CourseModel[] newArray(int size) {
			return new CourseModel[size];
		}
	};
}
