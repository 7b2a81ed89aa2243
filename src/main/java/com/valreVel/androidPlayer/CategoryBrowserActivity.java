/*
 * Shows the home screen, a grid of eight category tiles whose labels, icons and click actions all
 * come from the mItems table. The last tile is switched in onResume between settings and AirSync.
 * onCreate first checks native SQLite support and a few launch extras, and any of these can hand
 * off to another activity and finish this one. On a normal launcher start it raises a stored
 * launch count that schedules prompts. The adapter reads mItems to build each tile, and
 * onItemClick dispatches on the tile's string resource id.
 */
package com.valreVel.androidPlayer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.valreVel.cloudPlayer.FirstLaunchActivity;
import com.valreVel.statistics.Stat;
import com.valreVel.sync.SyncService;
import com.valreVel.util.PrefUtils;
import com.valreVel.util.SQLiteUtils;
import com.valreVel.util.SystemUtils;

public class CategoryBrowserActivity extends BaseActivity implements AdapterView.OnItemClickListener
{  
	public static final String TAG = "CategoryBrowserActivity";
	public static final String EXTRA_SHOW_REBUILDING_ALERT = "ShowRebuildingAlert";
	private static final String PREF_PROMPTED_RATING = "PromptedRating";
	/**
	 * Key of the launch counter that onCreate reads, with a default of 1, and rewrites one higher
	 * on each counted launch.
	 */
	public static final String PREF_LAUNCH_COUNT = "LaunchCount2";
	private static final String PREF_PROMPTED_TWITTER = "PromptedTwitter";
	private static final String TWITTER_PACKAGE_NAME = "com.twitter.android";
    /**
     * Dialog currently on screen that onPause must dismiss. It is set by the twitter and rebuild
     * dialogs and cleared when they are dismissed.
     */
    private AlertDialog mAlert = null;
    private GridView mGridView = null;
    /**
     * Tile given the hover background by the adapter. onUserInteraction restores its normal
     * background and clears this.
     */
    private View mGlowView = null;

    /**
     * One row per grid tile: [i][0] is the string resource shown as the label and used by
     * onItemClick as the action key, and [i][1] is the icon drawable. onResume rewrites row 7.
     */
    private volatile int [][] mItems;

