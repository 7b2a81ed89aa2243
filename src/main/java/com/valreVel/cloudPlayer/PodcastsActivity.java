/*
 * Shows the podcasts screen: a two-tab pager with the user's subscriptions and a category
 * directory, plus menu actions to import an OPML file or subscribe to a pasted URL. Most work goes
 * through message codes handled in handleMessage2, which reloads the subscription count, collects
 * unlistened downloaded episode ids, imports OPML, and switches tabs. A content observer on the
 * subscribed-podcasts URI re-runs the unlistened reload whenever subscriptions change. The shared
 * unlistenedEpisodes list drives the play button's visibility and the play queue built when the
 * player closes. Submitting a search opens the directory activity and briefly suppresses the mini
 * player.
 */
package com.valreVel.cloudPlayer;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.valreVel.androidPlayer.R;
import com.valreVel.app.DTAlertDialogFragment;
import com.valreVel.app.FragmentPagerAdapter;
import com.valreVel.providers.NGPodcastProviderUtil;
import com.valreVel.providers.NGPodcastStore;
import com.valreVel.util.ContentUtils;
import com.valreVel.util.MiscUtils;
import com.valreVel.widget.ArrayAdapter;
import com.google.android.material.tabs.TabLayout;
import com.rometools.opml.feed.opml.Opml;
import com.rometools.opml.feed.opml.Outline;
import com.rometools.rome.io.WireFeedInput;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class PodcastsActivity extends PodcastBaseActivity implements SearchView.OnQueryTextListener {
    private final static String TAG = "PodcastsActivity";

    /**
     * These codes are matched in handleMessage2 before it falls through to super, so they must
     * stay distinct from any code the base class handles.
     */
    private static final int MSG_RELOAD_PODCASTS = 4097;
    private static final int MSG_SHOW_DIRECTORY = 4098;
    private static final int MSG_SHOW_SUBSCRIBED = 4099;
    private static final int MSG_IMPORT_OPML = 4100;
    private static final int MSG_RELOAD_UNLISTENED_PODCASTS = 4101;
    private static final int MSG_UNLISTENED_PODCASTS_LOADED = 4102;

    /**
     * Matched in onActivityResult to recognise the result of the OPML file picker started from the
     * menu.
     */
    private static final int REQUEST_SELECT_OPML = 8394;

    /**
     * Pager adapter for the two tabs: position 0 is the subscribed-podcasts list and position 1 is
     * the category directory.
     */
    public static class MyAdapter extends FragmentPagerAdapter {
        public Context context;

        public MyAdapter(Context context, FragmentManager fm) {
            super(fm);
            this.context = context;
        }

        @Override
        public int getCount() {
            // Must match the cases in getPageTitle and getItem; any position beyond 1 gives a null
            // title and an exception from getItem.
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
            case 0:
                return context.getString(R.string.my_podcasts);
            case 1:
                return context.getString(R.string.directory);
            default:
                return null;
            }
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
            case 0:
                return PodcastListFragment.newInstance();
            case 1:
                return new DirectoryFragment();
            default:
                throw new IllegalStateException("invalid pager position");
            }
        }
    }

    /**
     * Holds the icon and title views of one directory row, looked up once when the row is created.
     */
    public static class DirectoryViewHolder
    extends RecyclerView.ViewHolder
    {
        public final ImageView icon;
        public final TextView title;

        public DirectoryViewHolder(View view) {
            super(view);
            this.icon = (ImageView)view.findViewById(R.id.image);
            this.title = (TextView)view.findViewById(R.id.line1);
        }
    }

    /**
     * Lists podcast categories and reports row taps to a callback, which is DirectoryFragment when
     * used here.
     */
    public static class DirectoryAdapter
    extends ArrayAdapter<NGPodcastProviderUtil.PodcastCategory, DirectoryViewHolder> {
        public Callback callback;

        public DirectoryAdapter(Callback callback) {
            super();
            this.callback = callback;
        }

        public interface Callback {
            public void onCategoryClick(NGPodcastProviderUtil.PodcastCategory podcastCategory);
        }

        @Override
        public DirectoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_simple, parent, false);
            final DirectoryViewHolder holder = new DirectoryViewHolder(view);
            // The position is read when the tap happens, not captured at creation, because a
            // holder is reused for different rows as the list scrolls.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A null callback makes taps do nothing.
                    if (callback != null)
                        callback.onCategoryClick(getItem(holder.getAdapterPosition()));
                }
            });
            return holder;
        }

        @Override
        public void onBindViewHolder(DirectoryViewHolder holder, int position) {
            NGPodcastProviderUtil.PodcastCategory category = getItem(position);
            holder.icon.setImageResource(category.iconResId);
            holder.title.setText(category.titleResId);
        }

    }

    /**
     * Tab showing the fixed category list; tapping a category opens PodcastDirectoryActivity for
     * it.
     */
    public static class DirectoryFragment
            extends Fragment
            implements DirectoryAdapter.Callback {
        public RecyclerView recyclerView;

        public DirectoryFragment() {
            super();
            recyclerView = null;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.recycler_view, container, false);
            recyclerView = (RecyclerView)view.findViewById(R.id.recycler_view);
            return view;
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            // recyclerView was set in onCreateView, which runs before this method, so it is
            // non-null here.
            Context context = recyclerView.getContext().getApplicationContext();
            recyclerView.setHasFixedSize(true);
            recyclerView.setLayoutManager(new LinearLayoutManager(context));
            ArrayAdapter<NGPodcastProviderUtil.PodcastCategory, DirectoryViewHolder> adapter = new DirectoryAdapter(this);
            adapter.setItemsArray(NGPodcastProviderUtil.getCategories());
            recyclerView.setAdapter(adapter);
        }

        @Override
        public void onCategoryClick(NGPodcastProviderUtil.PodcastCategory category) {
            FragmentActivity activity = getActivity();
            // A tap that arrives after the fragment is detached is ignored.
            if (activity == null)
                return;
            Context context = activity.getApplicationContext();
            Intent intent = new Intent(context, PodcastDirectoryActivity.class);
            // PodcastDirectoryActivity is opened with "CategoryId" here and with "SearchQuery"
            // from onQueryTextSubmit.
            intent.putExtra("CategoryId", category.id);
            activity.startActivity(intent);
        }

    }

    public TabLayout tabLayout = null;
    public ViewPager viewPager = null;

    /**
     * Registered in onCreate and unregistered in onDestroy. Each change notification queues the
     * unlistened-episode reload with arg1 set to 1, so the play button is shown or hidden with
     * show and hide rather than by setting its visibility directly.
     */
    public ContentObserver podcastObserver = new ContentObserver(null) {
        @Override
        public void onChange(boolean selfChange, Uri uri) {
            sendBackgroundMessage(MSG_RELOAD_UNLISTENED_PODCASTS, null, 1);
        }
    };
    /**
     * Set in onQueryTextSubmit and read by shouldShowMiniPlayer; the initial 0 means the mini
     * player is allowed until a search is submitted.
     */
    public long lastQueryTime = 0;
    /**
     * Episode ids in play order, filled by the MSG_RELOAD_UNLISTENED_PODCASTS handler and read for
     * the play button state and the queue in onPlayerClosed.
     */
    public ArrayList unlistenedEpisodes = new ArrayList();

    /**
     * Dialog from showSubscribeUrlDialog; the positive button passes the entered text to
     * subscribeToUrl on the hosting activity.
     */
    public static class SubscribeUrlDialogFragment
    extends DTAlertDialogFragment {

        @Override
        public void onPositiveClicked() {
            PodcastBaseActivity activity = (PodcastBaseActivity)getActivity();
            if (activity == null)
                return;
            activity.subscribeToUrl(getEditTextText());
        }

    }

    /**
     * Reads an OPML file from the given content URI and subscribes to each feed URL it lists.
     * Reached through MSG_IMPORT_OPML after the picker returns.
     */
    public final void importOpml(Context context, Uri uri) {
        InputStream is = null;
        // If the stream cannot be opened, the user gets a toast and the method returns before any
        // parsing.
        try {
            is = context.getContentResolver().openInputStream(uri);
        } catch (Exception e) {
            Log.e(TAG, "error opening opml stream", e);
            showToast(R.string.file_open_error);
            return;
        }

        InputStreamReader reader = null;
        try {
            reader = new InputStreamReader(is);
            WireFeedInput input = new WireFeedInput();
            // The cast fails if the file parses as some other feed type; that exception is caught
            // below and reported as a parse error.
            Opml opml = (Opml)input.build(reader);

            int numImported = 0;
            // Only top-level outlines are read; children nested inside an outline are not visited,
            // and outlines without an xmlUrl are skipped.
            for (Outline outline : opml.getOutlines()) {
                String feedUrl = outline.getXmlUrl();
                if (!TextUtils.isEmpty(feedUrl)) {
                    int count = ContentUtils.getCount(context, NGPodcastStore.Podcast.getSubscribedPodcastsUri(), "FeedUrl=?", new String[] { feedUrl });
                    // A URL that already matches one subscribed podcast is skipped and not
                    // counted. For example, a file with three feeds, one already subscribed,
                    // subscribes to two and ends with numImported 2.
                    if (count == 1)
                        Log.d(TAG, "already subscribed to: " + feedUrl);
                    else {
                        subscribeToUrl(feedUrl);
                        ++numImported;
                    }
                }
            }
            // With no new subscriptions the user gets a toast; otherwise the pager is switched to
            // the My Podcasts tab. Feeds subscribed before a parse failure stay subscribed.
            if (numImported == 0)
                showToast(R.string.import_opml_no_new_podcasts);
            else
                postMessageWithFlag(MSG_SHOW_SUBSCRIBED, null, false);

        } catch (Exception e) {
            Log.e(TAG, "error parsing opml stream", e);
            showToast(R.string.import_opml_parse_error);
        } finally {
            // The reader wraps the stream, so it is closed first and the raw stream after it.
            MiscUtils.closeQuietly(reader);
            MiscUtils.closeQuietly(is);
        }
    }

    /**
     * Opens the subscribe-by-URL dialog, prefilled from the clipboard when possible.
     */
    public final void showSubscribeUrlDialog() {
        String pasteUrl = null;
        ClipboardManager clipboard = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null && clipboard.hasPrimaryClip()) {
            ClipData clip = clipboard.getPrimaryClip();
            final int numItems = clip.getItemCount();
            // Items are checked in order. The first item carrying a URI wins even if that URI is
            // not a valid URL; otherwise the first text that passes urlValidator is used. For
            // example, clip items [plain text "hello", URI] give the URI.
            for (int i = 0; i < numItems; i++) {
                ClipData.Item item = clip.getItemAt(i);
                Uri uri = item.getUri();
                if (uri != null) {
                    pasteUrl = uri.toString();
                    break;
                }
                CharSequence text = item.getText();
                if (text != null) {
                    String urlText = text.toString();
                    if (DTAlertDialogFragment.urlValidator.validate(urlText)) {
                        pasteUrl = urlText;
                        break;
                    }
                }
            }
        }
        SubscribeUrlDialogFragment fragment = new SubscribeUrlDialogFragment();
        fragment
                .setTitleId(R.string.subscribe_url_title)
                .setCustomView(R.layout.dialog_edittext)
                .setPositiveTextId(R.string.subscribe)
                .setNegativeTextId(R.string.cancel)
                .setTextValidator(DTAlertDialogFragment.urlValidator);
        // With no usable clip the dialog opens with an empty field.
        if (pasteUrl != null)
            fragment.setText(pasteUrl);
        fragment.show(getSupportFragmentManager(), "SubscribeUrlDialog");
    }

    @Override
    public int getLayoutResId() { return R.layout.activity_podcasts; }

    @Override
    public int getTitleResId() { return R.string.podcasts; }

    @Override
    public int getDefaultHeaderOffset() { return R.id.nav_podcasts; }

    @Override
    public void onPlayerClosed() {
        // An empty list leaves playback untouched; otherwise all unlistened episodes are queued
        // and playback starts.
        if (unlistenedEpisodes.size() == 0)
            return;
        ArrayPlayQueue playQueue = new ArrayPlayQueue();
        playQueue.addItems(unlistenedEpisodes, NGPodcastStore.Domain.class);
        startPlayback(playQueue, true);
    }

    @Override
    public boolean shouldShowMiniPlayer() {
        // The mini player is hidden for 2000 ms after a search is submitted. For example, with
        // lastQueryTime 10000, a call at 11500 gives 1500 and returns false, and a call at 12001
        // returns true.
        long now = System.currentTimeMillis();
        return now - lastQueryTime > 2000;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Context context = getApplicationContext();
        tabLayout = (TabLayout)findViewById(R.id.appbar_tabs);
        viewPager = (ViewPager)findViewById(R.id.main_pager);
        // Tabs take their titles from the pager adapter set a few lines below.
        tabLayout.setupWithViewPager(viewPager);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // With no unlistened episodes the button is left as it is; otherwise it is shown
                // only on the My Podcasts tab.
                if (unlistenedEpisodes.size() == 0)
                    return;
                if (position == 0)
                    playButton.show();
                else
                    playButton.hide();
            }
        });
        MyAdapter adapter = new MyAdapter(context, getSupportFragmentManager());
        viewPager.setAdapter(adapter);

        // The first message jumps to the directory tab when there are no subscriptions; the second
        // fills unlistenedEpisodes for the play button.
        sendEmptyBackgroundMessage(MSG_RELOAD_PODCASTS);
        sendEmptyBackgroundMessage(MSG_RELOAD_UNLISTENED_PODCASTS);
        // The false argument means changes reported on URIs below the subscribed-podcasts URI do
        // not trigger the observer.
        getContentResolver().registerContentObserver(NGPodcastStore.Podcast.getSubscribedPodcastsUri(), false, podcastObserver);
    }

    @Override
    public void onDestroy() {
        getContentResolver().unregisterContentObserver(podcastObserver);
        super.onDestroy();
    }

    // menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.podcasts, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.menu_import_opml: {
            // The MIME type is left open because OPML files are often not labelled with a specific
            // type; the result comes back in onActivityResult.
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("*/*");
            startActivityForResult(intent, REQUEST_SELECT_OPML);
            break;
        }
        case R.id.menu_subscribe_url:
            showSubscribeUrlDialog();
            break;
        default:
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        case REQUEST_SELECT_OPML: {
            // A cancelled pick does nothing; a picked URI is handed to MSG_IMPORT_OPML for
            // importOpml.
            if (resultCode == RESULT_OK) {
                Uri uri = data.getData();
                if (uri == null)
                    Log.e(TAG, "opml pick returned null uri");
                else
                    postMessageWithFlag(MSG_IMPORT_OPML, uri, true);
            }
            break;
        }
        default:
            super.onActivityResult(requestCode, resultCode, data);
            break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshUi();
    }

    @Override
    public boolean handleMessage2(Message msg) {
        Context context = getApplicationContext();
        switch (msg.what) {
        case MSG_RELOAD_PODCASTS:
            // A count of zero means no subscriptions, so the Directory tab is shown instead of an
            // empty list.
            if (ContentUtils.getCount(context, NGPodcastStore.Podcast.getSubscribedPodcastsUri(), null, null) == 0)
                postMessageWithFlag(MSG_SHOW_DIRECTORY, null, false);
            break;
        case MSG_SHOW_SUBSCRIBED:
            viewPager.setCurrentItem(0);
            break;
        case MSG_SHOW_DIRECTORY:
            viewPager.setCurrentItem(1);
            break;
        case MSG_IMPORT_OPML:
            importOpml(context, (Uri)msg.obj);
            break;
        case MSG_RELOAD_UNLISTENED_PODCASTS: {
            // Cleared first so that repeated reloads, such as one per observer notification, do
            // not append duplicates.
            unlistenedEpisodes.clear();
            // Podcasts with at least one downloaded unlistened episode, ordered by title without
            // regard to case.
            ArrayList ids = ContentUtils.getLongList(context, NGPodcastStore.Podcast.getSubscribedPodcastsUri(), "_id", "UnlistenedDownloadedCount> 0", null, "FullTitle COLLATE NOCASE");
            if (ids != null && ids.size() > 0) {
                for (Long id : (ArrayList<Long>)ids) {
                    String sortBy = PodcastEpisodesFragment.getSortOrder(context, id);
                    // For each podcast, episodes that have a stored location and are unlistened,
                    // in that podcast's own sort order; the results are appended, so the list is
                    // grouped podcast by podcast.
                    ArrayList c = ContentUtils.getLongList(context, NGPodcastStore.Episode.getPodcastEpisodesUri(id), "_id", "(Location IS NOT NULL) AND (Unlistened=1)", null, sortBy);
                    if (c != null && c.size() > 0)
                        unlistenedEpisodes.addAll(c);
                }
            }
            // arg1 is passed through so the loaded handler knows whether the reload came from the
            // observer (1).
            sendUiMessage(MSG_UNLISTENED_PODCASTS_LOADED, null, msg.arg1);
            break;
        }
        case MSG_UNLISTENED_PODCASTS_LOADED:
            // With arg1 1 the button is toggled with show and hide; any other value sets its
            // visibility directly to GONE or VISIBLE.
            if (msg.arg1 == 1) {
                if (unlistenedEpisodes.size() == 0)
                    playButton.hide();
                else
                    playButton.show();
            } else
                playButton.setVisibility(unlistenedEpisodes.size() == 0 ? View.GONE : View.VISIBLE);
            break;
        default:
            return super.handleMessage2(msg);
        }
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Recorded before anything else, so shouldShowMiniPlayer hides the mini player for two
        // seconds while the directory search opens.
        lastQueryTime = System.currentTimeMillis();
        super.onQueryTextSubmit(query);
        Context context = getApplicationContext();
        Intent intent = new Intent(context, PodcastDirectoryActivity.class);
        intent.putExtra("SearchQuery", query);
        startActivity(intent);
        return true;
    }

}
