package com.valreVel.providers.radio;

import android.net.Uri;

/**
 * Contract of the older version's radio provider (authority dtradio).
 */
public final class DtRadioStore
{
	public static final String AUTHORITY = "dtradio";

	private static final String CONTENT_AUTHORITY_SLASH = "content://" + AUTHORITY + "/";

	/**
	 * The provider's state: one row with "StatusCode", "StatusText", "IsInsertOrUpdateError".
	 */
	public static final class RadioProviderStatus
	{
		public static final Uri CONTENT_URI = Uri.parse(CONTENT_AUTHORITY_SLASH + "status");
	}

	/**
	 * Readers map the stored integer to a constant by array index, so each code equals its
	 * declaration position.
	 */
	public enum StatusCode
	{
		NoError(0),
		StorageFull(1),
		DatabaseCorrupt(2),
		DatabaseError(3);
		public final int Value()
		{
			return val;
		}
		private final int val;
		StatusCode(int val)
		{
			this.val = val;
		}
	}

	private DtRadioStore()
	{
	}
}
