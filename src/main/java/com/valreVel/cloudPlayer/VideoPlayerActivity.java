/*
 * Plays one media URI full-screen with Media3 ExoPlayer, under a fading overlay of a seek bar and
 * a play/pause button, and hides or shows the system bars to match. onCreate binds the views and
 * restores autoPlay, itemIndex and position. onStart and onResume call initializePlayer, which
 * turns the intent's URI into media items and then builds and prepares the player; onStop saves
 * the playback state and releases the player. URIs from the NGMediaStore or NGPodcastStore
 * authorities are resolved through an MHDT_MSG_LOAD_URI message, which may also pick a resume
 * position and then posts MHDT_MSG_INITIALIZE. Delayed UI work goes through uiHandler messages
 * handled in handleMessage2: the loading spinner, auto-hiding the controls, progress ticks and the
 * restore snackbar. PlayerEventListener feeds player state back into these controls.
 */
package com.valreVel.cloudPlayer;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowInsetsController;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.ErrorMessageProvider;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.Tracks;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.RenderersFactory;
import androidx.media3.exoplayer.mediacodec.MediaCodecInfo;
import androidx.media3.exoplayer.mediacodec.MediaCodecRenderer;
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.util.EventLogger;
import androidx.media3.ui.PlayerView;

import com.valreVel.androidPlayer.R;
import com.valreVel.app.DTAlertDialogFragment;
import com.valreVel.providers.NGMediaStore;
import com.valreVel.providers.NGPodcastStore;
import com.valreVel.util.PathUtils;
import com.valreVel.util.StringUtils;
import com.valreVel.util.ViewUtils;
import com.google.android.material.snackbar.Snackbar;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class VideoPlayerActivity extends BaseActivity implements View.OnClickListener {
/**
 * With preferExtensionDecoders true, extension decoders are tried ahead of the platform MediaCodec
 * decoders; with false they are still enabled but serve only as fallbacks. The application context
 * keeps the factory from holding on to the activity.
 */
public static RenderersFactory buildRenderersFactory(Context context,
		boolean preferExtensionDecoders) {
	int extensionRendererMode = preferExtensionDecoders
			? DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER
			: DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON;
	return new DefaultRenderersFactory(context.getApplicationContext())
			.setExtensionRendererMode(extensionRendererMode);
}

/**
 * Inner, not static, class so it can read and write the activity's player, tracks and views.
 * initializePlayer registers one instance for each new player.
 */
public class PlayerEventListener implements Player.Listener {
	@Override
	public void onTracksChanged(Tracks tracks) {
		// Identity check: the same Tracks object has already been checked, so the
		// unsupported-track messages are not shown again.
		if (tracks == VideoPlayerActivity.this.tracks) {
			return;
		}

		// Passing true allows tracks that exceed the device's reported capabilities to count as
		// supported, so the message appears only when no track of that type is supported at all.
		if (tracks.containsType(C.TRACK_TYPE_VIDEO)
				&& !tracks.isTypeSupported(C.TRACK_TYPE_VIDEO,
						true)) {
			showShortMessage(R.string.error_unsupported_video);
		}
		if (tracks.containsType(C.TRACK_TYPE_AUDIO)
				&& !tracks.isTypeSupported(C.TRACK_TYPE_AUDIO,
						true)) {
			showShortMessage(R.string.error_unsupported_audio);
		}

		VideoPlayerActivity.this.tracks = tracks;
	}

	@Override
	public void onPlayerError(PlaybackException e) {
		// A live stream that fell behind its available window is recovered by jumping to the
		// default live position and preparing again, with no error dialog.
		if (e.errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW) {
			VideoPlayerActivity.this.player.seekToDefaultPosition();
			VideoPlayerActivity.this.player.prepare();
		} else {
			showPlaybackError(e);
		}
	}

	@Override
	public void onPlaybackStateChanged(int state) {
		// Reaching the end closes the activity; returning early skips updateControlsForState for
		// an activity that is finishing.
		if (state == Player.STATE_ENDED) {
			VideoPlayerActivity.this.finish();
			return;
		} else if (state == Player.STATE_BUFFERING) {
			// The spinner is only scheduled, with a delay, so short stalls do not make it flash.
			scheduleLoadingIndicator();
		} else if (state == Player.STATE_READY) {
			hideLoadingIndicator();

			// restorePending is set by MHDT_MSG_LOAD_URI when a stored position was applied and is
			// consumed on the first READY. The indefinite snackbar is shown 150 ms later through
			// MHDT_MSG_RESTORE_SHOW and dismissed 5 s after it appears through
			// MHDT_MSG_RESTORE_HIDE. Its Undo action seeks to 0.
			if (VideoPlayerActivity.this.restorePending) {
				VideoPlayerActivity.this.restorePending = false;
				VideoPlayerActivity.this.restoreSnackbar = Snackbar.make(
									coordinatorView,
						R.string.play_pos_restored,
									Snackbar.LENGTH_INDEFINITE);
				VideoPlayerActivity.this.restoreSnackbar.setAction(R.string.undo, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (VideoPlayerActivity.this.player != null) {
							VideoPlayerActivity.this.player.seekTo(0);
						}
					}
				}).addCallback(new Snackbar.Callback() {
					@Override
					public void onDismissed(Snackbar snackbar, int event) {
						VideoPlayerActivity.this.restoreSnackbar = null;
						// When dismissed by timeout, swipe or a tap, the bars are hidden again;
						// after Undo they are left as they are.
						if (event != DISMISS_EVENT_ACTION) {
							hideSystemBarsIfShown();
						}
					}

					@Override
					public void onShown(Snackbar snackbar) {
						postMessageWithFlagDelayed(MHDT_MSG_RESTORE_HIDE, null, false, 5000);
					}
				});
				postMessageWithFlagDelayed(MHDT_MSG_RESTORE_SHOW, null, false, 150);
			} else if (seekbarContainer.getVisibility() == View.GONE) {
				hideSystemBarsIfShown();
			}

			// A duration of 0 or less, which includes C.TIME_UNSET, is treated as live: the
			// current time shows "--:--" and the total shows the live label. Otherwise, for
			// example, 125000 ms is formatted from 125 seconds.
			long duration = VideoPlayerActivity.this.player.getDuration();
			VideoPlayerActivity.this.timeCurrentView.setText((duration <= 0) ? "--:--" : "00:00");
			if (duration <= 0) {
				VideoPlayerActivity.this.timeTotalView.setText(R.string.live);
			} else {
				Context context = getApplicationContext();
				VideoPlayerActivity.this.timeTotalView.setText(StringUtils.formatDurationWithContext(context, duration / 1000));
			}

			ViewUtils.expandToFitText(VideoPlayerActivity.this.timeTotalView);
		}

		// Runs for every state except ENDED, so the icon and ticks follow buffering, ready and
		// idle alike.
		updateControlsForState(state, VideoPlayerActivity.this.player.getPlayWhenReady());
	}

	@Override
	public void onPlayWhenReadyChanged(boolean playWhenReady, int state) {
		// A playWhenReady change leaves the state unchanged, so the current state is read back
		// from the player.
		updateControlsForState(VideoPlayerActivity.this.player.getPlaybackState(), playWhenReady);
	}

	/**
	 * Icon level 0 (paused) unless the player wants to play and is READY or BUFFERING. For
	 * example, playWhenReady true in STATE_IDLE after an error still shows level 0. Ticks restart
	 * only while the overlay is visible, because hiding it cancels them.
	 */
	public final void updateControlsForState(int state, boolean playWhenReady) {
		final boolean paused = !playWhenReady
				|| (state != Player.STATE_READY && state != Player.STATE_BUFFERING);
		VideoPlayerActivity.this.playPauseButton.setImageLevel(paused ? 0 : 1);
		if (VideoPlayerActivity.this.seekbarContainer.getVisibility() == View.VISIBLE) {
			postProgressUpdate();
		}
	}
}

