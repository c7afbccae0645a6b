// Stand-in for the parcelable of the terminal's driver update service (com.evretec.updateservice):
// one module, its firmware version and its last update's result.
package com.evretec.aidl.driveupdate;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcels name, version and result as three strings in that order, and CREATOR reads them back in
 * the same order; result has no getter.
 */
public class UpdateInfo implements Parcelable {
	private final String name;
	private final String version;
	private final String result;

	public UpdateInfo(String name, String version, String result) {
		this.name = name;
		this.version = version;
		this.result = result;
	}

	public String getName() {
		return name;
	}

	public String getVersion() {
		return version;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(name);
		dest.writeString(version);
		dest.writeString(result);
	}

	public static final Creator<UpdateInfo> CREATOR = new Creator<UpdateInfo>() {
		@Override
		public UpdateInfo createFromParcel(Parcel in) {
			return new UpdateInfo(in.readString(), in.readString(), in.readString());
		}

		@Override
		public UpdateInfo[] newArray(int size) {
			return new UpdateInfo[size];
		}
	};
}
