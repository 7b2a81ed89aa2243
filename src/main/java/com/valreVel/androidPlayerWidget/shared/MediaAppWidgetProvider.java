/*
 * Base class for home-screen widgets that show the player's current track. Subclasses map the
 * abstract RESOURCE_* codes to their own ids and supply the default art, the mask and
 * performUpdate. onUpdate pushes a placeholder layout, then broadcasts an update request tagged
 * with the concrete class name. onReceive calls performUpdate on a new thread for metadata, queue
 * and play-state broadcasts, and directly for an update response addressed to this class.
 * performCommonUpdates builds the full RemoteViews from the intent extras, ready to pass to
 * pushUpdate.
 */
package com.valreVel.androidPlayerWidget.shared;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.widget.RemoteViews;

import com.valreVel.androidPlayer.ArtworkUtils;

public abstract class MediaAppWidgetProvider extends AppWidgetProvider {

	public static final String TAG = "MediaAppWidgetProvider";
	
	/*
	 * Broadcast Actions
	 */
	public static final String META_CHANGED = "com.valreVel.androidPlayer.metachanged";
	public static final String QUEUE_CHANGED = "com.valreVel.androidPlayer.queuechanged";
	public static final String PLAYSTATE_CHANGED = "com.valreVel.androidPlayer.playstatechanged";
	public static final String PLAYBACK_COMPLETE = "com.valreVel.androidPlayer.playbackcomplete";
	public static final String CMDAPPWIDGETUPDATE_RESPONSE = "com.valreVel.androidPlayer.widgetupdate_response";
	/**
	 * This is the extra key that carries the concrete provider's class name, so a response can be
	 * matched to the widget type that asked for it.
	 */
	public static final String WIDGET_CLASS = "widgetClass"; 
	
	/*
	 * Service commands and actions
	 */
	public static final String SERVICECMD = "com.valreVel.androidPlayer.musicservicecommand";
	public static final String CMDNAME = "command";
	public static final String CMDAPPWIDGETUPDATE = "appwidgetupdate";
	
    public static final String TOGGLEPAUSE_ACTION = "com.valreVel.androidPlayer.musicservicecommand.togglepause";
    public static final String NEXT_ACTION = "com.valreVel.androidPlayer.musicservicecommand.next";
    public static final String PREVIOUS_ACTION = "com.valreVel.androidPlayer.musicservicecommand.previous";
    public static final String TOGGLESHUFFLE_ACTION = "com.valreVel.androidPlayer.musicservicecommand.toggleshuffle";
    public static final String TOGGLEREPEAT_ACTION = "com.valreVel.androidPlayer.musicservicecommand.togglerepeat";

    /*
     * Repeat and shuffle modes
     */
    public static final int REPEAT_NONE = 0;
    public static final int REPEAT_CURRENT = 1;
    public static final int REPEAT_ALL = 2;
    public static final int SHUFFLE_NONE = 0;
    public static final int SHUFFLE_NORMAL = 1;
	
    /*
     * Base layout references
     */
	protected final static int RESOURCE_LAYOUT = 1;
	protected final static int RESOURCE_DEFAULT_ART = 2;
	protected final static int RESOURCE_ART_MASK = 3;

	/*
	 * Base button references
	 */
	protected final static int RESOURCE_PLAYPAUSE = 14;
	protected final static int RESOURCE_PLAY = 15;
	protected final static int RESOURCE_PAUSE = 16;
	protected final static int RESOURCE_PREVIOUS = 17;
	protected final static int RESOURCE_NEXT = 18;
	protected final static int RESOURCE_ART = 19;
	protected final static int RESOURCE_WIDGET = 20;

	
	/*
	 * Base textfield references
	 */
	protected final static int RESOURCE_ARTIST = 7;
	protected final static int RESOURCE_TITLE = 6;
	protected final static int RESOURCE_RATING_HOLDER = 8;
	protected final static int RESOURCE_RATING_STAR1 = 9;
	protected final static int RESOURCE_RATING_STAR2 = 10;
	protected final static int RESOURCE_RATING_STAR3 = 11;
	protected final static int RESOURCE_RATING_STAR4 = 12;
	protected final static int RESOURCE_RATING_STAR5 = 13;
	protected final static int RESOURCE_STAR = 4;
	protected final static int RESOURCE_NO_STAR = 5;
	
	
	/**
	 * Maps a RESOURCE_* code to the subclass's actual layout, view or drawable id.
	 */
	protected abstract int getResourceId( int resID );
	
	
	/**
	 * Receives the broadcast intent whose extras performCommonUpdates reads. When called from the
	 * change broadcasts, it runs on a background thread.
	 */
	protected abstract void performUpdate( Context ctx, Intent intent);
	