/**
 * Static, as Android requires of fragments it re-creates. Its only button finishes the host
 * activity, and getActivity is null once the fragment is detached.
 */
public static class ErrorDialogFragment extends DTAlertDialogFragment {
	@Override
	public void onPositiveClicked() {
		Activity activity = getActivity();
		if (activity != null) {
			activity.finish();
		}
	}
}

/**
 * Only decoder-initialization failures get specific text; every other cause gets the generic
 * unknown-error string. showPlaybackError reads only the pair's second element.
 */
public class PlayerErrorMessageProvider implements ErrorMessageProvider<PlaybackException> {
	@Override
	public Pair getErrorMessage(PlaybackException e) {
		String errorString = getString(R.string.error_playback_unknown);
		Throwable cause = e.getCause();
		if (cause instanceof MediaCodecRenderer.DecoderInitializationException) {
			// Special case for decoder initialization failures.
			MediaCodecRenderer.DecoderInitializationException decoderInitializationException = (MediaCodecRenderer.DecoderInitializationException) cause;
			MediaCodecInfo codecInfo = decoderInitializationException.codecInfo;

			// A null codecInfo means no decoder was selected, because querying failed or there is
			// no decoder (secure or plain) for the MIME type. A non-null one means a decoder was
			// found but failed to start, and its name is reported.
			if (codecInfo == null) {
				if (decoderInitializationException.getCause() instanceof MediaCodecUtil.DecoderQueryException) {
					errorString = getString(R.string.error_querying_decoders);
				} else if (decoderInitializationException.secureDecoderRequired) {
					errorString = getString(R.string.error_no_secure_decoder, decoderInitializationException.mimeType);
				} else {
					errorString = getString(R.string.error_no_decoder, decoderInitializationException.mimeType);
				}
			} else {
				errorString = getString(R.string.error_instantiating_decoder, codecInfo.name);
			}
		}

		return Pair.create(0, errorString);
	}
}

