/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * while CANCEL is acted on at once from onStartCommand on the main thread. Each step records a
 * PlaylistStatus through setStatus, which also writes it to shared preferences so that the static
 * queries such as isLoading and readStatus can read it from any context. Results go out as local
 * broadcasts. The static loadedPlaylist is state shared across service instances: a successful
 * load or expansion sets it, setLoadedPlaylist can replace it, and expand and save read it.
 */
package com.welrano.bandams;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio623881_PlaylistManager extends IntentService {

	/**
	 * Static, so it outlives each service instance; EXPAND and SAVE act on whatever a previous
	 * LOAD, EXPAND or setLoadedPlaylist left here.
	 */
	private static Playlist loadedPlaylist;
		
	/**
	 * The task fields and the cancelled flag are volatile because the worker thread writes them
	 * while onStartCommand and onDestroy read and change them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader fileTask;
	private volatile Playlist.PlaylistExpander expandTask;
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
	public Audio623881_PlaylistManager() {
		super("Audio623881_PlaylistManager");
	}

	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * While the status is SAVING, the file task is left alone so a write in progress is not cut
	 * off; otherwise a pending or running load is marked cancelled. A pending or running expansion
	 * is cancelled in every case.
	 */
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING &&
			fileTask != null &&
			(fileTask.isPending() || fileTask.isRunning())) {
			
			fileTask.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}

		if (expandTask != null &&
			(expandTask.isPending() || expandTask.isRunning())) {
			
			expandTask.cancel();
		}

		super.onDestroy();
	}

	/**
	 * CANCEL is caught here because queued intents reach onHandleIntent only after earlier work
	 * finishes. The flag stays set for the rest of this instance, so any LOAD or EXPAND still
	 * queued behind the cancel reports a cancellation.
	 */
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {
			
			String action = intent.getAction();

			if ("com.welrano.bandams.Audio623881.PlaylistManager.action.CANCEL".equals(action)) {

				cancelled = true;
				
				if (fileTask != null) {
					fileTask.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				
				if (expandTask != null) {
					expandTask.cancel();
				}
				
				stopSelf();

			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

	protected void onHandleIntent(Intent intent) {

		if (intent == null) {
			return;
		}
		
		String action = intent.getAction();

		if ("com.welrano.bandams.Audio623881.PlaylistManager.action.LOAD".equals(action)) {
			
			handleActionLoad(intent);
			
		} else if ("com.welrano.bandams.Audio623881.PlaylistManager.action.EXPAND".equals(action)) {
			
			handleActionExpand(intent);
			
		} else if ("com.welrano.bandams.Audio623881.PlaylistManager.action.SAVE".equals(action)) {
			
			handleActionSave(intent);
			
		} else if ("com.welrano.bandams.Audio623881.PlaylistManager.action.CANCEL".equals(action)) {

			// cancellation is handled in onStartCommand
		}
		
	}

	/**
	 * The default maxAge is 24 * 60 * 60 * 1000 = 86,400,000 ms. A null or empty filename reports
	 * ERROR_LOADING without reading anything.
	 */
	private void handleActionLoad(Intent intent) {

		setStatus(PlaylistStatus.LOADING);
		
		String filename = intent.getStringExtra("com.welrano.bandams.PlaylistManager.extra.FILENAME");
		long maxAge = intent.getLongExtra("com.welrano.bandams.PlaylistManager.extra.MAX_AGE_MILLISECS", 
			24 * 60 * 60 * 1000L);
	    
	    if (filename == null ||	"".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_LOADING);
			broadcastError(filename, null);
			return;
	    }

		Playlist playlist = loadPlaylist(filename, maxAge);
			
		// Cancellation wins even when a playlist was read. The expandTask check also catches an
		// expansion that an earlier intent in this instance cancelled.
		if (cancelled ||
			(fileTask != null && fileTask.isCancelled()) ||
			(expandTask != null && expandTask.isCancelled())) {
			
			setStatus(PlaylistStatus.CANCELLED_LOADING);
			broadcastError(filename, null);

		} else if (playlist != null) {
			
			broadcastLoaded(filename, playlist);

		} else {
			
			// Status is whatever loadPlaylist left: NOT_FOUND, STALE, ERROR_LOADING, or still
			// LOADING if the read was cancelled without throwing.
			broadcastNotLoaded(filename, playlist);
		}
	}
	
	/**
	 * With no loadedPlaylist there is nothing to expand, so the method reports ERROR_EXPANDING
	 * with neither a filename nor an id.
	 */
	private void handleActionExpand(Intent intent) {

		setStatus(PlaylistStatus.EXPANDING);

		Playlist playlistToExpand = loadedPlaylist;
		
	    if (playlistToExpand != null) {
		    
			String newId = playlistToExpand.id;
			String filename;
			// Each missing resource id defaults to 0, so callers must supply valid string-array
			// ids for the getStringArray calls below.
			int filesResId = intent.getIntExtra("com.welrano.bandams.PlaylistManager.extra.FILES_RES_ID", 0);
			int titlesResId = intent.getIntExtra("com.welrano.bandams.PlaylistManager.extra.TITLES_RES_ID", 0);
			int descriptionsResId = intent.getIntExtra("com.welrano.bandams.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			int trackTypesResId = intent.getIntExtra("com.welrano.bandams.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			filename = intent.getStringExtra("com.welrano.bandams.PlaylistManager.extra.FILENAME");
			// A missing filename is null, not "", so the flag can still be true; savePlaylist then
			// rejects the null name and reports ERROR_SAVING.
			boolean saveAfterExpanding = !"".equals(filename) && 
				intent.getBooleanExtra("com.welrano.bandams.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
			Playlist playlist = null;
	    
			if (cancelled) {
				
				// we are done thanks to cancellation
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistToExpand.id);
				return;

			} else if (playlistToExpand != null) {
	    
				Resources res = getResources();
				
				if (res != null) {
				
					// The expander gets only the id and name; the other metadata is copied onto it
					// before the tracks are added.
					expandTask = new Playlist.PlaylistExpander(playlistToExpand.id, 
							playlistToExpand.name);
					
					if (expandTask != null) {
						
						String[] files = res.getStringArray(filesResId);
						String[] titles = res.getStringArray(titlesResId);
						String[] descriptions = res.getStringArray(descriptionsResId);
						String[] trackTypes = res.getStringArray(trackTypesResId);
						
						expandTask.description = playlistToExpand.description;
						expandTask.imageUrl = playlistToExpand.imageUrl;
						expandTask.author = playlistToExpand.author;
						expandTask.category = playlistToExpand.category;
	
						playlist = expandTask
								.addTracks(files, titles, descriptions, trackTypes)
								.build();
					}
				}
			}

			// Checked after build(), because a CANCEL can arrive while the tracks are being added.
			if (expandTask != null &&
					expandTask.isCancelled()) {

				// we are done thanks to cancellation
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, newId);

			} else if (playlist != null) {

				// EXPANDED is set before the broadcast, and a later save overwrites it with SAVING
				// and then SAVED or ERROR_SAVING.
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(playlist);

				if (playlist != null) { 
					broadcastExpanded(newId, playlist);
				}
				
				// we broadcast before saving
				if (saveAfterExpanding) {
					savePlaylist(playlist, filename);
				}

			} else {
			
				// we are done, but unsuccessfully
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, newId);
			}
			
		} else {

			// we are done, but unsuccessfully
			setStatus(PlaylistStatus.ERROR_EXPANDING);
			broadcastError(null, null);
		}

	}



	/**
	 * Saves the static loadedPlaylist; if none is held, savePlaylist reports ERROR_SAVING.
	 */
	private void handleActionSave(Intent intent) {

		setStatus(PlaylistStatus.SAVING);

		String filename = intent.getStringExtra("com.welrano.bandams.PlaylistManager.extra.FILENAME");

		savePlaylist(loadedPlaylist, filename);
	}

	
	/**
	 * Also installs the expanded playlist as loadedPlaylist, so later SAVE and EXPAND intents act
	 * on it.
	 */
	private void broadcastExpanded(String newId, Playlist playlist) {
		
		Intent i = new Intent();
		i.setAction("com.welrano.bandams.Audio623881.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		loadedPlaylist = playlist;
		i.putExtra("com.welrano.bandams.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
		broadcastManager.sendBroadcast(i);
	}

	
	/**
	 * Receivers learn the reason from the STATUS extra, such as NOT_FOUND or STALE.
	 */
	private void broadcastNotLoaded(String filename, Playlist playlist) {

		Intent i = new Intent();
		i.setAction("com.welrano.bandams.Audio623881.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.welrano.bandams.PlaylistManager.extra.STATUS", status.name());
		i.putExtra("com.welrano.bandams.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(i);
	}

	
	/**
	 * Stores the playlist as loadedPlaylist before telling receivers its id.
	 */
	private void broadcastLoaded(String filename, Playlist playlist) {
		
		if (playlist != null) {
			Intent i = new Intent();
			i.setAction("com.welrano.bandams.Audio623881.PlaylistManager.broadcast.PLAYLIST_LOADED");
			i.addCategory(Intent.CATEGORY_DEFAULT);
			loadedPlaylist = playlist;
			i.putExtra("com.welrano.bandams.PlaylistManager.extra.FILENAME", filename);
			i.putExtra("com.welrano.bandams.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
			broadcastManager.sendBroadcast(i);
			}
	}
	
	
	/**
	 * FILENAME and PLAYLIST_ID are added only when non-null, so receivers must allow for either
	 * one to be absent.
	 */
	private void broadcastError(String filename, String newId) {
	
		Intent i = new Intent();
		i.setAction("com.welrano.bandams.Audio623881.PlaylistManager.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.welrano.bandams.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			i.putExtra("com.welrano.bandams.PlaylistManager.extra.FILENAME", filename);
		}
		if (newId != null) {
			i.putExtra("com.welrano.bandams.PlaylistManager.extra.PLAYLIST_ID", newId);
		}
		broadcastManager.sendBroadcast(i);
	}
		

	private void broadcastPlaylistSaved(String filename) {

		Intent i = new Intent();
		i.setAction("com.welrano.bandams.Audio623881.PlaylistManager.broadcast.PLAYLIST_SAVED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.welrano.bandams.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(i);
	}

	
	/**
	 * Success returns early. A null playlist, a null or empty filename, or an IOException all fall
	 * through to ERROR_SAVING. The new file task together with SAVING status keeps onDestroy from
	 * cancelling the write.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		
		if (playlist != null &&
				filename != null &&
				!"".equals(filename)) {
				
			setStatus(PlaylistStatus.SAVING);
			
			fileTask = new Playlist.PlaylistLoader(playlist);
			
			if (fileTask == null) {
				return;
			}
			
			try {
				fileTask.save(this, filename);

				// we are done!
				setStatus(PlaylistStatus.SAVED);
				
				broadcastPlaylistSaved(filename);
				
				return;
				
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}			
		}
		
		// we are done, but unsuccessfully
		setStatus(PlaylistStatus.ERROR_SAVING);

		broadcastError(filename, null);
	}

	
	/**
	 * Returns a playlist only when the file loads and is fresh enough; every other outcome returns
	 * null with the reason left in status.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {

		fileTask = new Playlist.PlaylistLoader();
		
		if (fileTask == null) {
			return null;
		}
		
	    long loadTime;
	    Playlist p = null;
		
		try {
			loadTime = System.currentTimeMillis();
	    	fileTask.load(this, filename);
	    	if (fileTask.isCancelled() ||
	    			fileTask.isFailed()) {
					// A cancel returns null without a new status, so LOADING stays; a failure is
					// ERROR_LOADING.
					if (fileTask.isFailed())
						setStatus(PlaylistStatus.ERROR_LOADING);
					return p;
			    }
	    	// Age is measured from the start of the load. With maxAge 86,400,000 and a file
	    	// timestamp 90,000,000 ms older than loadTime, age exceeds maxAge and the result is
	    	// STALE. A timestamp later than loadTime gives a negative age, which counts as STALE
	    	// unless maxAge is non-positive.
	    	long age = loadTime - fileTask.timestamp;
	    	// a non-positive maxAge loads regardless of age
	    	if (maxAge <= 0 ||
	    			(age >= 0 &&
	    			age <= maxAge)) {
		    	p = fileTask.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				
				AudioService.onPlaylistLoaded(p);
	    	} else {
				setStatus(PlaylistStatus.STALE);
	    	}
		} catch (FileNotFoundException fnfe) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return p;
	}

	
	/**
	 * commit() writes synchronously, so the status is stored before the next step runs and other
	 * components reading it see it.
	 */
	private void writeStatus(String key, PlaylistStatus status) {
		
		SharedPreferences prefs =
			getSharedPreferences("com.welrano.bandams.Audio623881.PlaylistManager", Context.MODE_PRIVATE);
		
		if (prefs != null) {
			
			SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null) {
				
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}
	
	
	private void setStatus(PlaylistStatus newStatus) {

		status = newStatus;
		writeStatus("STATUS", status);
	}

	
	static Intent createLoadIntent(Context context, String filename) {
		
		Intent i = new Intent("com.welrano.bandams.Audio623881.PlaylistManager.action.LOAD", null, context, Audio623881_PlaylistManager.class);
		i.putExtra("com.welrano.bandams.PlaylistManager.extra.FILENAME", filename);
		/**
		 * Force an unconditional load. 
		 */
		i.putExtra("com.welrano.bandams.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		
		return i;
			
	}
		
	
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	
	/**
	 * EXPANDING counts as loading here, and isSaving counts it as saving too, because an expansion
	 * can end in a save.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		
		PlaylistStatus status = readStatus(contextWrapper);
		
		return (status == PlaylistStatus.LOADING					||
				status == PlaylistStatus.EXPANDING);
	}


	static boolean isExpanding(ContextWrapper contextWrapper) {
		
		PlaylistStatus status = readStatus(contextWrapper);
		
		return (status == PlaylistStatus.EXPANDING			);
	}

	
	static boolean isSaving(ContextWrapper contextWrapper) {
		
		PlaylistStatus status = readStatus(contextWrapper);
		
		return (status == PlaylistStatus.SAVING					||
				status == PlaylistStatus.EXPANDING				);
	}

	
	/**
	 * Returns UNKNOWN when no status has been written yet; a stored name that is not a
	 * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs =
				contextWrapper.getSharedPreferences("com.welrano.bandams.Audio623881.PlaylistManager", Context.MODE_PRIVATE);
		
		if (prefs != null &&
			prefs.contains("STATUS")) {

			result = PlaylistStatus.valueOf(
				prefs.getString(
					"STATUS", 
					PlaylistStatus.UNKNOWN.name()));
		}
		
		return result;
	}


	/**
	 * Answers the prefix of this service's action names. 
	 */
	public static String getActionPrefix() {
		return "com.welrano.bandams.Audio623881.PlaylistManager.";
	}
	
		
}
