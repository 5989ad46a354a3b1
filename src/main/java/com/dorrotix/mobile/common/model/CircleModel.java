/*
 * Parcelable pair of an int id and a name. writeToParcel and CREATOR must keep the same order, id
 * then name, or reading back mixes up the fields.
 */
package com.dorrotix.mobile.common.model;

import android.os.Parcel;
import android.os.Parcelable;

public class CircleModel implements Parcelable {
	/**
	 * CourseAboutCircle passes this value to setImageResource, so there it holds a drawable
	 * resource id.
	 */
	public int id;
	public String name;

	public CircleModel(int id, String name) {
		this.id = id;
		this.name = name;
	}

	public CircleModel() {
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dst, int flags) {
		dst.writeInt(id);
		dst.writeString(name);
	}

	public static final Parcelable.Creator<CircleModel> CREATOR = new Parcelable.Creator<CircleModel>() {

		@Override
		public CircleModel createFromParcel(Parcel source) {
			CircleModel result = new CircleModel();
			result.id = source.readInt();
			result.name = source.readString();
			return result;
		}

		@Override
		public CircleModel[] newArray(int size) {
			return new CircleModel[size];
		}
	};
}