/**
 * Lazily builds one factory per process, held in a static field; synchronized so concurrent first
 * calls create only one. DefaultDataSource reads local and content URIs itself and passes http(s)
 * URIs to the HTTP factory.
 */
public static synchronized androidx.media3.datasource.DataSource.Factory getDataSourceFactory(Context context) {
	if (defaultDataSourceFactory == null) {
		Context applicationContext = context.getApplicationContext();
		DefaultDataSource.Factory df = new DefaultDataSource.Factory(
				applicationContext, getHttpDataSourceFactory(applicationContext));
		defaultDataSourceFactory = df;
	}
	return defaultDataSourceFactory;
}

/**
 * The first call installs a process-wide default CookieHandler that accepts cookies only from the
 * server that sent them. HttpURLConnection, which DefaultHttpDataSource uses, consults it, so
 * cookies persist across requests. The null check makes this happen once.
 */
public static synchronized androidx.media3.datasource.DataSource.Factory getHttpDataSourceFactory(Context context) {
	if (httpDataSourceFactory == null) {
		CookieManager cookieManager = new CookieManager();
		cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER);
		CookieHandler.setDefault(cookieManager);
		httpDataSourceFactory = new DefaultHttpDataSource.Factory();
	}
	return httpDataSourceFactory;
}

/**
 * Assigned in onCreate from the shared factory; createMediaSourceFactory bypasses it whenever
 * requestHeaders is set.
 */
public DataSource.Factory dataSourceFactory;

public ExoPlayer player;
public PlayerView playerView;

public View coordinatorView = null;
public ImageView playPauseButton = null;
public View seekbarContainer = null;
public TextView timeCurrentView = null;
public TextView timeTotalView = null;
public SeekBar seekBar = null;
public Integer pendingProgress = null;
public View loadingView = null;
public Snackbar restoreSnackbar = null;
/**
 * Store item resolved in MHDT_MSG_LOAD_URI; savePlaybackState writes the position back to it
 * through MHDT_MSG_SAVE_STATE.
 */
public MediaItem currentItem = null;

public List<androidx.media3.common.MediaItem> mediaItems;
public boolean restorePending = false;
/**
 * Last Tracks checked by onTracksChanged; reset to Tracks.EMPTY for each new player.
 */
public Tracks tracks;
/**
 * Once set, resolveMediaItems reuses it without resolving the intent again. releasePlayer clears
 * it for any scheme other than file, so file URIs survive a stop and start.
 */
public Uri mediaUri = null;
/**
 * Headers returned with a store item's playable URI. When non-null, the player gets a dedicated
 * HTTP factory that sends them.
 */
public Map requestHeaders = null;

/**
 * autoPlay, itemIndex and position form the resume point kept in the instance-state Bundle;
 * itemIndex C.INDEX_UNSET means start at the default position.
 */
public boolean autoPlay;
public int itemIndex;
public long position;

/**
 * Updated only by the window-insets listener set in onCreate: true while the status or navigation
 * bar is visible. applySystemBarsVisibility does not set it.
 */
public boolean systemBarsVisible = true;

/**
 * -1 means no seek target is pending from a seek-bar drag.
 */
public long seekTarget = -1;
/**
 * True while a finger is on the seek bar, so progress ticks do not move the thumb under it.
 */
public boolean userSeeking = false;
/**
 * Fresh-start values: play automatically, with no item or position to seek to.
 */
public void resetPlaybackState() {
	autoPlay = true;
	itemIndex = C.INDEX_UNSET;
	position = C.TIME_UNSET;
}

public final List<androidx.media3.common.MediaItem> resolveMediaItems(Intent intent) {
	Uri uri = intent.getData();

	if (mediaUri == null) {
		String scheme = uri.getScheme();
		if ("file".equals(scheme)
				|| "http".equals(scheme) || "https".equals(scheme)) {
			mediaUri = uri;
		} else if ("content".equals(scheme)) {
			String path = uri.getPath();
			String authority = uri.getAuthority();
			if (path != null && path.startsWith("/file/")) {
				String filePath = path.substring("/file".length());
				if (PathUtils.fileExists(filePath)) {
					mediaUri = Uri.parse("file://" + filePath);
				}
			} else if (NGMediaStore.authority.equals(authority)
					|| NGPodcastStore.authority.equals(authority)) {
				// the playable uri is looked up asynchronously
				scheduleLoadingIndicator();
				postMessageWithObject(MHDT_MSG_LOAD_URI, uri);
				return Collections.<androidx.media3.common.MediaItem>emptyList();
			}
		}

		if (mediaUri == null) {
			mediaUri = uri;
		}
	}

	List<androidx.media3.common.MediaItem> list = new ArrayList<androidx.media3.common.MediaItem>();
	list.add(
			new androidx.media3.common.MediaItem.Builder().setUri(mediaUri).build()
	);

	return list;
}

/**
 * Headers are set as default request properties on a fresh HTTP factory that is built for each
 * player and not cached; without headers the shared factory is used.
 */
