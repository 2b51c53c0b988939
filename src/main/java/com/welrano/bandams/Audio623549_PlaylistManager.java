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

/**
 * Service that loads, expands and saves playlists on a background thread and
 * reports the results through local broadcasts.
 */
public class Audio623549_PlaylistManager extends IntentService {

   /**
    * Equals prefNamespace plus "."; extras use extraPrefix, which lacks the Audio623549 segment.
    */
   private static final String actionPrefix =
    "com.welrano.bandams.Audio623549.PlaylistManager.";
   private static final String extraPrefix =
    "com.welrano.bandams.PlaylistManager.extra.";
   private static final String broadcastPrefix =
    "com.welrano.bandams.Audio623549.PlaylistManager.broadcast.";
   private static final String prefNamespace =
    "com.welrano.bandams.Audio623549.PlaylistManager";
   private static final String statusKey = "STATUS";
    
   /**
    * Static so it outlives each service instance, which IntentService stops once its queue is
    * empty.
    */
   private static Playlist currentPlaylist;   
   private volatile Playlist.PlaylistLoader loader;
   private volatile Playlist.PlaylistExpander expander;
   /**
    * Volatile because onStartCommand writes these on the main thread while onHandleIntent reads
    * them on the worker thread.
    */
   private volatile boolean cancelled;
   private LocalBroadcastManager broadcastManager;
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
        
   public Audio623549_PlaylistManager() {
      super("Audio623549_PlaylistManager");
   }

   /**
    * Load intent.
    * @param filename The playlist file to be loaded.
    * @return Load intent.
    * @param ctx Context within the application for retrieving the app executable.
    */
   static Intent createLoadIntent(Context ctx, String filename) {
      // A max age of 0 turns off the age check; the one-day default applies only when the extra is
      // absent.
      return new Intent(
       actionPrefix + "action.LOAD", null, ctx, Audio623549_PlaylistManager.class)
       .putExtra(extraPrefix + "FILENAME", filename)
       .putExtra(extraPrefix + "MAX_AGE_MILLISECS", 0L);
   }
    
   /**
    * Load playlist from file specified.
    * @param filename Filename of playlist to load.
    * @param maxAgeMillis Maximum age of the saved playlist; not checked if not
    *  positive.
    * @return The playlist loaded, <tt>null</tt> if it is too old, if loading
    * was cancelled, or if an error occurred.
    */
   private Playlist loadPlaylist(String filename, long maxAgeMillis) {
      Playlist playlist = null;
      loader = new Playlist.PlaylistLoader();
      if (loader != null){
         try {
            final long start = System.currentTimeMillis();
            loader.load(this, filename);
            // A cancelled load returns null without changing the status, so it stays LOADING; a
            // failed one is ERROR_LOADING.
            if (!loader.isCancelled() && !loader.isFailed()) {
                // Negative age, from a save time later than now, counts as stale. Example: a limit
                // of 86400000 and a save 2 h ago give age 7200000, which is fresh.
                final long age = (start - loader.timestamp);
                if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                   playlist = loader.getPlaylist(this);
                   setStatus(PlaylistStatus.FRESH);
                   // AudioService is told before the PLAYLIST_LOADED broadcast goes out.
                   AudioService.onPlaylistLoaded(playlist);
                } else {
                   setStatus(PlaylistStatus.STALE);
                }
            } else if (loader.isFailed()) {
               setStatus(PlaylistStatus.ERROR_LOADING);
            }
         } catch (FileNotFoundException fnfe) {
            // This must precede the IOException catch because FileNotFoundException is its
            // subclass.
            setStatus(PlaylistStatus.NOT_FOUND);
         } catch (IOException ioe) {
             ioe.printStackTrace();
             setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }
      return playlist;
   }
   
   static PlaylistStatus readStatus(ContextWrapper ctx) {
      PlaylistStatus status = PlaylistStatus.UNKNOWN;
      SharedPreferences sp = 
       ctx.getSharedPreferences(prefNamespace, MODE_PRIVATE);
      if (sp != null && sp.contains(statusKey)) {
         // valueOf throws IllegalArgumentException if the stored name matches no constant.
         status = PlaylistStatus.valueOf(sp.getString(
           statusKey, PlaylistStatus.UNKNOWN.name()));
      }
      return status;
   }
   
