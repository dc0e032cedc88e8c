/*
 * Carries a BSSID and SSID pair through a Parcel as one two-element string array, and CREATOR
 * rebuilds it through the private Parcel constructor.
 */
package com.telritec.autoconnect.core;

import android.os.Parcel;
import android.os.Parcelable;

public class StrongestCandidateParcelable implements Parcelable {
	/**
	 * Array positions shared by writeToParcel and the Parcel constructor; both must use the same
	 * order or the two values swap.
	 */
	public final static int BSSID_INDEX = 0;
	public final static int SSID_INDEX = 1;
	private String _bssid;
	private String _ssid;
	
	public static final Parcelable.Creator<StrongestCandidateParcelable> CREATOR
	        = new Parcelable.Creator<StrongestCandidateParcelable>() {
	    public StrongestCandidateParcelable createFromParcel(Parcel in) {
	        return new StrongestCandidateParcelable(in);
	    }
	
	    public StrongestCandidateParcelable[] newArray(int size) {
	        return new StrongestCandidateParcelable[size];
	    }
	};
	
	public StrongestCandidateParcelable(String bssid, String ssid) {
		this._bssid = bssid;
		this._ssid = ssid;
	}
	
	/**
	 * Reads the array written by writeToParcel, so the buffer length of 2 must match the written
	 * length. A value that was null when written comes back null.
	 */
	private StrongestCandidateParcelable(Parcel in){
		String[] parcelableValues = new String[2];
		in.readStringArray(parcelableValues);
		this._bssid = parcelableValues[BSSID_INDEX];
		this._ssid = parcelableValues[SSID_INDEX];		
	}
	
	@Override
	public int describeContents() {
		// Two strings and no file descriptor.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		String[] parcelableValues = new String[2];
		parcelableValues[BSSID_INDEX] = this._bssid;
		parcelableValues[SSID_INDEX] = this._ssid;
		dest.writeStringArray(parcelableValues);
	}

	public String getBssid() {
		return _bssid;
	}

	public String getSsid() {
		return _ssid;
	}
	
	
}