public final MediaSource.Factory createMediaSourceFactory() {
	DataSource.Factory factory = dataSourceFactory;
	if (requestHeaders != null) {
		factory = new DefaultDataSource.Factory(getApplicationContext(),
				new DefaultHttpDataSource.Factory().setDefaultRequestProperties(requestHeaders));
	}
	return new DefaultMediaSourceFactory(this)
			.setDataSourceFactory(factory);
}

/**
 * A no-op when already hidden. Both views fade over 400 ms, with the bars hidden as the fade
 * starts. Only at the end are the views set to GONE and pending ticks cancelled, so the fade stays
 * visible and a hidden overlay stops updating.
 */
public final void animateHideControls() {
	if (seekbarContainer.getVisibility() == View.GONE) {
		return;
	}

	AnimatorSet animatorSet = new AnimatorSet();

	AnimatorSet.Builder animatorSetBuilder = animatorSet.play(ObjectAnimator.ofFloat(seekbarContainer, View.ALPHA, 1, 0));
	animatorSetBuilder.with(ObjectAnimator.ofFloat(playPauseButton, View.ALPHA, 1, 0));

	animatorSet.setDuration(400);
	animatorSet.addListener(new AnimatorListenerAdapter() {
		@Override
		public void onAnimationStart(Animator animation) {
			applySystemBarsVisibility(false);
		}
		@Override
		public void onAnimationEnd(Animator animation) {
			playPauseButton.setVisibility(View.GONE);
			seekbarContainer.setVisibility(View.GONE);
			uiHandler.removeMessages(MHDT_MSG_PROGRESS_UPDATE);
		}
	});
	animatorSet.start();
}

/**
 * Cancelling the queued show keeps the spinner from appearing after READY when buffering took
 * under 500 ms.
 */
public final void hideLoadingIndicator() {
	uiHandler.removeMessages(MHDT_MSG_LOADING_SHOW);
	loadingView.setVisibility(View.GONE);
}

public final void hideSystemBarsIfShown() {
	if (systemBarsVisible) {
		applySystemBarsVisibility(false);
	}
}

/**
 * Builds a player only when none exists. When one does, it still applies the start position and
 * media items and prepares again. Returns false when the URI is still being looked up, in which
 * case MHDT_MSG_INITIALIZE calls it again later.
 */
public boolean initializePlayer() {
	if (player == null) {
		Intent intent = getIntent();
		mediaItems = resolveMediaItems(intent);
		if (mediaItems.isEmpty()) {
			return false;
		}
		scheduleLoadingIndicator();
		tracks = Tracks.EMPTY;

		ExoPlayer.Builder playerBuilder =
				new ExoPlayer.Builder(this)
						.setMediaSourceFactory(createMediaSourceFactory());
		applyRenderersFactory(playerBuilder, false);
		player = playerBuilder.build();
		player.addListener(new PlayerEventListener());
		player.addAnalyticsListener(new EventLogger());
		// Passing true makes the player request audio focus and react to focus loss itself.
		player.setAudioAttributes(AudioAttributes.DEFAULT, true); //handleAudioFocus
		player.setPlayWhenReady(autoPlay);
		playerView.setPlayer(player);
	}
	// The seek comes first, and resetPosition false keeps it. For example, itemIndex 0 and
	// position 90000 start at 1:30; with no saved index, resetPosition true starts at the default
	// position.
	boolean hasStartPosition = itemIndex != C.INDEX_UNSET;
	if (hasStartPosition) {
		player.seekTo(itemIndex, position);
	}
	player.setMediaItems(mediaItems, /* resetPosition= */ !hasStartPosition);

	player.prepare();

	return true;
}

public static DataSource.Factory defaultDataSourceFactory;
public static DataSource.Factory httpDataSourceFactory;
/**
 * Buffering does not count as active, so progress ticks stop while buffering;
 * updateControlsForState restarts them on the next state change.
 */
public final boolean isPlaybackActive() {
	return player != null && player.getPlayWhenReady() && player.getPlaybackState() == Player.STATE_READY;
}

/**
 * The dialog cannot be cancelled, so its OK button, which finishes the activity, is the only way
 * out. The spinner is removed and the bars are shown first.
 */
public final void showPlaybackError(PlaybackException e) {
	hideLoadingIndicator();
	showSystemBarsIfHidden();
	ErrorDialogFragment errorDlg = new ErrorDialogFragment();
	errorDlg.setCancelable(false);
	errorDlg.setMessage(
			(String) new PlayerErrorMessageProvider().getErrorMessage(e).second)
			.setPositiveTextId(R.string.ok);
	errorDlg.show(getSupportFragmentManager(), "ErrorDialog");
}

/**
 * Goes through togglePlayPause so the overlay responds the same way as a tap on the button.
 */
public final void pauseIfPlaying() {
	if (player != null && player.getPlayWhenReady()) {
		togglePlayPause();
	}
}