	@Override
	public void onUpdate( Context context, 
	        AppWidgetManager appWidgetManager, 
	        int[] appWidgetIds ){
		super.onUpdate(context, appWidgetManager, appWidgetIds);
		
		Log.d(TAG, "onUpdate");
		
    	int resourceLayout = getResourceId( RESOURCE_LAYOUT );
    	RemoteViews views = new RemoteViews(context.getPackageName(), resourceLayout);
    	
    	int resourceTitleView = getResourceId( RESOURCE_TITLE );
    	int resourceArtistView = getResourceId( RESOURCE_ARTIST );
    	
    	// Title, artist and rating stay hidden until track data arrives, so the placeholder shows
    	// no stale text.
    	views.setViewVisibility( resourceTitleView, View.GONE );
    	views.setViewVisibility( resourceArtistView, View.GONE );
    	views.setViewVisibility( getResourceId(RESOURCE_RATING_HOLDER), View.GONE );
    	
    	// Passing false points the widget body and art at the browser activity, since no playback
    	// is known yet.
    	linkButtons( context, views, false );
    	pushUpdate(context, appWidgetIds, views);
    		        
        // Send broadcast intent to any running MediaPlaybackService so it can
        // wrap around with an immediate update.
        Intent intent = new Intent(SERVICECMD);
        intent.putExtra(CMDNAME, CMDAPPWIDGETUPDATE);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
        intent.putExtra( WIDGET_CLASS, getClass().getName() );
        // Only dynamically registered receivers get this broadcast. No component is started for
        // it, so only a service that is already running can answer.
        intent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
        context.sendBroadcast(intent);
	}
    
    @Override
    public void onReceive(Context context, Intent intent) {
    	
    	super.onReceive(context, intent);
    	
    	Log.d(TAG, "onReceive: " + intent.getAction());
    	
    	if( intent.getAction().equals( META_CHANGED ) || 
    			intent.getAction().equals( QUEUE_CHANGED ) ||
    			intent.getAction().equals( PLAYSTATE_CHANGED ) ){
    		
    		// Update the widgets off the main thread
            new Thread() 
    		{
    			@Override
    			public void run() 
    			{
    				performUpdate( context, intent );
    			}
    		}.start();
    		
    	} else 
    	
    	if( intent.getAction().equals( CMDAPPWIDGETUPDATE_RESPONSE ) )
    	{
    		Bundle b = intent.getExtras();
    		String widgetClass = b.getString( WIDGET_CLASS );
    		// Every provider subclass receives the response. Only the one whose class name
    		// onUpdate sent handles it, and it does so synchronously on the receiving thread.
    		if( widgetClass != null && widgetClass.equals( getClass().getName() ) )
    			performUpdate( context, intent );
    	}
    }

    
	protected void pushUpdate(Context context, int[] appWidgetIds, RemoteViews views ){
		//Gets reference to WidgetManager
		AppWidgetManager gm = AppWidgetManager.getInstance( context );
		
		// With null ids, every instance of this provider class is updated through its
		// ComponentName.
		if (appWidgetIds != null) {
			gm.updateAppWidget(appWidgetIds, views);
		} else {
			ComponentName componentName = 
				new ComponentName( context, getClass().getName());
			gm.updateAppWidget(componentName, views);
		}
	}
	
