/*
 * Presents a three-level browser: all artists, then one artist's albums, then the media of one
 * album or of the whole artist. Each level swaps one fragment into the content container under the
 * tag "Artists", "Albums" or "AlbumMediaList". The fields artistId and albumId record the current
 * level, with -1 meaning none and an albumId of -2 meaning all of the artist's media. onCreate
 * rebuilds the level from the intent and the saved state, showArtist and showAlbumMediaList move
 * forward, and navigateBack moves back. The activity also supplies titles, artwork and biographies
 * to its fragments, and turns list actions into queued songs or a radio station.
 */
package com.valreVel.androidPlayer;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import android.util.Log;
import android.view.View;

import com.valreVel.androidPlayer.magicradio.MRActivity;
import com.valreVel.androidPlayer.magicradio.MRStationManagerService;
import com.valreVel.androidPlayer.magicradio.MagicRadioLibrary;
import com.valreVel.providers.media.shared.ArtistsContract;
import com.valreVel.providers.magicradio.shared.DtMagicRadioStore;

public class ArtistsActivity extends NavigationActivity implements FragmentHost, ListActionHost, ResultHost {

    
    @Override
    protected String getNavSection() {
    	return "NavArtists";
    }

    /**
     * Each fragment is kept once built; after recreation it is looked up by tag and reused rather
     * than added a second time.
     */
    private MediaListFragment albumMediaFragment = null;
    private ArtistListFragment artistsFragment = null;
    private AlbumListFragment albumsFragment = null;
    private String artistName = null;
    /**
     * -1 means no artist is selected; getDisplayTitle then returns the generic title.
     */
    private long artistId = -1;
    private String albumName = null;
    /**
     * -1 means no album; -2 means list every medium of the current artist instead of one album.
     */
    private long albumId = -1;
    private String title = null;
    /**
     * Set when the activity was opened for one artist, so navigateBack will not step up to the
     * full artists list.
     */
    private boolean artistFromIntent = false;
    /**
     * The previous album and artist ids given to the media list; a newly built media list is first
     * set to these, and both survive saveInstanceState.
     */
    private long prevMediaListAlbumId = -1;
    private long prevMediaListArtistId = -1;

    /**
     * Builds the launch intent for one artist; onCreate reads these same two extras.
     */
    public static Intent createIntent(Context context, long artistId, String artistName) {
        Intent intent = new Intent(context, ArtistsActivity.class);
        intent.putExtra("ArtistId", artistId);
        intent.putExtra("ArtistName", artistName);
        return intent;
    }
    
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
    	setDismissable(true);
    	
        title = getResources().getString(R.string.artists_title);
        
        Intent i = getIntent();
        FragmentTransaction t = null;
        // Intent extras are read first so that values from savedInstanceState, read later, take
        // precedence.
        if (i.hasExtra("ArtistId")) {
            artistId = i.getLongExtra("ArtistId", -1);
            artistName = i.getStringExtra("ArtistName");
            // The provider's "<unknown>" artist name is shown as the localized string instead.
            if ("<unknown>".equals(artistName)) {
                artistName = getString(R.string.unknown_artist_name);
            }
            artistFromIntent = true;
        }           
        final FragmentManager fm = getSupportFragmentManager();
        
