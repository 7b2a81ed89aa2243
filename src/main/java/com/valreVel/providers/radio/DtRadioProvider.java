package com.valreVel.providers.radio;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.os.StatFs;

/**
 * The older version's radio provider (authority dtradio). It answers its status
 * (DtRadioStore.RadioProviderStatus): StorageFull when the storage of its database has less than
 * 64 KiB free, NoError otherwise. Its stations are the main version's radio directory's; it holds
 * none, so it takes no writes.
 */
public class DtRadioProvider extends ContentProvider
{
	private static final int STATUS = 1;
	private static final long MIN_FREE_BYTES = 65536;

	private static final UriMatcher sMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		sMatcher.addURI(DtRadioStore.AUTHORITY, "status", STATUS);
	}

	static class DbStatusInfo
	{
		DtRadioStore.StatusCode mStatusCode = DtRadioStore.StatusCode.NoError;
		String mStatusText;
		boolean mInsertOrUpdateError;
	}

	@Override
	public boolean onCreate()
	{
		return true;
	}

	DbStatusInfo getStatus()
	{
		DbStatusInfo info = new DbStatusInfo();
		try {
			StatFs stat = new StatFs(getContext().getDatabasePath("DtRadioDatabase.sqlite3").getParentFile().getParent());
			if (stat.getAvailableBytes() < MIN_FREE_BYTES) {
				info.mStatusCode = DtRadioStore.StatusCode.StorageFull;
				info.mStatusText = "storage full";
			}
		} catch (IllegalArgumentException e) {
			info.mStatusCode = DtRadioStore.StatusCode.DatabaseError;
			info.mStatusText = e.getMessage();
		}
		return info;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		if (sMatcher.match(uri) == STATUS) {
			return new DtRadioProviderInfoCursor(getStatus());
		}
		return null;
	}

	@Override
	public String getType(Uri uri)
	{
		return sMatcher.match(uri) == STATUS ? "vnd.android.cursor.item/vnd.valrevel.radio.status" : null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		throw new UnsupportedOperationException("read-only: " + uri);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		throw new UnsupportedOperationException("read-only: " + uri);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
	{
		throw new UnsupportedOperationException("read-only: " + uri);
	}
}
