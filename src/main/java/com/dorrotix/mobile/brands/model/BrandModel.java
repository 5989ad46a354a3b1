/*
 * Packs a brand id and name into a Parcel and rebuilds the model from one.
 */
package com.dorrotix.mobile.brands.model;

import android.os.Parcel;
import android.os.Parcelable;

public class BrandModel implements Parcelable{
	public int id;
	public String name;

	public BrandModel(int _id, String _name) {
		id = _id;
		name = _name;
	}

	public BrandModel() {
		super();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dst, int flag) {
		// createFromParcel reads in this same order, id then name, so the two methods must change
		// together.
		dst.writeInt(id);
		dst.writeString(name);
	}

	public static final Parcelable.Creator<BrandModel> CREATOR = new Creator<BrandModel>() {
		@Override
		public BrandModel[] newArray(int size) {
			return new BrandModel[size];
		}
		@Override
		public BrandModel createFromParcel(Parcel source) {
			BrandModel model = new BrandModel();
			model.id = source.readInt();
			model.name = source.readString();
			return model;
		}
	};
}