	/**
	 * The output takes the mask's size. The art is scaled to fill it, then the mask is drawn with
	 * DST_IN, which keeps art pixels only where the mask is opaque, weighted by the mask's alpha.
	 * Null comes back when the output cannot be allocated.
	 */
	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, Bitmap mask) {
		Bitmap output = null;
		try {
			output = Bitmap.createBitmap(mask.getWidth(), mask.getHeight(), Bitmap.Config.ARGB_8888);
			if (output == null) return null;
		} catch (OutOfMemoryError e) {
			Log.e("dtWidget", "No memory to create album art bitmap");
			return null;
		}

		Canvas canvas = new Canvas(output);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
		Rect src = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		Rect dest = new Rect(0, 0, mask.getWidth(), mask.getHeight());

		canvas.drawBitmap(bitmap, src, dest, null);
		canvas.drawBitmap(mask, 0, 0, paint);
		return output;
	}
	
	/**
	 * These are static, so they are shared by every provider subclass in the process. The value −1
	 * means no song has been recorded.
	 */
	static long mCurrentSongId = -1;
	static long mCurrentAlbumId = -1;
	
	protected abstract Bitmap getDefaultArt(Context context);
	
	protected abstract Bitmap getMask(Context context);

	protected RemoteViews performCommonUpdates(Context ctx, Intent intent ){
		ctx.getResources();

		RemoteViews views;		
    	int resourceLayout = getResourceId( RESOURCE_LAYOUT );
    	views = new RemoteViews(ctx.getPackageName(), resourceLayout);				

		long id, album_id;
		boolean isPlaying;
		String trackName, artistName;
		int rating;
		
		// A missing bundle throws, and the bare layout comes back with no text, art or links. A
		// missing key in a present bundle gives 0, false or null instead.
		try{
			Bundle bundle = intent.getExtras();
			
			 id = bundle.getLong("id");
			 album_id = bundle.getLong( "album_id" );
			 isPlaying = bundle.getBoolean( "playing" );
			 trackName = bundle.getString( "track" );
			 artistName = bundle.getString( "artist" );
			 rating = bundle.getInt( "rating" );
			 // Example: a raw rating of 0 becomes 1, 60 becomes 4, and 100 becomes 6. The star
			 // loop below then fills rating − 1 stars, capped at 5.
			 rating = (rating/20)+1;

		} catch(Exception e){
			Log.e(TAG, "failed to get extras from intent", e);
			return views;
		}
				
		mCurrentSongId = id;
				
    	int resourceTitleView = getResourceId( RESOURCE_TITLE );
    	int resourceArtistView = getResourceId( RESOURCE_ARTIST );
    	views.setTextViewText( resourceTitleView, trackName );
    	views.setTextViewText( resourceArtistView, artistName );
    	views.setViewVisibility( resourceTitleView, View.VISIBLE );
    	views.setViewVisibility( resourceArtistView, View.VISIBLE );
		
    	int resourcePlayPause = getResourceId(RESOURCE_PLAYPAUSE);
    	int resourcePlay = getResourceId(RESOURCE_PLAY);
    	int resourcePause = getResourceId(RESOURCE_PAUSE);
        views.setImageViewResource(resourcePlayPause,
                isPlaying ? resourcePause : resourcePlay);			

		// These are 94×92 in dp, converted to pixels by display density. At density 1.5 this gives
		// 141×138.
		int artWidth = 94;
		int artHeight = 92;
		
        final DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);

        artWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, artWidth, metrics);
        artHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, artHeight, metrics);
        
		Bitmap b = ArtworkUtils.getArtwork( ctx, id, ArtworkUtils.ArtworkKind.Audio, artWidth, artHeight);				
		if( b == null ){
			b = getDefaultArt( ctx );
		} else {
			// The source artwork is recycled once masked, because the rounded result is a separate
			// bitmap. Default art is not recycled.
			Bitmap tmp = b;
			b = getRoundedCornerBitmap( b, this.getMask(ctx));
			tmp.recycle();
		}
		
		// If masking failed, b is null here, so the art view keeps whatever the layout already
		// shows.
		if( b != null )
		{
			int resourceArt = getResourceId(RESOURCE_ART);
			views.setBitmap(resourceArt, "setImageBitmap", b);
		}
		
		int resourceStar = getResourceId(RESOURCE_STAR);
		int resourceNoStar = getResourceId(RESOURCE_NO_STAR);
		int resourceRatingView1 = getResourceId( RESOURCE_RATING_STAR1 ); 
		int resourceRatingView2 = getResourceId( RESOURCE_RATING_STAR2 ); 
		int resourceRatingView3 = getResourceId( RESOURCE_RATING_STAR3 ); 
		int resourceRatingView4 = getResourceId( RESOURCE_RATING_STAR4 ); 
		int resourceRatingView5 = getResourceId( RESOURCE_RATING_STAR5 ); 
		
		int resourceRatingViews[] = {
				resourceRatingView1,
				resourceRatingView2, 
				resourceRatingView3,
				resourceRatingView4,
				resourceRatingView5 
		};
		
		for( int i = 0; i < resourceRatingViews.length; i++ )
		{
			// Example: a rating of 4 fills stars 1 to 3 (i = 0, 1, 2), and stars 4 and 5 get the
			// empty image.
			if( (i+1) < rating )
				views.setImageViewResource(resourceRatingViews[i], resourceStar );
			else
				views.setImageViewResource(resourceRatingViews[i], resourceNoStar );
		}
		
		int resourceRatingHolder = getResourceId( RESOURCE_RATING_HOLDER );
		views.setViewVisibility( resourceRatingHolder, View.VISIBLE );
		// isPlaying decides whether a tap on the body opens the player or the browser.
		linkButtons(ctx, views, isPlaying );
		return views;
    }
		
        
    /**
     * The widget body and the art share one activity PendingIntent. Play/pause and next go to the
     * playback service by explicit component.
     */
    public void linkButtons(Context context, RemoteViews views, boolean playerActive) {
        // initialize the button intents
    	
		int resourceArt = getResourceId(RESOURCE_ART);
		int resourceWidget = getResourceId(RESOURCE_WIDGET);

		ComponentName serviceName = new ComponentName("com.valreVel.androidPlayer", "com.valreVel.androidPlayer.MediaPlaybackService");
		ComponentName player = new ComponentName("com.valreVel.androidPlayer", "com.valreVel.androidPlayer.MediaPlaybackActivity");
		ComponentName mainApp = new ComponentName("com.valreVel.androidPlayer", "com.valreVel.androidPlayer.CategoryBrowserActivity");

        // Link actions buttons to intents        	
        if (playerActive) {
        	Intent playerActivity = new Intent();
        	playerActivity.setComponent(player);
			// The system reuses PendingIntents whose intents compare equal. The player and browser
			// intents differ by component, so they stay distinct despite sharing request code 0.
			PendingIntent intent = PendingIntent.getActivity(context, 0 /* no requestCode */, 
					playerActivity, 0 /* no flags */);
			views.setOnClickPendingIntent(resourceWidget, intent);
			views.setOnClickPendingIntent(resourceArt, intent);

		} else {
			Intent dtPlayer = new Intent();
			dtPlayer.setComponent(mainApp);
			PendingIntent intent = PendingIntent.getActivity(context, 0 /* no requestCode */, 
					dtPlayer, 0 /* no flags */);
			views.setOnClickPendingIntent(resourceWidget, intent);
			views.setOnClickPendingIntent(resourceArt, intent);
		}
			
        Intent pauseIntent = new Intent( TOGGLEPAUSE_ACTION );
        pauseIntent.setComponent( serviceName );
		// The pause and next intents differ by action, so each gets its own PendingIntent even
		// though both use request code 0.
		PendingIntent pendingIntent = PendingIntent.getService(context, 0 /* no requestCode */, pauseIntent, 0 /* no flags */);
		int resourcePlayPause = getResourceId(RESOURCE_PLAYPAUSE);
		views.setOnClickPendingIntent(resourcePlayPause, pendingIntent);

		Intent nextIntent = new Intent( NEXT_ACTION );
		nextIntent.setComponent( serviceName );
		pendingIntent = PendingIntent.getService(context, 0 /* no requestCode */, nextIntent, 0 /* no flags */);
		int resourceNext = getResourceId(RESOURCE_NEXT);
		views.setOnClickPendingIntent(resourceNext, pendingIntent);
    }    	
}
