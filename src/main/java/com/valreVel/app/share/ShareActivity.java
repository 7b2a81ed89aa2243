/*
 * Shows a dimmed share dialog for a media item and shares it to Twitter, to Facebook as an Open
 * Graph play action, or through the system share chooser. Per-service on/off switches live in
 * preferences and in shareConfig. The hosted ShareFragment reports toggles, finish and share
 * requests through ShareCallbacks, and the activity pushes the updated config back to it. Twitter
 * login is an OAuth round trip that ends in onNewIntent, and awaitingTwitterAuth with
 * verifierTaskStarted lets onResume spot an abandoned login. Facebook state lives in the SDK's
 * active Session, whose callback is attached only between onStart and onStop.
 */
package com.valreVel.app.share;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.valreVel.androidPlayer.ArtKind;
import com.valreVel.util.Base64Codec;
import com.valreVel.util.PreferenceHelper;
import com.valreVel.widget.IdResources;
import com.valreVel.widget.ShareLayouts;
import com.valreVel.widget.ShareStrings;
import com.valreVel.widget.Toaster;
import com.facebook.AccessToken;
import com.facebook.FacebookRequestError;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphObject;
import com.facebook.model.OpenGraphAction;

import java.io.Serializable;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.List;

import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.auth.RequestToken;
import twitter4j.conf.ConfigurationBuilder;

public class ShareActivity extends FragmentActivity implements ShareCallbacks {
	private ShareConfig shareConfig;
	private Session.StatusCallback sessionCallback = new SessionStatusListener(this);
	/**
	 * Replaced by a fresh PostTask before each automatic retry in handleFacebookError, so every
	 * retry runs on its own task object.
	 */
	PostTask postTask = new PostTask(this);
	/**
	 * Counts automatic Facebook post retries. It is reset in onCreate and capped at three by
	 * handleFacebookError.
	 */
	private int retryCount = 0;
	/**
	 * Set once the verifier task starts. onResume uses it to tell a finished browser round trip
	 * from a user who came back without authorizing.
	 */
	private boolean verifierTaskStarted = false;
	Handler handler = new ShareHandler(this);
	ShareItem shareItem;
	/**
	 * Keeps the success toast to a single showing. It is set when a Twitter share starts and after
	 * the first successful Facebook post.
	 */
	boolean successShown = false;
	
	/**
	 * Set in onCreate. onNewIntent accepts only intent URIs that begin with this prefix.
	 */
	String callbackUrl = null;
	Twitter twitter;
	RequestToken requestToken = null;
	/**
	 * True from the start of Twitter authorization until a verifier arrives, the user cancels, or
	 * onResume gives up.
	 */
	boolean awaitingTwitterAuth = false;
	
	/**
	 * Returns null when both name and genre are empty, and returns the one non-empty value when
	 * only one is set. For example, name "X" with genre "" gives "X". Otherwise it formats both
	 * values with a string chosen by kind, and any kind not tested below gives null.
	 */
	public static String buildShareText(Context context, String name, String genre, ArtKind kind) {
		String shareText = null;
		if ((name == null || name.equals(""))) {
			if ((genre == null || genre.equals("")))
				return null;
			else
				return genre;
		}
		else if (genre == null || genre.equals("")) {
			return name;
		}
		
		if (kind.equals(ArtKind.Album) || kind.equals(ArtKind.Audio) || kind.equals(ArtKind.Playlist) || kind.equals(ArtKind.Video))
			shareText = context.getResources().getString(ShareStrings.share_item_name, name, genre);
				
		// This chain runs independently of the check above. For Album, Audio, Playlist and Video
		// no branch matches, so the text set above is kept.
		if (kind.equals(ArtKind.MagicRadio))
			shareText = context.getResources().getString(ShareStrings.share_item_name, name, genre);
		else if (kind.equals(ArtKind.Episode) || kind.equals(ArtKind.Podcast))
			shareText = context.getResources().getString(ShareStrings.share_item_name_podcast, name, genre);
		else if (kind.equals(ArtKind.Radio))
			shareText = context.getResources().getString(ShareStrings.share_item_name_radio, name, genre);
		
		return shareText;
	}
	
