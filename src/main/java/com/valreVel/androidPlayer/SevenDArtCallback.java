/*
 * Holds one cover-art lookup: the track's title, album and artist, a private thread pool, and
 * three result handlers that each point back to this object. requestSearch, queueFetch and
 * queueArtRequest each count one more pending task and hand a task object to the pool through
 * TaskRunner. Subclasses receive outcomes through onArtFound, onNoResults and onFailure.
 * matchesRelease decides by fuzzy comparison of artist and album whether a returned release fits
 * the track.
 */
package com.valreVel.androidPlayer;

import android.text.TextUtils;

import com.valreVel.util.StringSimilarity;
import com.valreVel.util.TaskRunner;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public abstract class SevenDArtCallback {
	private long   releaseId;
	private String album;
	private String title;
	String artist;
	ThreadPoolExecutor executor;
	ArtResultHandler artHandler = new ImageDownloadHandler(this);
	ArtResultHandler releaseHandler = new ReleaseSearchHandler(this);
	ArtResultHandler errorHandler = new ArtLookupHandler(this);
	int pendingCount = 0;
	ImageSizeConfig settings;
	int resultLimit = 0;
	String sortKey;
	String searchQuery;
	public  SevenDArtCallback(long releaseId, 
							  String title, 
							  String album, 
							  String artist, 
							  String sortKey,
							  int resultLimit, 
							  ImageSizeConfig debug) {
		// The pool has 4 core threads, up to 8 threads in all, a 1000 ms keep-alive and a 100-slot
		// queue. allowCoreThreadTimeOut lets even core threads exit after 1000 ms idle. Once 8
		// threads are busy and 100 tasks wait, the executor's default handler rejects further
		// tasks.
		executor = new ThreadPoolExecutor(4, 8, 1000, 
				TimeUnit.MILLISECONDS, new ArrayBlockingQueue<Runnable>(100));
		executor.allowCoreThreadTimeOut(true);

		// The constructor parameter named debug is the one stored as settings.
		this.settings = debug;
		this.releaseId = releaseId;
		this.album = album;
		this.title = title;
		this.artist = artist;
		this.sortKey = sortKey;
		this.resultLimit = resultLimit;
		
	}
	public int getPendingCount() {
		return pendingCount;
	}
		
	@Override
	public String toString() {
		return "SevenDArtCallback{" +
				Long.toHexString(this.hashCode()) + 
			   "}";
	}
	
	private String normalizeText(String text) {
		return TextNormalizer.normalizeForMatch(text);
	}

	/**
	 * Both artist and album must fit. The artist fits when this lookup has none, or when the
	 * normalized names pass isSimilar with 15. The album fits when this lookup's cleaned album is
	 * empty, or when it passes isSimilar with 3 either as cleaned text or after simplify.
	 */
	final boolean matchesRelease(ReleaseArt release) {
		if (TextUtils.isEmpty(artist) || 
			StringSimilarity.isSimilar(normalizeText(release.getArtist()), normalizeText(artist),15)) {
			
			String artAlbum = TextNormalizer.clean(release.getAlbum());
			String musAlbum = getAlbum();
			if (TextUtils.isEmpty(musAlbum) ||
				StringSimilarity.isSimilar(artAlbum, musAlbum, 3)
				|| StringSimilarity.isSimilar(StringSimilarity.simplify(artAlbum), StringSimilarity.simplify(musAlbum), 3)) {
			 	return true;
			}
		}
		return false;
	}
	
	public String getTitle() {
		// The title and album getters clean the stored text on every call, while getArtist returns
		// the artist as given.
		return TextNormalizer.clean(this.title);
	}
	
	public String getAlbum() {
		return TextNormalizer.clean(this.album);
	}
	
	public String getArtist() {
		return this.artist;
	}
	
	public long getReleaseId() {
		return releaseId;
	}
	
	final void queueFetch() {
		// The pending counter rises on the caller's thread before the task is handed to the pool.
		pendingCount++;
	    TaskRunner.run(new ArtFetchTask(this), executor);
	}

	public void queueArtRequest(ReleaseArt res) {
		pendingCount++;
	    TaskRunner.run(new ArtRequestTask(this, res), executor);
	}

	public void requestSearch() {
		pendingCount++;
	    TaskRunner.run(new SearchTask(this), executor);
	}
	
	public abstract void onArtFound(ReleaseArt art);
	public abstract void onNoResults();
	public abstract void onFailure(String msg);

	public void cancelOperations() {
		SevenDArtCallback$SevenDArtOperations.noOp(errorHandler);
		SevenDArtCallback$SevenDArtOperations.noOp(releaseHandler);
		SevenDArtCallback$SevenDArtOperations.noOp(artHandler);
	}
}
