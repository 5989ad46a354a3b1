/*
 * Parcelable title and url for one catalogue entry, listed by CourseCatalogueListAdapter. The
 * parcel carries title then url, and CREATOR reads them back in that order.
 */
package com.dorrotix.mobile.common.model;

import android.os.Parcel;
import android.os.Parcelable;

public class CourseCatalogueModel implements Parcelable {
	public String title;
	public String url;
	
	public CourseCatalogueModel(String title, String url) {
		this.url = url;
		this.title = title;
	}
	
	public CourseCatalogueModel() {
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dst, int flags) {
		dst.writeString(title);
		dst.writeString(url);
	}

	public static final Parcelable.Creator<CourseCatalogueModel> CREATOR = new Parcelable.Creator<CourseCatalogueModel>() {

		@Override
		public CourseCatalogueModel createFromParcel(Parcel source) {
			// The no-argument constructor lets the creator fill the fields one by one as they are
			// read from the parcel.
			CourseCatalogueModel result = new CourseCatalogueModel();
			result.title = source.readString();
			result.url = source.readString();
			return result;
		}

		@Override
		public CourseCatalogueModel[] newArray(int size) {
			return new CourseCatalogueModel[size];
		}
	};
}
