/*
 * Extends the artwork key with an optional string id. A key built from a string has media id 0, so
 * each key holds a numeric id or a string id. Equality and hashing use the kind, the id and the
 * string. fromString reads back the brace form that toString writes, and the parcel adds the
 * string after the parent's two fields.
 */
package com.valreVel.androidPlayer;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

public class ArtworkKeyV2 extends ArtworkKey implements Parcelable {
	
    
    public static final Parcelable.Creator<ArtworkKeyV2> CREATOR = new ArtworkKeyV2Creator();
	
	@Override
	public ArtKind getKind() {
    	return kind;
    }

    @Override
	public long getMediaId() {
    	return mediaId;
    }

    public String getStringId() {
    	return stringId;
    }
    
    /**
     * These fields shadow the parent's; the overridden getters return them, and the super calls
     * set the parent's copies to the same kind and id.
     */
    private ArtKind kind;
    private long mediaId;     
    private String stringId;
    
	public ArtworkKeyV2(ArtKind kind, long mediaId) {	
		super(kind, mediaId);
		this.kind = kind;
		this.mediaId = mediaId;
		this.stringId = null;
    }
	
	public ArtworkKeyV2(ArtKind kind, String stringId) {		
		super(kind, 0);
		this.kind = kind;
		this.mediaId = 0;
		this.stringId = stringId;
    }
	
	@Override
	public boolean equals(Object other) {
        if (!(other instanceof ArtworkKeyV2)) return false;
        if (other == this) return true;
        ArtworkKeyV2 rhs = (ArtworkKeyV2) other;
        if (rhs == null) return false;
        // Both ids must match, with two null strings counting as equal.
        boolean sameId = rhs.mediaId == mediaId && sameStringId(rhs);
        return sameId && rhs.kind == kind;
    }
        
	/**
	 * A key with neither string nor id, such as one built as (kind, 0), is empty; isWildcard
	 * treats it as matching any artwork.
	 */
	public boolean isEmpty() {
		return (stringId == null && mediaId == 0);
	}
	
	/**
	 * An empty key stands for any artwork.
	 */
	public boolean isWildcard() {
		return isEmpty();
	}

	public String getSource() {
		return stringId;
	}

	private boolean sameStringId(ArtworkKeyV2 rhs) {
		return (rhs.stringId == null && stringId == null) || (rhs.stringId != null && rhs.stringId.equals(stringId));
	}
	
	@Override
	public int hashCode() {
		// Starts from the parent's formula and multiplies by the string's hash when one is
		// present.
		int seed = ((int)mediaId) * (31 * kind.hashCode());
		if (stringId != null) {
			seed *= stringId.hashCode();
		}
		return seed;
	}
	
	@Override
	public String toString() {
	    return "ArtworkKey@" + Long.toHexString(super.hashCode()) + "(" + hashCode() + "): {" + kind + ", " + mediaId + ", " + stringId + "}";
	}
	
	public static ArtworkKeyV2 fromString(String art) {
		// Takes the text between the first "{" and "}" and splits it on commas into kind, id and
		// string. Example: "{K, 12, null}" with K an ArtKind constant name gives a key with id 12
		// and no string.
		String fields = art.substring(art.indexOf("{") + 1, art.indexOf("}"));
		String[] elems = fields.split(",");
		// strip whitespace
		String kindString = elems[0].trim();
		long mediaId = Long.valueOf(elems[1].trim());
		String stringId = elems[2].trim();
		ArtKind kind = ArtKind.valueOf(kindString);
		ArtworkKeyV2 artKey = null;
		// An empty string or the literal "null" that toString writes for a missing string means
		// the numeric id is used; when a string is present the parsed id is dropped, since that
		// constructor sets it to 0.
		boolean hasString = (stringId != null && !TextUtils.isEmpty(stringId) && !stringId.equalsIgnoreCase("null"));
		if (hasString) {
			artKey = new ArtworkKeyV2(kind, stringId);
		} else {
			artKey = new ArtworkKeyV2(kind, mediaId);
		}
		return artKey;
	}
        
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
    public void writeToParcel(final Parcel out, final int flags) {
		// The order here is kind ordinal, id, then string; the creator must read them the same
		// way.
		out.writeInt(kind.ordinal());
		out.writeLong(mediaId);
		out.writeString(stringId);
    }
	
}
