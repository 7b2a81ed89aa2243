package com.valreVel.androidPlayer;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Reads an ArtworkKeyV2 in the order writeToParcel writes it: kind ordinal, media id, string id.
 * A key with a string id is rebuilt as a string key.
 */
class ArtworkKeyV2Creator implements Parcelable.Creator<ArtworkKeyV2> {

	@Override
	public ArtworkKeyV2 createFromParcel(Parcel in) {
		ArtKind kind = ArtKind.values()[in.readInt()];
		long mediaId = in.readLong();
		String stringId = in.readString();
		if (stringId != null)
			return new ArtworkKeyV2(kind, stringId);
		return new ArtworkKeyV2(kind, mediaId);
	}

	@Override
	public ArtworkKeyV2[] newArray(int size) {
		return new ArtworkKeyV2[size];
	}
}