        // if we are called from a previous state, retrieve state
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("ArtistId")) {
                artistId = savedInstanceState.getLong("ArtistId");
            }
            if (savedInstanceState.containsKey("ArtistName")) {
                artistName = savedInstanceState.getString("ArtistName");
            }
            if (savedInstanceState.containsKey("AlbumId")) {
                albumId = savedInstanceState.getLong("AlbumId");
            }
            if (savedInstanceState.containsKey("AlbumName")) {
                albumName = savedInstanceState.getString("AlbumName");
            }
            if (savedInstanceState.containsKey("prevMediaListAlbumId")) {
            	prevMediaListAlbumId = savedInstanceState.getLong("prevMediaListAlbumId");
            }
            if (savedInstanceState.containsKey("prevMediaListArtistId")) {
            	prevMediaListArtistId = savedInstanceState.getLong("prevMediaListArtistId");
            }
            // try to retrieve data lists if possible
            artistsFragment = (ArtistListFragment) fm.findFragmentByTag("Artists");
            albumsFragment = (AlbumListFragment) fm.findFragmentByTag("Albums");
            albumMediaFragment = (MediaListFragment) fm.findFragmentByTag("AlbumMediaList");
        }

        // Picks the deepest level that has an id: the media list if albumId is set, else the
        // albums if artistId is set, else the artists. Example: restored albumId -2 and artistId 7
        // lists all media of artist 7.
        if (albumId != -1) {
        	// A fragment restored by tag needs no transaction; only its id is applied again below.
        	if (albumMediaFragment == null) {
        		albumMediaFragment = new MediaListFragment();
        		albumMediaFragment.setShowHeader(!embedded);
        		albumMediaFragment.setShowArtwork(embedded ? false : true);
        		albumMediaFragment.setSortable(false);
        		t = fm.beginTransaction();
        		t.replace(getContentContainerId(), albumMediaFragment, "AlbumMediaList");
        	}
        	if (albumId == -2) {
        		// this is an artist, not an album, so list all of the artist's media
        		albumMediaFragment.setArtistId(artistId);
        	} else {
        		albumMediaFragment.setAlbumId(albumId);
        	}
        } else if (artistId != -1) {
            if (albumsFragment == null) {
                albumsFragment = new AlbumListFragment();
                t = fm.beginTransaction();
                t.replace(getContentContainerId(), albumsFragment, "Albums");
            }
            albumsFragment.setArtistId(artistId);
        } else {
            if (artistsFragment == null) {                    
                // Sorting is allowed only when embedded and canSort() agrees; the "all" entry also
                // needs a non-standalone activity.
                final boolean allowSorting = embedded && canSort();
                final boolean allArtists = !isStandalone() && allowSorting;      
                artistsFragment = new ArtistListFragment();     
                artistsFragment.setShowHeader(!embedded);
                artistsFragment.setShowArtwork(!embedded);                
                artistsFragment.setShowShuffle(embedded ? false : true);
                artistsFragment.setSortable(allowSorting);
                artistsFragment.setShowAllEntry(allArtists);
                t = fm.beginTransaction();
                t.replace(getContentContainerId(), artistsFragment, "Artists");                    
            }
        }               
                
        // The title comes from the state just set up, so it matches the fragment chosen above.
        setActivityTitle((CharSequence)getDisplayTitle());
        
        // t stays null when the fragment was restored, leaving nothing to commit.
        if (t != null) {
        	t.commit();
        }
    }
    
    @Override
    protected String getDisplayTitle() {
    	// Example: artistId 7 with albumId -1 or -2 gives artistName; albumId 12 gives albumName.
    	if (artistId == -1) {
    		return title;
    	} else if (albumId == -1 || albumId == -2) {
    		return artistName;
    	} else {
    		return albumName;
    	}
    }

    @Override
    protected void onSaveInstanceState(final Bundle outcicle) {
        super.onSaveInstanceState(outcicle);
        // Only real ids are saved; onCreate's containsKey checks then leave the missing ones at
        // -1.
        if (artistId != -1) {
            outcicle.putLong("ArtistId", artistId);
            if (artistName != null) {
                outcicle.putString("ArtistName", artistName);
            }
        }
        if (albumId != -1) {
            outcicle.putLong("AlbumId", albumId);
            if (albumName != null) {
                outcicle.putString("AlbumName", albumName);
            }
        }
        if (prevMediaListAlbumId != -1) {
        	outcicle.putLong("prevMediaListAlbumId", prevMediaListAlbumId);
        }
        if (prevMediaListArtistId != -1) {
        	outcicle.putLong("prevMediaListArtistId", prevMediaListArtistId);
        }
    }

    public void showArtist(final long id, final String name) {
		final FragmentManager fm = getSupportFragmentManager();
    	// only when the albums list isn't already shown
        if (fm.findFragmentByTag("Albums") == null) {			                     
        	// State changes only after the tag check, so a second tap while the albums are already
        	// shown changes nothing.
        	artistId = id;
        	artistName = name;  
            // In picker mode the chosen artist goes back to the caller and the activity ends
            // instead of navigating.
            if (isPickerMode()) {                	
                Intent intent = new Intent();
                intent.putExtra("ArtistId", artistId);
                intent.putExtra("ArtistName", artistName);
                setResult(RESULT_OK, intent);       
                finish();                
            } else {           			
            	if (albumsFragment == null) {
            		albumsFragment = new AlbumListFragment();
            	}
                albumsFragment.setArtistId(artistId);
                final FragmentTransaction trans = fm.beginTransaction();
                // Forward moves slide in from the right; navigateBack uses the mirrored
                // animations.
                trans.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left);
                trans.replace(getContentContainerId(), albumsFragment, "Albums");
                trans.commit(); 
                setActivityTitle((CharSequence)artistName);
                refreshActionBar();
                onNavigationChanged(); 
        	}
        }
    }
    
    @Override
    public boolean onFragmentAction(final Fragment caller, final String type, final long id, final String name, final String id2) {
        if ("Artist".equals(type)) {
        	showArtist(id, name);
        	return true;
        } else if ("Album".equals(type)) {
        	showAlbumMediaList(id, name);
        	return true;
        }
        return false;
    }
    
    public void showAlbumMediaList(final long id, final String name) {
    	// only when the media list isn't already shown
    	final FragmentManager fm = getSupportFragmentManager();
        if (fm.findFragmentByTag("AlbumMediaList") == null) {
        	albumId = id;     	
        	albumName = name;
        	// A fresh fragment is first given the previous id, then the current one, in both
        	// branches below.
        	boolean newList = (albumMediaFragment == null);
	    	if (newList) {
	    		albumMediaFragment = new MediaListFragment();
	    		albumMediaFragment.setShowHeader(!embedded);
	    	}
	    	String title = "";
	    	if (id == -2) {
	    		// special "all artist" album mode: list the current artist's media
	        	if (newList) {
	        		albumMediaFragment.setArtistId(prevMediaListArtistId);
	    	    }
	        	// Stores the artist for the next fresh media list and for saved state.
	        	prevMediaListArtistId = artistId;
    	    	albumMediaFragment.setArtistId(artistId);
    	    	title = artistName;
	    	} else {	    		
	        	if (newList) {
	        		albumMediaFragment.setAlbumId(prevMediaListAlbumId);
	    	    }
	        	prevMediaListAlbumId = albumId;
		    	albumMediaFragment.setAlbumId(albumId);
		    	title = albumName;
	    	}        
            final FragmentTransaction trans = fm.beginTransaction();
            trans.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left);
            trans.replace(getContentContainerId(), albumMediaFragment, "AlbumMediaList");                            
            trans.commit();        
            setActivityTitle((CharSequence)title);
            refreshActionBar();
            onNavigationChanged();
        }
    }
        
    @Override
    protected void navigateBack() {
    	// A standalone activity always uses the base back behaviour.
    	if (isStandalone()) {
    		// normal back navigation
    		super.navigateBack();
    	} else if (albumMediaFragment != null && albumMediaFragment.isVisible()) {
            final FragmentManager fm = getSupportFragmentManager();
    		// artist album list
    		if (fm.findFragmentByTag("Albums") == null) {
    			if (albumsFragment == null) {
                	albumsFragment = new AlbumListFragment();
                }
    			albumsFragment.setArtistId(artistId);
    			FragmentTransaction trans = fm.beginTransaction();
    			trans.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right);
    			trans.replace(getContentContainerId(), albumsFragment, "Albums").commit();
    			setActivityTitle((CharSequence)artistName);
    			albumId = -1;
    		}
    	} else if (artistFromIntent == false && albumsFragment != null && albumsFragment.isVisible()) {
            final FragmentManager fm = getSupportFragmentManager();
    		// artists list
    		if (fm.findFragmentByTag("Artists") == null) {
    			if (artistsFragment == null) {
    				artistsFragment = new ArtistListFragment();     
    			}
    	        artistsFragment.setShowHeader(!embedded);
    	        artistsFragment.setShowArtwork(!embedded);                
    	        artistsFragment.setShowShuffle(embedded ? false : true);
    			FragmentTransaction trans = fm.beginTransaction();
    			trans.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right);
    			trans.replace(getContentContainerId(), artistsFragment, "Artists").commit();
    			setActivityTitle((CharSequence)title);
    			artistId = -1;
    		}
    	} else {
    		// normal back navigation
    		super.navigateBack();
    	}
    }
    
    @Override
    public void returnResult(final String[] results) {
        // return the selected item back to the caller and bail
    	Intent intent = new Intent();
    	intent.putExtra("ArtistName", results[0]);
        setResult(RESULT_OK, intent);        
        finish();
    }
    
    @Override
    public String getSectionTitle(Fragment caller, int listtype, long id2) {
    	// A real album id gives the localized "album" label, an artist gives its name, both
    	// upper-cased; otherwise the base title.
    	if (albumId != -1 && albumId != -2) {
    		return getString(R.string.album).toUpperCase();
    	} else if (artistId != -1 && artistName != null) {
    		return artistName.toUpperCase();
    	}
    	return super.getSectionTitle(caller, listtype, id2);
    }
    
    /**
     * Loaded lazily once and reused; after an OutOfMemoryError it stays null and the next call
     * tries again.
     */
    Bitmap defaultArtwork = null;
    private Bitmap loadDefaultArtwork() {
		if (defaultArtwork == null) {
	        try {   
	        	defaultArtwork = ((BitmapDrawable) getResources().getDrawable(R.drawable.artistart_mp_unknown_larger)).getBitmap();
	        } catch (OutOfMemoryError e) {
	            e.printStackTrace();

	        }
        }
        return defaultArtwork;
	}
    
    @Override
    public Bitmap getArtwork(final Fragment caller, final int type, final long id, final View animView, boolean retrieveDefault) {
        Bitmap bitmap = null;
        // Type 31 goes to the base class; type 21 looks up art for the activity's own artistId,
        // not the id argument; other types return null.
        if (type == 31) {      
        	bitmap = super.getArtwork(caller, type, id, animView, retrieveDefault);
        } else if (type == 21) {                              	 
            bitmap = com.valreVel.util.ArtistArtUtils.getArtistArt(this, artistId);
        	// The default image is used only when the caller asks for one.
        	if (bitmap == null && retrieveDefault) {
    	    	bitmap = loadDefaultArtwork();
    		}    		
        }
        return bitmap;
    }
    
    /**
     * Cuts text at a sentence end below len. Example: "Hello. World is big. End." with len 15 has
     * dots at 5 and 19, so the result is "Hello.". With no dot the text is cut hard at len; if the
     * first dot is at or past len, the first sentence is kept whole, even beyond len; null returns
     * null.
     */
    private static String truncateToLength(String biography, int len) {
        int dot = 0;
        String bio = biography;
        if (bio != null) {
            dot = bio.indexOf(".");
            if (dot == -1) {
                if (bio.length() > len) {
                    bio = bio.substring(0, len);
                }
            } else if (dot >= len) {
                bio = bio.substring(0, dot+1);
            } else {
                // cut after the last sentence end that lies below the limit
                int prev = -1;
                // Steps from dot to dot until the next one reaches len or none remain, then cuts
                // after the last dot seen, dropping any text after it.
                while (true) {
                    prev = dot;
                    dot = bio.indexOf(".", dot+1);
                    if (dot >= len || dot == -1) {
                        bio = bio.substring(0, prev+1);
                        break;
                    }
                }
            }
        }
        return bio;
    }
    
    @Override
    public String getBiography(Fragment caller, int type, long id2) {
        // Only type 21 gets a biography; the first row's column is read for artist id2 and
        // shortened to about 256 characters.
        if (type == 21) {            
            
            Cursor cursor = null;
            String biographyText = null;
              
            try {
                cursor = this.getContentResolver().query(
                        ArtistsContract.getArtistUri(id2),
                        new String[] { "Biography" }, null,  null, null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        String biography = cursor.getString(0);
                        if (biography != null) {
                            biographyText = truncateToLength(biography, 256);
                        }
                    }                    
                }  
                
                
            } catch (Exception ex) {
                Log.e("ArtistsActivity", "bio query error", ex);
            } finally {
                // Closing is guarded on its own so a failing close cannot throw out of the method.
                try {
                    if (cursor != null) {
                        cursor.close();
                    }   
                } catch (Exception ex) {
                    Log.e("ArtistsActivity", "cursor close error", ex);
                }
            }
            
        	return biographyText;
        }
        return null;
    }
    
    @Override
    public void onListItemAction(final int actionType, final View animView, 
        final Fragment caller, final int type, final long id,
        final Cursor cursor)
    {     	     	
        // Action 0 uses the activity's state, not id: a real albumId queues that album's songs,
        // otherwise (-1 or -2) the current artist's songs.
        if (actionType == 0) {
        	// add the album's or artist's songs
        	boolean isAlbum = (albumId != -1 && albumId != -2);
        	long[] list = null;
        	if (isAlbum) {
        		list = MusicUtils.getSongListForAlbum(this, albumId);
        	} else {
        		list = MusicUtils.getSongListForArtist(this, artistId);
        	}
        	MusicUtils.addToPlaylist(this, list, 0, true);		        
			notifyPlaybackService(true, 666L);
		} else if (actionType == 1) {			
			// start a radio station for the item
			DtMagicRadioStore.StationType stationType = DtMagicRadioStore.StationType.Artist;
			// Types 21 and 22 map to an artist station, 31 to album, 41 to playlist; any other
			// type is logged and nothing is launched.
			switch (type) {
				case 21:
				case 22:
					stationType = DtMagicRadioStore.StationType.Artist;
					break;
				case 31:
					stationType = DtMagicRadioStore.StationType.Album;
					break;
				case 41:
					stationType = DtMagicRadioStore.StationType.Playlist;
					break;
				default:
					Log.d("ArtistsActivity", "unknown list type: " + type);
					return;
			}		
			final Context appContext = getApplicationContext();
			final Intent intent = new Intent(appContext, MRActivity.class);
			// The radio screen opens in every case; a station starts only when the radio library
			// is available.
			startActivity(intent);
			if (MagicRadioLibrary.isAvailable(appContext)) {
				MRStationManagerService.startStation(appContext, stationType, id, false, true);
			}
		}
    }

}
