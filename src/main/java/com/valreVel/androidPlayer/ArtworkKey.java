/*
 * Pairs an ArtKind with a numeric media id, for use as a hash key and for passing as a Parcelable.
 * writeToParcel writes the kind's ordinal, then the id, so the creator must read them back in that
 * order.
 */
package com.valreVel.androidPlayer;

import android.os.Parcel;
import android.os.Parcelable;

public class ArtworkKey implements Parcelable {
	
	public ArtKind getKind() {
    	return kind;
    }

    public long getMediaId() {
    	return mediaId;
    }

    private ArtKind kind;
    private long mediaId;     
    
	public ArtworkKey(ArtKind kind, long mediageId) {		
		this.kind = kind;
		this.mediaId = mediageId;
    }
	
	@Override
	public boolean equals(Object that) {
        // An ArtworkKeyV2 passes this check too, and is compared here only by id and kind.
        if (!(that instanceof ArtworkKey)) return false;
        if (that == this) return true;
        ArtworkKey rhs = (ArtworkKey) that;
        if (rhs == null) return false;
        return rhs.mediaId == mediaId && rhs.kind == kind;
    }
	
	@Override
	public int hashCode() {
	    // The long id is cut to an int before multiplying, so ids that differ only above 32 bits
	    // hash alike.
	    return ((int)mediaId) * (31 * kind.hashCode());
	}
	
	@Override
	public String toString() {
	    // Gives the identity hash in hex, the value hash, and the fields in braces, the form
	    // ArtworkKeyV2.fromString reads.
	    return "ArtworkKey@" + Long.toHexString(super.hashCode()) + "(" + hashCode() + "): {" + kind + ", " + mediaId + "}";
	}

	public static final Parcelable.Creator<ArtworkKey> CREATOR = new ArtworkKeyCreator();
    
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
    public void writeToParcel(final Parcel out, final int flags) {
		// The kind is sent as its ordinal, so reordering ArtKind's constants changes what
		// parcelled values mean.
		out.writeInt(kind.ordinal());
		out.writeLong(mediaId);
    }
	
}
