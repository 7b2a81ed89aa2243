/*
 * Runs the app's settings screen. The activity adds or reuses one SettingsFragment, which builds
 * the preference list from R.xml.preferences, removes entries that do not apply to
 * App.isClassicPlayer mode, the purchase state or the device, and sends toggles and clicks back to
 * activity methods. Steps that need the user or another app start in the activity and finish in
 * onActivityResult, onRequestPermissionsResult or onResume; these include linking cloud accounts,
 * permission requests, folder picking and mailing logs. Those handlers store the setting and then
 * check the preference in code. Library cleanup, log collection and AirSync database preparation
 * run through handleMessage2 message codes, two of which take two passes and carry the partial
 * result in msg.obj.
 */
package com.valreVel.cloudPlayer;

import android.Manifest;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.ListPreference;
import androidx.preference.MultiSelectListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
import androidx.preference.TwoStatePreference;

import com.valreVel.androidPlayer.R;
import com.valreVel.app.DTAlertDialogFragment;
import com.valreVel.preference.NumberPickerPreference;
import com.valreVel.preference.NumberPickerPreferenceDialogFragment;
import com.valreVel.providers.NGMediaProviderUtil;
import com.valreVel.providers.NGMediaStore;
import com.valreVel.storage.GoogleDriveClient;
import com.valreVel.storage.OneDriveClient;
import com.valreVel.sync.AuthUtils;
import com.valreVel.sync.SyncService;
import com.valreVel.util.ContentUtils;
import com.valreVel.util.FileUtils;
import com.valreVel.util.MiscUtils;
import com.valreVel.util.NetUtils;
import com.valreVel.util.PathUtils;
import com.valreVel.util.PrefUtils;
import com.valreVel.util.StringUtils;
import com.valreVel.util.SystemUtils;
import com.dropbox.core.android.Auth;
import com.dropbox.core.oauth.DbxCredential;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.users.FullAccount;
import com.dropbox.core.v2.users.SpaceAllocation;
import com.dropbox.core.v2.users.SpaceUsage;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.AccountPicker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.UserMessagingPlatform;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QuerySnapshot;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * Owns the single SettingsFragment and keeps state that must last between a request and its
 * result: awaitingDropboxAuth across the OAuth round trip, and googleAccountName across account
 * picking and auth recovery.
 */
public class SettingsActivity extends BaseActivity {
	/**
	 * Set in onCreate, either to the fragment restored under its tag or to a new one. Result
	 * handlers and dialog callbacks use it without a null check, so they rely on onCreate having
	 * run.
	 */
	public SettingsFragment settingsFragment = null;
	/**
	 * Raised just before Dropbox OAuth starts and cleared on the next onResume, so only a resume
	 * that follows an auth attempt reads Auth's result. It is also cleared if starting auth
	 * throws.
	 */
	public boolean awaitingDropboxAuth = false;
	/**
	 * Localized app name, read once in onCreate and put into the reset and about titles and into
	 * the fragment's reset preference title.
	 */
	public String appName = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		appName = getApplicationContext().getString(R.string.app_name);

		FragmentManager fragmentManager = getSupportFragmentManager();

		// After recreation the FragmentManager has already restored the fragment, so it is looked
		// up by the same tag used in the add below. Adding another one here would stack a second
		// copy in main_container.
		if(savedInstanceState != null) {
			settingsFragment = (SettingsFragment)fragmentManager.findFragmentByTag("SettingsFragment");
		}

