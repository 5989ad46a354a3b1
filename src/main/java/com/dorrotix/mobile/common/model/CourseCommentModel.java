/*
 * Parcelable course comment: author name, text, commentTime as a long and an int score. It is
 * flattened as two strings, a long and an int, and CREATOR must read the same types in the same
 * order.
 */
package com.dorrotix.mobile.common.model;

import android.os.Parcel;
import android.os.Parcelable;

public class CourseCommentModel implements Parcelable {
	public String name;
	public String comment;
	public long commentTime;
	public int score;
	
	public CourseCommentModel(String name, String comment, long commentTime, int score) {
		this.name = name;
		this.comment = comment;
		this.commentTime = commentTime;
		this.score = score;
	}
	
	public CourseCommentModel() {
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dst, int flags) {
		dst.writeString(name);
		dst.writeString(comment);
		dst.writeLong(commentTime);
		dst.writeInt(score);
	}

	public static final Parcelable.Creator<CourseCommentModel> CREATOR = new Parcelable.Creator<CourseCommentModel>() {

		@Override
		public CourseCommentModel createFromParcel(Parcel source) {
			CourseCommentModel result = new CourseCommentModel();
			result.name = source.readString();
			result.comment = source.readString();
			// The long must be read before the int. Swapping these reads would shift the bytes and
			// give wrong values for both commentTime and score.
			result.commentTime = source.readLong();
			result.score = source.readInt();
			return result;
		}

		@Override
		public CourseCommentModel[] newArray(int size) {
			return new CourseCommentModel[size];
		}
	};
}
