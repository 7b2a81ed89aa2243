/*
 * Three callback contracts grouped under one interface. The first is a data source for albums,
 * songs and videos. The second is a play queue queried by position. The third supplies bitmap
 * assets such as default covers, overlays and fades. Songs are read by getting a Cursor from
 * getSongList and passing that same Cursor back, with a position, to each getSong accessor.
 */
package com.valreVel.widget;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import androidx.loader.content.CursorLoader;

/**
 * The outer interface declares no methods of its own and only groups the nested ones.
 */
public interface DTInterface {

	//**************************
	//*
	//*   DTDataSource interface
	//*
	//**************************
	
	public interface DTDataSource {		
		// Albums
	    public int getAlbumCount();
	    public String getAlbumName(long albumId);
	    public String getAlbumArtist(long albumId);
	    
	    /**
	     * Bridges positional access to the id-keyed album methods, which all take the id this
	     * returns.
	     */
	    public long getAlbumId(int pos);
	    
	    public Bitmap getAlbumCover(long albumId);
	    public Bitmap getAlbumCoverSmall(long albumId);
	    public Bitmap getAlbumCoverLarge(long albumId);
	    
		// Songs
	    public Cursor getSongList(long albumId);
	    
	    /**
	     * Each song accessor takes the Cursor from getSongList for an album plus a row position
	     * within it.
	     */
	    public String getSongName(Cursor songList, int pos);
	    public long getSongId(Cursor songList, int pos);
	    public long getSongDuration(Cursor songList, int pos);
	    public int getSongNumber(Cursor songList, int pos);
	    
	    public boolean canGetArt(long albumId);
	    
	    public String[] getVideoItemColumns();
	    
	    public Cursor getVideoList();
	    
	    public Bitmap getVideoThumbnailSmall(long videoId);
	    
	    /**
	     * Uses the androidx loader CursorLoader type.
	     */
	    public CursorLoader getVideoListLoader();
	}
	
	//**************************
	//*
	//*   DTPlayQueue interface
	//*
	//**************************
	
	public interface DTPlayQueue {
		public long[] getCurrentQueue(int pos);
		
		public long getNextAlbumId(int pos);
		public long getPreviousAlbumId(int pos);
	}
	
	//**************************
	//*
	//*   DTAssetSource interface
	//*
	//**************************
	
	public interface DTAssetSource {
		// Assets
		public Bitmap getDefaultCover(Context context);
		public Bitmap getDefaultCoverSmall(Context context);
		public Bitmap getDefaultCoverLarge(Context context);
		public Bitmap getMissingArtLabel(Context context, int limit);
		public float  getMissingArtLabelOverwidth();
	
		public Bitmap getFoldingOverlayLeft(Context context);
		public Bitmap getFoldingOverlayRight(Context context);
		public Bitmap getFoldingOverlayTopLeft(Context context);
		public Bitmap getFoldingOverlayTopRight(Context context);
		
		public Bitmap getListFadeTop(Context context);
		public Bitmap getListFadeBottom(Context context);
		
		public Bitmap getUnfoldButton(Context context);
		
		public Bitmap getGridHighlight(Context context);
	}
}
