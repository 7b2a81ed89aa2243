package com.valreVel.androidPlayer;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Reads an ArtworkKey in the order writeToParcel writes it: kind ordinal, then media id.
 */
class ArtworkKeyCreator implements Parcelable.Creator<ArtworkKey> {

	@Override
	public ArtworkKey createFromParcel(Parcel in) {
		ArtKind kind = ArtKind.values()[in.readInt()];
		return new ArtworkKey(kind, in.readLong());
	}

	@Override
	public ArtworkKey[] newArray(int size) {
		return new ArtworkKey[size];
	}
}