    /**
     * Cancelling the native-support dialog closes the activity without offering the store page.
     */
    private DialogInterface.OnCancelListener mFailedInstallCancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            finish();
        }
    };
    
    /**
     * OK on that dialog opens this package's store details page in a new task, then finishes this
     * screen.
     */
    private DialogInterface.OnClickListener mFailedInstallOkListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // open this app's page in the market
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(String.format(
                    "market://details?id=%s",
                    getApplicationContext().getPackageName())));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
            startActivity(intent);
            finish();
        }
    };
       
    /**
     * Row order here is the grid order. Row 7 starts as settings, and onResume may switch it to
     * AirSync.
     */
    public CategoryBrowserActivity() {
    	mItems = new int[8][2];
    	mItems[0][0] = R.string.artists_title;
    	mItems[0][1] = R.drawable.grid_artists;
    	mItems[1][0] = R.string.albums_title;
    	mItems[1][1] = R.drawable.grid_albums;
    	mItems[2][0] = R.string.tracks_title;
    	mItems[2][1] = R.drawable.grid_songs;
    	mItems[3][0] = R.string.videos_title;
    	mItems[3][1] = R.drawable.grid_movies;
    	mItems[4][0] = R.string.playlists_title;
    	mItems[4][1] = R.drawable.grid_playlists;
    	mItems[5][0] = R.string.podcasts_title;
    	mItems[5][1] = R.drawable.grid_podcasts;
    	mItems[6][0] = R.string.radio_title;
    	mItems[6][1] = R.drawable.grid_radio;
    	mItems[7][0] = R.string.settings_title;
    	mItems[7][1] = R.drawable.grid_settings;
    }
       
    @Override
    public String getTrackingName(){
    	return "homeScreen";    
    }
    
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        
        // make sure the database file is in place
        Context context = getApplicationContext();
        MusicUtils.verifyDatabaseFile(context);

        // see if the launcher intent is here
        Intent intent = getIntent();
        // Only a launcher start, or a paired sender hand-off below, counts as a launch for the
        // prompts further down.
        boolean startAppMode = false;
        if (intent.getCategories() != null && intent.getCategories().contains(Intent.CATEGORY_LAUNCHER))
        	startAppMode = true;
        
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        getWindow().setFormat(PixelFormat.RGBA_8888);
        
        setContentView(R.layout.grid_list_activity);

        // The adapter reads mItems, which the constructor has already filled by this point.
        mGridView = (GridView)findViewById(android.R.id.list);
        mGridView.setOnItemClickListener(this);
        mGridView.setAdapter(mCategoryAdaptor);
        
        // hide the title bar and the now playing view
        View breadcrumb = findViewById(R.id.title_bar);
        if (breadcrumb != null) breadcrumb.setVisibility(View.GONE);
        View npv = findViewById(R.id.nowplaying);
        if (npv != null) npv.setVisibility(View.GONE);

        // invalid if api > 7 and no sqlite jni support
        if (SQLiteUtils.isBackupCapabilityAvailable() == false && Build.VERSION.SDK_INT > 7)
        {
        	// request reinstall so we get jni fix
            AlertDialog.Builder b = new AlertDialog.Builder(this);
            b.setTitle(R.string.jni_failed_dialog_title);
            b.setMessage(R.string.jni_failed_dialog_text);
            b.setPositiveButton(R.string.button_ok, mFailedInstallOkListener);
            b.setCancelable(true);
            b.setOnCancelListener(mFailedInstallCancelListener);
            // The dialog has no negative button: OK leads to the store page, while back or an
            // outside touch cancels, and both paths finish the activity.
            b.create().show();
        }
        else if (intent != null && intent.getBooleanExtra("launchedFromPackageManagerExtra", false))
        {
    		// A start flagged by the package manager extra goes straight to the premium welcome
    		// screen with the flag passed on, and this screen closes.
    		Intent i = new Intent(this, WelcomeToPremiumActivity.class);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		    i.putExtra("launchedFromPackageManagerExtra", true);
        	startActivity(i);
        	finish();
        }
        else 
        {
        	// Only a sender ending in .FreeAppRequiredActivity is handled. An unpaired device is
        	// sent to the welcome screen with the sender, and onCreate returns at once, skipping
        	// the intro check and the launch count.
        	if (intent != null && intent.hasExtra("sender")) {
	        	String sender = intent.getStringExtra("sender");
	        	if (sender.endsWith(".FreeAppRequiredActivity")) {
	        		if (SyncService.hasPaired(this) == false) 
	        		{
	        			Intent i = new Intent(this, WelcomeToPremiumActivity.class);
	        			i.putExtra("sender", sender);
	        			startActivity(i);
	        	    	finish();
	        	    	return;
	        		}
	        		else {
		        		// already paired, so continue with the launch
	        			startAppMode = true;
	        			// save that we have done this by removing the sender flag
	        			intent.removeExtra("sender");
	    			}
	        	}
        	}
        	{
        		// When this pref reads true, which is its default when never written, the
        		// first-launch screen replaces this one and no launch counting runs.
        		boolean didIntro = PrefUtils.getBoolPrefCached(this, "ShowAirSyncIntro", true);
        		
		        if (didIntro) {
		        	Intent i = new Intent(this, FirstLaunchActivity.class);
		        	startActivity(i);
		        	finish();		        
		        } else {
		        	// The count starts at 1 when unset and is compared before it is raised. So the
		        	// third counted launch sees 3 and offers the twitter dialog, the fifteenth
		        	// sees 15 and opens the rating screen, and launches seeing 25, 49, 99, 149 and
		        	// so on may open the upgrade screen. These branches are exclusive, so one
		        	// launch shows at most one of them.
		        	if (startAppMode) {
		        		// increment launch count if applicable
			            int count = PrefUtils.getIntPref(context, PREF_LAUNCH_COUNT, 1);
		        		// put up dialog for twitter
		        		if (count == 3) {
			        		showTwitterFollowDialog(context);
		        		}
		        		else if (count == 15) {
			        		// put up rating page
		        			showRatingActivity(context);
		        		}
		        		else if (count == 25 || ((count + 1) % 50 == 0)) {
		        			// The upgrade screen is opened only while no preference has been
		        			// saved.
		        			if (SettingsActivity.isPreferenceSaved(context) == false) {
		                		Intent i = new Intent(this, PremiumUpgradeActivity.class);
		                		startActivity(i);
		        			}
		        		}
		        		
		        		// do graceNote
		        		if (count % 10 == 0 && count != 0) {
		        			// Every count that is a multiple of ten (10, 20, 30 and so on) starts
		        			// the service with update_all, but only when the duck volume setting
		        			// is on. This runs in addition to any prompt above.
		        			if (SettingsActivity.getDuckVolumePref(getApplicationContext())) {
			        			Intent i = new Intent(getApplicationContext(), GraceNoteService.class);
			        			i.putExtra("update_all", true);
			        			i.putExtra("start_reason", 1);
			        			GraceNoteService.startService(i, getApplication());
		        			}
		        		}
		        		count++;
		        		// Stored after all checks, so the next launch sees the value one higher; a
		        		// launch that saw 3 writes 4.
		        		PrefUtils.setIntPref(context, PREF_LAUNCH_COUNT, count);
		        	}
		            
		            // and check for updates
		            ValreVelApplication.checkForUpdates(context);
		        }
        	}
        }

    }
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
    }
    
    /**
     * Starts the rating screen at most once, because the flag is written right after starting it
     * and later calls then do nothing.
     */
    public void showRatingActivity(Context context) {
        if (!PrefUtils.getBoolPref(context, PREF_PROMPTED_RATING, false))
        {
        	Intent  rateIntent = new Intent(this, RateAppActivity.class);
        	startActivity(rateIntent);
        	PrefUtils.setBoolPref(context, PREF_PROMPTED_RATING, true);
        }    	
    }
 
    /**
     * Strips the launcher category from the current intent, which is what onCreate checks to set
     * startAppMode. Returning null means no object is carried across the configuration change.
     */
    @Override
	public Object onRetainNonConfigurationInstance() {
        if (getIntent().getCategories() != null)
        	getIntent().removeCategory(Intent.CATEGORY_LAUNCHER);
        return null;
    }
    
    /**
     * Shows the follow prompt only when that app is installed and the prompt was never answered.
     * If the app is missing nothing is stored, so a later call may still show it.
     */
    public void showTwitterFollowDialog(Context context) {
    	if (!SystemUtils.isPackageInstalled(context, TWITTER_PACKAGE_NAME))
    		return;
        if (PrefUtils.getBoolPref(context, PREF_PROMPTED_TWITTER, false) == false)
        {
            // Show the dialog
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCancelable(true);
            builder.setTitle(R.string.valrevel_on_twitter);
            builder.setMessage(R.string.follow_us_on_twitter);
            builder.setIcon(SystemUtils.getPackageIcon(context, TWITTER_PACKAGE_NAME));
            
            // Both buttons share this listener, so either answer records the prompt as done; only
            // the positive button opens the profile.
            DialogInterface.OnClickListener alertListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    mAlert = null;
                    // only show once
                    PrefUtils.setBoolPref(context, PREF_PROMPTED_TWITTER, true);
                    
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                    	// Opens the profile through the app's content type. If no activity accepts
                    	// that intent, startActivity throws and the web profile page is opened
                    	// instead.
                    	try {
                    		Intent i = new Intent(Intent.ACTION_VIEW);
                    		i.setType("vnd.android.cursor.item/vnd.twitter.profile");
                    		i.putExtra("user_id", 17915698L);
                    		startActivity(i);
                    	}
                    	catch (Exception e) {
	                    	Intent i = new Intent(Intent.ACTION_VIEW);
	                    	i.setData(Uri.parse("http://twitter.com/valreVel"));
	                    	startActivity(i);
                    	}
                    }
                }
            };

            builder.setPositiveButton(R.string.follow_valrevel, alertListener);
            builder.setNegativeButton(R.string.no_thanks, alertListener);
            mAlert = builder.create();
            mAlert.show();
            
            // allow extra text
            Button b = mAlert.getButton(DialogInterface.BUTTON_POSITIVE);
            // Buttons can be fetched only after show, which is why this comes last. Two lines let
            // longer labels fit.
            if (b != null) b.setLines(2);
            b = mAlert.getButton(DialogInterface.BUTTON_NEGATIVE);
            if (b != null) b.setLines(2);
		}
    }
    
    @Override
    public void onNewIntent(Intent intent) {
        // Replacing the stored intent lets onResume see the rebuild extra of an intent delivered
        // to this running instance.
        setIntent(intent);
    }
    
    @Override
    public void onPause() {
        // Dismissed here so that a dialog held in mAlert does not stay attached to a window that
        // is being paused.
        if (mAlert != null) {
            mAlert.dismiss();
            mAlert = null;
        }

        super.onPause();
    }
    
    @Override
    public void onResume() {
        super.onResume();
        MusicUtils.setOrientation(this);
        
        // swap the last grid item between settings and AirSync
        boolean notify = false;
        // Settings stays as the last tile only when a preference is saved and the device has
        // paired; otherwise the tile becomes AirSync. The selection moves, and the adapter is
        // notified, only when the tile actually changes.
        if (SettingsActivity.isPreferenceSaved(getApplicationContext()) && SyncService.hasPaired(this)) {
        	if (mItems[7][0] != R.string.settings_title) {
                if (mGridView != null) mGridView.setSelection(0);
                notify = true;
            }
        	mItems[7][0] = R.string.settings_title;
        	mItems[7][1] = R.drawable.grid_settings;
        } else {
        	if (mItems[7][0] != R.string.airsync_title) {
                if (mGridView != null) mGridView.setSelection(7);
                notify = true;
            }
        	mItems[7][0] = R.string.airsync_title;
        	mItems[7][1] = R.drawable.grid_airsync;
		}
        
        if (notify) 
        {
            mCategoryAdaptor.notifyDataSetChanged();
        }
        
        MusicUtils.nagIfExternalStorageIsFull(this, true);		
        MusicUtils.nagIfInternalStorageIsFull(this, true);
        
        Intent intent = getIntent();
        // The extra is set to false before the alert is shown, so later resumes with the same
        // intent do not show it again.
        if (intent.getBooleanExtra(EXTRA_SHOW_REBUILDING_ALERT, false))
        {
	        intent.putExtra(EXTRA_SHOW_REBUILDING_ALERT, false);
	        ShowRebuildingAlert();
        }
    }
    
    /**
     * The dialog has only an OK button, which dismisses it and clears mAlert; otherwise onPause
     * dismisses it.
     */
    private void ShowRebuildingAlert()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(R.string.title_database_error);
        builder.setMessage(R.string.database_rebuild_warning);
        builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                mAlert = null;
            }
        });
        mAlert = builder.create();
        mAlert.show();
    }
    
    // Handle the menu button
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {        
        super.onCreateOptionsMenu(menu);
        
        menu.add(Menu.FIRST, 0, 0, R.string.settings_name)
        .setIcon(R.drawable.ic_menu_preferences);
        return true;
    }
    
    /**
     * Any selected item, whatever its id, opens settings and logs the stat.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        gotoSettings();
       	Stat.logFeatureInvokedStat(this, 7);
        return true;
    }
    
    @Override
    public void onUserInteraction()
    {
    	// The first user interaction after the hover tile is drawn restores its plain background,
    	// so the glow marks the tile only until the user touches or presses something.
    	if (mGlowView != null) {
    		mGlowView.setBackgroundResource(R.drawable.grid_bg);
    		mGlowView = null;
    	}
    }
    
    private void gotoScreen(int screenID) 
    {
        // onItemClick chooses the screen id for each tile, and the other arguments are the same on
        // every call.
        MusicUtils.activateScreen(this, screenID, -1, false);
    }

    private void gotoSettings() 
    {
        Intent i = new Intent(getApplicationContext(), SettingsActivity.class);
        i.putExtra("allowReset", true);
        startActivity(i);
    }
    
    @Override
    public void onItemClick(AdapterView<?> parent, View clickedView, int pos, long id) 
    {
        // Dispatches on the tile's label resource rather than its position, so row 7 acts as
        // settings or AirSync depending on what onResume last wrote there.
        switch (mItems[pos][0]) {
            case R.string.artists_title:
            	gotoScreen(2);
            	Stat.logFeatureInvokedStat(this, 0);
                break;

            case R.string.videos_title:
            	gotoScreen(6);
            	Stat.logFeatureInvokedStat(this, 3);
                break;

            case R.string.albums_title:
            	gotoScreen(3);
            	Stat.logFeatureInvokedStat(this, 1);
                break;

            case R.string.tracks_title:
                gotoScreen(4);
            	Stat.logFeatureInvokedStat(this, 2);
                break;

            case R.string.playlists_title:
                gotoScreen(5);
            	Stat.logFeatureInvokedStat(this, 4);
                break;

            case R.string.podcasts_title:
            	gotoScreen(7);
            	Stat.logFeatureInvokedStat(this, 5);
                break;

            case R.string.radio_title:
                gotoScreen(9);
            	Stat.logFeatureInvokedStat(this, 6);
                break;

            // With a saved preference the welcome screen is shown, otherwise the upgrade screen.
            // Both receive this class name as returnLocationExtra.
            case R.string.airsync_title:
            	if (SettingsActivity.isPreferenceSaved(this))
            	{
            		Intent i = new Intent(this, WelcomeToPremiumActivity.class);
            		i.putExtra("returnLocationExtra", CategoryBrowserActivity.class.getName());
            		startActivity(i);
            	}
            	else
            	{
            		Intent i = new Intent(this, PremiumUpgradeActivity.class);
            		i.putExtra("returnLocationExtra", CategoryBrowserActivity.class.getName());
            		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
            		startActivity(i);            		        	
            	}
                break;
                
            case R.string.settings_title:
            	gotoSettings();
                break;
        }
    }
 
    /**
     * Views are reused when convertView is given, so each call sets the background, icon and label
     * every time; otherwise a recycled view would keep another tile's look.
     */
    private BaseAdapter mCategoryAdaptor = new BaseAdapter() {
    	
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            if (v == null) {
                LayoutInflater vi = LayoutInflater.from(CategoryBrowserActivity.this);
                v = vi.inflate(R.layout.grid_item, parent, false);
            }
            
            // set the background
            if (mItems[position][0] == R.string.airsync_title && parent.isInTouchMode()) {
	            // Only in touch mode does the AirSync tile get the hover look. It is remembered in
	            // mGlowView so onUserInteraction can undo it.
	            v.setBackgroundResource(R.drawable.grid_bg_hover);
	            mGlowView = v;
            }
            else
            	v.setBackgroundResource(R.drawable.grid_bg);
            
            ImageView iv = (ImageView)v.findViewById(R.id.icon);
            if (iv != null)
                iv.setImageResource(mItems[position][1]);
            
            TextView tv = (TextView)v.findViewById(R.id.line1);
            if (tv != null)
                tv.setText(mItems[position][0]);
            
            return v;
        }
        
        @Override
    	public long getItemId(int position) {
            return position;
        }

        // Returns the boxed position, and getItemId returns the position too; onItemClick reads
        // mItems directly instead.
        @Override
    	public Object getItem(int position) {
        	return new Integer(position);
	    }

        @Override
    	public int getCount() {
       		return mItems.length;
    	}
    };
 }