public final void playIfPaused() {
	if (player != null && !player.getPlayWhenReady()) {
		togglePlayPause();
	}
}

/**
 * Acts on ACTION_UP only but returns true for every event of these keys, so neither press reaches
 * super or the PlayerView. All other keys go to super.
 */
@Override
public boolean dispatchKeyEvent(KeyEvent event) {
	final boolean keyActive = (event.getAction() == android.view.KeyEvent.ACTION_UP);
	final int keyCode = event.getKeyCode();

	switch (keyCode) {
		case android.view.KeyEvent.KEYCODE_HEADSETHOOK:
		case android.view.KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
			if (keyActive) {
				togglePlayPause();
			}
			return true;

		// consume media keys that have no action in this player
		case android.view.KeyEvent.KEYCODE_MEDIA_AUDIO_TRACK:
		case android.view.KeyEvent.KEYCODE_MEDIA_TOP_MENU:

		case android.view.KeyEvent.KEYCODE_MEDIA_STOP:
		case android.view.KeyEvent.KEYCODE_MEDIA_NEXT:
		case android.view.KeyEvent.KEYCODE_MEDIA_PREVIOUS:
		case android.view.KeyEvent.KEYCODE_MEDIA_REWIND:
		case android.view.KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
			return true;

		case android.view.KeyEvent.KEYCODE_MEDIA_PLAY:
			if (keyActive) {
				playIfPaused();
			}
			return true;

		case android.view.KeyEvent.KEYCODE_MEDIA_PAUSE:
			if (keyActive) {
				pauseIfPlaying();
			}
			return true;

		case android.view.KeyEvent.KEYCODE_MEDIA_CLOSE:
		case android.view.KeyEvent.KEYCODE_MEDIA_EJECT:
		case android.view.KeyEvent.KEYCODE_MEDIA_RECORD:
		case android.view.KeyEvent.KEYCODE_MEDIA_SKIP_FORWARD:
		case android.view.KeyEvent.KEYCODE_MEDIA_SKIP_BACKWARD:
		case android.view.KeyEvent.KEYCODE_MEDIA_STEP_FORWARD:
		case android.view.KeyEvent.KEYCODE_MEDIA_STEP_BACKWARD:
			return true;
	}

	return super.dispatchKeyEvent(event);
}

/**
 * State is saved while the player still exists. For any scheme other than file, the URI, headers
 * and store item are cleared, so the next initialization resolves the intent again.
 */
public void releasePlayer() {
	if (player != null) {
		savePlaybackState();
		player.release();
		player = null;
		playerView.setPlayer(null);
		mediaItems = Collections.emptyList();
	}
	if (mediaUri != null
			&& !"file".equals(mediaUri.getScheme())) {
		requestHeaders = null;
		mediaUri = null;
		currentItem = null;
	}
}

/**
 * Auto-hide is only armed while playing; when paused, the controls stay up until tapped.
 */
public final void scheduleHideControls() {
	if (player != null && player.getPlayWhenReady()) {
		postMessageWithFlagDelayed(MHDT_MSG_SEEKBAR_HIDE, null, false, 3000);
	}
}

@Override
public int getLayoutResId() {
	return R.layout.video_player_activity;
}

public final void applyRenderersFactory(ExoPlayer.Builder playerBuilder, boolean preferExtensionDecoders) {
	playerBuilder.setRenderersFactory(
			buildRenderersFactory(/* context= */ this, preferExtensionDecoders));
}

/**
 * The pending hide is cancelled even when the overlay is already visible. Visibility is switched
 * on at the start of the animation, so the fade from alpha 0 can be seen, and progress ticks begin
 * at once.
 */
public final void animateShowControls() {
	uiHandler.removeMessages(MHDT_MSG_SEEKBAR_HIDE);
	if (seekbarContainer.getVisibility() == View.VISIBLE) {
		return;
	}

	AnimatorSet animatorSet = new AnimatorSet();

	AnimatorSet.Builder animatorSetBuilder =
			animatorSet.play(ObjectAnimator.ofFloat(seekbarContainer, View.ALPHA, 0, 1));
	animatorSetBuilder.with(ObjectAnimator.ofFloat(playPauseButton, View.ALPHA, 0, 1));

	animatorSet.setDuration(400);
	animatorSet.addListener(new AnimatorListenerAdapter() {
		@Override
		public void onAnimationStart(Animator animation) {
			showSystemBarsIfHidden();
			postProgressUpdate();
			playPauseButton.setVisibility(View.VISIBLE);
			seekbarContainer.setVisibility(View.VISIBLE);
		}
	});
	animatorSet.start();
}

/**
 * Suppressed while the restore snackbar is pending or shown, so the overlay does not appear
 * alongside the Undo prompt.
 */
public final void revealControls() {
	if (restoreSnackbar == null && !restorePending) {
		animateShowControls();
		scheduleHideControls();
	}
}

/**
 * Dedupes the request: nothing is queued if the spinner is visible or a show is already pending.
 * Otherwise it appears after 500 ms unless hideLoadingIndicator cancels it.
 */
