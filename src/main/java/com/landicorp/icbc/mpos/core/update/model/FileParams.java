/*
 * Parcelable holder for one file download: source URL, save file name and save directory. The
 * no-argument constructor starts all three as empty strings; the three-argument one stores the
 * values as given, nulls included.
 */
package com.landicorp.icbc.mpos.core.update.model;

import android.os.Parcel;
import android.os.Parcelable;

public class FileParams implements Parcelable {
	private String url;
	private String saveName;
	private String savePath;
	
	public FileParams() {
		url = "";
		saveName = "";
		savePath = "";
	}
	public FileParams(String _url, String _saveName, String _savePath) {
		url = _url;
		saveName = _saveName;
		savePath = _savePath;
	}

	public String getUrl() {
		return url;
	}

	public String getSaveName() {
		return saveName;
	}

	public String getSavePath() {
		return savePath;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setSaveName(String saveName) {
		this.saveName = saveName;
	}

	public void setSavePath(String savePath) {
		this.savePath = savePath;
	}

	@Override
	public int describeContents() {
		// No file descriptors are written, so no content flags are reported.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Fields are matched by position, not name, so this order and the Parcel constructor's
		// read order must change together.
		dest.writeString(savePath);
		dest.writeString(saveName);
		dest.writeString(url);
	}
	
	// Read in the same order as writeToParcel
	private FileParams(Parcel in) {
		savePath = in.readString();
		saveName = in.readString();
		url = in.readString();
	}

	public static final Parcelable.Creator<FileParams> CREATOR = new Parcelable.Creator<FileParams>() {
		public FileParams createFromParcel(Parcel in) {
			return new FileParams(in);
		}

		public FileParams[] newArray(int size) {
			return new FileParams[size];
		}
	};
	
}
