/*
 * Shows a list of audio or video items from the DtMediaStore provider, narrowed to a playlist, an
 * artist, an album or one of the negative-id special lists, and acts on taps, context menu choices
 * and drag-and-drop reordering. onCreateLoader turns the mode fields into a provider query, and
 * createAdapter picks the adapter that matches them. The click, drag and drop handlers map list
 * positions back into the loaded cursor, skipping the leading cursor when a RetrievableMergeCursor
 * is in use. onCreateContextMenu records the long-pressed item in the mMenuSelected fields, which
 * onContextItemSelected and onActivityResult read later, so the menu must be built before either
 * of them runs. The mode fields survive recreation through the saved instance state.
 */
package com.valreVel.androidPlayer;

import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.valreVel.providers.media.shared.DtMediaStore;
import com.valreVel.widget.DTListView;

import java.util.ArrayList;

public class MediaListFragment extends BaseListFragment implements MusicUtils.Defs  {  
	
	/**
	 * Bundle keys for the mode fields; onSaveInstanceState writes them and onCreate reads them
	 * back.
	 */
	private static final String STATE_MEDIA_TYPE="MediaType";
	private static final String STATE_ALBUM_ID="AlbumId";
	private static final String STATE_PLAYLIST_ID="PlaylistId";
	private static final String STATE_ARTIST_ID="ArtistId";
	private static final String TAG="MediaListFragment";
	
	/**
	 * The media type is kept as an enum ordinal so it can be compared with ordinals read from a
	 * cursor's Type column and stored in a Bundle as an int.
	 */
	private int mMediaType=DtMediaStore.MediaType.Audio.ordinal();
	/**
	 * Zero or more selects a playlist's member list. -2, -3 and -4 select the added-date, rating
	 * and play-count queries in onCreateLoader, and -1 means no playlist.
	 */
	private long	mPlaylistId=-1;
	private long mArtistId=-1;	
	private long mAlbumId=-1;
		
	/**
	 * Set by onCreateContextMenu for the long-pressed row and read by onContextItemSelected and
	 * onActivityResult; it stays -1 until a menu has been built.
	 */
	private long mMenuSelectedMediaId=-1;
	private String  mMenuSelectedMediaName=null;
	private long mMenuSelectedPlaylistMemberId=-1; // if playlist, id of the member entry
	

	public MediaListFragment() {
	}
	
	
	public MediaListFragment(DtMediaStore.MediaType mediaType) {
		mMediaType=mediaType.ordinal();
	}
	
	/**
	 * Only marks the list for reload through the inherited mNeedsReload flag; no query runs here.
	 */
	public void setPlaylistId( long playlistId ) {
		mPlaylistId = playlistId;
		mNeedsReload = true;
	}
	
	/**
	 * The artist and album filters exclude each other, so setting one resets the other to -1.
	 */
	public void setArtistId( long artistId ) {
		mAlbumId = -1;
		mArtistId = artistId;
		mNeedsReload = true;
	}
	
	public void setAlbumId( long albumId ) {
		mArtistId = -1;
		mAlbumId = albumId;
		mNeedsReload = true;
	}

	@Override
	BaseListAdapter createAdapter() {
		BaseListAdapter adapter = null;
		
		if ( mMediaType == DtMediaStore.MediaType.Audio.ordinal() ) {
			if ( isSortedByTitle() ) {
				adapter = new SongListAdapter.IndexedAdapter( getActivity(), true );
			}
			else {
				boolean isPlaylist = mPlaylistId >= 0;
				adapter = new SongListAdapter( getActivity(), true, isPlaylist );
			}
		}
		else if ( mMediaType==DtMediaStore.MediaType.Video.ordinal() ) {
			adapter = new VideoListAdapter( getActivity() );
		}
		else {
			Log.e( TAG, "can't create adapter for unknown media type: " + mMediaType );
		}
		
		return adapter;
	}
	
