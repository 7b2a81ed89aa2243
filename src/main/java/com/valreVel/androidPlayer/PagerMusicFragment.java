/*
 * Shows the music home screen as a grid of category cells, and each click opens the matching
 * browser or screen. The table `mGridItems` holds one row per cell, with a label string id at
 * index 0 and an icon drawable id at index 1. `onResume` rebuilds that table through
 * `initGridItems`, and that method needs the grid view made in `onCreateView`, so the view must
 * exist first. The anonymous adapter draws each cell from the table, taking the header-arrow flag
 * from the host `HomePagerActivity`. The over-scroll helper switches that flag and redraws the
 * cells, so the middle cell backgrounds follow the arrow.
 */
package com.valreVel.androidPlayer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.valreVel.sync.SyncService;
import com.valreVel.widget.DTGridView;
import com.valreVel.widget.DTView;

public class PagerMusicFragment extends Fragment implements AdapterView.OnItemClickListener {

    private final static String TAG = "PagerMusicFragment";

    private DTGridView mGridView = null;
    /**
     * Stays null until the first `onResume`, and the adapter reports zero items while it is null.
     */
    private int[][] mGridItems = null;
    /**
     * Read from a resource so `getView` can find the middle cells of the first row.
     */
    private int mNumColumns = 0;
    