public final void scheduleLoadingIndicator() {
	if (loadingView.getVisibility() == View.VISIBLE
			|| uiHandler.hasMessages(MHDT_MSG_LOADING_SHOW)) {
		return;
	}
	postMessageWithFlagDelayed(MHDT_MSG_LOADING_SHOW, null, false, 500);
}

public final void showSystemBarsIfHidden() {
	if (!systemBarsVisible) {
		applySystemBarsVisibility(true);
	}
}

/**
 * Hidden bars can be brought back briefly by a swipe. systemBarsVisible is updated afterwards by
 * the insets listener, not here.
 */
public final void applySystemBarsVisibility(boolean visible) {
	WindowInsetsController controller = getWindow().getInsetsController();
	if (controller != null) {
		if (visible) {
			controller.show(android.view.WindowInsets.Type.systemBars());
		} else {
			controller.hide(android.view.WindowInsets.Type.systemBars());
			controller.setSystemBarsBehavior(android.view.WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
		}
	}
}

/**
 * While the restore snackbar is up, a tap only dismisses it.
 */
public final void toggleControls() {
	if (restoreSnackbar != null) {
		restoreSnackbar.dismiss();
	} else {
		if (seekbarContainer.getVisibility() == View.VISIBLE) {
			animateHideControls();
		} else {
			revealControls();
		}
	}
}

/**
 * isPaused holds the current playWhenReady, so true means the player was playing and is now being
 * paused, and the controls are shown. Starting playback instead arms the 3 s auto-hide.
 */
public final void togglePlayPause() {
	if (player == null) {
		return;
	}

	final boolean isPaused = player.getPlayWhenReady();

	player.setPlayWhenReady(!isPaused);

	if (isPaused) {
		animateShowControls();
	} else {
		scheduleHideControls();
	}
}

@Override
public void onClick(View view) {
	if (view.getId() == R.id.button_playpause) {
		togglePlayPause();
	}
}

/**
 * Schedules the next tick for the next whole second of position: at 12345 ms the delay is 655.
 * Near the end it is shortened: with duration 12400 the delta is 45, so the next tick lands just
 * before the end. With an unknown or negative duration the views are left alone. Returns -1 when
 * not actively playing, which stops the ticks.
 */
private long updateProgressDisplay() {
	if (player == null) {
		return -1;
	}

	long duration = player.getDuration();
	long position = Math.min(duration, player.getCurrentPosition());

	long delayMillis = (1000 - position % 1000);

	long nextPositionDelta = duration - position - 10;
	if (nextPositionDelta > 0 && nextPositionDelta < delayMillis) {
		delayMillis = nextPositionDelta;
	}

	if (position >= 0 && duration > 0) {
		if (timeCurrentView != null) {
			Context context = getApplicationContext();

			timeCurrentView.setText(StringUtils.formatDurationWithContext(context, position / 1000));
			ViewUtils.expandToFitText(timeCurrentView);
		}

		if (seekBar != null) {
			if (!userSeeking) {
				// The bar uses a 0–1000 scale: 30000 of 120000 ms gives 250, and anything above
				// 999 snaps to 1000 so the end fills the bar.
				float fraction = 1000.0f * position / duration;
				if (fraction > 999) {
					fraction = 1000;
				}
				seekBar.setProgress((int)fraction);
			}
		}
	}

	if (isPlaybackActive()) {
		return delayMillis;
	} else {
		return -1;
	}
}

/**
 * Each tick reschedules the next from updateProgressDisplay's delay; a returned -1 ends the chain.
 */
private void postProgressUpdate() {
	long nextMessageDelay = updateProgressDisplay();
	if (nextMessageDelay != -1) {
		postMessageWithFlagDelayed(MHDT_MSG_PROGRESS_UPDATE, null, false, nextMessageDelay);
	}
}

/**
 * Handled messages return true; unknown ones go to the superclass handler.
 */
@Override
public boolean handleMessage2(Message msg) {
	Context context = getApplicationContext();

	switch (msg.what) {
		case MHDT_MSG_SEEKBAR_HIDE:
			animateHideControls();
			break;
		case MHDT_MSG_PROGRESS_UPDATE:
			postProgressUpdate();
			break;
		case MHDT_MSG_LOADING_SHOW:
			loadingView.setVisibility(View.VISIBLE);
			break;
		// Uses the prefix of the URI string to choose the store, and the second path segment as
		// the numeric id. A failed lookup, or an item with no playable URI, goes to the error
		// dialog through MHDT_MSG_PLAYER_ERROR.
		case MHDT_MSG_LOAD_URI:
			android.net.Uri uri = (android.net.Uri) msg.obj;
			String uriString = uri.toString();
			if (uriString.startsWith(NGMediaStore.Media.mediaUri.toString())) {
				Long id;

				id = Long.parseLong(uri.getPathSegments().get(1));
				NGMediaStore.Domain d = new NGMediaStore.Domain(context);
				currentItem = d.getMediaItem(id);
			} else if (uriString.startsWith(NGPodcastStore.Episode.contentUri.toString())) {
				Long id;

				id = Long.parseLong(uri.getPathSegments().get(1));
				NGPodcastStore.Domain d = new NGPodcastStore.Domain(context);
				currentItem = d.getMediaItem(id);
			}
			Pair<Uri, Map<String, String>> u;
			u = currentItem != null ? currentItem.getPlayableUri() : null;
			if (u == null) {
				Log.e("VideoPlayerActivity", "error loading uri for video: " + uriString);
				postMessageWithFlag(MHDT_MSG_PLAYER_ERROR,
						new PlaybackException("Error loading URI", null,
								PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND),
						false);
				break;
			}
			// The store's saved point is applied only without a saved position, for items over 60
			// s, when the value is over 10 s and more than 10 s from the end. For example,
			// duration 600000 and 125000 start at 2:05 and show the snackbar; 595000 is within 10
			// s of the end, so playback starts at the beginning.
			if (position == C.TIME_UNSET) {
				long duration = currentItem.getDurationMs();
				if (duration > 60000) {
					long itemDuration = currentItem.getDomainDuration();
					if (itemDuration > 10000
							&& Math.abs(duration - itemDuration) > 10000) {
						itemIndex = 0;
						position = itemDuration;
						restorePending = true;
					}
				}
			}
			// Initialization is posted rather than called, so it runs after this message finishes.
			mediaUri = u.first;
			requestHeaders = u.second;

			postMessageWithFlag(MHDT_MSG_INITIALIZE, null, false);
			break;
		case MHDT_MSG_PLAYER_ERROR:
			showPlaybackError((PlaybackException) msg.obj);
			break;
		case MHDT_MSG_INITIALIZE:
			initializePlayer();
			break;
		// Posted by savePlaybackState; writes the position into the store item on the handler.
		case MHDT_MSG_SAVE_STATE:
			Pair<MediaItem, Long> pair = (Pair<MediaItem, Long>) msg.obj;
			pair.first.setPosition(pair.second);
			break;
		case MHDT_MSG_RESTORE_SHOW:
			// The isShownOrQueued check prevents a second show of the same snackbar.
			if (restoreSnackbar != null && !restoreSnackbar.isShownOrQueued()) {
				restoreSnackbar.show();
			}
			break;
		case MHDT_MSG_RESTORE_HIDE:
			if (restoreSnackbar != null) {
				restoreSnackbar.dismiss();
			}
			break;
		default:
			return super.handleMessage2(msg);
	}
	return true;
}

/**
 * Edge-to-edge is enabled before super.onCreate; content is drawn behind the bars and into
 * short-edge display cutouts.
 */
@Override
public void onCreate(Bundle savedInstanceState) {
	EdgeToEdge.enable(this);
	super.onCreate(savedInstanceState);

	final Window window = getWindow();
	//noinspection ConstantConditions
	window.setDecorFitsSystemWindows(false);
	android.view.WindowManager.LayoutParams attrs = window.getAttributes();
	attrs.layoutInDisplayCutoutMode = android.view.WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;

	Context context = getApplicationContext();
	dataSourceFactory = getDataSourceFactory(/* context= */ this);

	loadingView = findViewById(R.id.loading);

	playerView = findViewById(R.id.player_view);
	// Down toggles the overlay and up calls performClick. Returning true keeps PlayerView from
	// handling the touch itself.
	playerView.setOnTouchListener(new View.OnTouchListener() {
		@Override
		public boolean onTouch(View view, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				toggleControls();
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				view.performClick();
			}

			return true;
		}
	});
	playerView.requestFocus();

	coordinatorView = findViewById(R.id.coordinator);
	seekbarContainer = findViewById(R.id.seekbar_container);

	// Keeps systemBarsVisible in step with the real inset state, including bars revealed by a
	// swipe.
	getWindow().getDecorView().setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
		@Override
		public android.view.WindowInsets onApplyWindowInsets(View v, android.view.WindowInsets insets) {
			systemBarsVisible = insets.isVisible(android.view.WindowInsets.Type.statusBars())
					|| insets.isVisible(android.view.WindowInsets.Type.navigationBars());
			return v.onApplyWindowInsets(insets);
		}
	});

	playPauseButton = findViewById(R.id.button_playpause);
	playPauseButton.setOnClickListener(this);

	timeCurrentView = seekbarContainer.findViewById(R.id.time_current);
	timeTotalView = seekbarContainer.findViewById(R.id.time_total);
	seekBar = seekbarContainer.findViewById(android.R.id.progress);
	seekBar.setOnSeekBarChangeListener(seekBarListener);

	// Restores the resume point after re-creation; a fresh launch starts from defaults and logs
	// the play event once.
	if (savedInstanceState != null) {
		autoPlay = savedInstanceState.getBoolean("auto_play");
		itemIndex = savedInstanceState.getInt("item_index");
		position = savedInstanceState.getLong("position");
	} else {
		resetPlaybackState();
	}

	if (savedInstanceState == null) {
		App.logEvent(context, "dt_video_play");
	}
}