   /**
    * Prefix common to the actions and broadcasts of this service.
    * @return Prefix string.
    */
   public static String getKeyPrefix() {
       // Equals actionPrefix and begins broadcastPrefix.
       return prefNamespace + ".";
   }
   
   static void setCurrentPlaylist(Playlist playlist) {
      currentPlaylist = playlist;
   }
   
   /**
    * Save Playlist instance to file specified.
    * @param pl Playlist instance to save.
    * @param filename Filename to save playlist to.
    */
   private void savePlaylist(Playlist pl, String filename) {
      // A null playlist or a null or empty filename falls through to ERROR_SAVING plus an error
      // broadcast.
      if (pl != null && filename != null && !"".equals(filename)) {
         setStatus(PlaylistStatus.SAVING);
         loader = new Playlist.PlaylistLoader(pl);
         if (loader == null) {
            return;
         }
         try {
             loader.save(this, filename);
             // The status is stored before broadcasting, so receivers calling readStatus see
             // SAVED.
             setStatus(PlaylistStatus.SAVED);
             broadcastSaved(filename);
             return;
         } catch (IOException ioe) {
             // Falls through to the ERROR_SAVING path below.
             ioe.printStackTrace();
         }
      }  
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
   }
      
   private void setStatus(PlaylistStatus status) {
      this.status = status;
      // commit() writes synchronously, so readStatus in other components sees each change in
      // order.
      saveStatus(statusKey, status);
   }
   
   /**
    * Broadcast action PLAYLIST_SAVED.
    * @param filename The filename that saving was successful for.
    */
   private void broadcastSaved(String filename) {
      Intent intent = new Intent();
      intent.setAction(broadcastPrefix + "PLAYLIST_SAVED");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(extraPrefix + "FILENAME", filename);
      broadcastManager.sendBroadcast(intent);
   }
   
   /**
    * Stores a status code in the service's shared preferences.
    * @param key The status key in shared preferences.
    * @param value The value to put for the status key.
    */
   private void saveStatus(String key, PlaylistStatus value) {
      SharedPreferences sp = getSharedPreferences(prefNamespace, MODE_PRIVATE);
      if (sp != null) {
         SharedPreferences.Editor editor = sp.edit();
         if (editor != null) {
            editor.putString(key, value.name());
            editor.commit();
         }
      }
   }
   
   /**
    * Send broadcast with status code and either a filename or a playlist group ID 
    * or a combination of the two, when service processes an intent and an error 
    * occurs. Status codes are stored in the shared preferences (obtainable using 
    * <tt>readStatus(context)</tt>).
    * @param filename The filename.
    * @param playlistId The playlist group ID.
    */
   private void broadcastError(String filename, String playlistId) {
      Intent intent = new Intent();
      intent.setAction(broadcastPrefix + "ERROR");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      // The error status comes from the field, so callers set it before calling this.
      intent.putExtra(extraPrefix + "STATUS", this.status.name());
      if (filename != null) {
         intent.putExtra(extraPrefix + "FILENAME", filename);
      }
      if (playlistId != null) {
         intent.putExtra(extraPrefix + "PLAYLIST_ID", playlistId);
      }
      broadcastManager.sendBroadcast(intent);
   }
   
   /**
    * Returns the playlist currently in memory within the service, if available.
    * @return The current playlist in memory within the service, or <tt>null</tt>
    *  if none is available.
    */
   static Playlist getCurrentPlaylist() {
      return currentPlaylist;
   }
   
   /**
    * Returns whether the service is expanding a playlist group (collection of 
    * playlists).
    * @param contextW Context within the application for reading the status.
    */
   static boolean isExpanding(ContextWrapper contextW) {
      return readStatus(contextW) == PlaylistStatus.EXPANDING;
   }
   