		if(settingsFragment == null) {
			settingsFragment = new SettingsFragment();
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			fragmentTransaction.add(R.id.main_container, settingsFragment, "SettingsFragment");
			fragmentTransaction.commit();
		}
	}

	@Override
	public int getTitleResId() {
		return R.string.settings;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d("SettingsActivity", "onActivityResult: " + requestCode);
		Context context = getApplicationContext();
		// Request codes match the calls in this class: 3000 was passed to
		// OneDriveClient.startAuth, 4000 to the account picker, 4001 to the Play services error
		// dialog, 4002 to the auth recovery screen and 5001 to the folder picker.
		if(requestCode == 3000) {
			if(resultCode == RESULT_OK) {
				// OneDrive success is signalled only by the result code. The fragment then reads
				// the new link state from SettingsUtils.
				settingsFragment.updateOneDriveAccount(context);
			}
		} else if(requestCode == 4000) {
			if(resultCode == RESULT_OK) {
				// The picker returns the chosen account under the authAccount extra. It is kept in
				// a field because startGoogleDriveLink reads it, and a later 4002 round trip
				// reuses it.
				googleAccountName = data.getStringExtra("authAccount");
				if(TextUtils.isEmpty(googleAccountName)) {
					Log.e("SettingsActivity", "account picker returned with empty name");
					return;
				}

				startGoogleDriveLink();
			}
		} else if(requestCode == 4001) {
			// play services may have been installed or updated meanwhile
			int result = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
			// Only a now-working Play services install restarts the whole auth flow, including the
			// consent and premium checks.
			if(result == ConnectionResult.SUCCESS) {
				startGoogleDriveAuth();
			}
		} else if(requestCode == 4002) {
			// The user resolved the recoverable auth error, so the token request is tried again
			// with the same googleAccountName.
			if(resultCode == android.app.Activity.RESULT_OK) {
				startGoogleDriveLink();
			}
		} else if(requestCode == 5001) {
			// uri ends as an absolute file-system path or null. Null skips the scan below, and
			// that also covers a cancelled picker.
			String uri = null;

			if(resultCode == android.app.Activity.RESULT_OK) {
				uri = data.getData().toString();
				// Only external-storage document trees are mapped to a path. The prefix is 53
				// characters long, so the substring keeps the encoded document id: primary%3AMusic
				// decodes to primary:Music, and split gives [primary, Music].
				if(uri.startsWith("content://com.android.externalstorage.documents/tree/")) {
					String[] paths = Uri.decode(uri.substring(53)).split(":");
					PathUtils.StorageVolume volume = PathUtils.getStorageVolume(context, paths[0]);
					if(volume == null) {
						Log.e("SettingsActivity", "error getting path for volume=" + paths[0]);
						uri = null;
					} else {
						// A bare volume root such as primary: splits to a single part and is not
						// scanned. In the example above the path becomes the volume path plus
						// /Music.
						if(paths.length > 1 && paths[1].length() > 0) {
							uri = volume.path + File.separator + paths[1];
						} else {
							uri = null;
						}
					}
				} else {
					Log.e("SettingsActivity", "unknown uri: " + uri);
					uri = null;
				}
			}

			Log.d("SettingsActivity", "onScanFolder: " + uri);
			if(uri != null) {
				// The mapped path is checked before the scan starts, so a folder that cannot be
				// read produces only a log entry.
				if(!PathUtils.isReadableFile(uri)) {
					Log.e("SettingsActivity", "cannot scan non-existant folder: " + uri);
					return;
				}
				MediaLibraryService.Companion.startWithUri(context, Uri.parse("file://" + uri));
				Toast toast = Toast.makeText(context, R.string.scanning_folder, Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// 327303732 comes from the local_media_import toggle and 327303733 from the scan_folder
		// click, both through requestStoragePermission. On a grant, each finishes the action the
		// user started, because the original toggle or click returned false.
		if(requestCode == 327303732) {
			if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setLocalMediaImport(true);
			} else {
				handleStoragePermissionDenied(permissions, grantResults);
			}
		} else if(requestCode == 327303733) {
			if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				openDocumentTree();
			} else {
				handleStoragePermissionDenied(permissions, grantResults);
			}
		} else if(requestCode == 595739190) {
			// 595739190 comes from the bluetooth_autoplay toggle, which may ask for more than one
			// permission. Autoplay is enabled only when every requested permission is granted; an
			// empty result array changes nothing.
			if(grantResults.length > 0) {
				boolean granted = true;
				for(int result : grantResults) {
					granted &= (result == PackageManager.PERMISSION_GRANTED);
				}
				if(granted) {
					// The toggle returned false while the request was pending, so the stored value
					// and the check mark are set here. setChecked does not call the change
					// listener, so onPreferenceChange is not entered again.
					SettingsUtils.setBluetoothAutoplay(getApplicationContext(), true);
					Preference preference = settingsFragment.findPreference("bluetooth_autoplay");
					if(preference != null) {
						((TwoStatePreference) preference).setChecked(true);
					}
				}
			}
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		// Restores the account chosen before recreation, so a later 4002 result still links the
		// right account.
		googleAccountName = savedInstanceState.getString("authAccount");
	}

	@Override
	public void onResume() {
		super.onResume();

		// The return from the Dropbox OAuth screen lands here. The flag is cleared first, so later
		// resumes do nothing even when no credential came back.
		if(awaitingDropboxAuth) {
			awaitingDropboxAuth = false;
			String accessToken = Auth.getUid();
			DbxCredential credential = Auth.getDbxCredential();
			// The uid from Auth is stored as the token argument. Both it and the credential must
			// be present; otherwise the attempt is dropped without a message.
			if(!TextUtils.isEmpty(accessToken) && credential != null) {
				Context context = getApplicationContext();
				// The credential is stored first because updateDropboxAccount builds its client
				// from SettingsUtils and would otherwise still see the account as unlinked.
				SettingsUtils.storeDropboxCredential(context, accessToken, credential);
				MediaLibraryService.Companion.startCloudScan(context, NGMediaStore.SourceType.Dropbox, 0);
				settingsFragment.updateDropboxAccount(context);
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Keeps googleAccountName across recreation; onRestoreInstanceState reads the same key.
		outState.putString("authAccount", googleAccountName);
	}

	@Override
	public boolean handleMessage2(Message msg) {
		final Context context = getApplicationContext();

		// Returns true for the codes handled here; any other code goes to BaseActivity's handler
		// and its result is returned.
		boolean result = true;

		switch(msg.what) {
			// 1003 runs in two passes. The cleanup click posts it with no object, so this branch
			// finds the ghost items and sends 1003 back through sendUiMessageWithObject with the
			// list. That second pass opens the dialog.
			case 1003:
				if(msg.obj instanceof ArrayList) {
					showLibraryCleanupDialog((ArrayList<Long>)msg.obj);
				} else {
					// collect library items whose local file is gone
					HashMap<Long, String> map = ContentUtils.queryStringsById(context, NGMediaStore.Media.mediaUri, "LocalPath", "LocalPath IS NOT NULL", null, null);
					// If the query returns null the list stays empty, and showLibraryCleanupDialog
					// then reports that there is nothing to clean.
					ArrayList<Long> ghostItems = new ArrayList<Long>();
					if(map != null) {
						for(long mediaId : map.keySet()) {
							if(!PathUtils.isReadableFile(map.get(mediaId))) {
								ghostItems.add(mediaId);
							}
						}
					}
					sendUiMessageWithObject(1003, ghostItems);
				}
				break;
			// 1004 comes from the cleanup dialog's positive button with the ids the dialog
			// carried. All deletes go into one applyBatch call against NGMediaStore.authority, and
			// a failure is only logged, with no toast.
			case 1004:
				ArrayList<Long> mediaIds = (ArrayList<Long>)msg.obj;
				ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
				for(long mediaId : mediaIds) {
					operations.add(ContentProviderOperation.newDelete(NGMediaStore.Media.buildMediaUri(mediaId)).build());
				}
				try {
					context.getContentResolver().applyBatch(NGMediaStore.authority, operations);
					showShortText(context.getString(R.string.items_removed, mediaIds.size()));
				} catch(Exception e) {
					Log.e("SettingsActivity", "error removing ghost items", e);
				}
				break;
			// 1002 is posted after the storage volume changes in App.isClassicPlayer mode. The
			// AirSync database is prepared first, and the sync service starts only if AirSync is
			// switched on.
			case 1002:
				MediaLibraryService.Companion.prepareAirSyncDatabase(context);

				if(SettingsUtils.isAirSyncEnabled(context)) {
					SyncService.start(context);
				}
				break;
			// 1001 also runs in two passes. The prompt dialog posts the typed text, so this branch
			// gathers attachment URIs and posts 1001 again with a Pair of text and URIs; the
			// second pass hands them to sendLogs. A null list is carried along and reported there.
			case 1001:
				if(msg.obj instanceof String) {
					String text = (String)msg.obj;
					ArrayList<Uri> uris = collectLogAttachments();
					postMessageWithFlag(1001, new Pair<String, ArrayList<Uri>>(text, uris), false);
				} else {
					Pair<String, ArrayList<Uri>> pair = (Pair<String, ArrayList<Uri>>)msg.obj;
					sendLogs(pair.first, pair.second);
				}
				break;
			default:
				result = super.handleMessage2(msg);
				break;
		}

		return result;
	}

	/**
	 * Confirm path for the cellular_data toggle, which returned false so the warning could be
	 * shown first. Storing the value and checking the switch here turns it on, and setChecked does
	 * not call onPreferenceChange, so the dialog does not show again.
	 */
	public void enableCellularData() {
		SettingsUtils.setDownloadArtwork(getApplicationContext(), true);

		((TwoStatePreference)settingsFragment.findPreference("cellular_data")).setChecked(true);
	}

	/**
	 * Shown when cellular_data is switched on; the positive button reaches enableCellularData
	 * through the fragment below.
	 */
	public void showCellularDataDialog() {
		DTAlertDialogFragment dialog = new CellularDataDialogFragment()
				.setTitleId(R.string.cellular_data_title)
				.setMessageId(R.string.cellular_data_warning)
				.setPositiveTextId(R.string.enable)
				.setNegativeTextId(R.string.cancel);
		dialog.show(getSupportFragmentManager(), "CellularDataDialog");
	}

	/**
	 * Dialog fragments are static and have a public no-argument constructor so the FragmentManager
	 * can recreate them. Each one reaches the activity through getActivity and does nothing once
	 * detached.
	 */
	public static class CellularDataDialogFragment extends DTAlertDialogFragment {
		public CellularDataDialogFragment() {
			super();
		}

		@Override
		public void onPositiveClicked() {
			SettingsActivity settingsActivity = (SettingsActivity)getActivity();
			if(settingsActivity == null) {
				return;
			}
			settingsActivity.enableCellularData();
		}
	}

	/**
	 * An empty list shows a short nothing-to-clean message and no dialog. Otherwise the count is
	 * formatted into the prompt: three missing files give the prompt for 3 items.
	 */
	public void showLibraryCleanupDialog(ArrayList<Long> mediaIds) {
		Context context = getApplicationContext();

		if(mediaIds.size() == 0) {
			showShortMessage(R.string.library_cleanup_nothing);
			return;
		}

		String message = context.getString(R.string.library_cleanup_prompt, mediaIds.size());
		// The ids go into the fragment arguments as a Serializable so the dialog still has them
		// after recreation. Its positive button posts them as 1004.
		DTAlertDialogFragment dialog = new LibraryCleanupDialogFragment()
				.putSerializableArg("MediaIds", mediaIds)
				.setStyleId(getAlertDialogThemeResId())
				.setTitleId(R.string.library_cleanup_title)
				.setMessage(message)
				.setPositiveTextId(R.string.remove)
				.setNegativeTextId(R.string.keep);
		dialog.show(getSupportFragmentManager(), "CleanupDialog");
	}

	/**
	 * Removal runs through handleMessage2 case 1004 rather than directly in the dialog.
	 */
	public static class LibraryCleanupDialogFragment extends DTAlertDialogFragment {
		public LibraryCleanupDialogFragment() {
			super();
		}

		@Override
		public void onPositiveClicked() {
			SettingsActivity settingsActivity = (SettingsActivity)getActivity();
			if(settingsActivity == null) {
				return;
			}
			settingsActivity.postMessageWithObject(1004, (ArrayList<Long>)getSerializableArg("MediaIds"));
		}
	}

	/**
	 * Linking has two gates: the data-use consent from checkDataUseConsent, then
	 * PremiumUtils.isAdsRestricted. Without the second, the store opens instead of OAuth.
	 */
	public void startDropboxAuth() {
		Context context = getApplicationContext();

		if(!checkDataUseConsent(context)) {
			return;
		}

		if(PremiumUtils.isAdsRestricted(context)) {
			try {
				// Raised before OAuth starts so that the following onResume collects the
				// credential.
				awaitingDropboxAuth = true;
				Auth.startOAuth2Authentication(this, "YOUR_DROPBOX_APP_KEY");
			} catch(Exception e) {
				Log.e("SettingsActivity", "dropbox auth error", e);
				awaitingDropboxAuth = false;
			}
		} else {
			StoreActivity.Companion.launch(this);
		}
	}

	/**
	 * Google Drive also needs Play services. When they are missing, their error dialog is shown
	 * with 4001, and onActivityResult calls this method again if services became available.
	 */
	public void startGoogleDriveAuth() {
		Context context = getApplicationContext();

		if(!checkDataUseConsent(context)) {
			return;
		}

		int result = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
		if(result == ConnectionResult.SUCCESS) {
			if(PremiumUtils.isAdsRestricted(context)) {
				String[] types = {"com.google"};
				// The picker is limited to accounts of type com.google, with
				// alwaysPromptForAccount false; the result comes back as 4000.
				Intent intent = AccountPicker.newChooseAccountIntent(null, null, types, false, null, null, null, null);
				startActivityForResult(intent, 4000);
			} else {
				StoreActivity.Companion.launch(this);
			}
		} else {
			GooglePlayServicesUtil.showErrorDialogFragment(result, this, 4001);
		}
	}

	/**
	 * Google account chosen in the picker. It is set by the 4000 result, saved and restored with
	 * the instance state, and read by startGoogleDriveLink.
	 */
	public String googleAccountName = null;

	/**
	 * Requests a token for googleAccountName. A recoverable error opens its resolution screen as
	 * 4002, which calls this method again on success; other errors are dropped. When a token
	 * arrives, the account id is stored, a Google Drive scan starts, the preference is refreshed
	 * and a join_group event is logged.
	 */
	public final void startGoogleDriveLink() {
		Context context = getApplicationContext();
		new GoogleDriveClient(context, googleAccountName).getTokenAsync(new GoogleDriveClient.TokenCallback() {
			@Override
			public void onError(Exception e) {
				// let the user resolve the auth problem
				if(e instanceof UserRecoverableAuthException) {
					Log.d("SettingsActivity", "Google Drive UserRecoverableAuthException");
					Intent intent = ((UserRecoverableAuthException)e).getIntent();
					startActivityForResult(intent, 4002);
				}
			}

			@Override
			public void onToken(String token) {
				// Stored before the fragment refresh because updateGoogleDriveAccount reads link
				// state from SettingsUtils.isGoogleDriveLinked.
				SettingsUtils.setGoogleDriveUserId(context, googleAccountName);
				MediaLibraryService.Companion.startCloudScan(context, NGMediaStore.SourceType.GoogleDrive, 0);
				settingsFragment.updateGoogleDriveAccount(context);

				Bundle bundle = new Bundle();
				bundle.putString("group_id", "GoogleDrive");
				App.logEventWithParams(context, "join_group", bundle);
			}
		});
	}

	/**
	 * Same consent and premium gates as Dropbox; OneDriveClient.startAuth reports back through
	 * request code 3000.
	 */
	public void startOneDriveAuth() {
		Context context = getApplicationContext();

		if(!checkDataUseConsent(context)) {
			return;
		}

		if(PremiumUtils.isAdsRestricted(context)) {
			OneDriveClient.startAuth(this, 0, 3000);
		} else {
			StoreActivity.Companion.launch(this);
		}
	}

	/**
	 * Consent is read from SettingsUtils.canDownloadArtwork. When it is missing, an explanatory
	 * dialog is shown and false tells the caller to stop; true means the caller may go on.
	 */
	public boolean checkDataUseConsent(Context context) {
		if(!SettingsUtils.canDownloadArtwork(context)) {
			DTAlertDialogFragment dialog = new DTAlertDialogFragment()
					.setTitleId(R.string.data_use_required)
					.setMessageId(R.string.data_use_request)
					.setPositiveTextId(R.string.ok);
			dialog.show(getSupportFragmentManager(), "DataUseDialog");
			return false;
		}
		return true;
	}

	/**
	 * Confirm path for playlist_autoimport, working the same way as enableCellularData.
	 */
	public void enablePlaylistAutoImport() {
		SettingsUtils.setPlaylistAutoImport(getApplicationContext(), true);

		((TwoStatePreference)settingsFragment.findPreference("playlist_autoimport")).setChecked(true);
	}

	public void showPlaylistAutoImportDialog() {
		DTAlertDialogFragment dialog = new PlaylistAutoImportDialogFragment()
				.setTitleId(R.string.playlist_autoimport_title)
				.setMessageId(R.string.playlist_autoimport_prompt)
				.setPositiveTextId(R.string.enable)
				.setNegativeTextId(R.string.cancel);
		dialog.show(getSupportFragmentManager(), "PlaylistAutoImportDialog");
	}

	public static class PlaylistAutoImportDialogFragment extends DTAlertDialogFragment {
		public PlaylistAutoImportDialogFragment() {
			super();
		}

		@Override
		public void onPositiveClicked() {
			SettingsActivity settingsActivity = (SettingsActivity)getActivity();
			if(settingsActivity == null) {
				return;
			}
			settingsActivity.enablePlaylistAutoImport();
		}
	}

	/**
	 * Only sends a local REMOVE_LOCAL_MEDIA broadcast; the removal itself happens in whatever
	 * receives it.
	 */
	public void removeLocalMedia() {
		Context context = getApplicationContext();

		Intent intent = new Intent("com.valreVel.action.REMOVE_LOCAL_MEDIA");
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}

	/**
	 * Once purchases are processed, the loudness switch is read again from the stored value,
	 * because turning it on may have been refused while the purchase flow ran. The GDPR entry is
	 * also checked again.
	 */
	@Override
	public void onPurchasesHandled() {
		super.onPurchasesHandled();

		if(settingsFragment != null) {
			Context context = getApplicationContext();
			((TwoStatePreference)settingsFragment.findPreference("loudness_norm")).setChecked(SettingsUtils.isLoudnessNorm(context));

			settingsFragment.updateGdprPreference(context);
		}
	}

	/**
	 * Shown when local media import is switched off. Keep leaves existing items; Remove calls
	 * removeLocalMedia.
	 */
	public void showRemoveLocalMediaDialog() {
		DTAlertDialogFragment dialog = new RemoveLocalMediaDialogFragment()
				.setStyleId(getAlertDialogThemeResId())
				.setTitleId(R.string.remove_local_media)
				.setMessageId(R.string.local_import_prompt)
				.setPositiveTextId(R.string.remove)
				.setNegativeTextId(R.string.keep);
		dialog.show(getSupportFragmentManager(), "RemoveLocalMediaDialog");
	}

	public static class RemoveLocalMediaDialogFragment extends DTAlertDialogFragment {
		public RemoveLocalMediaDialogFragment() {
			super();
		}

		@Override
		public void onPositiveClicked() {
			SettingsActivity settingsActivity = (SettingsActivity)getActivity();
			if(settingsActivity == null) {
				return;
			}
			settingsActivity.removeLocalMedia();
		}
	}

	/**
	 * appName fills both the title and the message.
	 */
	public void showResetDialog() {
		Context context = getApplicationContext();

		String title = context.getString(R.string.reset_title, appName);
		String message = context.getString(R.string.reset_message, appName);
		DTAlertDialogFragment dialog = new ResetDialogFragment()
				.setTitle(title)
				.setMessage(message)
				.setPositiveTextId(R.string.reset)
				.setNegativeTextId(R.string.cancel);
		dialog.show(getSupportFragmentManager(), "ResetDialog");
	}

	/**
	 * Reset broadcasts RESET_DATABASE, then removes saved sort and list-view preferences by
	 * prefix, so any key starting with AlbumsSorting goes as well. Other preferences stay.
	 */
	public static class ResetDialogFragment extends DTAlertDialogFragment {
		public ResetDialogFragment() {
			super();
		}

		@Override
		public void onPositiveClicked() {
			SettingsActivity settingsActivity = (SettingsActivity)getActivity();
			if(settingsActivity == null) {
				return;
			}

			Context context = settingsActivity.getApplicationContext();
			Intent intent = new Intent("com.valreVel.action.RESET_DATABASE");
			LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

			PrefUtils.removePrefsWithPrefixes(context, new String[]{
					"AlbumsSorting",
					"ArtistsSorting",
					"SongsSorting",
					"GenresSorting",
					"ComposersSorting",
					"AlbumsListView",
					"ArtistsListView"
			});

			App.logEvent(context, "dt_reset");
		}
	}

	/**
	 * Builds and maintains the preference screen. onCreatePreferences prunes entries, fills them
	 * and registers listeners. onPreferenceChange checks toggles, often refusing with false and
	 * letting the activity finish later. onPreferenceTreeClick handles entries that act rather
	 * than store. The three update*Account methods keep a Linked flag in each account entry's
	 * extras, which both click handling and updateCloudStorageVisibility read.
	 */
	public static class SettingsFragment extends PreferenceFragmentCompat implements Preference.OnPreferenceChangeListener {
		/**
		 * Current Dropbox account lookup. Each updateDropboxAccount cancels the previous task and
		 * replaces it, so only the newest one runs to completion.
		 */
		public GetDropboxAccountTask dropboxAccountTask = null;

		/**
		 * Fetches the Dropbox account and its space usage on AsyncTask's background thread;
		 * onPostExecute writes them into the dropbox_account title.
		 */
		public class GetDropboxAccountTask extends AsyncTask<DbxClientV2, Void, Pair<FullAccount, SpaceUsage>> {
			@Override
			public Pair<FullAccount, SpaceUsage> doInBackground(DbxClientV2... params) {
				// At most two attempts. Each failure is logged, and after the second one null
				// tells onPostExecute to keep the cached title.
				int numTries = 0;
				while(numTries < 2) {
					try {
						FullAccount account = params[0].users().getCurrentAccount();
						SpaceUsage spaceUsage = params[0].users().getSpaceUsage();
						return new Pair<>(account, spaceUsage);
					} catch(Exception e) {
						Log.e("SettingsActivity", "error getting dropbox account", e);
						numTries++;
					}
				}

				return null;
			}

			@Override
			public void onPostExecute(Pair<FullAccount, SpaceUsage> result) {
				SettingsActivity settingsActivity = (SettingsActivity)getActivity();
				// Skips when the fragment is detached or nothing was fetched.
				if(settingsActivity == null || result == null || result.first == null) {
					return;
				}

				// The figure shown is the allocated quota, individual or team, not the space used.
				// With no usage data it stays 0.
				long used = 0;
				if(result.second != null) {
					SpaceAllocation allocation = result.second.getAllocation();
					if(allocation.isIndividual()) {
						used = allocation.getIndividualValue().getAllocated();
					} else if(allocation.isTeam()) {
						used = allocation.getTeamValue().getAllocated();
					}
				}

				Context context = settingsActivity.getApplicationContext();
				Preference preference = findPreference("dropbox_account");
				// Bytes are divided by 1073741824 (1024 cubed) and rounded by %.0f, so 2147483648
				// allocated bytes for display name N give N (2 GB). The title is cached so the
				// next updateDropboxAccount shows it before the fetch returns.
				String title = String.format("%s (%.0f GB)", result.first.getName().getDisplayName(), used / 1073741824f);
				SettingsUtils.setDropboxAccountName(context, title);
				preference.setTitle(title);
			}
		}

		/**
		 * Theme keys in the same order as R.array.Athemes; an index in one list picks the entry in
		 * the other.
		 */
		public List themeKeys = null;
		/**
		 * navKeys as a list, indexed in parallel with the labels from
		 * SettingsUtils.getAvailableScreens.
		 */
		public List defaultScreenKeys = null;
		/**
		 * Kept in a field because updateCloudStorageVisibility removes it from its group, after
		 * which findPreference can no longer reach it to add it back.
		 */
		public Preference cloudScanPreference = null;
		/**
		 * Null when the screen has no airsync_passcode entry; updateAirSyncPasscode checks for
		 * that.
		 */
		public Preference airSyncPasscodePreference = null;

		/**
		 * Labels a directory internal when its path contains 0/, as in /storage/emulated/0/...,
		 * and external otherwise, then appends its total size in whole GB: 68719476736 bytes show
		 * as (64 GB).
		 */
		public static String formatStorageVolumeTitle(Context context, String path) {
			int i = path.indexOf("0/");
			int id = i != -1 ? R.string.storage_volume_internal : R.string.storage_volume_external;
			return String.format("%s (%.0f GB)", context.getString(id), PathUtils.getTotalInternalStorageBytes(path) / 1073741824f);
		}

		/**
		 * Order matters here: entries are removed first, then listeners are attached, then values
		 * are filled. cloudScanPreference is captured before the account updates, which may remove
		 * it from the screen.
		 */
		@Override
		public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
			SettingsActivity activity = (SettingsActivity)getActivity();
			Context context = activity.getApplicationContext();
			Resources resources = context.getResources();

			addPreferencesFromResource(R.xml.preferences);

			// hide irrelevant preferences
			PreferenceGroup root = getPreferenceScreen();
			PreferenceGroup generalGroup = (PreferenceCategory)findPreference("general");
			// App.isClassicPlayer mode drops cloud storage and the two import toggles; the other
			// mode drops the podcast and AirSync sections.
			if(App.isClassicPlayer) {
				root.removePreference(findPreference("cloud_storage"));

				PreferenceGroup advancedGroup = (PreferenceCategory)findPreference("advanced");
				String[] prefKeys = new String[] {
					"local_media_import",
					"playlist_autoimport"
				};
				for(String key : prefKeys) {
					advancedGroup.removePreference(advancedGroup.findPreference(key));
				}
			} else {
				root.removePreference(findPreference("podcast"));
				root.removePreference(findPreference("airsync"));

				// Google Drive can no longer be linked after this time unless it is already linked
				if(!SettingsUtils.isGoogleDriveLinked(context) && SystemUtils.getTimestamp(context) > 1735675477000L) {
					PreferenceGroup cloudStorageGroup = (PreferenceCategory)findPreference("cloud_storage");
					Preference googleDrivePreference = findPreference("googledrive_account");
					if(cloudStorageGroup != null && googleDrivePreference != null) {
						cloudStorageGroup.removePreference(googleDrivePreference);
					}
				}
			}

			// twistpass shows only with a twistpass purchase and a signed-in Firebase user.
			if(!PremiumUtils.hasTwistpass(context) || FirebaseAuth.getInstance().getCurrentUser() == null) {
				Preference twistpassPreference = findPreference("twistpass");
				if(twistpassPreference != null) {
					root.removePreference(twistpassPreference);
				}
			}

			String[] prefKeys;

			defaultScreenKeys = Arrays.asList(SettingsUtils.navKeys);
			themeKeys = Arrays.asList("light", "dark", "black", "red", "blue");

			// Changes to these keys go through onPreferenceChange. Keys no longer on the screen,
			// such as those removed above, fail the null check and are skipped.
			prefKeys = new String[] {
					"app_theme",
					"default_screen",
					"configure_nav",
					"storage_volume",
					"banned_folders",
					"portrait_lock",
					"listview",
					"lock_player",
					"cellular_data",
					"respect_audioducking",
					"respect_audiofocus",
					"lastfm_scrobble",
					"headset_autoplay",
					"bluetooth_autoplay",
					"bookmarking",
					"bookmark_threshold",
					"playlist_autoimport",
					"local_media_import",
					"airsync_enabled",
					"podcast_download_count",
					"podcast_refresh_interval",
					"streaming_cache",
					"gapless_playback",
					"loudness_norm",
					"flat_grid",
					"remember_shuffle",
			};
			for(String key : prefKeys) {
				Preference preference = findPreference(key);
				if(preference == null) {
					continue;
				}
				preference.setOnPreferenceChangeListener(this);
			}

			cloudScanPreference = findPreference("cloud_scan");
			airSyncPasscodePreference = findPreference("airsync_passcode");

			ListPreference listPreference = (ListPreference)generalGroup.findPreference("storage_volume");
			if(listPreference != null) {
				// getExternalFilesDirs may hold null entries for volumes that are not available,
				// so they are filtered out: [internal, null, sd] becomes [internal, sd].
				File[] filesDirs = context.getExternalFilesDirs(null);
				if(filesDirs != null && filesDirs.length > 1) {
					ArrayList<File> dirs = new ArrayList<>();
					for(int i = 0; i < filesDirs.length; i++) {
						if(filesDirs[i] != null) {
							dirs.add(filesDirs[i]);
						}
					}
					filesDirs = dirs.toArray(new File[dirs.size()]);
				}

				// With two or more usable directories the list shows each one through
				// formatStorageVolumeTitle and selects the one matching the preferred files dir;
				// if none matches, index 0 is selected.
				if(filesDirs != null && filesDirs.length > 1) {
					String path = FileUtils.getPreferredFilesDir(context).getPath();
					listPreference.setTitle(resources.getString(R.string.storage_volume_title) + ": " + formatStorageVolumeTitle(context, path));

					String[] entries = new String[filesDirs.length];
					String[] entryValues = new String[filesDirs.length];

					int value = 0;
					for(int i = 0; i < filesDirs.length; i++) {
						entryValues[i] = filesDirs[i].getPath();
						if(entryValues[i].equals(path)) {
							value = i;
						}
						entries[i] = formatStorageVolumeTitle(context, entryValues[i]);
					}
					listPreference.setEntryValues(entryValues);
					listPreference.setEntries(entries);
					listPreference.setValueIndex(value);
				} else {
					// hide preference if there is only one storage location
					generalGroup.removePreference(listPreference);
				}
			}

			// Folder bans are offered only when NGMediaProviderUtil reports folders that can be
			// banned. Entries and values are the same folder strings.
			MultiSelectListPreference mslPreference = (MultiSelectListPreference)generalGroup.findPreference("banned_folders");
			if(mslPreference != null) {
				if(NGMediaProviderUtil.canBanFolders(context)) {
					String[] bannedFolders = NGMediaProviderUtil.getMediaFolders(context);
					mslPreference.setEntryValues(bannedFolders);
					mslPreference.setEntries(bannedFolders);
				} else {
					// hide preference when there are no folders to ban
					generalGroup.removePreference(mslPreference);
				}
			}

			// show testing features only to testers
			boolean isTestFlagSet = PremiumUtils.isTestFlagSet(context);
			// The last available screen is the beta one. Testers see it with (beta) appended; for
			// everyone else both arrays are cut by one, so labels and keys keep the same length
			// and order.
			String[] screenEntryValues = SettingsUtils.getAvailableScreens(context);
			if(!isTestFlagSet) {
				screenEntryValues = Arrays.copyOf(screenEntryValues, screenEntryValues.length - 1);
			} else {
				screenEntryValues[screenEntryValues.length - 1] += " (beta)";
			}
			String[] screenKeys = (String[])defaultScreenKeys.toArray(new String[defaultScreenKeys.size()]);
			if(!isTestFlagSet) {
				screenKeys = Arrays.copyOf(screenKeys, screenKeys.length - 1);
			}

			// get default screen
			ListPreference defaultScreenPreference = (ListPreference)findPreference("default_screen");
			// The stored default screen key must be in navKeys, because its index picks both the
			// label and the selected entry.
			if(defaultScreenPreference != null) {
				String key = SettingsUtils.getDefaultScreen(context);
				int value = defaultScreenKeys.indexOf(key);
				defaultScreenPreference.setTitle(resources.getString(R.string.default_screen_title) + ": " + screenEntryValues[value]);
				defaultScreenPreference.setEntryValues(screenKeys);
				defaultScreenPreference.setEntries(screenEntryValues);
				defaultScreenPreference.setValueIndex(value);
			}

			// get enabled nav items
			MultiSelectListPreference navPreference = (MultiSelectListPreference)findPreference("configure_nav");
			// Entries match the default-screen list; the checked items come from the stored
			// enabled set.
			if(navPreference != null) {
				navPreference.setEntryValues(screenKeys);
				navPreference.setEntries(screenEntryValues);
				navPreference.setValues(SettingsUtils.getEnabledScreens(context));
			}

			// The stored theme key must be one of themeKeys, because its index selects the label
			// from R.array.Athemes.
			ListPreference themePreference = (ListPreference)findPreference("app_theme");
			if(themePreference != null) {
				String[] themeNames = resources.getStringArray(R.array.Athemes);
				String themeKey = SettingsUtils.getAppTheme(context);
				int value = themeKeys.indexOf(themeKey);
				themePreference.setTitle(resources.getString(R.string.app_theme_title) + ": " + themeNames[value]);
				themePreference.setEntryValues((CharSequence[])themeKeys.toArray(new String[themeKeys.size()]));
				themePreference.setEntries(themeNames);
				themePreference.setValueIndex(value);
			}

			ListPreference refreshIntervalPreference = (ListPreference)findPreference("podcast_refresh_interval");
			if(refreshIntervalPreference != null) {
				String[] intervalText = resources.getStringArray(R.array.podcast_refresh_intervals);
				// Hour values in the same order as R.array.podcast_refresh_intervals. The stored
				// int is looked up as text, so 6 finds index 3; a value not in the list leaves
				// summary and selection unset.
				String[] intervalValues = new String[] {"1", "2", "4", "6", "12", "24"};

				int value = SettingsUtils.getPodcastRefreshInterval(context);
				refreshIntervalPreference.setEntryValues(intervalValues);
				refreshIntervalPreference.setEntries(intervalText);
				int index = Arrays.asList(intervalValues).indexOf(String.valueOf(value));
				if(index != -1) {
					refreshIntervalPreference.setSummary(intervalText[index]);
					refreshIntervalPreference.setValueIndex(index);
				}
			}

			// Each switch is filled from its stored value, and setChecked here does not reach
			// onPreferenceChange. There is no null check, so these entries must exist in the XML
			// in both modes.
			TwoStatePreference listView = (TwoStatePreference)findPreference("listview");
			listView.setChecked(SettingsUtils.isDefaultToListView(context));

			TwoStatePreference portraitLock = (TwoStatePreference)findPreference("portrait_lock");
			portraitLock.setChecked(SettingsUtils.isPortraitLock(context));

			TwoStatePreference lockPlayer = (TwoStatePreference)findPreference("lock_player");
			lockPlayer.setChecked(SettingsUtils.isLockPlayer(context));

			TwoStatePreference cellularData = (TwoStatePreference)findPreference("cellular_data");
			cellularData.setChecked(SettingsUtils.isDownloadArtwork(context));

			TwoStatePreference audioducking = (TwoStatePreference)findPreference("respect_audioducking");
			audioducking.setChecked(SettingsUtils.isRespectAudioDucking(context));

			TwoStatePreference audiofocus = (TwoStatePreference)findPreference("respect_audiofocus");
			audiofocus.setChecked(SettingsUtils.isRespectAudioFocus(context));

			TwoStatePreference lastfm = (TwoStatePreference)findPreference("lastfm_scrobble");
			lastfm.setChecked(SettingsUtils.isLastFmScrobble(context));

			TwoStatePreference headsetAutoplay = (TwoStatePreference)findPreference("headset_autoplay");
			headsetAutoplay.setChecked(SettingsUtils.isHeadsetAutoplay(context));

			TwoStatePreference bluetoothAutoplay = (TwoStatePreference)findPreference("bluetooth_autoplay");
			bluetoothAutoplay.setChecked(SettingsUtils.isBluetoothAutoplayReady(context));

			TwoStatePreference gapless = (TwoStatePreference)findPreference("gapless_playback");
			gapless.setChecked(SettingsUtils.isGaplessPlayback(context));

			TwoStatePreference loudness = (TwoStatePreference)findPreference("loudness_norm");
			loudness.setChecked(SettingsUtils.isLoudnessNorm(context));

			TwoStatePreference flatGrid = (TwoStatePreference)findPreference("flat_grid");
			flatGrid.setChecked(SettingsUtils.isFlatGrid(context));
			
			TwoStatePreference rememberShuffle = (TwoStatePreference)findPreference("remember_shuffle");
			rememberShuffle.setChecked(SettingsUtils.isRememberShuffle(context));

			// In App.isClassicPlayer mode the AirSync entries are filled, with the current Wi-Fi
			// address or a not-connected note as summary.
			if(App.isClassicPlayer) {
				TwoStatePreference airsyncEnabled = (TwoStatePreference)findPreference("airsync_enabled");
				airsyncEnabled.setChecked(SettingsUtils.isAirSyncEnabled(context));

				updateAirSyncPasscode(context);

				InetAddress address = NetUtils.getWifiAddress(context);
				Preference ipPreference = findPreference("airsync_ipaddr");
				if(address != null) {
					ipPreference.setSummary(address.getHostAddress());
				} else {
					ipPreference.setSummary(R.string.wifi_not_connected);
				}
			} else {
				// playlist_autoimport can be used only while local media import is on;
				// setLocalMediaImport keeps the two in step later.
				boolean enableCloud = SettingsUtils.isLocalMediaImport(context);
				TwoStatePreference localMediaImport = (TwoStatePreference)findPreference("local_media_import");
				localMediaImport.setChecked(enableCloud);

				TwoStatePreference playlistAutoimport = (TwoStatePreference)findPreference("playlist_autoimport");
				if(playlistAutoimport != null) {
					playlistAutoimport.setChecked(SettingsUtils.isPlaylistAutoImport(context));
					playlistAutoimport.setEnabled(enableCloud);
				}
			}

			// bookmark_threshold is enabled only while bookmarking is on; the bookmarking toggle
			// later changes it to match.
			boolean enableBookmarking = SettingsUtils.isBookmarking(context);
			TwoStatePreference bookmarking = (TwoStatePreference)findPreference("bookmarking");
			bookmarking.setChecked(enableBookmarking);

			// The threshold, like the cache size below, is shown in the title through a format
			// string and also set on the picker.
			NumberPickerPreference bookmarkThreshold = (NumberPickerPreference)findPreference("bookmark_threshold");
			if(bookmarkThreshold != null) {
				int value = SettingsUtils.getBookmarkThreshold(context);
				bookmarkThreshold.setTitle(resources.getString(R.string.bookmark_threshold_named, value));
				bookmarkThreshold.setValue(value);
				bookmarkThreshold.setEnabled(enableBookmarking);
			}

			NumberPickerPreference downloadCountPreference = (NumberPickerPreference)findPreference("podcast_download_count");
			if(downloadCountPreference != null) {
				int value = SettingsUtils.getPodcastDownloadCount(context);
				// The quantity string picks the singular or plural wording for the episode count.
				downloadCountPreference.setSummary(resources.getQuantityString(R.plurals.Nepisodes, value, value));
				downloadCountPreference.setValue(value);
			}

			NumberPickerPreference streamingCache = (NumberPickerPreference)findPreference("streaming_cache");
			if(streamingCache != null) {
				int value = SettingsUtils.getStreamingCacheSize(context);
				streamingCache.setTitle(resources.getString(R.string.streaming_cache_title, value));
				streamingCache.setValue(value);
			}

			// update cloud storage
			if(!App.isClassicPlayer) {
				updateDropboxAccount(context);
				updateOneDriveAccount(context);
				updateGoogleDriveAccount(context);
			}

			// Reads activity.appName, which the activity sets in onCreate before it creates this
			// fragment.
			Preference resetPreference = findPreference("reset");
			resetPreference.setTitle(context.getString(R.string.reset_title, activity.appName));

			// update category titles
			for(int i = 0; i < root.getPreferenceCount(); i++) {
				Preference preference = root.getPreference(i);
				if(preference instanceof PreferenceCategory) {
					preference.setTitle(StringUtils.withRtlMarkIfNeeded(context, preference.getTitle()));
				}
			}

			updateGdprPreference(context);
		}

		/**
		 * Enabled only with AirSync access. The title string has a format slot, filled with the
		 * number of authorized devices.
		 */
		public final void updateAirSyncPasscode(Context context) {
			if(airSyncPasscodePreference == null) {
				return;
			}

			airSyncPasscodePreference.setEnabled(PremiumUtils.hasAirSyncAccess(context));

			int numDevices = AuthUtils.getAuthorizedDeviceCount(context);
			String title = getString(R.string.airsync_passcode_title);
			title = String.format(title, numDevices);
			airSyncPasscodePreference.setTitle(title);
		}

		/**
		 * Linked means SettingsUtils can build a client, and it is written to the Linked extra so
		 * a click picks unlink or link. A linked account first shows the cached name, then a new
		 * task replaces it with fresh data.
		 */
		public void updateDropboxAccount(Context context) {
			DbxClientV2 dbxClient = SettingsUtils.getDropboxClient(context);
			boolean linked = dbxClient != null;
			Preference preference = findPreference("dropbox_account");
			preference.getExtras().putBoolean("Linked", linked);
			preference.setTitle(R.string.dropbox);
			preference.setSummary(linked ? R.string.dropbox_remove : R.string.dropbox_add);

			if(linked) {
				String title = SettingsUtils.getDropboxAccountName(context);
				if(title != null) {
					preference.setTitle(title);
				}

				if(dropboxAccountTask != null) {
					dropboxAccountTask.cancel(true);
				}

				dropboxAccountTask = new GetDropboxAccountTask();
				dropboxAccountTask.execute(dbxClient);
			}

			updateCloudStorageVisibility();
		}

		/**
		 * Same pattern as Dropbox, but the live drive info arrives through a callback. The total
		 * space is shown and cached: 1099511627776 bytes become (1024 GB).
		 */
		public void updateOneDriveAccount(Context context) {
			boolean linked = SettingsUtils.isOneDriveLinked(context);
			final Preference preference = findPreference("onedrive_account");
			preference.getExtras().putBoolean("Linked", linked);
			preference.setTitle(R.string.onedrive);
			preference.setSummary(linked ? R.string.onedrive_remove : R.string.onedrive_add);

			if(linked) {
				String title = SettingsUtils.getOneDriveAccountName(context);
				if(title != null) {
					preference.setTitle(title);
				}

				OneDriveClient client = SettingsUtils.getOneDriveClient(context);
				client.getDriveInfoAsync(new OneDriveClient.DriveInfoCallback() {
					@Override
					public void onSuccess(OneDriveClient.DriveInfo driveInfo) {
						String title = String.format("%s (%.0f GB)", driveInfo.displayName, driveInfo.totalSpace / 1073741824f);
						SettingsUtils.setOneDriveAccountName(context, title);
						preference.setTitle(title);
					}

					@Override
					public void onError() {
						Log.e("SettingsActivity", "error getting onedrive info");
					}
				});
			}

			updateCloudStorageVisibility();
		}

		/**
		 * Returns early when the Google Drive entry is gone, for example after the time cut-off in
		 * onCreatePreferences. Otherwise it follows the same pattern and shows quotaTotal.
		 */
		public void updateGoogleDriveAccount(final Context context) {
			boolean linked = SettingsUtils.isGoogleDriveLinked(context);
			final Preference preference = findPreference("googledrive_account");
			if(preference == null) {
				return;
			}
			preference.getExtras().putBoolean("Linked", linked);
			preference.setTitle(R.string.googledrive);
			preference.setSummary(linked ? R.string.googledrive_remove : R.string.googledrive_add);

			if(linked) {
				String title = SettingsUtils.getGoogleDriveAccountName(context);
				if(title != null) {
					preference.setTitle(title);
				}

				GoogleDriveClient client = SettingsUtils.getGoogleDriveClient(context);
				client.fetchAbout(new GoogleDriveClient.AboutCallback() {
					@Override
					public void onAbout(GoogleDriveClient.About about) {
						// The entry is looked up again when the callback arrives instead of using
						// the captured one.
						Preference preference = findPreference("googledrive_account");
						String title = String.format("%s (%.0f GB)", about.userName, about.quotaTotal / 1073741824f);
						SettingsUtils.setGoogleDriveAccountName(context, title);
						preference.setTitle(title);
					}

					@Override
					public void onError() {
						Log.e("SettingsActivity", "error getting google drive about");
					}
				});
			}

			updateCloudStorageVisibility();
		}

		/**
		 * cloud_scan is shown when at least one of the three account entries has Linked set to
		 * true; missing entries count as unlinked.
		 */
		public final void updateCloudStorageVisibility() {
			boolean connected = false;

			String[] keys = new String[] {"dropbox_account", "onedrive_account", "googledrive_account"};
			for(String key : keys) {
				Preference preference = findPreference(key);
				if(preference == null) {
					continue;
				}

				connected = connected || preference.getExtras().getBoolean("Linked", false);
			}

			PreferenceGroup cloudStorageGroup = (PreferenceCategory)findPreference("cloud_storage");

			if(!connected) {
				cloudStorageGroup.removePreference(cloudScanPreference);
			} else {
				cloudStorageGroup.addPreference(cloudScanPreference);
			}
		}

		/**
		 * Only removes the entry and never adds it back. It runs from onCreatePreferences and
		 * again after purchases are handled.
		 */
		public final void updateGdprPreference(Context context) {
			ConsentInformation ci = UserMessagingPlatform.getConsentInformation(context);
			// offer the consent option only when consent was obtained and not for testers
			if(PremiumUtils.isTestFlagSet(context) || ci.getConsentStatus() != ConsentInformation.ConsentStatus.OBTAINED) {
				PreferenceGroup advancedGroup = (PreferenceCategory)findPreference("advanced");
				Preference gdprPreference = findPreference("gdpr");
				if(advancedGroup != null && gdprPreference != null) {
					advancedGroup.removePreference(gdprPreference);
				}
			}
		}

		@Override
		public void onResume() {
			super.onResume();

			if(App.isClassicPlayer) {
				// airsync access may have changed
				Context context = getActivity();
				if(context != null) {
					Context applicationContext = context.getApplicationContext();
					airSyncPasscodePreference.setEnabled(PremiumUtils.hasAirSyncAccess(applicationContext));
				}
			}
		}

		/**
		 * Returning false keeps the preference's previous value. Several branches do so to show a
		 * dialog, request permissions or open the store, and the activity later stores and checks
		 * the value itself.
		 */
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			SettingsActivity activity = (SettingsActivity)getActivity();
			if(activity == null) {
				return false;
			}
			boolean result = true;

			Context context = activity.getApplicationContext();
			Resources resources = context.getResources();
			String key = preference.getKey();

			if("airsync_enabled".equals(key)) {
				boolean value = (Boolean)newValue;

				// Turning AirSync on needs access; without it the store opens instead. Turning it
				// off always stops the service.
				if(value && !PremiumUtils.hasAirSyncAccess(context)) {
					StoreActivity.Companion.launch(activity);
					return false;
				}

				SettingsUtils.setAirSyncEnabled(context, value);
				if(value) {
					SyncService.start(context);
				} else {
					SyncService.stop(context);
				}
			} else if("playlist_autoimport".equals(key)) {
				boolean value = (Boolean)newValue;

				if(value) {
					// The dialog's positive button calls enablePlaylistAutoImport; turning the
					// option off is stored at once.
					activity.showPlaylistAutoImportDialog();
					return false;
				}

				SettingsUtils.setPlaylistAutoImport(context, value);
			} else if("local_media_import".equals(key)) {
				boolean value = (Boolean)newValue;

				if(value) {
					// requestStoragePermission returns false after it starts a request. The
					// 327303732 result then calls setLocalMediaImport(true).
					if(!activity.requestStoragePermission(327303732, true)) {
						return false;
					}
				}

				activity.setLocalMediaImport(value);
			} else if("cellular_data".equals(key)) {
				boolean value = (Boolean)newValue;

				if(value) {
					activity.showCellularDataDialog();
					return false;
				}

				SettingsUtils.setDownloadArtwork(context, value);
			} else if("portrait_lock".equals(key)) {
				SettingsUtils.setPortraitLock(context, (Boolean)newValue);
			} else if("listview".equals(key)) {
				SettingsUtils.setDefaultToListView(context, (Boolean)newValue);
			} else if("lock_player".equals(key)) {
				boolean value = (Boolean)newValue;

				// Outside App.isClassicPlayer mode, turning lock_player on needs premium
				// (isAdsRestricted); turning it off is always allowed.
				if(!App.isClassicPlayer && value && !PremiumUtils.isAdsRestricted(context)) {
					StoreActivity.Companion.launch(activity);
					return false;
				}

				SettingsUtils.setLockPlayer(context, value);
			} else if("respect_audioducking".equals(key)) {
				SettingsUtils.setRespectAudioDucking(context, (Boolean)newValue);
			} else if("respect_audiofocus".equals(key)) {
				SettingsUtils.setRespectAudioFocus(context, (Boolean)newValue);
			} else if("lastfm_scrobble".equals(key)) {
				boolean scrobble = (Boolean)newValue;
				SettingsUtils.setLastFmScrobble(context, scrobble);
				// when disabling scrobbling, tell the scrobbler that playback has completed
				if(!scrobble) {
					// The broadcast is sent, addressed to the scrobbler explicitly, only when a
					// scrobbler component is found.
					ComponentName service = AudioPlayerService.findScrobblerComponent(context);
					if(service != null) {
						Intent intent = new Intent("com.android.music.playbackcomplete");
						intent.setComponent(service);
						context.sendBroadcast(intent);
					}
				}
			} else if("headset_autoplay".equals(key)) {
				SettingsUtils.setHeadsetAutoplay(context, (Boolean)newValue);
			} else if("bluetooth_autoplay".equals(key)) {
				// Turning the option on needs READ_PHONE_STATE and, from API level S,
				// BLUETOOTH_CONNECT. If any is missing, the change is refused and the 595739190
				// result completes it.
				if(newValue == Boolean.TRUE) {
					ArrayList<String> needed = new ArrayList<String>();
					if(activity.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
						needed.add(Manifest.permission.READ_PHONE_STATE);
					}
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && activity.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
						needed.add(Manifest.permission.BLUETOOTH_CONNECT);
					}
					if(needed.size() != 0) {
						String[] permissions = needed.toArray(new String[needed.size()]);
						activity.requestPermissions(permissions, 595739190);
						return false;
					}
				}

				// Reached when turning the option off, or when every permission was already
				// granted.
				SettingsUtils.setBluetoothAutoplay(context, (Boolean)newValue);
			} else if("bookmarking".equals(key)) {
				boolean value = (Boolean)newValue;
				SettingsUtils.setBookmarking(context, value);
				Preference bookmarkThreshold = findPreference("bookmark_threshold");
				bookmarkThreshold.setEnabled(value);
			} else if("bookmark_threshold".equals(key)) {
				int threshold = (Integer)newValue;
				SettingsUtils.setBookmarkThreshold(context, threshold);
				preference.setTitle(resources.getString(R.string.bookmark_threshold_named, threshold));
			} else if("app_theme".equals(key)) {
				String theme = SettingsUtils.getAppTheme(context);
				// Choosing the current theme does nothing. Themes other than light and dark need
				// premium; a new theme is stored, the title updated and the activity recreated so
				// the theme takes effect.
				if(!theme.equals(newValue)) {
					if(!"light".equals(newValue) && !"dark".equals(newValue) && !PremiumUtils.isAdsRestricted(context)) {
						StoreActivity.Companion.launch(activity);
						return false;
					}

					String[] themeNames = resources.getStringArray(R.array.Athemes);
					theme = (String)newValue;
					SettingsUtils.setAppTheme(context, theme);
					int id = themeKeys.indexOf(theme);
					String title = themeNames[id];
					preference.setTitle(resources.getString(R.string.app_theme_title) + ": " + title);
					activity.recreate();
				}
			} else if("default_screen".equals(key)) {
				// newValue is one of the screenKeys set in onCreatePreferences, and its navKeys
				// index picks the label.
				String[] screenEntryValues = SettingsUtils.getAvailableScreens(context);
				String screenKey = (String)newValue;
				SettingsUtils.setDefaultScreen(context, screenKey);
				int id = defaultScreenKeys.indexOf(screenKey);
				String title = screenEntryValues[id];
				preference.setTitle(resources.getString(R.string.default_screen_title) + ": " + title);
			} else if("configure_nav".equals(key)) {
				SettingsUtils.setEnabledScreens(context, (Set)newValue);
			} else if("storage_volume".equals(key)) {
				// newValue is the chosen directory path from the entry values built in
				// onCreatePreferences.
				String path = (String)newValue;
				String title = formatStorageVolumeTitle(context, path);
				FileUtils.saveFilesDir(context, new File(path));
				preference.setTitle(resources.getString(R.string.storage_volume_title) + ": " + title);
				// refresh the airsync database too
				if(App.isClassicPlayer) {
					activity.postMessageWithFlag(1002, null, true);
				}
			} else if("banned_folders".equals(key)) {
				Set<String> values = (Set<String>)newValue;
				// An empty selection stores nothing and starts no scan. Otherwise the bans are
				// saved and the entry removes itself if no more folders can be banned. A local
				// scan then runs, plus a cloud scan when an account is linked and data use is
				// allowed.
				if(values.size() > 0) {
					NGMediaProviderUtil.setBannedFolders(context, values);
					if(!NGMediaProviderUtil.canBanFolders(context)) {
						// remove ourself
						PreferenceGroup generalGroup = (PreferenceCategory)findPreference("general");
						generalGroup.removePreference(preference);
					}

					// refresh library with the new folders excluded
					MediaLibraryService.Companion.startLocalScan(context);
					if(SettingsUtils.isAnyCloudLinked(context) && SettingsUtils.canDownloadArtwork(context)) {
						MediaLibraryService.Companion.startCloudScan(context, null, MediaLibraryService.Companion.getDefaultImportFlags());
					}
				}
			} else if("podcast_download_count".equals(key)) {
				int value = (Integer)newValue;
				SettingsUtils.setPodcastDownloadCount(context, value);
				preference.setSummary(resources.getQuantityString(R.plurals.Nepisodes, value, value));
			} else if("podcast_refresh_interval".equals(key)) {
				// The list stores strings, so the interval is parsed before it is saved; the
				// summary is found by the same lookup as in onCreatePreferences.
				String interval = (String)newValue;
				SettingsUtils.setPodcastRefreshInterval(context, Integer.valueOf(interval));
				String[] intervalText = resources.getStringArray(R.array.podcast_refresh_intervals);
				String[] intervalValues = new String[] { "1", "2", "4", "6", "12", "24" };
				int index = Arrays.asList(intervalValues).indexOf(interval);
				if(index != -1) {
					preference.setSummary(intervalText[index]);
				}
			} else if("streaming_cache".equals(key)) {
				int value = (Integer)newValue;
				SettingsUtils.setStreamingCacheSize(context, value);
				preference.setTitle(context.getString(R.string.streaming_cache_title, value));
			} else if("gapless_playback".equals(key)) {
				boolean value = (Boolean)newValue;
				// gapless_playback and flat_grid below follow the same rule: turning them on needs
				// premium, and turning them off is always allowed.
				if(value && !PremiumUtils.isAdsRestricted(context)) {
					StoreActivity.Companion.launch(activity);
					return false;
				}
				SettingsUtils.setGaplessPlayback(context, value);
			} else if("loudness_norm".equals(key)) {
				boolean value = (Boolean)newValue;
				// Loudness has its own access check. Without access, the purchase flow starts for
				// a product chosen by App.isClassicPlayer mode, and onPurchasesHandled later reads
				// the switch again.
				if(value && !PremiumUtils.hasLoudnessAccess(context)) {
					activity.queryInAppProduct(App.isClassicPlayer ? "loudness_normalization" : PremiumUtils.premiumSku);
					return false;
				}
				SettingsUtils.setLoudnessNorm(context, value);
			} else if("flat_grid".equals(key)) {
				boolean value = (Boolean)newValue;
				if(value && !PremiumUtils.isAdsRestricted(context)) {
					StoreActivity.Companion.launch(activity);
					return false;
				}
				SettingsUtils.setFlatGrid(context, value);
			} else if("remember_shuffle".equals(key)) {
				boolean value = (Boolean)newValue;
				SettingsUtils.setRememberShuffle(context, value);
			} else {
				Log.d("SettingsActivity", "onPreferenceChange unknown: " + key);
			}

			return result;
		}

		@Override
		public void onDisplayPreferenceDialog(Preference preference) {
			// The preference library builds dialogs only for its own preference types, so
			// NumberPickerPreference gets its own dialog fragment here, with this fragment as
			// target. Other types go to the default handler.
			NumberPickerPreferenceDialogFragment dialogFragment = null;

			if(preference instanceof NumberPickerPreference) {
				dialogFragment = NumberPickerPreferenceDialogFragment.newInstance(preference.getKey());
			}

			if(dialogFragment != null) {
				dialogFragment.setTargetFragment(this, 0);
				dialogFragment.show(getParentFragmentManager(), "android.support.v7.preference.PreferenceFragment.DIALOG");
			} else {
				super.onDisplayPreferenceDialog(preference);
			}
		}

		/**
		 * Returns true for the keys handled here; false lets the library process the click the
		 * default way.
		 */
		@Override
		public boolean onPreferenceTreeClick(Preference preference) {
			boolean result = true;

			String key = preference.getKey();
			SettingsActivity activity = (SettingsActivity)getActivity();
			if(activity == null) {
				return false;
			}
			Context context = activity.getApplicationContext();

			Bundle extras = preference.getExtras();
			if("twistpass_manage".equals(key)) {
				// Opens the management page for the second twistpass SKU when that one was
				// purchased, otherwise for the first.
				String defaultSku = PremiumUtils.twistpassSkus[0];
				String sku = PremiumUtils.isPurchased(context, PremiumUtils.twistpassSkus[1]) ? PremiumUtils.twistpassSkus[1] : defaultSku;
				String url = String.format("https://play.google.com/store/account/subscriptions?sku=%s&package=%s", sku, context.getPackageName());
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(url));
				startActivity(intent);
			} else if("dropbox_account".equals(key)) {
				// The Linked extra written by the update methods decides between the unlink dialog
				// and starting a link.
				if(extras.getBoolean("Linked", false)) {
					activity.showUnlinkCloudStorageDialog(NGMediaStore.SourceType.Dropbox);
				} else {
					activity.startDropboxAuth();
				}
			} else if("onedrive_account".equals(key)) {
				if(extras.getBoolean("Linked", false)) {
					activity.showUnlinkCloudStorageDialog(NGMediaStore.SourceType.OneDrive);
				} else {
					activity.startOneDriveAuth();
				}
			} else if("googledrive_account".equals(key)) {
				if(extras.getBoolean("Linked", false)) {
					activity.showUnlinkCloudStorageDialog(NGMediaStore.SourceType.GoogleDrive);
				} else {
					activity.startGoogleDriveAuth();
				}
			} else if("cloud_scan".equals(key)) {
				// A manual cloud scan needs data-use consent. It scans all sources (null) with the
				// default import flags.
				if(activity.checkDataUseConsent(context)) {
					MediaLibraryService.Companion.startCloudScan(context, null, MediaLibraryService.Companion.getDefaultImportFlags());
					Toast toast = Toast.makeText(context, R.string.cloud_scanning, Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				}
			} else if("scan_folder".equals(key)) {
				// When the permission is missing, the request is made and the click reports not
				// handled; the 327303733 result opens the picker.
				if(!activity.requestStoragePermission(327303733, false)) {
					return false;
				}
				activity.openDocumentTree();
			} else if("airsync_passcode".equals(key)) {
				// Resets every device authorization, then refreshes the title so the count shows
				// zero devices.
				AuthUtils.resetAuthorizations(context);
				updateAirSyncPasscode(context);
			} else if("grid_columns".equals(key)) {
				activity.showGridColumnsDialog();
			} else if("cleanup".equals(key)) {
				// Starts the two-pass cleanup described at handleMessage2 case 1003.
				activity.postMessage(1003);
			} else if("reset".equals(key)) {
				activity.showResetDialog();
			} else if("send_logs".equals(key)) {
				activity.showSendLogsDialog();
			} else if("about".equals(key)) {
				activity.showAboutDialog();
			} else if("community".equals(key)) {
				SystemUtils.openCommunity(activity);
			} else if("rating".equals(key)) {
				SystemUtils.openInMarket(activity);
			} else if("twistpass_report".equals(key)) {
				activity.sendTwistPassReport();
			} else if("gdpr".equals(key)) {
				activity.requestConsentInfo(true);
			} else if("extract_artwork".equals(key)) {
				ArtworkService.Companion.extractMissingArtwork(context);
			} else {
				result = false;
			}

			return result;
		}
	}

	/**
	 * Without premium, the dialog uses the upgrade layout and its positive button opens the store
	 * instead of saving.
	 */
	public final void showGridColumnsDialog() {
		boolean premium = PremiumUtils.isAdsRestricted(getApplicationContext());
		int buttonId = premium ? R.string.save : R.string.open_store;
		int layoutId = premium ? R.layout.dialog_grid_columns : R.layout.dialog_grid_columns_upgrade;
		DTAlertDialogFragment dialog = new GridColumnsDialogFragment()
				.setMessageId(R.string.grid_columns_title)
				.setNegativeTextId(R.string.cancel)
				.setPositiveTextId(buttonId)
				.setCustomView(layoutId);
		dialog.show(getSupportFragmentManager(), "GridColumnsDialog");
	}

	public static class GridColumnsDialogFragment extends DTAlertDialogFragment {
		public GridColumnsDialogFragment() {
			super();
		}

		@Override
		public void onDialogReady(Dialog dialog, View view) {
			NumberPicker numberPickerP = (NumberPicker)view.findViewById(R.id.number_picker_p);
			NumberPicker numberPickerL = (NumberPicker)view.findViewById(R.id.number_picker_l);
			Context context = numberPickerP.getContext().getApplicationContext();
			boolean premium = PremiumUtils.isAdsRestricted(context);

			// Portrait allows 1 to 6 columns and landscape 1 to 10; without premium the pickers
			// cannot be changed.
			numberPickerP.setMinValue(1);
			numberPickerP.setMaxValue(6);
			numberPickerP.setValue(SettingsUtils.getGridColumnsPortrait(context));
			numberPickerP.setEnabled(premium);

			numberPickerP.clearFocus();

			numberPickerL.setMinValue(1);
			numberPickerL.setMaxValue(10);
			numberPickerL.setValue(SettingsUtils.getGridColumnsLandscape(context));
			numberPickerL.setEnabled(premium);

			view.requestFocus();
		}

		@Override
		public void onPositiveClicked() {
			FragmentActivity activity = getActivity();
			if(activity == null) {
				return;
			}

			Context context = activity.getApplicationContext();
			// Without premium the positive button is the store button, so nothing is saved.
			if(!PremiumUtils.isAdsRestricted(context)) {
				activity.startActivity(new Intent(context, StoreActivity.class));
				return;
			}

			Integer p = getNumberPickerValue(R.id.number_picker_p);
			Integer l = getNumberPickerValue(R.id.number_picker_l);

			if(p == null || l == null) {
				// nothing we can do
				return;
			}

			SettingsUtils.setGridColumns(context, p, l);
		}
	}

	/**
	 * Common end point for local media import, called from the toggle and from the permission
	 * result. It stores the value, checks the switch and enables playlist_autoimport to match.
	 * Then it starts a scan when the value is on, or offers removal when it is off.
	 */
	public void setLocalMediaImport(boolean value) {
		Context context = getApplicationContext();

		SettingsUtils.setLocalMediaImport(context, value);
		((TwoStatePreference)settingsFragment.findPreference("local_media_import")).setChecked(value);

		settingsFragment.findPreference("playlist_autoimport").setEnabled(value);

		if(value) {
			MediaLibraryService.Companion.startLocalScan(context);
		} else {
			showRemoveLocalMediaDialog();
		}
	}

	/**
	 * The result arrives as 5001. If no app handles the intent, startActivityForResult throws and
	 * the error is only logged.
	 */
	public void openDocumentTree() {
		Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
		try {
			startActivityForResult(intent, 5001);
		} catch(Exception e) {
			Log.e("SettingsActivity", "error opening document tree", e);
		}
	}

	public void showSendLogsDialog() {
		DTAlertDialogFragment dialog = new SendLogsDialogFragment()
				.setTitleId(R.string.send_logs_alert_title)
				.setMessageId(R.string.send_logs_alert_message)
				.setPositiveTextId(R.string.ok)
				.setNegativeTextId(R.string.cancel);
		dialog.show(getSupportFragmentManager(), "SendLogsDialog");
	}

	public static class SendLogsDialogFragment extends DTAlertDialogFragment {
		public SendLogsDialogFragment() {
			super();
		}

		@Override
		public void onPositiveClicked() {
			SettingsActivity settingsActivity = (SettingsActivity)getActivity();
			if(settingsActivity == null) {
				return;
			}
			settingsActivity.showSendLogsPromptDialog();
		}
	}

	/**
	 * The text must be at least 16 characters before it can be sent; the positive button posts it
	 * as 1001.
	 */
	public void showSendLogsPromptDialog() {
		DTAlertDialogFragment dialog = new SendLogsPromptDialogFragment()
				.setTitleId(R.string.send_logs_prompt_title)
				.setMessageId(R.string.send_logs_prompt_message)
				.setCustomView(R.layout.dialog_edittext)
				.setPositiveTextId(R.string.send_logs)
				.setNegativeTextId(R.string.cancel)
				.setTextValidator(DTAlertDialogFragment.TextLengthValidator.withMinLength(16));
		dialog.show(getSupportFragmentManager(), "SendLogsPromptDialog");
	}

	public static class SendLogsPromptDialogFragment extends DTAlertDialogFragment {
		public SendLogsPromptDialogFragment() {
			super();
		}

		@Override
		public void onPositiveClicked() {
			SettingsActivity settingsActivity = (SettingsActivity)getActivity();
			if(settingsActivity == null) {
				return;
			}
			settingsActivity.postMessageWithFlag(1001, getEditTextText(), true);
		}
	}

	public void showAboutDialog() {
		Context context = getApplicationContext();

		// Version name followed by the build id in parentheses.
		String version = SystemUtils.getPackageVersionName(context, context.getPackageName())
				+ String.format(" (%s)", getString(R.string.build_id));

		String message = getString(R.string.about_message, version);
		// In App.isClassicPlayer mode one product mention is removed from the message.
		if(App.isClassicPlayer) {
			message = message.replace(", CloudPlayer", "");
		}

		InputStream is = null;

		// The bundled notices.txt is appended after a blank line when it is not empty. On a read
		// error the stream is closed and the message stays without it.
		try {
			is = context.getResources().getAssets().open("notices.txt");
			String notices = FileUtils.readText(is);
			if(!TextUtils.isEmpty(notices)) {
				message = message + "\n\n" + notices;
			}
		} catch(Exception e) {
			MiscUtils.closeQuietly(is);
		}

		String title = context.getString(R.string.about_title, appName);
		DTAlertDialogFragment dialog = new AboutDialogFragment()
				.setTitle(title)
				.setMessage(message)
				.setPositiveTextId(R.string.legal)
				.setNegativeTextId(R.string.ok);
		dialog.show(getSupportFragmentManager(), "AboutDialog");
	}

	public static class AboutDialogFragment extends DTAlertDialogFragment {
		public AboutDialogFragment() {
			super();
		}

		@Override
		public void onPositiveClicked() {
			Context context = (SettingsActivity)getActivity();
			if(context == null) {
				return;
			}
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.addCategory(Intent.CATEGORY_BROWSABLE);
			intent.setData(Uri.parse("http://www.player.example/legal/"));
			context.startActivity(intent);
		}
	}

	/**
	 * Counts the signed-in user's stored data and shows the totals in a dialog. All queries start
	 * together and Tasks.whenAll waits for them. In App.isClassicPlayer mode playlists and
	 * podcasts come from Firestore; otherwise playlists come from the realtime database through
	 * QueryTask on the background executor, and podcasts are not counted.
	 */
	public void sendTwistPassReport() {
		FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
		// With no signed-in user no report is made.
		if(user == null) {
			return;
		}

		String uid = user.getUid();
		DocumentReference userDocument = FirebaseFirestore.getInstance().collection("users").document(uid);
		final Task mediaTask = userDocument.collection("media").get();
		boolean isClassicPlayer = App.isClassicPlayer;
		final Task podcastsTask = isClassicPlayer ? userDocument.collection("podcasts").get() : null;
		final Task stationsTask = userDocument.collection("stations").get();
		final Task playlistsTask = isClassicPlayer ? userDocument.collection("playlists").get() : null;
		// otherwise the playlists are read from the realtime database
		final Task databasePlaylistsTask = !isClassicPlayer
				? Tasks.call(ExecutorsKt.getBackgroundExecutor(), new QueryTask(FirebaseDatabase.getInstance().getReference().child("playlists").orderByChild("owner").equalTo(uid)))
				: null;

		// Only the tasks the current mode created are added. whenAll fails if any one query fails.
		ArrayList<Task<?>> tasks = new ArrayList<>();
		tasks.add(mediaTask);
		tasks.add(stationsTask);
		if(isClassicPlayer) {
			tasks.add(podcastsTask);
			tasks.add(playlistsTask);
		} else {
			tasks.add(databasePlaylistsTask);
		}

		Tasks.whenAll(tasks).addOnCompleteListener(new OnCompleteListener<Void>() {
			public final void showReport(String message) {
				DTAlertDialogFragment dialog = new DTAlertDialogFragment()
						.setTitleId(R.string.twistpass_report_title)
						.setMessage(message)
						.setPositiveTextId(R.string.ok);
				dialog.show(SettingsActivity.this.getSupportFragmentManager(), "TwistPassReportDialog");
			}

			@Override
			public void onComplete(Task<Void> task) {
				Context context = SettingsActivity.this.getApplicationContext();
				// A failed query replaces the whole report with the error text.
				if(!task.isSuccessful()) {
					showReport(context.getString(R.string.twistpass_report_error));
					return;
				}

				int ratingCount = 0;
				int editCount = 0;
				// For media documents, empty ones are skipped, an r field counts as a rating, and
				// any other field makes an edit. So {r} counts one rating and no edit, {r, x} one
				// of each, and {x} one edit.
				for(DocumentSnapshot document : ((QuerySnapshot)mediaTask.getResult()).getDocuments()) {
					Map data = document.getData();
					if(data.size() == 0) {
						continue;
					}
					boolean hasRating = data.containsKey("r");
					if(hasRating) {
						ratingCount++;
					}
					// an entry holding only a rating is no metadata edit
					if(data.size() <= 1 && hasRating) {
						// Covered by the comment above: a rating-only entry is not counted as an
						// edit.
						continue;
					}
					editCount++;
				}

				long playlistCount = 0;
				long songCount = 0;
				// Exactly one playlist task exists in either mode. Playlists are counted by
				// document or child, and songs by the length of each items list; a missing list
				// counts as zero.
				if(playlistsTask != null) {
					QuerySnapshot result = (QuerySnapshot)playlistsTask.getResult();
					playlistCount = result.size();
					for(DocumentSnapshot document : result.getDocuments()) {
						List items = (List)document.get("items");
						if(items != null) {
							songCount += items.size();
						}
					}
				} else if(databasePlaylistsTask != null) {
					DataSnapshot result = (DataSnapshot)databasePlaylistsTask.getResult();
					playlistCount = result.getChildrenCount();
					for(DataSnapshot child : result.getChildren()) {
						List items = (List)((Map)child.getValue()).get("items");
						if(items != null) {
							songCount += items.size();
						}
					}
				}

				Resources resources = context.getResources();
				StringBuilder builder = new StringBuilder(context.getString(R.string.twistpass_report));
				builder.append("\n\n");
				builder.append(context.getString(R.string.x_playlists_x_songs, playlistCount, songCount));
				builder.append("\n");
				builder.append(resources.getQuantityString(R.plurals.Nmetadata_edits, editCount, editCount));
				builder.append("\n");
				builder.append(resources.getQuantityString(R.plurals.Nsong_ratings, ratingCount, ratingCount));
				builder.append("\n");
				int stationCount = ((QuerySnapshot)stationsTask.getResult()).size();
				builder.append(resources.getQuantityString(R.plurals.Nradio_stations, stationCount, stationCount));
				if(podcastsTask != null) {
					builder.append("\n");
					int podcastCount = ((QuerySnapshot)podcastsTask.getResult()).size();
					builder.append(resources.getQuantityString(R.plurals.Npodcasts, podcastCount, podcastCount));
				}

				// The cache count stored in preferences is added only when it is above zero.
				int cacheCount = PrefUtils.getInt(context, MediaLibraryService.Companion.getCacheCountKey(), 0);
				if(cacheCount > 0) {
					builder.append("\n\n");
					builder.append(context.getString(R.string.twistpass_cache, cacheCount));
				}

				showReport(builder.toString());
			}
		});
	}

	/**
	 * The authority is the package name plus .provider, which has to match the FileProvider the
	 * app declares; the file must lie under a path that provider shares.
	 */
	public static Uri getFileUri(Context context, File file) {
		return FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file);
	}

	/**
	 * Returns null when there is no external cache dir. Otherwise it returns content URIs for
	 * whatever could be gathered: logcat with device details, .log files, an ANR traces copy and
	 * database copies. Each source fails on its own, so the list can be empty.
	 */
	public final ArrayList<Uri> collectLogAttachments() {
		String lineEnding = System.getProperty("line.separator");
		Context context = getApplicationContext();
		File externalCacheDir = context.getExternalCacheDir();
		if(externalCacheDir == null) {
			return null;
		}
		ArrayList<Uri> uris = new ArrayList<>();

		// save the device info followed by the logcat output
		BufferedReader reader = null;
		// reader and p are declared outside the block so the finally clause can release them.
		Process p = null;
		{
			BufferedWriter writer = null;
			File logcatFile = new File(externalCacheDir, "logcat.txt");
			try {
				writer = new BufferedWriter(new FileWriter(logcatFile));
				writer.write(SystemUtils.getDeviceDetails(context));
				writer.write(lineEnding);
				// logcat -d dumps the buffer and exits, so the read loop ends. -vthreadtime adds
				// time and thread ids, and stderr is merged into the same stream.
				p = new ProcessBuilder().command("logcat", "-d", "-vthreadtime").redirectErrorStream(true).start();
				reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
				String line;
				while((line = reader.readLine()) != null) {
					writer.write(line);
					writer.write(lineEnding);
				}
				// The URI is added only after the whole dump was written without an exception.
				uris.add(getFileUri(context, logcatFile));
			} catch(Exception e) {
				Log.e("SettingsActivity", "error generating logs", e);
			} finally {
				// The reader, writer and process are released whatever happened in the try block.
				MiscUtils.closeQuietly(reader);
				MiscUtils.closeQuietly(writer);
				if(p != null) {
					p.destroy();
				}
			}
		}

		// attach the app's log files
		File logsDir = new File(FileUtils.getPreferredFilesDir(context), "logs");
		// Log files are shared in place from the logs folder of the preferred files dir. listFiles
		// returns null when the folder is missing, and that adds nothing.
		File[] logFiles = logsDir.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String filename) {
				return(filename.endsWith(".log"));
			}
		});
		if(logFiles != null && logFiles.length > 0) {
			for(File logFile : logFiles) {
				uris.add(getFileUri(context, logFile));
			}
		}

		// copy anrs
		File tracesFile = new File("/data/anr/traces.txt");
		// Traces, and the databases below, are copied into the external cache dir beside
		// logcat.txt and shared from there. An old copy is deleted first, and a failed copy adds
		// nothing.
		if(tracesFile.exists() && tracesFile.canRead()) {
			File tracesFileCopy = new File(externalCacheDir, "traces.txt");
			if(tracesFileCopy.exists()) {
				tracesFileCopy.delete();
			}
			if(FileUtils.copyFile(tracesFile, tracesFileCopy)) {
				uris.add(getFileUri(context, tracesFileCopy));
			}
		}

		// copy databases
		String[] dbfiles = {
				"MediaDatabase.sqlite",
				"DtPodcastDatabase.sqlite3"
		};
		// Databases that are missing or unreadable are skipped.
		for(String databaseName : dbfiles) {
			File databaseFile = context.getDatabasePath(databaseName);
			if(!databaseFile.exists() || !databaseFile.canRead()) {
				continue;
			}

			File databaseFileCopy = new File(externalCacheDir, databaseName);
			if(databaseFileCopy.exists()) {
				databaseFileCopy.delete();
			}
			if(FileUtils.copyFile(databaseFile, databaseFileCopy)) {
				uris.add(getFileUri(context, databaseFileCopy));
			}
		}

		return uris;
	}

	public final void sendLogs(String text, ArrayList<Uri> uris) {
		// Null or empty attachments show an error toast instead of the send intent.
		if(uris == null || uris.size() == 0) {
			Toast toast = Toast.makeText(this, R.string.send_logs_error, Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
			return;
		}

		// Sends several streams typed as generic binary. FLAG_GRANT_READ_URI_PERMISSION lets the
		// receiving app read the FileProvider URIs.
		Intent email = new Intent(Intent.ACTION_SEND_MULTIPLE);
		email.setType("application/octet-stream");
		email.putExtra(Intent.EXTRA_EMAIL, new String[]{"android-support@player.example"});
		String title = App.isClassicPlayer ? "ClassicPlayer" : "CloudPlayer";
		email.putExtra(Intent.EXTRA_SUBJECT, title + " log files");
		email.putExtra(Intent.EXTRA_TEXT, text);
		email.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
		email.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		startActivity(email);
	}

	/**
	 * Only the three cloud sources are handled; any other type is logged and no dialog appears.
	 */
	public void showUnlinkCloudStorageDialog(NGMediaStore.SourceType sourceType) {
		Context context = getApplicationContext();

		String sourceName = null;
		switch(sourceType) {
			case Dropbox:
				sourceName = context.getString(R.string.dropbox);
				break;
			case OneDrive:
				sourceName = context.getString(R.string.onedrive);
				break;
			case GoogleDrive:
				sourceName = context.getString(R.string.googledrive);
				break;
			default:
				Log.d("SettingsActivity", "unhandled sourceType=" + sourceType);
				return;
		}

		String title = context.getString(R.string.unlink_cloudstorage_title, sourceName);
		String message = context.getString(R.string.unlink_cloudstorage_message, sourceName);
		DTAlertDialogFragment dialog = new UnlinkCloudStorageDialogFragment()
				.setTitle(title)
				.setMessage(message)
				.setPositiveTextId(R.string.unlink_account)
				.setNegativeTextId(R.string.cancel);

		// The type goes into the fragment arguments, which survive recreation, and the dialog
		// passes it to unlinkCloudStorage.
		Bundle bundle = dialog.getArguments();
		bundle.putSerializable("SourceType", sourceType);
		dialog.show(getSupportFragmentManager(), "UnlinkCloudStorageDialog");
	}

	public static class UnlinkCloudStorageDialogFragment extends DTAlertDialogFragment {
		public UnlinkCloudStorageDialogFragment() {
			super();
		}

		@Override
		public void onPositiveClicked() {
			Bundle bundle = getArguments();
			SettingsActivity settingsActivity = (SettingsActivity)getActivity();
			if(settingsActivity == null || bundle == null) {
				return;
			}
			settingsActivity.unlinkCloudStorage((NGMediaStore.SourceType)bundle.getSerializable("SourceType"));
		}
	};

	/**
	 * Disconnects the account and refreshes the matching entry, which also updates cloud_scan
	 * visibility. Then it starts a scan for that source with the default import flags.
	 */
	public void unlinkCloudStorage(NGMediaStore.SourceType sourceType) {
		Context context = getApplicationContext();
		switch(sourceType) {
			case OneDrive:
				SettingsUtils.disconnectOneDrive(context);
				settingsFragment.updateOneDriveAccount(context);
				break;
			case GoogleDrive:
				SettingsUtils.disconnectGoogleDrive(context);
				settingsFragment.updateGoogleDriveAccount(context);
				break;
			case Dropbox:
				SettingsUtils.disconnectDropbox(context);
				settingsFragment.updateDropboxAccount(context);
				break;
			default:
				break;
		}
		MediaLibraryService.Companion.startCloudScan(context, sourceType, MediaLibraryService.Companion.getDefaultImportFlags());
	}

	/**
	 * Checks audio and, if asked, video media permissions from TIRAMISU on, or write storage
	 * before that. Returns true only when every one is already granted; otherwise the whole set is
	 * requested.
	 */
	public boolean requestStoragePermission(int requestCode, boolean includeVideo) {
		String[] permissions;

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			if(includeVideo) {
				permissions = new String[] {Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.READ_MEDIA_VIDEO};
			} else {
				permissions = new String[] {Manifest.permission.READ_MEDIA_AUDIO};
			}
		} else {
			permissions = new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE};
		}

		for(String permission : permissions) {
			if(checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
				// A system request is made and the caller gets false. If the permission is denied
				// and no rationale is due, the storage-permission error dialog is shown from the
				// result handler.
				requestPermissions(permissions, requestCode);
				return false;
			}
		}
		return true;
	}

	public final void showStoragePermissionError() {
		showStoragePermissionDialog(true, R.string.storage_permission_feature_error);
	}

	/**
	 * Shows the feature error only for a permission that was denied with no rationale due, which
	 * after a denial means the system will not ask again. Ordinary denials show nothing.
	 */
	private void handleStoragePermissionDenied(String[] permissions, int[] grantResults) {
		for(int i = 0; i < grantResults.length && i < permissions.length; i++) {
			if(grantResults[i] != PackageManager.PERMISSION_GRANTED && !shouldShowRequestPermissionRationale(permissions[i])) {
				showStoragePermissionError();
				return;
			}
		}
	}

	/**
	 * Turns a single realtime-database read into a blocking Callable for Tasks.call. call
	 * registers this object as listener and waits; the callbacks store the outcome and notify.
	 */
	public static class QueryTask implements Callable<DataSnapshot>, ValueEventListener {
		public Object lock = new Object();
		/**
		 * Volatile so that a value written on the callback thread is seen by the waiting thread.
		 */
		public volatile DataSnapshot snapshot = null;
		public volatile DatabaseError error = null;
		public Query query;

		public QueryTask(Query query) {
			this.query = query;
		}

		@Override
		public void onCancelled(DatabaseError error) {
			this.error = error;
			synchronized(lock) {
				lock.notify();
			}
		}

		@Override
		public void onDataChange(DataSnapshot snapshot) {
			this.snapshot = snapshot;
			synchronized(lock) {
				lock.notify();
			}
		}

		@Override
		public DataSnapshot call() throws Exception {
			// wait up to 10 seconds for the single query result
			synchronized(lock) {
				// The listener is added while the lock is held. A callback must take the same lock
				// to notify, so it cannot fire before wait starts, and its notify is not lost.
				query.addListenerForSingleValueEvent(this);
				lock.wait(10000L);
			}
			// An error wins over a result. A timeout with neither ends in a generic exception,
			// which fails the task and therefore the whole report.
			if(error != null) {
				throw error.toException();
			}
			if(snapshot == null) {
				throw new Exception("no result or error");
			}
			return snapshot;
		}
	}
}