/**
 * Releasing saves the old item's state first. The URI fields are then cleared for every scheme,
 * since releasePlayer keeps file URIs, so onResume builds the player for the new intent.
 */
@Override
public void onNewIntent(Intent intent) {
	super.onNewIntent(intent);
	releasePlayer();
	requestHeaders = null;
	mediaUri = null;
	currentItem = null;
	resetPlaybackState();
	setIntent(intent);
}

@Override
public void onRequestPermissionsResult(
		int requestCode, String[] permissions, int[] grantResults) {
	super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	// An empty result array (an interrupted request) changes nothing. A grant initializes the
	// player; a denial closes the activity.
	if (grantResults.length == 0) {
		return;
	}
	if (grantResults[0]
			== PackageManager.PERMISSION_GRANTED) {
		initializePlayer();
	} else {
		finish();
	}
}

@Override
public void onResume() {
	super.onResume();
	// Creates the player only when none exists.
	if (player == null) {
		initializePlayer();
		if (playerView != null) {
			playerView.onResume();
		}
	}
}

@Override
public void onSaveInstanceState(Bundle savedInstanceState) {
	super.onSaveInstanceState(savedInstanceState);
	// The player's current values are copied into the fields first, so the Bundle gets them rather
	// than stale ones.
	savePlaybackState();

	savedInstanceState.putBoolean("auto_play", autoPlay);
	savedInstanceState.putInt("item_index", itemIndex);
	savedInstanceState.putLong("position", position);
}