   /**
    * Returns whether the service is currently busy loading or expanding a 
    * playlist.
    * @param contextW Context within the application for reading the status.
    */
   static boolean isBusyLoading(ContextWrapper contextW) {
      final PlaylistStatus status = readStatus(contextW);
      return status == PlaylistStatus.LOADING || status == 
       PlaylistStatus.EXPANDING;
   }
   
   /**
    * Returns whether the service is currently busy saving or expanding a 
    * playlist. Does not return <tt>true</tt> if busy loading.
    * @param contextW Context within the application for reading the status.
    */
   static boolean isBusySaving(ContextWrapper contextW) {
      final PlaylistStatus status = readStatus(contextW);
      return status == PlaylistStatus.SAVING || status == 
       PlaylistStatus.EXPANDING;
   }

   @Override
   public void onCreate() {
      super.onCreate();
      broadcastManager = LocalBroadcastManager.getInstance(this);
   }
   
   @Override
   public void onDestroy() {
      // While SAVING, the loader is left running; otherwise an active load or save is marked
      // cancelled.
      if (status != PlaylistStatus.SAVING) {
         if (loader != null) {
            if (loader.isPending() || loader.isRunning()) {
               loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
         }
      }
      if (expander != null) {
         if (expander.isRunning() || expander.isPending()) {
            expander.cancel();
         }
      }
      super.onDestroy();
   }

   /**
    * Handles LOAD, EXPAND and SAVE requests on the worker thread.
    */
   @Override
   protected void onHandleIntent(Intent intent) {
      if (intent == null) {
          return;
      }
      final String action = intent.getAction();
      if ((actionPrefix + "action.LOAD").equals(action)) {
         setStatus(PlaylistStatus.LOADING);
         Playlist pl = null;
         final String filename = intent.getStringExtra(extraPrefix + "FILENAME");
         // Default maximum age is one day.
         final long maxAgeMillis = intent.getLongExtra(extraPrefix + 
          "MAX_AGE_MILLISECS", 86400000L);
         if (filename != null && !"".equals(filename)) {
            pl = loadPlaylist(filename, maxAgeMillis);
            // Any one of these signals turns the result into CANCELLED_LOADING, even when a
            // playlist was read. An expander left from an earlier EXPAND also counts.
            if (!cancelled && (loader == null || !loader.isCancelled()) && (expander 
             == null || !expander.isCancelled())) {
               if (pl != null) {
                  Intent intent1 = new Intent();
                  intent1.setAction(broadcastPrefix + "PLAYLIST_LOADED");
                  intent1.addCategory(Intent.CATEGORY_DEFAULT);
                  // currentPlaylist is replaced only on a successful load.
                  currentPlaylist = pl;
                  intent1.putExtra(extraPrefix + "FILENAME", filename);
                  intent1.putExtra(extraPrefix + "PLAYLIST_ID", pl.id);
                  broadcastManager.sendBroadcast(intent1);
               } else {
                  Intent intent1 = new Intent();
                  intent1.setAction(broadcastPrefix + "PLAYLIST_NOT_LOADED");
                  intent1.addCategory(Intent.CATEGORY_DEFAULT);
                  // Here the status is STALE, NOT_FOUND, ERROR_LOADING, or LOADING after a
                  // cancelled read.
                  intent1.putExtra(extraPrefix + "STATUS", this.status.name());
                  intent1.putExtra(extraPrefix + "FILENAME", filename);
                  broadcastManager.sendBroadcast(intent1);
               }
            } else {
               setStatus(PlaylistStatus.CANCELLED_LOADING);
               broadcastError(filename, null);
            }
         } else {
        	 setStatus(PlaylistStatus.ERROR_LOADING);
        	 broadcastError(filename, null);
         }
      } else if ((actionPrefix + "action.EXPAND").equals(action)) {
         setStatus(PlaylistStatus.EXPANDING);
         final Playlist pl = currentPlaylist;
         if (pl == null) {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, null);
            return;
         }
         final String playlistId = pl.id;
         Playlist newPl = null;
         final int resIdFiles = intent.getIntExtra(extraPrefix + 
          "FILES_RES_ID", 0);
         final int resIdTitles = intent.getIntExtra(extraPrefix + 
          "TITLES_RES_ID", 0);
         final int resIdDescriptions = intent.getIntExtra(extraPrefix + 
          "DESCRIPTIONS_RES_ID", 0);
         final int resIdTrackTypes = intent.getIntExtra(extraPrefix + 
          "TRACK_TYPES_RES_ID", 0);         
         final String filename = intent.getStringExtra(extraPrefix + "FILENAME");
         // Only an empty filename disables saving; a null one still reaches savePlaylist, which
         // reports ERROR_SAVING.
         final boolean saveAfterExpanding = "".equals(filename) ? false : 
          intent.getBooleanExtra(extraPrefix + "SAVE_AFTER_EXPANDING", false);
         if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, pl.id);
            return;
         } else if (pl != null) {
            Resources res = getResources();
            if (res != null) {
               expander = new Playlist.PlaylistExpander(pl.id, pl.name);
               if (expander != null) {
                  // Missing resource-id extras default to 0, and getStringArray throws
                  // Resources.NotFoundException for an unknown id.
                  final String[] filespecsArr = res.getStringArray(resIdFiles);
                  final String[] titlesArr = res.getStringArray(resIdTitles);
                  final String[] descriptionsArr = res.getStringArray(resIdDescriptions);
                  final String[] trackTypesArr = res.getStringArray(resIdTrackTypes);
                  // Copies the playback state so the expanded playlist keeps its order, repeat
                  // mode and position.
                  expander.playbackOrder = pl.playbackOrder;
                  expander.repeatMode = pl.repeatMode;
                  expander.currentIndex = pl.getCurrentIndex();
                  expander.currentPosition = pl.currentPosition;
                  newPl = expander.addTracks(filespecsArr, titlesArr, descriptionsArr, 
                   trackTypesArr).build();
               }
            }
         }
         // If cancelled, stop and return.
         if (expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            return;
         }

