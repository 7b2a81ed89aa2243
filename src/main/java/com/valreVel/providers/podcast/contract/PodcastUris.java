package com.valreVel.providers.podcast.contract;

import android.content.ContentUris;
import android.content.Context;
import android.net.Uri;

import com.valreVel.providers.media.shared.DtMediaStore;
import com.valreVel.util.FileUtils;

import java.io.File;

public final class PodcastUris {
	private static final Uri ALL = Uri.parse("content://dtpodcast/podcasts");
	private static final Uri ONE = Uri.parse("content://dtpodcast/podcast");

	public static Uri all() {
		return ALL;
	}

	public static Uri forId(long podcastId) {
		return ContentUris.withAppendedId(ONE, podcastId);
	}

	/**
	 * Where a downloaded episode is kept: the podcasts folder of the app folder, named by its id.
	 */
	public static String episodeFilePath(Context context, long id) {
		return new File(FileUtils.getValreVelDir(context), DtMediaStore.getAppFolderName() + DtMediaStore.podcastsDirName + id).getPath();
	}

	/**
	 * The file an episode is downloaded into before it is complete.
	 */
	public static String episodeTempPath(Context context, long id) {
		return episodeFilePath(context, id) + ".tmp";
	}
}