@Override
public void onStart() {
	super.onStart();
	initializePlayer();

	if (playerView != null) {
		playerView.onResume();
	}
}

@Override
public void onStop() {
	super.onStop();
	if (playerView != null) {
		playerView.onPause();
	}
	releasePlayer();
}

/**
 * The content position is clamped to 0 or more. The store write is posted as a message carrying
 * the item and the position.
 */
public final void savePlaybackState() {
	if (player != null) {
		autoPlay = player.getPlayWhenReady();
		itemIndex = player.getCurrentMediaItemIndex();

		long pos = Math.max(0, player.getContentPosition());
		position = pos;
		if (pos != C.TIME_UNSET && currentItem != null) {
			postMessageWithObject(MHDT_MSG_SAVE_STATE, new Pair<>(currentItem, pos));
		}
	}
}

private static final int MHDT_MSG_LOAD_URI = 4125;
private static final int MHDT_MSG_INITIALIZE = 4126;
private static final int MHDT_MSG_LOADING_SHOW = 4127;
private static final int MHDT_MSG_SEEKBAR_HIDE = 4128;
private static final int MHDT_MSG_PROGRESS_UPDATE = 4129;
private static final int MHDT_MSG_PLAYER_ERROR = 4130;
private static final int MHDT_MSG_SAVE_STATE = 4131;
private static final int MHDT_MSG_RESTORE_SHOW = 4132;
private static final int MHDT_MSG_RESTORE_HIDE = 4133;

/**
 * While dragging, seeks are throttled to one per 250 ms. A move inside that window only records
 * seekTarget, which is applied on release. With duration 200000 and progress 500 the target is
 * 100000 ms.
 */
public SeekBar.OnSeekBarChangeListener seekBarListener
		= new SeekBar.OnSeekBarChangeListener() {
	public long lastSeekMillis = 0;
	public boolean seekPending = false;

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
								boolean fromUser) {
		if (fromUser) {
			if (player == null) {
				return;
			}

			long seekTarget = player.getDuration() * progress / 1000;
			VideoPlayerActivity.this.seekTarget = seekTarget;
			// Refreshes the time label from the player; the bar itself is not moved because
			// userSeeking is true.
			updateProgressDisplay();

			long now = android.os.SystemClock.elapsedRealtime();
			if (now - lastSeekMillis > 250) {
				lastSeekMillis = now;
				player.seekTo(seekTarget);
				VideoPlayerActivity.this.seekTarget = -1;
			} else {
				seekPending = true;
			}
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		// Zeroing lastSeekMillis lets the first move seek at once. The auto-hide and ticks stop
		// while the finger is down.
		lastSeekMillis = 0;
		userSeeking = true;
		seekPending = false;
		VideoPlayerActivity.this.seekTarget = -1;

		uiHandler.removeMessages(MHDT_MSG_SEEKBAR_HIDE);
		uiHandler.removeMessages(MHDT_MSG_PROGRESS_UPDATE);
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// Applies the last throttled target, then restarts the ticks and the auto-hide.
		if (seekPending && VideoPlayerActivity.this.seekTarget != -1) {
			player.seekTo(VideoPlayerActivity.this.seekTarget);
		}

		userSeeking = false;
		postProgressUpdate();
		scheduleHideControls();
		VideoPlayerActivity.this.seekTarget = -1;
	}
};
}