         if (newPl != null) {
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService receives the expanded playlist; currentPlaylist switches to newPl just
            // after.
            AudioService.onPlaylistExpanded(newPl);
            if (newPl != null) {
               Intent intent1 = new Intent();
               intent1.setAction(broadcastPrefix + "PLAYLIST_EXPANDED");
               intent1.addCategory(Intent.CATEGORY_DEFAULT);
               currentPlaylist = newPl;
               intent1.putExtra(extraPrefix + "PLAYLIST_ID", newPl.id);
               broadcastManager.sendBroadcast(intent1);
            }
            // Runs after the EXPANDED broadcast; the status then moves to SAVED or ERROR_SAVING.
            if (saveAfterExpanding) {
               savePlaylist(newPl, filename);
            }
         } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
         }
      } else if ((actionPrefix + "action.SAVE").equals(action)) {
    	  setStatus(PlaylistStatus.SAVING);
    	  Playlist p = currentPlaylist;
    	  String filename = intent.getStringExtra(extraPrefix + "FILENAME");
    	  // A null currentPlaylist ends in ERROR_SAVING.
    	  savePlaylist(p, filename);
      } else if ((actionPrefix + "action.CANCEL").equals(action)) {
    	  // Handled in onStartCommand.
      }
   }

   /**
    * Marks the service as cancelled and stops running work when a CANCEL
    * intent arrives, before it is queued behind any <tt>LOAD</tt>,
    * <tt>EXPAND</tt>, or <tt>SAVE</tt> request.
    */
   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      if (intent != null) {
         final String action = intent.getAction();
         if ((actionPrefix + "action.CANCEL").equals(action)) {          
            cancelled = true;
            if (loader != null) {
               loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (expander != null) {
               expander.cancel();
            }
            // stopSelf leads to onDestroy, which cancels the loader and expander again unless the
            // status is SAVING.
            stopSelf();
         }
      }
      // The CANCEL intent is still queued; onHandleIntent then does nothing with it.
      return super.onStartCommand(intent, flags, startId);
   }

}
