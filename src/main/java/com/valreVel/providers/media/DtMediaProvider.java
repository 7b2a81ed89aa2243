package com.valreVel.providers.media;

import com.valreVel.providers.media.shared.DtMediaStore;

import java.io.File;

/**
 * The older version's media provider: where its database and thumbnails live. The library under
 * its authority (dtmedia) is served by the main version's NGMediaProvider.
 */
public class DtMediaProvider
{
	/**
	 * Thumbnail locations are stored relative to the preferred storage directory
	 * (DtMediaProviderUtil.externalStoragePathFromLocation).
	 */
	public static final String THUMBNAIL_DIR = DtMediaStore.getDataThumbnailsDir() + File.separator;

	public static String getDatabasePath()
	{
		return DtMediaStore.getDatabasePath();
	}

	public static String getThumbnailFolderPath()
	{
		return DtMediaStore.getSdThumbnailsDir() + File.separator;
	}

	/**
	 * The provider's state as its status cursor reports it.
	 */
	static class DbStatusInfo
	{
		DtMediaStore.StatusCode mStatusCode = DtMediaStore.StatusCode.NoError;
		String mStatusText;
		boolean mInsertOrUpdateError;
		long mLastContentUpdate;
	}
}