	/**
	 * The item travels as a serializable extra under the same key that onCreate reads back.
	 */
	public static void startShare(Context context, ShareItem item) {
		Intent intent = new Intent(context, ShareActivity.class);
		intent.putExtra("ExtraShareItem", item);
		context.startActivity(intent);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stores the Facebook session in the bundle so restoreFacebookSession can rebuild it after
		// recreation.
		Session.saveSession(Session.getActiveSession(), outState);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		retryCount = 0;
		
		// Dims whatever is behind this window to half strength, so it shows as a dialog over the
		// previous screen.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.dimAmount = 0.5f;
		getWindow().setAttributes(lp);
		setContentView(ShareLayouts.empty_frag);
		
		Intent intent = getIntent();
		// Without a share item the activity finishes at once and skips all service setup.
		if (!intent.hasExtra("ExtraShareItem")) {
			Log.d("ShareActivity", "activity created without share item");
			this.finish();
		} else {
			shareConfig = loadShareConfig();
			shareItem = (ShareItem)intent.getSerializableExtra("ExtraShareItem");
			
			callbackUrl = "oauth://" + getApplicationContext().getPackageName();
			
			// With stored user tokens a Twitter client is built. With no tokens, a Twitter switch
			// left on is turned off and persisted, so the UI does not show Twitter as enabled
			// without credentials.
			if (hasTwitterCredentials()) {
				ConfigurationBuilder cb = new ConfigurationBuilder();
				String token = PreferenceHelper.getString(this, "twitter_user_token", (String)null);
				String secret = PreferenceHelper.getString(this, "twitter_user_secret", (String)null);
				if (token != null && secret != null) {
					cb.setOAuthAccessToken(token);
					cb.setOAuthAccessTokenSecret(secret);
				}
				twitter = createTwitter(cb);
			} else if (shareConfig.mTwitter) {
				shareConfig.mTwitter = false;
				saveShareConfig(shareConfig);
			}
			
			restoreFacebookSession(savedInstanceState);
			
			// Runs only on first creation. After recreation, the retained fragment tagged "share"
			// is restored by the fragment manager instead.
			if (savedInstanceState == null) {
				// Add the fragment on initial activity setup
				FragmentManager fm = getSupportFragmentManager();
				
				ShareFragment fragment = new ShareFragment();
				fragment.setItemName(shareItem.mName);
				fragment.setConfig(shareConfig);
				fragment.setRetainInstance(true);
				FragmentTransaction transaction = fm.beginTransaction();
				transaction.replace(IdResources.content, fragment, "share");
				transaction.commit();
			}
		}
    }
	
	/**
	 * A null builder is replaced by a fresh one. The consumer key and secret are decoded and
	 * applied before build(), on top of any user tokens already set.
	 */
	Twitter createTwitter(ConfigurationBuilder cb) {
		if (cb == null)
			cb = new ConfigurationBuilder();
		
		cb.setOAuthConsumerKey(decodeSecret("EWU3C7Mqzcdtci9dDICuLI5bNgyB"));
		cb.setOAuthConsumerSecret(decodeSecret("KwrQUlVAEPrruLMhO3rSO3ztQ74wEBaoKRE7TPCSAE9qCf4v4ap+1Bo="));
		return new TwitterFactory(cb.build()).getInstance();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Forwards the result so the Facebook SDK can finish login and permission flows started
		// from this activity.
		Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
	}
	
	@Override
    public void onStart() {
        super.onStart();
        
        Session session = Session.getActiveSession();
        if (session != null) {
            session.addCallback(sessionCallback);
        }
    }
	
	@Override
    public void onStop() {
        super.onStop();
        
        Session session = Session.getActiveSession();
        if (session != null) {
        	session.removeCallback(sessionCallback);
        }
    }
	