    public static PagerMusicFragment newInstance() {
        PagerMusicFragment f = new PagerMusicFragment();
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.pager_music_frag, container, false);      
        Activity activity = getActivity();
        Resources res = activity.getResources();
        mGridView = (DTGridView)view.findViewById(android.R.id.list);
        mGridView.setOverScrollHelper(mOverScrollHelper);
        mGridView.setOnItemClickListener(this);
        // Set while the table may still be null, so the grid stays empty until `initGridItems`
        // fills it.
        mGridView.setAdapter(mCategoryAdapter);
        mNumColumns = res.getInteger(R.integer.grid_cols);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilt on every resume so the optional cells follow the current premium and pairing
        // state.
        initGridItems(getActivity());
    }
    
    private BaseAdapter mCategoryAdapter = new BaseAdapter() {
        
        // Loaded on first use and kept for every later features cell.
        private ColorStateList mFeaturesColors = null;
        
        public long getItemId(int position) {
            return position;
        }

        public Object getItem(int position) {
            return Integer.valueOf(position);
        }

        public int getCount() {
            return mGridItems != null ? mGridItems.length : 0;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            // The host activity must be a `HomePagerActivity`, or this cast fails.
            HomePagerActivity activity = (HomePagerActivity)getActivity();
            if (v == null) {
                LayoutInflater vi = LayoutInflater.from(activity);
                v = vi.inflate(R.layout.grid_item, parent, false);
            }

            // The features cell is drawn with no background, whatever the header-arrow state.
            if (mGridItems[position][0] == R.string.add_features) {
                v.setBackgroundResource(R.drawable.grid_nobg);               
            } else {
                int bgResId = R.drawable.grid_bg;
                if (activity.getDrawHeaderArrowEnabled()) {
                    // the two middle cells of the first row carry the header arrow
                    int n = mNumColumns/2;
                    // With 4 columns, n is 2, so positions 1 and 2 get the arrow backgrounds; with
                    // 3 columns, n is 1, so positions 0 and 1 get them.
                    if (position == n-1) {
                        bgResId = R.drawable.grid_dtr_bg;
                    } else if (position == n) {
                        bgResId = R.drawable.grid_dtl_bg;
                    }
                }
                v.setBackgroundResource(bgResId); 
            }
            
            ImageView icon = (ImageView)v.findViewById(R.id.icon);
            if (icon != null) icon.setImageResource(mGridItems[position][1]);
            TextView line1 = (TextView)v.findViewById(R.id.line1);
            if (line1 != null) {
                line1.setText(mGridItems[position][0]);
                
                if (mGridItems[position][0] == R.string.add_features) {
                    // If parsing throws, the field stays null and the load is tried again for the
                    // next features cell.
                    if (mFeaturesColors == null) {
                        try {
                            XmlResourceParser parser = getResources().getXml(R.color.grid_features);                        
                            mFeaturesColors = ColorStateList.createFromXml(getResources(), parser);
                        } catch(Exception e) {
                            // color state selector missing? 
                        }
                    }
                    line1.setTextColor(mFeaturesColors);
                } else {
                    line1.setTextColor(Color.WHITE);
                }
            }
            
            return v;
        }
    };

    @Override
    public void onItemClick(AdapterView<?> arg0, View arg1, int pos, long id) {
        // Drops positions past the end of the table, for example a click arriving after a rebuild
        // made the table shorter.
        if (pos >= mGridItems.length) {
            Log.e(TAG, "invalid pos: " + pos);
            return;
        } 
        
        Activity activity = getActivity();
        if (activity == null)
            return;
        
        // The default is an `ACTION_PICK` intent with an empty URI and a directory MIME type, so
        // whichever activity declares that type handles it; three of the cases below replace it
        // with an explicit activity intent.
        Intent intent = new Intent(Intent.ACTION_PICK);
        Context c = activity.getApplicationContext();

        switch(mGridItems[pos][0]) {
        case R.string.artists_title:
            intent.setDataAndType(Uri.EMPTY, "vnd.valrevel.cursor.dir/artistalbum");
            break;
        case R.string.albums_title:
            intent.setDataAndType(Uri.EMPTY, "vnd.valrevel.cursor.dir/album");
            break;
        case R.string.tracks_title:
            intent.setDataAndType(Uri.EMPTY, "vnd.valrevel.cursor.dir/track");
            break;
        case R.string.playlists_title:
            intent.setDataAndType(Uri.EMPTY, "vnd.valrevel.cursor.dir/playlist");
            break;
        case R.string.podcasts_title:
            // Podcasts reuse the playlist MIME type but go straight to the playlist browser, and
            // the `podcastList` extra marks the request.
            intent = new Intent(c, PlaylistBrowserActivity.class);
            intent.setDataAndType(Uri.EMPTY, "vnd.valrevel.cursor.dir/playlist");
            intent.putExtra("podcastList", true);
            break;
        case R.string.radio_title:
            intent.setDataAndType(Uri.EMPTY, "vnd.valrevel.cursor.dir/radio");
            break;
        case R.string.add_features:            
            intent = new Intent(c, PremiumUpgradeActivity.class);
            // Passes the host activity's class name so the opened screen knows where it came from.
            intent.putExtra("returnLocationExtra", activity.getClass().getName());
            // Lets the upgrade screen be cleared from the task when the task is reset.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
            break;
        case R.string.airsync_title:
            intent = new Intent(c, WelcomeToPremiumActivity.class);
            intent.putExtra("returnLocationExtra", activity.getClass().getName());
            break;
        default:
            // A label with no case here starts nothing.
            Log.d(TAG, "item not handled");
            return;
        }    
        
        if (intent == null)
            return;
        
        activity.startActivity(intent); 
        // Replaces the default transition with a fast slide from the right.
        activity.overridePendingTransition(R.anim.slide_in_right_fast, R.anim.slide_out_left_fast);              
    }

    private void initGridItems(Context context) {
        // There are six fixed categories; for example, with both optional cells allowed the table
        // has 8 rows, air sync at index 6 and features at index 7.
        int numItems = 6;
        boolean canUserBuyItems = PremiumUpgradeActivity.canUserBuyMoreItems(context);
        if (canUserBuyItems) {
            numItems++;
        }
        // Air sync is offered only when settings have been saved and no device is paired yet.
        boolean canUserUseAirSync = SettingsUtils.isPreferenceSaved(context) &&
            !SyncService.hasPaired(context);
        if (canUserUseAirSync) {
            numItems++;
        }
        
        // grid items array
        mGridItems = new int[numItems][2];
        int k = 0;
        mGridItems[k++][0] = R.string.artists_title;
        mGridItems[k++][0] = R.string.albums_title;
        mGridItems[k++][0] = R.string.tracks_title;
        mGridItems[k++][0] = R.string.playlists_title;
        mGridItems[k++][0] = R.string.podcasts_title;
        mGridItems[k++][0] = R.string.radio_title;
               
        // init item data
        k = 0;
        // The second pass fills icons in the same order as the labels above, so the two lists must
        // be kept in step.
        mGridItems[k++][1] = R.drawable.grid_artists;
        mGridItems[k++][1] = R.drawable.grid_albums;
        mGridItems[k++][1] = R.drawable.grid_songs;
        mGridItems[k++][1] = R.drawable.grid_playlists;
        mGridItems[k++][1] = R.drawable.grid_podcasts;
        mGridItems[k++][1] = R.drawable.grid_radio;
        
        // show the airsync item while no device has been paired
        if (canUserUseAirSync) {
            mGridItems[k][0] = R.string.airsync_title;
            mGridItems[k++][1] = R.drawable.grid_airsync;
        }
        
        if (canUserBuyItems) {
            // Features always comes last, after air sync when that cell is present.
            mGridItems[k][0] = R.string.add_features;
            mGridItems[k++][1] = R.drawable.grid_features;
        }
        
        // Setting the adapter again and notifying it makes the grid redraw every cell from the new
        // table.
        mGridView.setAdapter(mCategoryAdapter);
        mCategoryAdapter.notifyDataSetChanged();
    }
    
    DTView.OverScrollHelper mOverScrollHelper = new DTView.OverScrollHelper() {

        @Override
        public void onOverScrollTopStarted() {
            HomePagerActivity activity = (HomePagerActivity)getActivity();
            if (activity != null) {
                // Hides the header arrow while the top over-scroll runs; `invalidateViews` makes
                // `getView` run again so the middle cells drop their arrow backgrounds.
                activity.setDrawHeaderArrowEnabled(false);
                mGridView.invalidateViews();
            }
        }

        @Override
        public void onOverScrollTopFinished() {
            HomePagerActivity activity = (HomePagerActivity)getActivity();
            if (activity != null) {
                // Redraws the cells and turns the arrow back on, so the middle cells get their
                // arrow backgrounds back.
                mGridView.invalidateViews();
                activity.setDrawHeaderArrowEnabled(true);
            }
        }
    };

}
