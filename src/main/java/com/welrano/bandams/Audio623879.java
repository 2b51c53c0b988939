/*
 * Drives an audio playlist screen: it builds or loads a playlist, binds to AudioService for
 * playback and to AudioCacheService for downloads, and mirrors their state in the controls, the
 * seek bar and the track list. Playback changes reach the screen as local broadcasts handled by
 * AudioServiceReceiver, while PlaylistManagerReceiver swaps in playlists that
 * Audio623879_PlaylistManager loads or expands in a service. onStart binds the services and
 * registers the receivers, and onStop saves the playlist, unbinds and unregisters them, so service
 * fields are null-checked throughout. Shuffle and repeat choices are kept in shared preferences
 * and read back before any playlist or service value.
 */
package com.welrano.bandams;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the player buttons and its own item and context-menu
 * listener for the PlaylistAdapter rows, so all user actions arrive in onClick, onTrackClicked and
 * onContextItemSelected.
 */
public class Audio623879 extends AndromoActivity implements View.OnClickListener,
	PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * Applies the audio service's broadcasts to the controls of this screen, registered in onStart
	 * and removed in onStop.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// isPlaylistPlaying is false until the service is bound and a playlist exists, and
			// also while the service plays another playlist, so none of those broadcasts can
			// overwrite this screen's title or seek bar.
			if (isPlaylistPlaying() == false) return;

			if ("com.welrano.bandams.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.welrano.bandams.extra.STATE");
				intent.getIntExtra("com.welrano.bandams.extra.PLAYER_TYPE", 0);
				// Enum.valueOf throws when the state extra is missing or names no PlayerState
				// constant, so each STATE_CHANGED broadcast must carry a valid state name.
				AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
				switch (state) {
					case Preparing:
						// A new track is being prepared: take the title from the service, show the
						// pause button, stop any blinking and rewind the seek bar and the time
						// label to zero.
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopTitleBlink();

						if (seekBar != null) seekBar.setProgress(0);
						setCurrentTime("0:00");
						break;

					case Stopped:
						// onStop sets seekBar to null, so it is looked up again here before it is
						// reset.
						if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
						if (seekBar != null) seekBar.setProgress(0);
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						stopTitleBlink();

						// The title is blanked only when it holds something other than the
						// no_track text, so that label is kept.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;

					case Playing:
						updateTrackUi();
						updatePlayPauseButtons(true);
						stopTitleBlink();
						break;

					case Paused:
						updatePlayPauseButtons(false);
						// While paused the current-time label blinks; the blinking stops again on
						// the next Preparing, Stopped or Playing state.
						if (titleBlinker != null) titleBlinker.start();
						break;

					default:
						break;
				}

				// Rows are rebound after every state change so each row can reflect the new player
				// state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.welrano.bandams.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The position is used both as seek bar progress and as formatted time, in the
					// same unit as the duration that updateTrackUi passes to setMax.
					int seekPosition = intent.getIntExtra("com.welrano.bandams.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.format(seekPosition));
				}
			} else if ("com.welrano.bandams.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.welrano.bandams.extra.NOW_PLAYING_TEXT");
				// An empty or missing text becomes the no_track label; otherwise, when the service
				// has stopped and the title shows something other than no_track, the title is
				// blanked.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else {
					if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped &&
						statusText != null && !statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				}
				setTrackTitle(text);

			} else if ("com.welrano.bandams.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.welrano.bandams.extra.ERROR_MESSAGE");
				// An error text replaces the track title; a broadcast without a message changes
				// nothing.
				if (message != null) setTrackTitle(message);
			}
		}
	}

	/**
	 * Registered in onStart for the ringtone-set and ringtone-error actions, and removed in onStop
	 * like the other receivers.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Results of SetRingtoneService are not shown here.
		}
	}

	/**
	 * Reacts to the playlist manager's results: a loaded or expanded playlist replaces the field
	 * and is passed to the service, a missing file starts an expansion, and an expansion error
	 * stops the refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.welrano.bandams.Audio623879.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Decided before the field is replaced: && binds tighter than ||, so this is false
				// when the service is unbound, or when its playlist exists and isSameAs rejects
				// the current one; a service without a playlist still gets the new one.
				boolean updateService = true;
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
					updateService = false;
				}
				// Both resolvers read preferences first, so the loaded playlist's own order and
				// repeat values are replaced by the user's current choice.
				Playlist.RepeatMode repeatMode = resolveRepeatMode();
				Playlist.PlaybackOrder playbackOrder = resolveShuffleMode();
				Playlist loadedPlaylist = Audio623879_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playbackOrder = playbackOrder;
					// The service keeps its current track, then the list, both indicators and the
					// saved file are brought up to date with the new playlist.
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(resolveShuffleMode());
					updateRepeatIndicator(resolveRepeatMode());
					savePlaylistFile();
					// Only when the service was idle or on the previous copy of this playlist; a
					// service playing another playlist keeps it.
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					updateTrackUi();
					// After a reload the paused state would otherwise show no blinking, so it is
					// restarted when the service is paused on this playlist.
					if (audioService != null && isPlaylistPlaying()
							&& audioService.getState() == AudioService.PlayerState.Paused) {
						if (titleBlinker != null) titleBlinker.start();
					}
				}
				return;
			}
			if ("com.welrano.bandams.Audio623879.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved file, so the playlist is rebuilt from the resource arrays; the
				// result arrives later as PLAYLIST_EXPANDED or ERROR.
				expandPlaylist();
				return;
			}
			// Same hand-over as for a loaded playlist, without a save here because expandPlaylist
			// already asks the manager to save after expanding.
			if ("com.welrano.bandams.Audio623879.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean updateService = true;
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
					updateService = false;
				}
				Playlist.RepeatMode repeatMode = resolveRepeatMode();
				Playlist.PlaybackOrder playbackOrder = resolveShuffleMode();
				Playlist expandedPlaylist = Audio623879_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playbackOrder = playbackOrder;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(resolveShuffleMode());
					updateRepeatIndicator(resolveRepeatMode());
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				// Runs whether or not a playlist arrived, so the refresh progress always ends when
				// the expansion broadcast comes in.
				collapseRefreshAction();
				return;
			}
			if ("com.welrano.bandams.Audio623879.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("com.welrano.bandams.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// Enum.valueOf throws on a status name that is no PlaylistStatus constant;
					// only ERROR_EXPANDING changes anything on screen.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_EXPANDING:
							collapseRefreshAction();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	private static boolean enabled = true;
	/**
	 * Shared by all instances; isParentReachable asks it with the "material" tag.
	 */
	private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

	/**
	 * -1 means no name is chosen yet. onCreate replaces it with the app's display name id.
	 */
	int displayNameId = -1;
	private int toolbarColor;
	/**
	 * Scroll offset of the track info dialog, saved while the dialog shows and reapplied when the
	 * description is filled in; prepareTrackInfo resets it to 0.
	 */
	int trackInfoScrollY;
	/**
	 * The track info strings are what SHOW_TRACK_INFO_DIALOG displays; they are saved in
	 * onSaveInstanceState so the dialog content survives recreation of the activity.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose details are being fetched; non-null means a lookup is pending, and it is
	 * saved under "GettingTrackInfo" so onCreate can tell a lookup was interrupted.
	 */
	AudioItem trackInfoItem;
	/**
	 * The running lookup, cancelled in onDestroy and when the progress dialog is cancelled.
	 */
	BaseInfoTask infoTask;
	/**
	 * A live stream whose uri equals this value skips the stream lookup and gets empty stream
	 * info; it is saved and restored with the instance state.
	 */
	volatile String lastBadHtml;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Last text given to setTrackTitle, kept even when the title view is missing so it can be
	 * saved and compared with the no_track label.
	 */
	private String statusText;
	private MenuItem refreshMenuItem;
	/**
	 * Set when the refresh progress is requested before the options menu exists;
	 * onCreateOptionsMenu then expands the refresh item.
	 */
	private boolean startProgressPending;
	/**
	 * Decides whether onCreateOptionsMenu keeps or removes the refresh item.
	 */
	private boolean needRefreshAction;
	boolean showingTrackInfo;
	/**
	 * Track index requested by the start intent under "AutoPlayTrack"; -1 means none, and it is
	 * reset to -1 once acted on.
	 */
	private int autoPlayTrack = -1;
	/**
	 * When true and no autoPlayTrack is set, track 0 is played once the playlist and the service
	 * are both available.
	 */
	private boolean autoPlayPending;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean retainingConfig;

	private Playlist playlist;
	private boolean playlistExpandable;
	/**
	 * These two remember a pending ringtone, notification or alarm request across permission
	 * dialogs; -1 in both means nothing is pending.
	 */
	private int permissionRequestCode = -1;
	private int permissionTrackIndex = -1;
	private AudioCacheListener cacheBinder;
	private SeekBar seekBar;
	private TextView totalTimeView;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One toast is reused by showToast so a new message replaces the one still showing.
	 */
	private Toast toast = null;
	/**
	 * applyColorTheme recomputes both colours; active shuffle and repeat indicators are tinted
	 * with primaryColor and inactive ones with secondaryColor.
	 */
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * serviceBound is set on connection, serviceBindRequested when a bind is issued; onStop
	 * unbinds if either is set and clears both.
	 */
	private boolean serviceBound=false;
	private boolean serviceBindRequested = false;
	/**
	 * The four context-menu flags control both whether an entry is added and whether a selected
	 * entry is acted on.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Keeps the share item in the options menu as an always-shown action; when false the item is
	 * removed.
	 */
	private boolean shareMenuVisible = true;
	/**
	 * Flipped on each blink tick to alternate the current-time label between visible and
	 * invisible.
	 */
	private boolean titleBlinkVisible = false;

	/**
	 * Dialog ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
	 */
	private static final int SHOW_TRACK_INFO_DIALOG = 2;
	private static final int GET_TRACK_INFO_DIALOG = 3;

	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The binder carries a reference to the service; the steps below still check
			// audioService for null before use.
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			serviceBound = true;
			updateTrackUi();
			if (audioService != null && isPlaylistPlaying()) {
				if (audioService.getState() == AudioService.PlayerState.Paused) {
					if (titleBlinker != null) titleBlinker.start();
				}
			}
			// Reconciles playlists: an empty service gets this screen's playlist, and a service
			// already on the same playlist has its instance adopted, so screen and service share
			// one current index; a service on another playlist is left alone.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setResumeOnLoad(false);
				} else if (playlist.isSameAs(servicePlaylist)) {
					playlist = servicePlaylist;
					audioService.startPosition = 0;
					audioService.setResumeOnLoad(false);
					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null) adapter.setPlaylist(servicePlaylist);
				}
				// Auto-play requested before the service connected is carried out here, an
				// explicit track first and otherwise track 0, and then cleared so it runs once.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
			// The indicators are redrawn now that the service's modes are available as a fallback.
			Playlist.PlaybackOrder shuffleMode = resolveShuffleMode();
			updateShuffleIndicator(shuffleMode);
			Playlist.RepeatMode repeatMode = resolveRepeatMode();
			updateRepeatIndicator(repeatMode);
		}

		public void onServiceDisconnected(ComponentName arg0) {
			// Only the flag is cleared; audioService keeps its last value until onDestroy.
			serviceBound = false;
		}
	};
	private boolean cacheServiceBound;
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			cacheServiceBound = true;
			// selectCache runs before mergeAndDeleteCache and startCacheSync, so both work on the
			// cache selected here.
			audioCacheService.selectCache("audio_cache.dat");
			audioCacheService.mergeAndDeleteCache("Audio623879_cache.dat");
			startCacheSync();
		}

		public void onServiceDisconnected(ComponentName arg0) {
			// audioCacheService keeps its value here; onStop is where it is set to null.
			cacheServiceBound = false;
			cacheBinder = null;
		}
	};

	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	private View trackInfoView;
	private CacheSyncTask cacheTask;
	/**
	 * Each tick toggles the current-time label; nothing happens while the label has not been
	 * looked up yet.
	 */
	private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(titleBlinkVisible ?
					View.VISIBLE : View.INVISIBLE);
				titleBlinkVisible = !titleBlinkVisible;
			}
		}
	});
	/**
	 * Created with the activity on the main thread, so posted lookup results and error tasks run
	 * there.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation recorded in onCreate.
	 */
	private int lastRotation = -1;

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio623879_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	/**
	 * Builds "title (album, artist, year)" from the parts present, adds the uri for remote items,
	 * and falls back to the bare uri without a title. Example: title "Song", album "LP", no
	 * artist, year "1999" gives "Song (LP, 1999)", then listening_to wraps it. The result always
	 * goes through the listening_to string, even when item is null.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String nowPlaying = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);

				nowPlaying = title;
				if (hasYear || hasAlbum || hasArtist) {
					nowPlaying += " (";
					if (hasAlbum) {
						nowPlaying = nowPlaying + album;
						if (hasArtist) nowPlaying = nowPlaying + ", " + artist;
						if (hasYear) nowPlaying = nowPlaying + ", " + year;
					} else if (hasArtist) {
						nowPlaying = nowPlaying + artist;
						if (hasYear) nowPlaying = nowPlaying + ", " + year;
					} else if (hasYear) {
						nowPlaying = nowPlaying + year;
					}
					nowPlaying += ")";
				}
				if (item.isRemote()) {
					String uri = item.uri;
					// A space separates the uri from the title part; the else branch below uses
					// the uri alone, so it is never added twice.
					if (nowPlaying.length() > 0) nowPlaying += " ";
					nowPlaying += uri;
				}
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) nowPlaying = item.uri;
			}
		}
		return getString(R.string.listening_to, nowPlaying);
	}

	private void collapseRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		// Clearing the flag keeps a later onCreateOptionsMenu from expanding the refresh item
		// again.
		startProgressPending = false;
	}

	/**
	 * Expands the refresh item now if the menu exists; otherwise the request is deferred through
	 * startProgressPending until onCreateOptionsMenu runs.
	 */
	private void expandRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressPending = false;
		} else {
			startProgressPending = true;
		}
	}

	/**
	 * Asks the playlist manager service to rebuild the playlist from the track resource arrays and
	 * save it as Audio623879_playlist.json; the result comes back as a PLAYLIST_EXPANDED or ERROR
	 * broadcast, and the refresh item shows progress until then.
	 */
	private void expandPlaylist() {

		Intent intent = new Intent("com.welrano.bandams.Audio623879.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Audio623879_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.path = "Audio623879/playlist_2";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.playbackOrder = resolveShuffleMode();
		builder.repeatMode = resolveRepeatMode();
		builder.playlistId = getClass().getName();
		// This local playlist shadows the field, which stays unchanged until the EXPANDED
		// broadcast supplies the finished playlist.
		Playlist playlist = builder.build();
		// The manager reads its current playlist statically, so it must be set before startService
		// hands over the request.
		Audio623879_PlaylistManager.setCurrentPlaylist(playlist);
		intent.putExtra("com.welrano.bandams.PlaylistManager.extra.FILES_RES_ID", R.array.Audio623879_track_files);
		intent.putExtra("com.welrano.bandams.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio623879_track_titles);
		intent.putExtra("com.welrano.bandams.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio623879_track_descriptions);
		intent.putExtra("com.welrano.bandams.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio623879_track_types);
		intent.putExtra("com.welrano.bandams.PlaylistManager.extra.FILENAME", "Audio623879_playlist.json");
		intent.putExtra("com.welrano.bandams.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		expandRefreshAction();
	}

	/**
	 * Asks the manager to load the saved playlist, passing maxAge as MAX_AGE_MILLISECS; onCreate
	 * passes 0 while track info is shown or fetched and 86400000 (24 hours) otherwise. The reply
	 * is PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylistFile(long maxAge) {
		Intent intent = new Intent("com.welrano.bandams.Audio623879.PlaylistManager.action.LOAD", null, this,
				Audio623879_PlaylistManager.class);
		intent.putExtra("com.welrano.bandams.PlaylistManager.extra.FILENAME", "Audio623879_playlist.json");
		intent.putExtra("com.welrano.bandams.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	private void savePlaylistFile() {
		Intent intent = new Intent("com.welrano.bandams.Audio623879.PlaylistManager.action.SAVE", null, this,
				Audio623879_PlaylistManager.class);
		intent.putExtra("com.welrano.bandams.PlaylistManager.extra.FILENAME", "Audio623879_playlist.json");
		// Set before startService so the manager saves the playlist of this call.
		Audio623879_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	// Hands the given playlist to the audio service, keeping the track the service is on.
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.sync();
				// The service list is compared with the field, which both receivers set to
				// newPlaylist before calling here. When they differ and isSameAs says it is
				// another playlist, the method returns and the service keeps its own.
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// The service's index is kept when it still points at the item the service
					// plays; otherwise that item is looked up in the new playlist, by item and
					// then by uri. Example: the service plays the track at index 3 and the
					// expanded list holds it at index 5, so indexOf gives 5.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOf(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					// An index of -1, from a lost item or no current item, leaves the new
					// playlist's own current index untouched.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new playlist takes over the service's player state before the service
				// receives it.
				newPlaylist.playerState = audioService.getState();
			}
			// Also reached when the service has no playlist at all, which then simply receives the
			// new one.
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * False when the cache service is unbound or the name is empty; otherwise asks the cache
	 * service for the file's path and checks that it exists.
	 */
	private boolean cachedFileExists(String filename) {
		return audioCacheService != null && filename != null && filename.length() > 0
				&& new File(audioCacheService.getCacheFilePath(filename)).exists();
	}

	/**
	 * Checks storage, playlist, index, live source and telephony in turn, showing a toast for the
	 * first that fails, and only then starts SetRingtoneService with the item, the playlist folder
	 * and the sound type.
	 */
	private void setAsSound(int trackIndex, int soundType) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(trackIndex)) {
					item = playlist.getItem(trackIndex);
				}
				if (item != null) {
					if (!item.source.isLive()) {
						// A ringtone (type 1) needs telephony; notification and alarm sounds can
						// be set on any device.
						if (hasPhoneService() || soundType != 1) {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.welrano.bandams.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.welrano.bandams.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.welrano.bandams.SetRingtoneService.RINGTONE_TYPE", soundType);
							startService(intent);
						} else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
							getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
				getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only sound types 1, 2 and 4 have names, and anything else throws; setAsSound calls this
	 * while building its error toasts, so it may only be given these types.
	 */
	private String getSoundTypeName(int soundType) {
		int id;
		switch (soundType) {
			case 1:
				id = R.string.ringtone;
				break;
			case 2:
				id = R.string.notification_sound;
				break;
			case 4:
				id = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return getString(id);
	}

	@Override
	protected void setContentView() {
		this.setContentView(R.layout.audio_main);
	}
        
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int position) {
		if (playlist != null) {
			if (playlist.isValidIndex(position)) {
				AudioItem item = playlist.getItem(position);
				if (item != null) {
					menu.setHeaderTitle(item.title);
					// The track info entry is only added when the row has an item to look up.
					menu.add(6, position, 0, R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}

				if (ringtoneMenuEnabled) {
					// Without telephony the ringtone entry is left out, matching the check
					// setAsSound makes.
					if (hasPhoneService()) {
						menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
					}
				}
				if (notificationMenuEnabled) {
					menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
				}
				if (alarmMenuEnabled) {
					menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
				}
				if (shareMenuEnabled) {
					menu.add(4, position, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}

	@Override
	public void onTrackClicked(int position) {
		// Negative positions are ignored before playTrack is reached.
		if (position < 0) return;
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio623879_activity_title);

		// The music controls are inflated into the stub; with NO_ID the inflated layout keeps its
		// own id, and a failed inflation hides the stub.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// All player buttons send their clicks to onClick; a button missing from the layout is
		// skipped.
		if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) shuffleButton.setOnClickListener(this);

		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null) repeatButton.setOnClickListener(this);

		// Later code calls recyclerView.getAdapter() without checking recyclerView, so the layout
		// must provide R.id.recycler.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (displayNameId == -1) {
			displayNameId = DisplayNames.getDisplayNameId(this);
		}
		boolean gettingTrackInfo = false;
		// Restores the track info fields, title text and refresh flags saved by
		// onSaveInstanceState, using the same keys.
		if (savedInstanceState != null) {
			//Remember conditions
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A saved item means a lookup was running when the activity was recreated; it also
			// makes the load below pass a maximum age of 0.
			gettingTrackInfo = (trackInfoItem != null);
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) setTrackTitle(statusText);
			startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent startIntent = getIntent();
		if (startIntent != null) {
			// An explicit track to play after the playlist and service are ready; -1 when the
			// intent has none.
			autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
			startIntent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;
		// When the manager is already loading or expanding, no new request is made and the screen
		// waits for the broadcast that onStart's receiver will catch.
		if (Audio623879_PlaylistManager.isLoadingOrExpanding(this) == false) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio623879_track_types,
					R.array.Audio623879_track_files);
			// An expandable playlist is loaded from its saved file; any other playlist is built
			// right away from the resource arrays and shown.
			if (playlistExpandable) {
				needRefreshAction = true;
				long age = !showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L;
				loadPlaylistFile(age);
			} else {
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.path = "Audio623879/playlist_2";
				builder = builder.withResources(this, R.array.Audio623879_track_files,
						R.array.Audio623879_track_titles, R.array.Audio623879_track_descriptions, R.array.Audio623879_track_types);
				builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				builder.playbackOrder = resolveShuffleMode();
				builder.repeatMode = resolveRepeatMode();
				builder.playlistId = getClass().getName();
				playlist = builder.build();
				refreshPlaylistView();
			}
		} else {
			// With saved state the expandable flags came from the bundle; on a fresh start they
			// are recomputed here.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio623879_track_types, R.array.Audio623879_track_files);
			}
			// Only an expansion shows the refresh progress; a running load does not.
			if (Audio623879_PlaylistManager.isExpanding(this)) {
				expandRefreshAction();
			}
		}

		// Volume keys then adjust the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.showAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) lastRotation = display.getRotation();

		// -1 makes applyColorTheme take its colours from the toolbar theme.
		applyColorTheme(-1);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.showAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Cancels any track info lookup and drops the service reference; the binding itself ends in
	 * onStop.
	 */
	@Override
	public void onDestroy() {
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Stores the first fully visible row and the current track before the screen leaves the
		// foreground.
		saveListState();
		retainingConfig = false;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// On return, an expanded playlist is rebuilt again and a saved one is reloaded with a
		// maximum age of 86400000 milliseconds (24 hours); other statuses leave the list as it is.
		if (playlistExpandable) {
			AdHelper.resume();
			PlaylistStatus status = Audio623879_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylistFile(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Sets the flag before handing the retained object back from the base class.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		//Save conditions
		if (trackInfoItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		// The keys written here must match the ones onCreate reads, "LastBad7Html" included.
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only while it shows; otherwise no offset
		// is stored and onCreate restores 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressPending);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {
		super.onStart();

		// Player type is read again on every start.
		playerType = PodcastPreferences.getPlayerType(this);
		// Binds only once: serviceBindRequested stays set until onStop, so a connection still
		// pending is not requested a second time.
		if (serviceBound == false && serviceBindRequested == false) {
			serviceBindRequested = true;
			Intent intent = new Intent("com.welrano.bandams.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.welrano.bandams.extra.PLAYER_TYPE", 0);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// Bind the download cache service, held from here so a stop before it connects unbinds it
		if (!cacheServiceBound)
			cacheServiceBound = bindService(new Intent("com.welrano.bandams.AudioCache.action.START", null, this, AudioCacheService.class),
					cacheServiceConnection, Context.BIND_AUTO_CREATE);
		// Each receiver is created and registered only while its field is null; onStop unregisters
		// it and sets the field to null, so every start registers each receiver once.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.welrano.bandams.broadcast.STATE_CHANGED");
			filter.addAction("com.welrano.bandams.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.welrano.bandams.broadcast.POSITION_CHANGED");
			filter.addAction("com.welrano.bandams.broadcast.TRACK_CHANGED");
			filter.addAction("com.welrano.bandams.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.welrano.bandams.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.welrano.bandams.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.welrano.bandams.Audio623879.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.welrano.bandams.Audio623879.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.welrano.bandams.Audio623879.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.welrano.bandams.Audio623879.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.welrano.bandams.Audio623879.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}

		// Looks up the seek bar again, since onStop cleared it, and shows the service's state if
		// it is already bound.
		updateTrackUi();
	}

	@Override
	public void onStop() {
		super.onStop();

		// The playlist is saved on stop unless the manager is already saving or expanding.
		if (playlistExpandable && Audio623879_PlaylistManager.isSavingOrExpanding(this) == false) {
			savePlaylistFile();
		}
		// Cancelled because the sync task reads the activity's playlist and services, which are
		// released below.
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// Also unbound while the connection is pending. Both flags are reset so the next onStart
		// binds again.
		if (serviceBound || serviceBindRequested) {
			// Unbinding while only a request is pending also drops a connection that has not been
			// delivered yet.
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if (cacheServiceBound) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
			// Cleared here because onServiceDisconnected does not clear it.
			audioCacheService = null;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// The blinking stops with the screen; the service connection starts it again.
		if (titleBlinker != null) titleBlinker.stop();
		// View fields are set to null and looked up again lazily by the setters and updateTrackUi
		// on the next start.
		trackTitleView = null;
		seekBar = null;
		// Stops any refresh progress and clears startProgressPending along with it.
		collapseRefreshAction();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case SHOW_TRACK_INFO_DIALOG:
				// The inflated view is kept in trackInfoView so refreshTrackInfoViews and
				// onSaveInstanceState can reach it.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				dialog = new android.support.v7.app.AlertDialog.Builder(this)
				.setCancelable(true)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Both OK and cancel clear showingTrackInfo, which stops
						// refreshTrackInfoViews from writing to the dialog and is saved with the
						// instance state.
						showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				})
				.create();
				break;

			case GET_TRACK_INFO_DIALOG:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						// Cancelling the progress stops the lookup, forgets its item and removes
						// the dialog, so the next showDialog builds a new one.
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;

							trackInfoItem = null;
							removeDialog(GET_TRACK_INFO_DIALOG);
						}
					}
				});
				dialog = progressDialog;
				break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case SHOW_TRACK_INFO_DIALOG:
				refreshTrackInfoViews();
				break;

			case GET_TRACK_INFO_DIALOG:
				if (trackInfoItem != null) {
					final AudioItem item = trackInfoItem;
					// Live streams use StreamInfoTask on the uri, unless that uri equals
					// lastBadHtml, in which case empty stream info is shown at once.
					if (item.source.isLive()) {
						boolean ok = isNewBadHtml(item.uri);
						if (ok) {
							trackInfoItem = item;
							StreamInfoTask task = new StreamInfoTask(new Audio623879TrackLoadListener(this, item));
							infoTask = task;
							task.execute(new String[]{item.uri});
						} else {
							showTrackInfo(item, ShoutcastInfo.empty());
						}
					} else {
						trackInfoItem = item;
						Audio623879MetadataCallback callback = new Audio623879MetadataCallback(this, item);

						// Assets are opened through the AssetManager and read by AssetInfoTask;
						// any other item is read by FileInfoTask from its uri.
						if (item.isAsset()) {
							AssetInfoTask task = new AssetInfoTask(callback);
							infoTask = task;
							try {
								String uri = item.uri;
								// A lookup restored with the screen may come before its playlist.
								String folder = playlist != null ? playlist.folder : null;
								// Asset paths are relative to the playlist folder. Example: folder
								// "music" and uri "a.mp3" open "music/a.mp3"; with no folder the
								// uri is used as it is.
								if (folder != null && !"".equals(folder)) uri = folder + "/" + uri;
								// openFd throws IOException for a missing asset or one stored
								// compressed. The dialog then opens without track details.
								task.execute(new AssetFileDescriptor[]{getAssets().openFd(uri)});
							} catch (IOException e) {
								e.printStackTrace();
								infoTask = null;
								trackInfoItem = null;
								if (handler != null)
									handler.post(new Audio623879TrackInfoResetTask(this, item));
							}

						} else {
							FileInfoTask task = new FileInfoTask(callback);
							infoTask = task;
							task.execute(new String[]{item.uri});
						}
					}
				} else {
					// Without an item there is nothing to look up; the error task is posted so it
					// runs after the dialog has been prepared and shown.
					if (handler != null)
						handler.post(new Audio623879TrackInfoErrorTask(this));
				}
				break;
		}
	}

	// Pushes the track info fields into the dialog's views while it is showing
	void refreshTrackInfoViews() {
			// Every section (artist, album, year, stream info, description) shows its heading,
			// divider and text only when the text is non-empty; otherwise all three are GONE.
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView;

				textView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					// An empty or missing title is replaced by track_has_no_title.
					String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ?
							trackInfoTitle : getString(R.string.track_has_no_title);
					textView.setText(title);
				}
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll is applied after the description has been laid
							// out; trackInfoScrollY is read when the Runnable runs.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
	}

	// Ends the pending lookup
	void clearTrackInfo() {
		infoTask = null;
		trackInfoItem = null;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// When visible the share item is pinned as an always-shown action with a share icon;
		// otherwise it is removed from the menu.
		if (shareMenuVisible) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					int iconId = R.drawable.ic_share_black_24dp;
					item.setIcon(iconId);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only for expandable playlists; a progress request made before
		// the menu existed is applied now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressPending) {
				expandRefreshAction();
			}
		} else {
			// Clearing the field makes expand and collapse requests skip the item from now on.
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				Playlist.PlaybackOrder playbackOrder = resolveShuffleMode();
				int itemId;
				if (playbackOrder == Playlist.PlaybackOrder.SEQUENTIAL) {
					itemId = R.id.shuffle_mode_off;
				} else {
					itemId = R.id.shuffle_mode_on;
				}
				item = submenu.findItem(itemId);
				if (item != null) item.setChecked(true);
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();

			if (submenu != null) {
				Playlist.RepeatMode repeatMode = resolveRepeatMode();
				int itemId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;

					default:
						break;
				}
				item = submenu.findItem(itemId);
				if (item != null) item.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		//Handle item selection
		switch (item.getItemId()) {
			case R.id.stop:
				// Stop goes to the service as an intent with the service's own stop action.
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			// Repeat entries need a playlist; without one handled stays false and the item goes on
			// to super.
			case R.id.repeat_mode_off:
				if (playlist != null) {
					Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
					setRepeatMode(mode, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(mode, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(mode, null);
					handled = true;
				}
				break;

			// handled is not set for the shuffle entries, so super.onOptionsItemSelected also sees
			// them.
			case R.id.shuffle_mode_on:
			{
				Playlist.PlaybackOrder order = Playlist.PlaybackOrder.SHUFFLE;
				setShuffleMode(order, null);
			}
			break;

			case R.id.shuffle_mode_off:
			{
				Playlist.PlaybackOrder order = Playlist.PlaybackOrder.SEQUENTIAL;
				setShuffleMode(order, null);
			}
			break;

			case R.id.refresh:
			{
				// The list position is saved before the rebuild so the reloaded list can scroll
				// back to it.
				saveListState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
			}
			break;

			case R.id.share:
				// Share text is taken from the service when it has a track, from the playlist's
				// current item otherwise, and from the app's display name when both give nothing;
				// remote tracks add their uri.
				String nowPlaying = "";
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					// The no_track label is not worth sharing, so it leaves the text empty for
					// now.
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						nowPlaying = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						String url = currentItem.uri;
						if (nowPlaying.length() > 0) nowPlaying += " ";
						nowPlaying += url;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
				}
				if (nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.listening_to, DisplayNames.getName(this, displayNameId));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
				startActivity(intent);
				handled = true;
				break;

			default:
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The group id picks the action and the item id carries the track position, as set up in
		// onCreateTrackContextMenu; a position of -1 goes straight to super.
		int groupId = item.getGroupId();
		int position = item.getItemId();
		if (position != -1) {
			switch (groupId) {
				case 6:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							// Stored before showDialog because onPrepareDialog starts the lookup
							// from trackInfoItem.
							trackInfoItem = audioItem;
							showDialog(GET_TRACK_INFO_DIALOG);
						}
					}
					break;

				case 1:
					if (ringtoneMenuEnabled) {
						// Writing system sound settings needs the WRITE_SETTINGS grant first;
						// without it the user is sent to the system page and the request is
						// resumed in onActivityResult. Example: group 3 gives code 3, which later
						// calls setAsSound with type 4, the alarm sound.
						if (canWriteSettings()) {
							saveSoundWithPermission(1, position);
						} else {
							requestWriteSettingsPermission(1, position);
						}
					}
					break;

				case 2:
					if (notificationMenuEnabled) {
						if (canWriteSettings()) {
							saveSoundWithPermission(2, position);
						} else {
							requestWriteSettingsPermission(2, position);
						}
					}
					break;

				case 3:
					if (alarmMenuEnabled) {
						if (canWriteSettings()) {
							saveSoundWithPermission(3, position);
						} else {
							requestWriteSettingsPermission(3, position);
						}
					}
					break;

				case 4:
					if (shareMenuEnabled) {
						Intent intent = null;
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(position);
							if (audioItem != null) {
								String nowPlaying = buildNowPlayingText(audioItem);

								String text = nowPlaying;
								if (text.length() == 0) {
									text = getString(R.string.listening_to, DisplayNames.getName(this, displayNameId));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, text);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
						}
						if (intent != null) startActivity(intent);
					}
					break;

				case PlaylistAdapter.DOWNLOAD_GROUP:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						// Only downloadable, non-live items are fetched; a bound cache service
						// takes the request directly, otherwise the cache service is started with
						// a DOWNLOAD intent.
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
							if (audioCacheService != null) {
								audioCacheService.downloadFile(audioItem.uri);
							} else {
								Intent cacheIntent = new Intent("com.welrano.bandams.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.welrano.bandams.extra.FROM_URI", audioItem.uri);
								cacheIntent.putExtra("com.welrano.bandams.extra.AUTOPLAY", false);
								startService(cacheIntent);
							}
						}
					}
					break;

				case PlaylistAdapter.DOWNLOAD_AND_PLAY_GROUP:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
							// The play request is wrapped in a PendingIntent that the cache
							// service can fire after the download; separate RequestCodes.next()
							// values keep the play and load PendingIntents from matching each
							// other.
							int requestCode = RequestCodes.next();
							Playlist playlist = this.playlist;
							String title = audioItem.title;
							Intent intent = new Intent("com.welrano.bandams.audio.action.PLAY", null, this, AudioService.class);
							intent.putExtra("com.welrano.bandams.extra.TRACK_INDEX", position);
							intent.putExtra("com.welrano.bandams.extra.PLAYER_TYPE", 0);
							if (playlist != null) intent.putExtra("com.welrano.bandams.extra.PLAYLIST_ID", playlist.id);
							intent.putExtra("com.welrano.bandams.extra.PLAYLIST_MANAGER_PREFIX", Audio623879_PlaylistManager.getKeyPrefix());
							if (title != null && !title.isEmpty()) intent.putExtra("com.welrano.bandams.extra.TITLE", title);
							// The load intent lets the service reload the saved playlist file when
							// it plays the track.
							Intent loadIntent = Audio623879_PlaylistManager.createLoadIntent(this, "Audio623879_playlist.json");
							intent.putExtra("com.welrano.bandams.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

							PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
							if (pendingIntent != null) {
								if (audioCacheService != null) {
									audioCacheService.queueDownload(audioItem.uri, false, true, pendingIntent);
								} else {
									Intent cacheIntent = new Intent("com.welrano.bandams.AudioCache.action.DOWNLOAD", null,
											getApplicationContext(), AudioCacheService.class);
									cacheIntent.putExtra("com.welrano.bandams.extra.FROM_URI", audioItem.uri);
									cacheIntent.putExtra("com.welrano.bandams.extra.AUTOPLAY", true);
									cacheIntent.putExtra("com.welrano.bandams.extra.AUTOPLAY_INTENT", pendingIntent);
									startService(cacheIntent);
								}
								getEventName();
								getActivityTitleForAnalytics();
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;

				case PlaylistAdapter.PLAY_GROUP:
				case 15:
					playTrack(position);
					getEventName();
					getActivityTitleForAnalytics();
					break;

				case PlaylistAdapter.PAUSE_GROUP:
				{
					// Pause and stop act only on the current row of the playlist the service is
					// playing; other rows are ignored.
					if (audioService != null && playlist != null &&
						playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.startPosition = 0;
						audioService.setResumeOnLoad(false);
						Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(pauseIntent);
					}
				}
				break;

				case PlaylistAdapter.STOP_GROUP:
				{
					if (audioService != null && playlist != null &&
						playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.startPosition = 0;
						audioService.setResumeOnLoad(false);
						Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(stopIntent);
					}
				}
				break;

				case PlaylistAdapter.CANCEL_DOWNLOAD_GROUP:
					if (playlist != null && audioCacheService != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
					break;

				case PlaylistAdapter.DELETE_DOWNLOAD_GROUP:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteItem(audioItem.uri);
							} else {
								Intent cacheIntent = new Intent("com.welrano.bandams.AudioCache.action.DELETE", null,
										getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.welrano.bandams.extra.FROM_URI", audioItem.uri);
								startService(cacheIntent);
							}
						}
					}
					break;

				case PlaylistAdapter.REWIND_GROUP:
					if (audioService != null && playlist != null) {
						boolean cleared = false;
						// On the current row playback jumps back to 0 and the cached size is
						// reset; on any other row only the cached size is reset, and only when the
						// cache service is bound.
						if (playlist.isSameAs(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(position)) {
							audioService.startPosition = 0;
							audioService.setResumeOnLoad(false);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setItemSize(playlist.getUri(position), 0);
							}
							cleared = true;
						} else if (audioCacheService != null) {
							audioCacheService.setItemSize(playlist.getUri(position), 0);
							cleared = true;
						}
						// Rows are redrawn only when something was reset.
						if (cleared) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;

				default:
					// Unknown groups go to super; every handled group reports true.
					return super.onContextItemSelected(item);
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void onClick(View view) {
		if (view == null) return;
		switch (view.getId()) {
			case R.id.play:
				if (audioService != null) {
					// Play hands the screen's playlist to the service and starts its current
					// index, or 0 when there is no playlist.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					playIntent.putExtra("com.welrano.bandams.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.welrano.bandams.extra.PLAYER_TYPE", 0);
					startService(playIntent);
					getEventName();
					getActivityTitleForAnalytics();
				}
				break;

			case R.id.pause:
				if (audioService != null) {
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
				break;

			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				break;

			case R.id.next:
			{
				// Next and previous go to the service when it plays this playlist; otherwise only
				// the local playlist's position moves and the rows are redrawn.
				if (isPlaylistPlaying()) {
					Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(nextIntent);
				} else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			break;

			case R.id.prev:
			{
				if (isPlaylistPlaying()) {
					Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(prevIntent);
				} else {
					if (playlist != null) {
						playlist.playPrevious();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			break;

			// The shuffle button toggles between SEQUENTIAL and SHUFFLE and confirms the new state
			// with a toast.
			case R.id.indicator_shuffle:
			{
				Playlist.PlaybackOrder mode = resolveShuffleMode();
				if (mode == Playlist.PlaybackOrder.SEQUENTIAL) {
					mode = Playlist.PlaybackOrder.SHUFFLE;
					String status = getString(R.string.audio_shuffle_is_on);
					setShuffleMode(mode, status);
				} else {
					mode = Playlist.PlaybackOrder.SEQUENTIAL;
					String status = getString(R.string.audio_shuffle_is_off);
					setShuffleMode(mode, status);
				}
			}
			break;

			case R.id.indicator_repeat:
			{
				// The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a
				// toast for each step.
				Playlist.RepeatMode mode = resolveRepeatMode();
				switch (mode) {
					case OFF:
					{
						mode = Playlist.RepeatMode.ONE_TRACK;
						String status = getString(R.string.repeating_current_song);
						setRepeatMode(mode, status);
					}
					break;

					case ONE_TRACK:
					{
						mode = Playlist.RepeatMode.ALL_TRACKS;
						String status = getString(R.string.repeating_all_songs);
						setRepeatMode(mode, status);
					}
					break;

					case ALL_TRACKS:
					{
						mode = Playlist.RepeatMode.OFF;
						String status = getString(R.string.repeat_is_off);
						setRepeatMode(mode, status);
					}
					break;

					default:
						break;
				}
			}
			break;
		}
	}

	@Override
	public void onActivityResult(final int requestCode, int resultCode, final Intent intent) {
		// Code 50 is the request requestWriteSettingsPermission starts; when the grant was given
		// the saved sound request continues, otherwise it is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
					saveSoundWithPermission(permissionRequestCode, permissionTrackIndex);
				}
			} else {
				permissionRequestCode = -1;
				permissionTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// Request codes 1, 2 and 3 come from saveSoundWithPermission and map to sound types 1, 2
		// and 4; the pending request is cleared whatever the result.
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(permissionTrackIndex, 1);
				}
				break;

			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(permissionTrackIndex, 2);
				}
				break;

			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(permissionTrackIndex, 4);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		permissionRequestCode = -1;
		permissionTrackIndex = -1;
	}

	@Override
	protected void onToolbarSwatchReady(int primary, int secondary) {
		// -1 means no primary colour; the controls background is only set for a real colour, while
		// the theme is always reapplied with the secondary value.
		if (primary != -1) {
			toolbarColor = primary;
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null) layout.setBackgroundColor(toolbarColor);
		}
		applyColorTheme(secondary);
	}

	/**
	 * Saved preference first, then the playlist's order, the service's order, and SEQUENTIAL last;
	 * readSavedShuffleMode returns null only when the preferences object is null, so the fallbacks
	 * apply only then.
	 */
	private Playlist.PlaybackOrder resolveShuffleMode() {
		Playlist.PlaybackOrder mode = readSavedShuffleMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.playbackOrder;
			} else if (audioService != null) {
				mode = audioService.getPlaybackOrder();
			} else {
				mode = Playlist.PlaybackOrder.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Same order of sources as resolveShuffleMode, ending at OFF.
	 */
	private Playlist.RepeatMode resolveRepeatMode() {
		Playlist.RepeatMode mode = readSavedRepeatMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * Always returns "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Holds PLAYLIST_MODE and REPEAT_MODE in a named preferences file, separate from the activity
	 * preferences that saveListState uses.
	 */
	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences("com.welrano.bandams.AudioActivity", Context.MODE_PRIVATE);
	}

	private Playlist.PlaybackOrder readSavedShuffleMode() {
		Playlist.PlaybackOrder mode = null;
		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			String text = null;
			String key = "PLAYLIST_MODE";
			text = preferences.getString(key, Playlist.PlaybackOrder.SEQUENTIAL.name());
			// Defaults to SEQUENTIAL when nothing is stored; a stored value that names no constant
			// makes valueOf throw.
			mode = Playlist.PlaybackOrder.valueOf(text);
		}
		return mode;
	}

	private void updateShuffleIndicator(Playlist.PlaybackOrder mode) {
		ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null) {
			switch (mode) {
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;

				// SHUFFLE keeps the current image and only tints it with the active colour.
				case SHUFFLE:
					button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
		if (view != null) {
			switch (mode) {
				case OFF:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;

				case ONE_TRACK:
					// ONE_TRACK is the only mode that uses the repeat-one icon; ALL_TRACKS uses
					// the plain repeat icon in the active colour.
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Sets the order on both the screen's and the service's playlist, shuffling each for SHUFFLE;
	 * the service's copy is not shuffled when hasSameItems matches it to the screen's playlist.
	 */
	private void setShuffleMode(Playlist.PlaybackOrder mode, String message) {
		if (playlist != null) {
			playlist.playbackOrder = mode;
			if (mode == Playlist.PlaybackOrder.SHUFFLE) playlist.shuffle();
		}
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.playbackOrder = mode;
			if (mode == Playlist.PlaybackOrder.SHUFFLE) {
				boolean updatePlaylist = true;
				if (playlist != null) {
					if (servicePlaylist.hasSameItems(playlist)) {
						updatePlaylist = false;
					}
				}
				if (updatePlaylist) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(mode);
		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				String key = "PLAYLIST_MODE";
				editor.putString(key, mode.name());
				// commit writes synchronously, so the resolvers read the new mode right away.
				editor.commit();
			}
		}
		// Menu selections pass null and get no toast; the indicator button passes a text.
		if (message != null && message.length() > 0) showToast(message);
	}

	private Playlist.RepeatMode readSavedRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			String text = null;
			String key = "REPEAT_MODE";
			text = preferences.getString(key, Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(text);
		}
		return mode;
	}

	/**
	 * Applies the mode to the service and the playlist, updates the indicator and stores it under
	 * REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) audioService.setRepeatMode(mode);
		if (playlist != null) playlist.repeatMode = mode;
		updateRepeatIndicator(mode);
		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				String key = "REPEAT_MODE";
				editor.putString(key, mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) showToast(message);
	}

	/**
	 * Keeps the request, checks WRITE_EXTERNAL_STORAGE, and either explains and asks, asks
	 * directly, or proceeds at once when already granted. The answer to a request arrives in
	 * onRequestPermissionsResult with the same code 1–3.
	 */
	private void saveSoundWithPermission(int requestCode, int trackIndex) {
		permissionRequestCode = requestCode;
		permissionTrackIndex = trackIndex;
		boolean granted = false;
		String permission;
		permission = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
		if (ContextCompat.checkSelfPermission(this,
			permission) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				permission)) {
				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case Dialog.BUTTON_POSITIVE:
								// The stored code is used because the dialog answer arrives after
								// this method has returned.
								ActivityCompat.requestPermissions(Audio623879.this,
										new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
										permissionRequestCode);
								break;

							case Dialog.BUTTON_NEGATIVE:
							default:
								permissionRequestCode = -1;
								permissionTrackIndex = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						permissionRequestCode = -1;
						permissionTrackIndex = -1;
					}
				};
				showConfirmDialog(message, listener, cancelListener);
			} else {
				ActivityCompat.requestPermissions(Audio623879.this,
					new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
					requestCode);
			}
		} else {
			granted = true;
		}
		if (granted) {
			// Menu codes 1, 2 and 3 become sound types 1, 2 and 4; the pending request is cleared
			// after it runs.
			switch (requestCode) {
				case 1:
					setAsSound(trackIndex, 1);
					break;

				case 2:
					setAsSound(trackIndex, 2);
					break;

				case 3:
					setAsSound(trackIndex, 4);
					break;

				default:
					break;
			}
			permissionRequestCode = -1;
			permissionTrackIndex = -1;
		}
	}

	/**
	 * Stores the request and asks the user to open the system write-settings page for this
	 * package; the return arrives in onActivityResult as request 50.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
		permissionRequestCode = requestCode;
		permissionTrackIndex = trackIndex;
		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case Dialog.BUTTON_POSITIVE:
						Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.welrano.bandams"));
						startActivityForResult(intent, 50);
						break;

					case Dialog.BUTTON_NEGATIVE:
					default:
						permissionRequestCode = -1;
						permissionTrackIndex = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				permissionRequestCode = -1;
				permissionTrackIndex = -1;
			}
		};
		showConfirmDialog(message, listener, cancelListener);
	}

	/**
	 * -1 takes the primary text colour of the toolbar theme, keeping the previous primaryColor if
	 * the theme does not resolve; secondaryColor is derived from it, or equals it when the theme
	 * is missing.
	 */
	private void applyColorTheme(int color) {
		if (color == -1) {
			int defaultTheme = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
			if (defaultTheme != 0) {
				color = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, defaultTheme));
				primaryColor = color;
			}
		} else {
			primaryColor = color;
		}
		secondaryColor = primaryColor;
		int secondaryTheme = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
		if (secondaryTheme != 0) {
			secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, secondaryTheme), primaryColor);
		}
		ImageView view = (ImageView)findViewById(R.id.play);
		if (view != null) view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		view = (ImageView)findViewById(R.id.pause);
		if (view != null) view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null) textView.setTextColor(primaryColor);
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) textView.setTextColor(primaryColor);
		view = (ImageView)findViewById(R.id.prev);
		if (view != null) view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		view = (ImageView)findViewById(R.id.next);
		if (view != null) view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		view = (ImageView)findViewById(R.id.indicator_shuffle);
		if (view != null) view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		view = (ImageView)findViewById(R.id.indicator_repeat);
		if (view != null) view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null) textView.setTextColor(primaryColor);
	}

	/**
	 * Receives a lookup result; the task and item are cleared at once, and the dialog work is
	 * posted to the main-thread handler.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		infoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(GET_TRACK_INFO_DIALOG);
					// Stream info is used unless it is ShoutcastInfo.empty(), compared by
					// identity; the song title goes below the track title after a blank line, and
					// the stream block lists status, listeners, peak, maximum and bitrate, one per
					// line.
					if (info != null && info != ShoutcastInfo.empty()) {
						String lf = System.getProperty("line.separator");
						String description = info.getSongTitle();
						trackInfoTitle = description.length() > 0 ? item.title + lf + lf + description : item.title;
						trackInfoShoutcast = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lf
							+ getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lf
							+ getString(R.string.metadata_peak_listeners, info.peakListeners) + lf
							+ getString(R.string.metadata_max_listeners, info.maxListeners) + lf
							+ getString(R.string.metadata_bitrate, info.bitrate);
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					// Artist, album and year are blanked, so their sections are hidden in the
					// dialog.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					prepareTrackInfo();
					showingTrackInfo = true;
					showDialog(SHOW_TRACK_INFO_DIALOG);
					isNewBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Resets the scroll so a newly filled dialog opens at the top.
	 */
	void prepareTrackInfo() {
		trackInfoScrollY = 0;
	}

	/**
	 * False for a null uri or one equal to lastBadHtml; true otherwise. Example: with lastBadHtml
	 * "x", "x" gives false and "y" gives true.
	 */
	private boolean isNewBadHtml(String uri) {
		boolean isNew = uri != null;
		if (isNew) isNew = !uri.equals(lastBadHtml);
		return isNew;
	}

	/**
	 * One listener serves both buttons and tells them apart by the which argument.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
								   DialogInterface.OnCancelListener cancelListener) {
		android.support.v7.app.AlertDialog dialog = new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create();
		dialog.show();
	}

	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				int duration = Toast.LENGTH_SHORT;
				this.toast = Toast.makeText(this, "", duration);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Before Android M there is no runtime write-settings grant, so the answer is true; from M on
	 * Settings.System.canWrite decides.
	 */
	private boolean canWriteSettings() {
		boolean result = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}
		return result;
	}

	/**
	 * A device without a TelephonyManager is treated as having a phone; otherwise PHONE_TYPE_NONE
	 * means no phone.
	 */
	private boolean hasPhoneService() {
		boolean result = false;
		TelephonyManager telephonyService = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyService != null) {
			result = telephonyService.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		} else {
			result = true;
		}
		return result;
	}

	private static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	private void saveListState() {
		if (layoutManager != null) {
			// -1 means no row is fully visible, which is stored as row 0.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) index = 0;
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					// Player state and current track are stored only when a playlist exists.
					if (playlist != null) {
						String key = "playerState";
						editor.putString(key, playlist.playerState.name());
						key = "currentTrack";
						int value = playlist.getCurrentIndex();
						editor.putInt(key, value);
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Scrolls to the row saved by saveListState, or to row 0 when none was saved.
	 */
	private void restoreListPosition() {
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null) {
			int index = preferences.getInt("listIndex", 0);
			if (layoutManager != null) layoutManager.scrollToPosition(index);
		}
	}

	/**
	 * The adapter is created once and later only handed the new playlist. Any pending auto-play is
	 * then resolved.
	 */
	// Reconciles the cache records of the tracks in the background
	private void startCacheSync() {
		// A running sync is cancelled before a new one starts.
		if (cacheTask != null) cacheTask.cancel(true);
		cacheTask = new CacheSyncTask();
		// Set before execute because doInBackground reads the activity's playlist and services
		// through it.
		cacheTask.activity = this;
		cacheTask.execute();
	}

	private void refreshPlaylistView() {
		if (recyclerView == null) return;

		// The adapter is created once with this activity as its listeners and is only handed the
		// new playlist afterwards.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio623879));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) adapter.setPlaylist(playlist);
		}
		restoreListPosition();
		startCacheSync();
		if (playlist != null) {
			// Auto-play here needs a bound service; otherwise onServiceConnected carries it out.
			if (audioService != null) {
				if (autoPlayTrack >= 0) {
					Playlist servicePlaylist = audioService.getPlaylist();
					boolean isSame = playlist.isSameAs(servicePlaylist);
					// Auto-play runs only if the service is stopped, or paused on another
					// playlist. The request is dropped either way.
					if (audioService.isStopped() ||
						(audioService.isPaused() && !isSame)) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					Playlist servicePlaylist = audioService.getPlaylist();
					boolean isSame = playlist.isSameAs(servicePlaylist);
					if (audioService.isStopped() ||
						(audioService.isPaused() && !isSame)) {
						playTrack(0);
					}
					autoPlayPending = false;
				}
			}
		}
	}

	private void setTrackTitle(String title) {
		// statusText changes even when the title view cannot be found, so the text is still saved.
		statusText = title;
		if (trackTitleView == null) trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null) trackTitleView.setText(title);
	}

	private void setCurrentTime(String value) {
		if (currentTimeView == null) currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null) currentTimeView.setText(value);
	}

	private void setTotalTime(String value) {
		if (totalTimeView == null) totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null) totalTimeView.setText(value);
	}

	private void playTrack(int position) {
		// The current index moves before the checks below, so it changes even when playback cannot
		// start.
		if (playlist != null) playlist.setCurrentIndex(position);
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		// The item is taken from the adapter; without an adapter, an item or a service nothing is
		// played.
		AudioItem item = adapter != null ? (AudioItem)adapter.getItem(position) : null;
		if (item == null) return;
		if (audioService == null) return;
		audioService.setPlaylist(playlist);
		audioService.startPosition = 0;
		audioService.setResumeOnLoad(false);
		// The same intent starts the service and, when no connection exists, binds it, so playback
		// also works before onStart's binding has connected.
		Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
		intent.putExtra("com.welrano.bandams.extra.TRACK_INDEX", position);
		startService(intent);

		// Set to null so the next title update looks the view up again.
		trackTitleView = null;
		if (serviceBound == false) {
			serviceBindRequested = true;
			int flags = Context.BIND_AUTO_CREATE;
			bindService(intent, audioServiceConnection, flags);
		} else {
			updateTrackUi();
		}
	}

	private void updatePlayPauseButtons(boolean statePlayOrBuffering) {
		// The pause button shows only when the flag is set and the service is on this playlist;
		// otherwise the play button shows.
		boolean isSame = statePlayOrBuffering && isPlaylistPlaying();
		if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) {
			if (isSame) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isSame) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True means the service's playlist isSameAs this screen's, not that audio is playing; false
	 * whenever the service or the playlist is missing.
	 */
	private boolean isPlaylistPlaying() {
		boolean result = false;
		if (audioService != null && playlist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			result = playlist.isSameAs(servicePlaylist);
		}
		return result;
	}

	private void updateTrackUi() {
		// Looked up on every call because onStop sets the field to null; without a seek bar
		// nothing is updated.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar == null) return;

		if (audioService != null && isPlaylistPlaying()) {
			seekBar.setEnabled(true);
			if (audioService.hasTrack()) {
				seekBar.setMax(audioService.getDuration());
				// The title is taken from the service only when none was set or it still shows the
				// no_track label.
				if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
					String text = audioService.getNowPlayingText();
					setTrackTitle(text);
				}
				int currentPosition = audioService.getPosition();
				if (currentPosition != -1) {
					seekBar.setProgress(currentPosition);
					setCurrentTime(TimeFormatter.format(currentPosition));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
				currentPosition = audioService.getDuration();
				if (currentPosition != -1) {
					setTotalTime(TimeFormatter.format(currentPosition));
				} else {
					setTotalTime("0:00");
				}
				if (audioService.isPlaying()) {
					// Starts the once-a-second position updates while audio plays.
					seekBar.postDelayed(seekUpdater, 1000);
				}
			} else {
				seekBar.setProgress(0);
			}
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				public void onStartTrackingTouch(SeekBar bar) {
				}

				public void onStopTrackingTouch(SeekBar bar) {
				}

				// Only the user's drags seek, and only when the service is on this playlist; the
				// time label follows the drag either way.
				public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
					if (fromUser && audioService != null) {
						if (isPlaylistPlaying()) {
							audioService.seekTo(progress);
						}
						setCurrentTime(TimeFormatter.format(progress));
					}
				}
			});
			updatePlayPauseButtons(audioService.isPlaying());
		} else {
			// With no service or another playlist, all controls reset to no track and the rows are
			// redrawn.
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopTitleBlink();
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) adapter.notifyDataSetChanged();
		}
	}

	private void stopTitleBlink() {
		// Makes the label visible again, since a blink may have stopped while it was hidden;
		// nothing happens until the label has been looked up.
		if (titleBlinker != null && currentTimeView != null) {
			titleBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Reschedules itself every 1000 milliseconds while audio plays and stops once playback ends or
	 * onStop clears the seek bar.
	 */
	private Runnable seekUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService == null) return;
			if (seekBar != null) {
				int currentPosition = audioService.getPosition();
				if (currentPosition != -1) {
					seekBar.setProgress(currentPosition);
					setCurrentTime(TimeFormatter.format(currentPosition));
				} else {
					seekBar.setProgress(currentPosition);
					setCurrentTime("0:00");
				}
				if (audioService.isPlaying()) seekBar.postDelayed(seekUpdater, 1000);
			}
		}
	};

	// Brings the cache states of the playlist's items in line with the files and the player.
	final class CacheSyncTask extends AsyncTask {
		Audio623879 activity;

		/**
		 * Runs on a background thread and reads the activity's fields directly, returning a
		 * Boolean that is true when any cache record changed.
		 */
		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist playlist = activity.playlist;
			boolean changed = false;
			if (playlist != null && activity.audioCacheService != null) {
				boolean storageAvailable = CachePrefs.isStorageAvailable();
				boolean networkAvailable = CachePrefs.isDownloadAllowed();
				if (activity.audioService != null) {
					boolean isSame = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When the service is on another playlist, isSame is false, so no row gets a
					// playing status from the block at the end of the loop.
					AudioItem currentItem = isSame ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String uri = audioItem.uri;
							boolean isCurrent = audioItem.isSameAs(currentItem);
							if (activity.audioCacheService.containsItem(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								if (cacheItem.cached) {
									// A record marked cached loses the flag when storage is
									// unavailable or its file is gone; a DOWNLOADED record is
									// marked cached when its file exists and reset to NONE
									// otherwise.
									if (!(storageAvailable && activity.cachedFileExists(cacheItem.fileName))) {
										activity.audioCacheService.setItemFlag(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
										activity.audioCacheService.setItemFlag(uri, true);
									} else {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState status = cacheItem.state;
								// Queued downloads are restarted while downloading is allowed;
								// stale PLAYING or STREAMING records not on the current item
								// become STOPPED.
								if (networkAvailable && status == CacheItem.CacheState.QUEUED) {
									if (audioItem.isDownloadable() && !audioItem.source.isLive()) {
										activity.audioCacheService.downloadFile(audioItem.uri);
									}
								} else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
										&& (!isSame || !isCurrent)) {
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current item gets STREAMING or PLAYING while playing and PAUSED
							// while paused; when it is neither, its record is left unchanged.
							if (isSame && isCurrent) {
								CacheItem.CacheState newStatus;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										newStatus = CacheItem.CacheState.STREAMING;
									} else {
										newStatus = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									newStatus = CacheItem.CacheState.PAUSED;
								}
								activity.audioCacheService.setItemStatus(uri, newStatus);
								changed = true;
							}
						}
					}
				} else {
					// Without a bound audio service only the cached flag is checked against the
					// files; records that already match are skipped and do not count as changed.
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String uri = audioItem.uri;
							if (activity.audioCacheService.containsItem(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								if (cacheItem.cached) {
									if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
										continue;
									}
									activity.audioCacheService.setItemFlag(uri, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
										activity.audioCacheService.setItemFlag(uri, true);
									} else {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			return changed;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean)result;
			// Rows are redrawn only when the task finished uncancelled and something changed.
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