	@Override
	protected void onNewIntent(Intent intent) {
		// Runs only while a Twitter login is pending. A callback URI with a non-empty
		// oauth_verifier starts verification. A callback without a verifier turns Twitter off
		// silently. Any other intent counts as a cancellation and shows a toast.
		if (awaitingTwitterAuth) {
			Uri uri = intent.getData();
			if (uri != null && uri.toString().startsWith(callbackUrl)) {
				final String oauthVerifier = uri.getQueryParameter("oauth_verifier");
				if (!TextUtils.isEmpty(oauthVerifier)) {
					TwitterVerifierTask task = new TwitterVerifierTask(this);
					task.execute(new String[] { oauthVerifier });
					verifierTaskStarted = true;
				} else {
					disableTwitter(false);
				}
			} else {
				onTwitterCancelled();
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		Session session = Session.getActiveSession();
		if (session != null) {
			session.getState().toString();
		}
		
		// Still waiting with no verifier task means the user returned without completing the
		// Twitter login, so the switch is turned off and saved.
		if (awaitingTwitterAuth && !verifierTaskStarted) {
			awaitingTwitterAuth = false;
			shareConfig.mTwitter = false;
			saveShareConfig(shareConfig);
		}
		// While verification runs, the fragment is left alone. The verifier flow is responsible
		// for the final state.
		if (!awaitingTwitterAuth)
			updateShareFragment();
	}

	/**
	 * Gives package code access to the default back behaviour, which the override below replaces.
	 */
	final void callSuperOnBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	public void onBackPressed() {
		// Back does not close the activity here. It only hands the handler to the share fragment.
		refreshShareFragment();
	}
	
	private void saveShareConfig(ShareConfig config) {
		Context context = getApplicationContext();
		// These two keys are the persisted switches that loadShareConfig reads, each defaulting to
		// false.
		PreferenceHelper.putBoolean(context, "SharingTwitterEnabled", config.mTwitter);
		PreferenceHelper.putBoolean(context, "SharingFacebookEnabled", config.mFacebook);
	}
	
	private ShareConfig loadShareConfig() {
		ShareConfig config = new ShareConfig();
		Context context = getApplicationContext();
		config.mTwitter = PreferenceHelper.getBoolean(context, "SharingTwitterEnabled", false);
		config.mFacebook = PreferenceHelper.getBoolean(context, "SharingFacebookEnabled", false);
		return config;
	}
	
	@Override
	public void onShareFinished(Fragment fragment) {
		// Twitter posts only when it is switched on and has tokens. Facebook posting is also
		// skipped inside postToFacebook when no session is open.
		if (shareConfig.mTwitter && hasTwitterCredentials()) {
			new TwitterShareTask(this).execute();
			successShown = true;
		}

		if (shareConfig.mFacebook)
			postToFacebook();
		
		refreshShareFragment();
	}
	
	@Override
	public void onShareConfigChanged(Fragment sender, ShareConfig oldConfig, ShareConfig newConfig) {
		shareConfig = newConfig;
		saveShareConfig(shareConfig);
		
		if (shareConfig.mFacebook != oldConfig.mFacebook) {
			if (shareConfig.mFacebook)
				openPublishSession();
			else
				closeFacebookSession();
		} else if (shareConfig.mTwitter && !oldConfig.mTwitter && !hasTwitterCredentials()) {
			awaitingTwitterAuth = true;
			new TwitterAuthTask(this).execute();
			return;
		}
		updateShareFragment();
	}
	
	@Override
	public void onShareRequested(Fragment sender) {
		Resources resources = getResources();
		// The subject is built from the item name and the body is the listen URL. The chooser lets
		// the user pick any app that handles plain text.
		String subject = resources.getString(ShareStrings.share_listening_to_facebook, shareItem.mName);
		Intent intent = new Intent(android.content.Intent.ACTION_SEND);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		intent.setType("text/plain");
		intent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(android.content.Intent.EXTRA_TEXT, buildListenUrl());
		startActivity(Intent.createChooser(intent, resources.getString(ShareStrings.share_using)));
	}
	
	/**
	 * Does nothing when no fragment tagged "share" is attached.
	 */
	private void refreshShareFragment() {
		FragmentManager fm = getSupportFragmentManager();
		ShareFragment share = (ShareFragment)fm.findFragmentByTag("share");
		if (share != null)
			share.setHandler(handler);
	}
	
	final void updateShareFragment() {
		FragmentManager fm = getSupportFragmentManager();
		ShareFragment share = (ShareFragment)fm.findFragmentByTag("share");
		if (share != null)
			share.setConfig(shareConfig);
	}
	
	/**
	 * Base64-decodes the input, then unmasks it from the second-to-last byte down to the first and
	 * reads the result as UTF-8. Returns null, after logging, if any step throws.
	 */
	private static String decodeSecret(String str) {
		String sec = null;
		try {
			byte[] secArray = Base64Codec.decode(str, 0);
			// The last byte is left as is. Each earlier byte i is XORed with (2*i + next/2) &
			// 0xFF, where next is the byte after it, which has already been unmasked. For example,
			// i = 3 with a next byte of 100 uses mask 56.
			for (int i = secArray.length - 2; i > -1; --i)
				secArray[i] ^= (((2*i + ((int)secArray[i+1])/2) & 0xFF));
			sec = new String(secArray, "UTF-8");
		} catch (Exception e) {
			Log.e("ShareActivity", "error", e);
		}
		return sec;
	}
	
	/**
	 * Both the token and the secret must be stored. Either one alone counts as no credentials.
	 */
	private boolean hasTwitterCredentials() {
		return PreferenceHelper.hasKey(this, "twitter_user_token") &&
			   PreferenceHelper.hasKey(this, "twitter_user_secret");
	}
	
	/**
	 * Clears every piece of pending Twitter login state and persists the switch as off before
	 * refreshing the fragment.
	 */
	private void disableTwitter(boolean showMessage) {
		awaitingTwitterAuth = false;
		requestToken = null;
		shareConfig.mTwitter = false;
		saveShareConfig(shareConfig);
		updateShareFragment();
		if (showMessage) {
			String message = getResources().getString(ShareStrings.service_authorization_failed, "Twitter");
			Toaster.show(getApplicationContext(), message);
		}
	}
	
	final void onTwitterCancelled() {
		disableTwitter(true);
	}

	private boolean hasFacebookToken() {
		return PreferenceHelper.hasKey(this, "facebook_token") &&
			   PreferenceHelper.hasKey(this, "facebook_expires");
	}

	/**
	 * With Facebook on and no active session, the session is restored first from the saved bundle,
	 * otherwise from a token kept in preferences, and otherwise a fresh login is started. With
	 * Facebook off, any open session is closed.
	 */
	private void restoreFacebookSession(Bundle savedState) {
		if (shareConfig.mFacebook) {
			Session session = Session.getActiveSession();
			if (session == null) {
				if (savedState != null) {
					session = Session.restoreSession(this, null, sessionCallback, savedState);
					Session.setActiveSession(session);
					SessionState state = session.getState();
					// Only a session that loaded a cached token is reopened for publish. Any other
					// restored state is just logged.
					if (state.equals(SessionState.CREATED_TOKEN_LOADED)) {
						session.openForPublish(new Session.OpenRequest(this)
						.setPermissions(Arrays.asList("publish_actions"))
						.setCallback(sessionCallback));
					} else {
						Log.i("ShareActivity", getString(ShareStrings.error_restore_token));
					}
				} else if (hasFacebookToken()) {
					Log.i("ShareActivity", getString(ShareStrings.info_restore_token));
					// Open a new session from the saved token, clearing the saved values
					String savedToken = PreferenceHelper.getString(this, "facebook_token", (String)null);
					if (savedToken != null) {
						Log.i("ShareActivity", getString(ShareStrings.info_open_token));
						// The stored token is cleared before the session opens, so it is consumed
						// once.
						PreferenceHelper.putString(this, "facebook_token", (String)null);
						PreferenceHelper.putString(this, "facebook_expires", (String)null);
	
						AccessToken accessToken = AccessToken.createFromExistingAccessToken(savedToken, null, null, null, null);
						session = new Session.Builder(this).build();
						Session.setActiveSession(session);
						session.open(accessToken , sessionCallback); 
					}
				}
				
				// Still null when there was no bundle and no usable stored token.
				if (session == null)
				// Hasn't found a session to restore from
					startFacebookLogin();
			}
		} else {
			closeFacebookSession();
		}
	}
	
	private void openPublishSession() {
		Session session = Session.getActiveSession();
		// A missing, already opened or closed session gets a fresh openActiveSession, which may
		// show login UI. A session in between gets a publish-permission open request instead.
		if (session == null || session.isOpened() || session.isClosed()) {
			Session.openActiveSession(this, true, sessionCallback);
		} else {
			session.openForPublish(new Session.OpenRequest(this)
					.setPermissions(Arrays.asList("publish_actions"))
					.setCallback(sessionCallback));
		}
	}
	
	private void disableFacebook(boolean showMessage) {
		shareConfig.mFacebook = false;
		saveShareConfig(shareConfig);
		updateShareFragment();
		if (showMessage) {
			String message = getResources().getString(ShareStrings.service_authorization_failed, "Facebook");
			Toaster.show(getApplicationContext(), message);
		}
	}
	
	private void closeFacebookSession() {
		Session session = Session.getActiveSession();
		if (session != null && !session.isClosed())
			session.close();
	}
	
	/**
	 * URLEncoder turns spaces into '+', so they are rewritten as %20 for use in a path. For
	 * example, "Foo Bar" becomes "Foo%20Bar". Any exception during formatting leaves the result
	 * null.
	 */
	final String buildListenUrl() {
		String link = null;
		try {
			link = String.format("https://www.listen.example/music/%s/%s",
				URLEncoder.encode(shareItem.mArtistName,"UTF-8").replace("+", "%20"),
				URLEncoder.encode(shareItem.mTrackName, "UTF-8").replace("+", "%20")
			);
		} catch(Exception e) {
			Log.e("ShareActivity", "listen link error", e);
		}
		
		return link;
	}
	
	/**
	 * A reported exception turns Facebook off with a toast. An opened session that lacks
	 * publish_actions then asks for that permission.
	 */
	void onSessionStateChanged(Session session, SessionState state, Exception exception) {
		if (exception != null) {
			Log.i("ShareActivity", "Caught call session state exception: " + exception.getMessage());
			disableFacebook(true);
		}

		if (session.isOpened() && state == SessionState.OPENED) {
			List<String> permissions = session.getPermissions();
			if (!permissions.contains("publish_actions")) {
				// Need publish perms, go request them
				session.requestNewPublishPermissions(new Session.NewPermissionsRequest(this, Arrays.asList("publish_actions")));
			}
		}
	}
	
	/**
	 * When no link can be built, the action is left without a song.
	 */
	protected void populateOpenGraphAction(OpenGraphAction action) {
		String link = buildListenUrl();
		if (link != null) {
			 PlayAction playAction = action.cast(PlayAction.class);
			 SongGraphObject song = GraphObject.Factory.create(SongGraphObject.class);
			 song.setUrl(link);
			 playAction.setSong(song);
		}
	}

	/**
	 * A response graph object with an id counts as success, and the toast appears at most once per
	 * activity instance. Anything else is handed to handleFacebookError.
	 */
	void handlePostResponse(Response response) {
		PostResponse postResponse = response.getGraphObjectAs(PostResponse.class);

		if (postResponse != null && postResponse.getId() != null) {
			if (!successShown) {
				Toaster.show(getApplicationContext(), ShareStrings.share_success);
				successShown = true;
			}
		} else {
			handleFacebookError(response.getError());
		}
	}
	
	/**
	 * Silently does nothing unless the active session is open.
	 */
	private void postToFacebook() {
		Session session = Session.getActiveSession();
		if (session != null && session.isOpened()) {
			postTask.execute(new Void[0]);
		}
	}
	
	/**
	 * Chooses a toast for the user and, for some categories, a message for the log. A null error
	 * falls back to the default text.
	 */
	private void handleFacebookError(FacebookRequestError error) {
		String message = null, toast = null;
		
		if (error == null)
			toast = getString(ShareStrings.error_dialog_default_text);
		else {
			switch (error.getCategory()) {
				case AUTHENTICATION_RETRY:
					// Tell the user what happened by getting the message id
					String userAction = (error.shouldNotifyUser()) ? "" : getString(error.getUserActionMessageId());
					message = getString(ShareStrings.error_authentication_retry, userAction);
					toast = message;
					break;

				case AUTHENTICATION_REOPEN_SESSION:
					message = getString(ShareStrings.error_authentication_reopen);
					toast = message;
					break;

				case PERMISSION:
					// A permissions-related error
					message = getString(ShareStrings.error_permission);
					toast = message;
					break;

				case SERVER:
					// This is typically a transient error.
					toast = getString(ShareStrings.error_server);
					break;

				case THROTTLING:
					// This issue has to do with too many API calls, surface this
					// to the user
					toast = getString(ShareStrings.error_server_busy);
					break;

				case BAD_REQUEST:
					// This is usually a coding error that resulted in a bad API call.
					// We should not retry this operation.
					message = getString(ShareStrings.error_bad_request, error.getErrorMessage());
					toast = getString(ShareStrings.error_generic);
					break;

				case OTHER:
				default:
					// Retry a few times on known transient client errors
					if (retryCount < 3 && (error.getErrorMessage().trim().equals("java.io.EOFException") ||
								  		   error.getErrorMessage().trim().equals("com.facebook.FacebookException: could not construct request body"))) {
						Log.e("ShareActivity", getString(ShareStrings.error_unknown, error.getErrorMessage()) + " retries: " + retryCount);
						// The old task is cancelled and replaced, and the counter is increased
						// even if postToFacebook finds no open session.
						postTask.cancel(true);
						postTask = new PostTask(this);
						postToFacebook();
						++retryCount;
						return;
					} else {
						message = getString(ShareStrings.error_unknown, error.getErrorMessage());
						toast = getString(ShareStrings.error_generic);
					}
					break;
			}
		}

		if (toast != null) {
			Context context = getApplicationContext();
			Toaster.show(context, toast);
		}
		
		if (message != null)
			Log.e("ShareActivity", message);	
	}
	
	/**
	 * Replaces any active session with a new one and asks for publish permission straight away.
	 */
	private void startFacebookLogin() {
		Session session = new Session.Builder(this).build();
		Session.setActiveSession(session);
		session.openForPublish(new Session.OpenRequest(this)
				.setPermissions(Arrays.asList("publish_actions"))
				.setCallback(sessionCallback));
	}

	/**
	 * Travels in the intent extra. The name feeds the dialog and subject, and the artist and track
	 * names feed the listen URL.
	 */
	public static class ShareItem implements Serializable {
		private static final long serialVersionUID = 6423538481288775135L;
		public ArtKind mKind;
		public String mName;
		public String mArtistName;
		public String mTrackName;
	}

	public static class ShareConfig implements Serializable, Cloneable {
		private static final long serialVersionUID = -4872631405925814325L;
		public boolean mTwitter = false;
		public boolean mFacebook = false;
		
		@Override
		public ShareConfig clone() {
			ShareConfig config = null;
			try {
				config = (ShareConfig)super.clone();
			} catch (CloneNotSupportedException e) {}
			return config;
		}
	}

	/**
	 * A typed view of the Open Graph action, obtained with cast(), that exposes the song property.
	 */
	interface PlayAction extends OpenGraphAction {

		public void setSong(SongGraphObject song);

		public SongGraphObject getSong();
	}

	/**
	 * Reads the id of a posted object. handlePostResponse treats a non-null id as success.
	 */
	interface PostResponse extends GraphObject {
		public String getId();
	}

	/**
	 * A graph object for the song, whose URL is set to the listen link.
	 */
	interface SongGraphObject extends GraphObject {

		public String getUrl();
		public void setUrl(String url);

		public void setId(String id);
		public String getId();
	}
}