	@Override
	int getLoaderId() {
		// A fixed id that keeps this fragment's loader apart from other loaders.
		return 0x7af0a1df;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate( savedInstanceState );
		// Media type, album, playlist and artist ids come back from saved state.
		if ( savedInstanceState != null ) {
			if ( savedInstanceState.containsKey( STATE_MEDIA_TYPE ) ) {
				mMediaType = savedInstanceState.getInt( STATE_MEDIA_TYPE );
			}
			if ( savedInstanceState.containsKey( STATE_ALBUM_ID ) ) {
				mAlbumId = savedInstanceState.getLong( STATE_ALBUM_ID );
			}
			if ( savedInstanceState.containsKey( STATE_PLAYLIST_ID ) ) {
				mPlaylistId = savedInstanceState.getLong( STATE_PLAYLIST_ID );
			}
			if ( savedInstanceState.containsKey( STATE_ARTIST_ID ) ) {
				mArtistId = savedInstanceState.getLong( STATE_ARTIST_ID );
			}
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v=super.onCreateView(inflater, container, savedInstanceState);
		// Reordering is turned on only for real playlists, because the drag checker and drop
		// listener below write PlayOrder on member rows.
		if ( mPlaylistId >= 0 ) {
			// turn on drag-n-drop to re-order items
			DTListView lv = (DTListView) v.findViewById( android.R.id.list );
			lv.setDropListener( mDropListener );
			lv.setDragChecker( mDragChecker );
		}
		return v;
	}
	
	/**
	 * With a merged cursor, rows of its first cursor cannot be dragged (with 3 rows there,
	 * positions 0 to 2 are locked); every row of a plain cursor can be.
	 */
	private DTListView.DragChecker mDragChecker = new DTListView.DragChecker() {
		@Override
		public boolean itemIsDragable(int position) {
			boolean dragable = true;
			
			BaseListAdapter adapter = (BaseListAdapter) getListAdapter();
			Cursor cursor = adapter.getCursor();
			if ( cursor instanceof RetrievableMergeCursor ) {
				Cursor[] origCursors = ((RetrievableMergeCursor) cursor).getOriginalCursors();
				if ( position - origCursors[0].getCount() < 0 ) {
					dragable = false;
				}
			}
			
			return dragable;
		}
	};
	
	private DTListView.DropListener mDropListener = new DTListView.DropListener() {
		@Override
		public void drop(int from, int to) {
    		// Rewrites PlayOrder for the moved member and for every member between its old and new
    		// positions, using cursor positions as the new values, then sends all updates as one
    		// batch.
    		Activity activity = getActivity();
    		if ( activity != null ) {
				BaseListAdapter adapter = (BaseListAdapter) getListAdapter();
				Cursor cursor = adapter.getCursor();	
	    		if ( cursor instanceof RetrievableMergeCursor ) {
	    			Cursor[] origCursors = ((RetrievableMergeCursor) cursor).getOriginalCursors();
    				int count0 = origCursors[0].getCount();
					cursor = origCursors[1];
	        		// Shifting both positions past the first cursor's rows makes them index the
	        		// member cursor: with 2 leading rows, a drop from 5 to 3 becomes 3 to 1.
	        		from = from-count0;
	        		to = to-count0;
	    		}
	    		// The loops below move the adapter's cursor, so its position is saved here and
	    		// restored before the batch runs.
	    		int originalPos = cursor.getPosition();
	    		
    			ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
    			Uri playlistUri = DtMediaStore.MediaCollections.Members.getContentUri(mPlaylistId);
    			
            	int indexId = cursor.getColumnIndex( "_id" );
            	
            	cursor.moveToPosition( from );
            	long itemId = cursor.getLong( indexId );
            	// Example moving down from 2 to 5: the moved row gets PlayOrder 4 and rows 3 and 4
            	// get 2 and 3, so the item lands just above the row that was at 5.
            	if (to > from) {
            		// set itemId to 'to - 1'           	       
            		ops.add(ContentProviderOperation.newUpdate(playlistUri)
            				.withSelection("_id=?",
            						new String[] { String.valueOf(itemId) })
    		                .withValue("PlayOrder", to - 1)
    		                .build());

    		        // move the items in between down one spot
            	    for ( int i = from + 1; i <= to - 1; i++ ) {
            	        cursor.moveToPosition( i );
                    	long curItemId = cursor.getLong(indexId);
            	        ops.add(ContentProviderOperation.newUpdate(playlistUri)
            	        		.withSelection("_id=?",
            	        				new String[] { String.valueOf(curItemId) })
            	        		.withValue("PlayOrder", i - 1)
            	        		.build());
            	    }
            	}
            	else if (to < from) {
            		// Example moving up from 5 to 2: the moved row gets 2 and rows 4, 3 and 2 get
            		// 5, 4 and 3. When from equals to, no operation is added and no batch is sent.
            		ops.add(ContentProviderOperation.newUpdate(playlistUri)
            				.withSelection("_id=?",
            						new String[] { String.valueOf(itemId) })
    		                .withValue("PlayOrder", to)
    		                .build());

    		        // move the items in between up one spot
            	    for ( int i = from - 1; i >= to; i-- ) {
            	        cursor.moveToPosition( i );
                    	long curItemId = cursor.getLong(indexId);
            	        ops.add(ContentProviderOperation.newUpdate(playlistUri)
            	        		.withSelection("_id=?",
            	        				new String[] { String.valueOf(curItemId) })
            	        		.withValue("PlayOrder", i + 1)
            	        		.build());
            	    }
            	}
            	    
            	cursor.moveToPosition(originalPos);
            	if ( ops.size() > 0 ) {
            		try {
            			// All updates go to the "dtmedia" authority in one batch; a failure is
            			// only logged.
            			activity.getContentResolver().applyBatch("dtmedia", ops); 
            		} catch (Exception e) {
            			Log.e(TAG, "applyBatch error", e );
            		}
            	}
    		}
		}
	};
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState( outState );
		outState.putInt( STATE_MEDIA_TYPE, mMediaType );
		// -1 means none, so nothing is stored and onCreate keeps its default.
		if ( mAlbumId != -1 ) {
			outState.putLong( STATE_ALBUM_ID, mAlbumId );
		}
		if ( mPlaylistId != -1 ) {
			outState.putLong( STATE_PLAYLIST_ID, mPlaylistId );
		}
		if ( mArtistId != -1 ) {
			outState.putLong( STATE_ARTIST_ID, mArtistId );
		}
	}
	
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
    	BaseFragmentActivity activity=(BaseFragmentActivity)getActivity();
    	if ( activity == null ) {
    		Log.e(TAG, "onListItemClick: activity is NULL" );
    	}
    	else {
			final BaseListAdapter adapter = (BaseListAdapter) getListAdapter();
	    	Cursor cursor=adapter.getCursor();
	    	
	    	// Header views take the first list positions, so the cursor index is the list position
	    	// minus their count.
	    	int i = position - l.getHeaderViewsCount();
        
	        if ( cursor instanceof RetrievableMergeCursor ) {
	        	// move to the appropriate position in the contained cursor
        		Cursor[] origCursors = ((RetrievableMergeCursor) cursor).getOriginalCursors();
        		// With 2 rows in the first cursor, list index 4 becomes index 2 in the second
        		// cursor.
        		int count = origCursors[0].getCount();
        		cursor = origCursors[1];
        		i = i-count;
        	}
	        
	    	activity.unregisterReceivers();
	        if ( MusicUtils.sService == null ) {
	        	// try again
	        	MusicUtils.sService = activity.getMediaPlaybackService();
	        }
	        
	    	if ( mMediaType == DtMediaStore.MediaType.Audio.ordinal() ) {
	    		// Id -2 marks the shuffle row, which shuffles the whole cursor instead of playing
	    		// one item.
	    		if ( id == -2 ) {
	    			MusicUtils.shuffleAll(activity, cursor);
	    		}
	    		else {
    		        // In playlist rows _id is the member entry and MediaId is the media item, so
    		        // the column name tells the helper where to read the media id.
    		        MusicUtils.playFromMixedCursor(activity, cursor, i, mPlaylistId >= 0 ? "MediaId" : "_id", false);
	    		}
	    	}
	    	else if ( mMediaType == DtMediaStore.MediaType.Video.ordinal() ) {
	    		// Nothing is started when the index lies outside the cursor.
	    		if ( cursor.moveToPosition(i) ) {
	    			// The library's MIME type is given to the video player.
	    			final int mimeTypeIndex=cursor.getColumnIndex( "MimeType" );
	    			final String mimeType=cursor.getString( mimeTypeIndex );
	
	    				Intent videoIntent=new Intent(getActivity(),VideoPlaybackActivity.class);
	    			// The player receives the Media content URI with the row id appended, together
	    			// with the row's MIME type.
	    			videoIntent.setDataAndType(ContentUris.withAppendedId(DtMediaStore.Media.CONTENT_URI,id),mimeType);
	    			startActivity(videoIntent);
	    		}
	    	}
    	}
    }
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            ListView lv = getListView();
            // Only the list's own context menu is filled; any other view returns with the menu
            // unchanged.
            if (v != lv) {
            	return;
            }
            
            final int nHeadersViews = lv.getHeaderViewsCount();
            
            AdapterView.AdapterContextMenuInfo  mi = (AdapterView.AdapterContextMenuInfo  )menuInfo;
            if (nHeadersViews > 0) {
            	// Long-presses on header views get no menu. Otherwise the position is turned into
            	// an adapter index by changing the menuInfo object in place.
            	if (mi.position < nHeadersViews) {
            		return;
            	}
            	mi.position -= nHeadersViews;
            }
            
            // The audio shuffle row (id -2) has no context menu.
            if ( mMediaType == DtMediaStore.MediaType.Audio.ordinal() 
            		&& mi.id == -2 ) {
            	return;
            }
            
            Cursor cursor=(Cursor)getListAdapter().getItem(mi.position);
            if (cursor == null) {
                    return;
            }
            
            int menuResId = 0;
            int itemMediaType = mMediaType;
            // A playlist can hold both audio and video, because its query accepts both Type
            // values, so each row's own Type picks the menu. Other lists use the fragment's type,
            // and a row of any other type is logged and gets no menu.
            if ( mPlaylistId != -1 ) {
            	// get media type from cursor value
			    final int mediaTypeIndex=cursor.getColumnIndex( "Type" );
				itemMediaType = cursor.getInt( mediaTypeIndex );
            }
			
            if ( itemMediaType == DtMediaStore.MediaType.Audio.ordinal() ) {
            	menuResId = R.menu.audio_context_menu;
            }
            else if ( itemMediaType == DtMediaStore.MediaType.Video.ordinal() ) {
            	menuResId = R.menu.video_context_menu;
            }
            else {
            	Log.e(TAG, "context menu not implemented for mediaType");
            	return;
            }
            	
            Activity activity = getActivity();

            MenuInflater inflater = activity.getMenuInflater();
            inflater.inflate( menuResId, menu);
        	final int titleIndex=cursor.getColumnIndex( "Title" );

            // Remove needs the playlist member id and the other actions need the media id. Outside
            // a playlist the adapter row id already is the media id.
            if ( mPlaylistId >= 0 ) {
            	// save the playlist member id
				final int memberIdIndex=cursor.getColumnIndex( "_id" );
				final int mediaIdIndex=cursor.getColumnIndex( "MediaId" );

		    	mMenuSelectedPlaylistMemberId=cursor.getLong( memberIdIndex );
		    	mMenuSelectedMediaId=cursor.getLong( mediaIdIndex );
            }
            else {
		    	mMenuSelectedMediaId=mi.id;
            }
	    	mMenuSelectedMediaName=cursor.getString( titleIndex );

	    	menu.setHeaderTitle( mMenuSelectedMediaName );
	    	
            // The add-to-playlist submenu is refilled with playlist entries each time the menu is
            // built.
            MenuItem menuItem = menu.findItem( R.id.add_to_playlist );
            if ( menuItem != null ) {
            	SubMenu sub = menuItem.getSubMenu();
            	if ( sub != null ) {
            		MusicUtils.makePlaylistMenu( activity, sub );
            	}
            }
            
            // Remove only drops playlist membership, so it is shown only inside a playlist.
            menuItem = menu.findItem( R.id.remove );
            if ( menuItem != null ) {
            	menuItem.setVisible( mPlaylistId >= 0 );
            }
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item) {
            // Don't return true unless we handled it!
            BaseFragmentActivity activity = (BaseFragmentActivity) getActivity();
            // Every case works on the ids stored by onCreateContextMenu; unhandled items go to the
            // superclass and handled ones return true.
            switch (item.getItemId()) {
                    
            case R.id.play_audio:
                    MediaPlaybackService mpService = activity.getMediaPlaybackService();
                    // Playback changes only when the service is available: current playback stops,
                    // the single item is opened as a one-element id array and played, and the
                    // playback screen is brought forward with CLEAR_TOP.
                    if ( mpService != null ) { 
                            mpService.stop();
                            mpService.openDomain( MediaDomain.Type.DtMedia, new long[] { mMenuSelectedMediaId }, 0 );
                            mpService.play();
                            Intent i = new Intent( activity, MediaPlaybackActivity.class );
            				i.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
            				startActivity( i );
                    }
                    break;
            
            case R.id.remove:
                Uri uri = DtMediaStore.MediaCollections.Members.getContentUri( mPlaylistId );
                // The member entry is deleted, not the media item, so the item stays in the
                // library.
                uri = ContentUris.withAppendedId( uri, mMenuSelectedPlaylistMemberId );
                activity.getContentResolver().delete( uri, null, null );
                break;
                
            case R.id.delete:
                	long [] list = new long[] { mMenuSelectedMediaId };
                    Bundle args = new Bundle();
                    String desc = String.format(
                    		getString(R.string.delete_song_desc), mMenuSelectedMediaName);
                    args.putString("description", desc);
                    args.putLongArray("items", list);
                   	Intent intent = new Intent();
                	intent.setClass(activity, DeleteItems.class);
                	intent.putExtras(args);
                	// Request code 10 sends the result to onActivityResult, which may leave an
                	// artist or album view that has been emptied.
                	startActivityForResult(intent, 10);
                    break;
            
            case 3:
                    // a playlist was picked from the "add to playlist" submenu
                    list = new long[] { mMenuSelectedMediaId };
                    // The playlist id falls back to 0 when the menu item's intent lacks the extra.
                    long playlist = item.getIntent().getLongExtra( "playlist", 0 );
                    MusicUtils.addToPlaylist( activity, list, playlist, false );
                    break;
            
            case R.id.add_to_queue:
                    list = new long[] { mMenuSelectedMediaId };
                    MusicUtils.addToCurrentPlaylist( activity, list );
                    break;
            
            case  R.id.use_as_ringtone:
                MusicUtils.setRingtone( activity, mMenuSelectedMediaId );
                break;
            
            case 4:
                    // "new playlist" entry of the submenu
                    Intent intent2 = new Intent();
               		intent2.setClass(activity, CreatePlaylist.class);
                    // Request code 4 brings the new playlist back through onActivityResult, which
                    // adds the remembered item to it.
                    startActivityForResult(intent2, 4);
                    break;
             
            default:
                    return super.onContextItemSelected(item);
            }
            return true;
    }
    
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		Activity activity = getActivity();
	   
		switch (requestCode) {
		case 4:
			if (resultCode == activity.RESULT_OK) {
				Uri uri = intent.getData();
				if (uri != null) {
					long [] list = new long[] { mMenuSelectedMediaId };
					// The returned URI's last path segment is parsed as the new playlist's id; a
					// non-numeric segment makes Long.parseLong throw.
					MusicUtils.addToPlaylist( activity, list, Long.parseLong(uri.getLastPathSegment()), true );
				}
			}
			break;
		
		case 10:
			if ( resultCode == activity.RESULT_OK ) {
				// A count of 1 is taken to mean the deleted item was the only one left in the
				// artist or album view.
				if ( ( mArtistId != -1 || mAlbumId != -1 ) && getListAdapter().getCount() == 1 ) {
					// special case for the last item in the artist/album category only:
					// exit artist or album category
					activity.onBackPressed();
				}
			}
			break;
			
		default:
			super.onActivityResult(requestCode, resultCode, intent);
			break;
		}
	}
	
    @Override
    protected void onListBecameEmpty() {
    	// Only artist and album views are left when they empty; playlists and full lists stay on
    	// screen to show their empty message.
    	if ( mAlbumId != -1 || mArtistId != -1 ) {
    		// special case when we deleted the last item in the category
			((BaseFragmentActivity) getActivity()).goBackDelayed();
    	}
    }	
	
    /**
     * True for the full list, the rating list (-3) and artist views, which onCreateLoader sorts by
     * SortTitle. The added-date (-2) and play-count (-4) lists and album views use other sort
     * orders.
     */
    private boolean isSortedByTitle() {
    	return mPlaylistId < 0 && mPlaylistId != -2
    			&& mPlaylistId != -4
    			&& mAlbumId == -1;
    }

	
    /**
     * Columns for library queries. Member queries add PlayOrder for sorting and reordering, and
     * MediaId because _id there is the member entry.
     */
    private String [] mMediaColumns = { "_id", "Title", 
    		"ArtistName", "Duration", "Type", 
    		"MimeType", "SortTitle" };
    private String [] mPlaylistColumns = { "_id", "Title", 
    		"ArtistName", "Duration", "Type", 
    		"MimeType", "SortTitle",
    		"PlayOrder", "MediaId" };
	

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
    	// The selection uses ? placeholders with a matching argument list, so every value reaches
    	// the provider as an argument rather than as SQL text.
    	StringBuilder where = new StringBuilder();
    	ArrayList<String> whereArgList = new ArrayList<String>();
    	
    	int noMediaTextResId;
    	int noMediaImageResId;
    	// The empty-list text and image default by media type and are overridden below for
    	// playlists and for the rating and play-count lists.
    	if ( mMediaType == DtMediaStore.MediaType.Video.ordinal() ) {
    		noMediaTextResId = R.string.empty_video;
    		noMediaImageResId = R.drawable.no_video_image;
    	}
    	else {
    		noMediaTextResId = R.string.empty_music;
    		noMediaImageResId = R.drawable.no_music_image;
    	}
    	
    	String [] columns;
    	Uri uri;
    	String sortOrder;
    	
    	// Member queries sort by PlayOrder and accept audio and video rows together.
    	if ( mPlaylistId >= 0 ) {
    		columns = mPlaylistColumns;
        	uri = DtMediaStore.MediaCollections.Members.getContentUri(mPlaylistId);
        	sortOrder = "PlayOrder";
        	
        	where.append( "Type IN (?,?)" );
        	whereArgList.add( String.valueOf( DtMediaStore.MediaType.Audio.ordinal() ) );
        	whereArgList.add( String.valueOf( DtMediaStore.MediaType.Video.ordinal() ) );
        	noMediaTextResId = R.string.empty_playlist;
    	}
    	else {
    		columns = mMediaColumns;
    		uri = DtMediaStore.Media.CONTENT_URI;
    		sortOrder = "SortTitle COLLATE UNICODE";
    		
       		// The library's media table holds no podcast episodes, so no Kind test is needed.
       		where.append( "Type=?" );
       		whereArgList.add( String.valueOf( mMediaType ) );
    		
    		if ( mPlaylistId == -2 ) {
    			where.append( " AND " ).append( "DateAdded > ?" );
    			// show media added in the last two weeks (DateAdded is in milliseconds).
    			final long howRecent = 14L * 24 * 3600 * 1000;
    			// Example: 14 days is 1,209,600,000 ms, so only items added after now minus that
    			// span pass, newest first.
    			final long then = System.currentTimeMillis() - howRecent;
    			whereArgList.add( String.valueOf( then ) );
    			sortOrder = "DateAdded DESC";
    		}
    		else if (mPlaylistId == -3 ) {
    			// the library rates 0 to 5, as its own top rated list reads it
    			where.append( " AND UserRating > ?" );
    			whereArgList.add( "3" );
    			noMediaTextResId = R.string.empty_top_rated;
    		}
    		else if ( mPlaylistId == -4 ) {
    			where.append( " AND PlayCount > ?" );
    			whereArgList.add( "0" );
    			// The row limit of 25 is carried inside the sort-order string.
    			sortOrder = "PlayCount DESC LIMIT 25";
    			noMediaTextResId = R.string.empty_most_played;
    		}
    		else {
	    		// Album takes precedence over artist and sorts by track number; an artist list
	    		// keeps the title sort.
	    		if ( mAlbumId != -1 ) {
	        		where.append( " AND AlbumId=?" );
	        		whereArgList.add( String.valueOf( mAlbumId ) );
	        		sortOrder = "TrackNumber ASC";
	    		}
	    		else if ( mArtistId != -1 ) {
	        		where.append( " AND ArtistId=?" );
	        		whereArgList.add( String.valueOf( mArtistId ) );
	    		}
    		}
    	}
    	
       	// The empty-view resources are set on every loader creation so that they follow the
       	// current mode.
       	setNoMediaResources(noMediaTextResId, noMediaImageResId);

		if ( mFilter != null ) {
			// Each space-separated word adds its own AND clause on the joined ArtistName and
			// Title, so "foo bar" matches only rows containing both words.
			String[] searchWords = mFilter.split( " " );
			for ( int i = 0; i < searchWords.length; i++ ) {
				where.append( " AND " );
				final String CONCAT= "||";
				where.append( "ArtistName" ).append( CONCAT ).append( "Title" ).append( " LIKE ?" );
				whereArgList.add( "%" + searchWords[i] + "%" );
			}
		}
		
		String [] whereArgs = whereArgList.toArray( new String[ whereArgList.size() ] );
    	
    	return new CursorLoader(getActivity(), uri, columns, where.toString(), whereArgs, sortOrder);
    }
}
