/*
 * Runs as an Android service that holds the current audio cache map, a static registry of maps
 * keyed by cache file name, and the intent traffic with the downloader, saver, loader and updater
 * services. Public methods and onStartCommand start work by launching those services. Their
 * results come back as local broadcasts on four receivers, which update item status in
 * currentCache and relay AudioCache broadcasts to the rest of the app. Each started download
 * raises foregroundCount and posts the download notification; download ends lower it, and at zero
 * the service saves a changed cache and leaves the foreground. savingFilename and loadingFilename
 * track the save and load in progress, so only results for that file are acted on.
 */
package com.welrano.bandams;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Its exposed methods read and change currentCache, and return false, an empty string or
 * CacheItem.empty() once onDestroy has set it to null.
 */
public class AudioCacheService extends Service implements AudioCacheListener
{
	/**
	 * Handles FileDownloader broadcasts. An event belongs here when its AUDIO_CACHE_FILENAME extra
	 * matches currentFilename, which queueDownload sent with the request, or when the current map
	 * holds its url. Other events are dropped, except DOWNLOADED, which forwards results for other
	 * cache files to AudioCacheUpdater.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			String filename = intent.getStringExtra("com.welrano.bandams.extra.AUDIO_CACHE_FILENAME");
			// A missing file name extra makes this false, so such an event then counts only if
			// containsItem finds its url.
			boolean isCurrentFilename = (filename != null && filename.equals(currentFilename));
			
			if ("com.welrano.bandams.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				String url = intent.getStringExtra("com.welrano.bandams.extra.FROM_URI");
				if (url != null && url.length() > 0 && (isCurrentFilename || currentCache.containsItem(url)))
				{
					String path = intent.getStringExtra("com.welrano.bandams.extra.TO_PATH");
					currentCache.setItemStatus(url, CacheItem.CacheState.DOWNLOADING);

					// The url is tracked even if this instance never queued it, so its end is
					// later counted against foregroundCount; adding a url already in the set has
					// no effect.
					addPendingDownload(url);
					
					Intent intent2 = new Intent();
					intent2.setAction("com.welrano.bandams.AudioCache.broadcast.DOWNLOADING");
					intent2.addCategory(Intent.CATEGORY_DEFAULT);
					intent2.putExtra("com.welrano.bandams.extra.FROM_URI", url);
					intent2.putExtra("com.welrano.bandams.extra.TO_PATH", path);
					localBroadcastManager.sendBroadcast(intent2);
				}
			}
			if ("com.welrano.bandams.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				String url = intent.getStringExtra("com.welrano.bandams.extra.FROM_URI");
				if (url != null && url.length() > 0)
				{	
					if (isCurrentFilename || currentCache.containsItem(url))
					{
						String path = intent.getStringExtra("com.welrano.bandams.extra.TO_PATH");
						currentCache.setItemFlag(url, true);
						currentCache.setItemStatus(url, CacheItem.CacheState.DOWNLOADED);
						
						// The autoplay PendingIntent travels with the download and comes back in
						// this broadcast; one that was cancelled is ignored.
						if (intent.getBooleanExtra("com.welrano.bandams.extra.AUTOPLAY", false) == true)
						{
							PendingIntent autoplayIntent = intent.getParcelableExtra("com.welrano.bandams.extra.AUTOPLAY_INTENT");
							if (autoplayIntent != null) try {autoplayIntent.send();} catch (PendingIntent.CanceledException e) {}
						}
						
						// Read before the url leaves pendingDownloads below, because isPending
						// would be false after that and the foreground count would not drop for
						// this download.
						boolean wasForegroundRequested = (isCurrentFilename || isPending(url));
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(url);
							// An emptied set is dropped, so null means nothing is pending;
							// addPendingDownload makes a new one when needed.
							if (pendingDownloads.isEmpty()) pendingDownloads = null;
						}

						broadcastDownloaded(url, path);
						if (wasForegroundRequested)
						{
							// Example: two queued downloads give foregroundCount 2; the first end
							// lowers it to 1 and the notification stays; the second reaches 0,
							// which saves a changed cache and removes the notification through
							// stopForeground(true).
							foregroundCount--;
							if (foregroundCount <= 0)
							{
								// The clamp matters because ends can outnumber counted starts,
								// since isCurrentFilename alone makes an end count. Without it, a
								// count of -1 followed by two queued downloads would give 1, and
								// the first end would leave the foreground while the second still
								// runs.
								foregroundCount = 0;
								
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
					
					// Runs for any download not started under currentFilename, even when the block
					// above has already updated the current map for the same url.
					if (isCurrentFilename == false)
					{
						// The item is in a cache DB on disk, so notify AudioCacheUpdater to set its status.
						String path = intent.getStringExtra("com.welrano.bandams.extra.TO_PATH");
						// A result with no cache file name, url or target path is not forwarded;
						// only the current map, when it held the url, records it.
						if (filename != null && !filename.isEmpty() && url != null && !url.isEmpty() && path != null && !path.isEmpty())
						{
							Intent intent2 = new Intent("com.welrano.bandams.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
							// Copying every extra first carries AUTOPLAY and AUTOPLAY_INTENT along
							// with the request, and the SAVED handler of AudioCacheUpdaterReceiver
							// checks for those same extras; the puts after it add the names under
							// KEY and PATH.
							if (intent != null) intent2.putExtras(intent.getExtras());
							intent2.putExtra("com.welrano.bandams.extra.AUDIO_CACHE_FILENAME", filename);
							intent2.putExtra("com.welrano.bandams.extra.KEY", url);
							intent2.putExtra("com.welrano.bandams.extra.PATH", path);

							// ContextCompat.startForegroundService falls back to startService
							// before Android O.
							ContextCompat.startForegroundService(AudioCacheService.this, intent2);
						}
					}
				}
			}
			else if ("com.welrano.bandams.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String url = intent.getStringExtra("com.welrano.bandams.extra.FROM_URI");
				if (url != null && url.length() > 0 && (isCurrentFilename || currentCache.containsItem(url)))
				{
					// Missing extras give 0, and setProgress(0, 0, false) shows no progress bar.
					long bytes = intent.getLongExtra("com.welrano.bandams.extra.PROGRESS_BYTES", 0);
					long total = intent.getLongExtra("com.welrano.bandams.extra.TOTAL_BYTES", 0);
					
					String text = "", path = intent.getStringExtra("com.welrano.bandams.extra.TO_PATH");
					if (path != null)
					{
						text = path;
						
						// Keeps only the last path segment, trying '/' before '\': "/music/a.mp3"
						// gives "a.mp3", "dir\b.mp3" gives "b.mp3", and a path with neither
						// separator is shown whole.
						int i = text.lastIndexOf('/');
						if (i < 0) i = text.lastIndexOf('\\');
						if (i >= 0) text = text.substring(i + 1);
					}
					
					// This changes the shared builder, so the text stays on it until queueDownload
					// clears it. The id is the one startForeground used, so the foreground
					// notification is replaced rather than joined by a second one.
					Notification notification = getNotificationBuilder()
						.setContentText(text)
						.setProgress((int)total, (int)bytes, false)
						.build();
					
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
			}
			else if ("com.welrano.bandams.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String url = intent.getStringExtra("com.welrano.bandams.extra.FROM_URI");
				if (url != null && url.length() > 0 && (isCurrentFilename || currentCache.containsItem(url)))
				{
					currentCache.setItemStatus(url, CacheItem.CacheState.CANCELLED);
					// Same rule as DOWNLOADED: the count drops only for a download of the current
					// file or one still pending.
					if (isCurrentFilename || isPending(url))
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(url);
							if (pendingDownloads.isEmpty()) pendingDownloads = null;
						}

						foregroundCount--;
						if (foregroundCount <= 0)
						{
							foregroundCount = 0;
							
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
			else if ("com.welrano.bandams.FileDownloader.broadcast.ERROR".equals(action))
			{
				String url = intent.getStringExtra("com.welrano.bandams.extra.FROM_URI");
				if (url != null && url.length() > 0 && (isCurrentFilename || currentCache.containsItem(url)))
				{
					currentCache.setItemStatus(url, CacheItem.CacheState.ERROR);
					
					// A message from the downloader is relayed in the FILE extra; without one,
					// broadcastError sends an empty FILE.
					String errorMessage = intent.getStringExtra("com.welrano.bandams.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0)
					{
						Intent intent2 = new Intent();
						intent2.setAction("com.welrano.bandams.AudioCache.broadcast.ERROR");
						intent2.addCategory(Intent.CATEGORY_DEFAULT);
						intent2.putExtra("com.welrano.bandams.extra.FILE", errorMessage);
						localBroadcastManager.sendBroadcast(intent2);
					}
					else broadcastError();

					if (isCurrentFilename || isPending(url))
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(url);
							if (pendingDownloads.isEmpty()) pendingDownloads = null;
						}
						
						foregroundCount--;
						if (foregroundCount <= 0)
						{
							foregroundCount = 0;
							
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Handles saver results. Only the save named by savingFilename is acted on. Each outcome
	 * clears savingFilename, which lets startSaving run again for that file, and then loads
	 * nextFilename if one is queued.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.welrano.bandams.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				String filename = intent.getStringExtra("com.welrano.bandams.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename))
				{
					// Marking the time the save started makes hasChangedSinceSave false until the
					// next status change, and keeps a change made while it ran unsaved.
					lastSaveTime = saveStartTime;
					
					Intent intent2 = new Intent();
					intent2.setAction("com.welrano.bandams.AudioCache.broadcast.SAVED");
					intent2.addCategory(Intent.CATEGORY_DEFAULT);
					intent2.putExtra("com.welrano.bandams.extra.FILENAME", filename);
					localBroadcastManager.sendBroadcast(intent2);
					
					savingFilename = "";
					
					// loadCache clears nextFilename itself when it starts that load; the
					// assignment after it also covers a load skipped because that file was already
					// loading.
					if (nextFilename != null && nextFilename.length() > 0)
					{
						loadCache(nextFilename);
						nextFilename = "";
					}
				}
			}
			else if ("com.welrano.bandams.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				String filename = intent.getStringExtra("com.welrano.bandams.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename))
				{
					// A cancelled save leaves lastSaveTime as it was, so hasChangedSinceSave stays
					// true and the next saveIfChanged tries again.
					broadcastCancelled(filename);
					savingFilename = "";

					if (nextFilename != null && nextFilename.length() > 0)
					{
						loadCache(nextFilename);
						nextFilename = "";
					}
				}
			}
			else if ("com.welrano.bandams.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				String filename = intent.getStringExtra("com.welrano.bandams.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename))
				{
					// As with a cancel, lastSaveTime is not moved and the changes stay due for
					// saving.
					broadcastError();
					savingFilename = "";

					if (nextFilename != null && nextFilename.length() > 0)
					{
						loadCache(nextFilename);
						nextFilename = "";
					}
				}
			}
		}
	}
	
	/**
	 * Handles loader results. A plain load is applied only while its file is still
	 * currentFilename, so a load overtaken by another selectCache leaves the current map alone. A
	 * load from mergeAndDeleteCache is recognised by its MERGE_AND_DELETE extra rather than by
	 * loadingFilename, which that method never sets.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.welrano.bandams.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				String filename = intent.getStringExtra("com.welrano.bandams.extra.FILENAME");
				if (filename != null && filename.length() > 0)
				{
					if (intent.getBooleanExtra("com.welrano.bandams.extra.MERGE_AND_DELETE", false) == true)
					{
						boolean merged = false;
						
						// Merge the loaded map with the current map and delete it from storage.
						if (filename != null && filename.length() > 0 && !filename.equals(currentFilename))
						{
							// Uses the map registered under that name; when there is none, nothing
							// is merged, deleted or broadcast.
							AudioCacheMap map = findCache(filename);
							if (map != null)
							{
								// Merge the current cache into the loaded one and make it current.
								if (map != null)
								{
									map.deleteCallback = deleteCallback;
									map.statusListener = cacheListener;
									// The loaded map is the target of mergeFrom and the current
									// map its source, so the loaded map then becomes currentCache.
									if (map != currentCache && currentCache != null) map.mergeFrom(currentCache);
									currentCache = map;
									
									// The merged map takes over the current file's registry entry;
									// with no current file name, registerCache ignores the call.
									registerCache(currentFilename, currentCache);
								}

								// Delete file from storage.
								File file = getFileStreamPath(filename);
								String path = file.getAbsolutePath();
								if (file.exists())
								{
									// The result of the deletion is ignored.
									new FileDeleteTask((success) -> {}).execute(path);
								}
								
								// From now on mergeAndDeleteCache skips this file, even if the
								// delete task fails.
								markNotFound(AudioCacheService.this, filename);
								
								if (filename != null && filename.length() > 0)
								{
									// The merged file's own entry is removed, so findCache and
									// findCachedFile no longer find a map under that name.
									if (cachesByName != null) cachesByName.remove(filename);
								}
								
								merged = true;
							}
						}

						if (merged) 
						{
							// Counts as a change, so the next saveIfChanged writes the merged
							// items under currentFilename.
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
						}
					}
					else if (filename.equals(currentFilename))
					{
						// loadingFilename still names this file here, so if no map is registered
						// under it, the loadCache call inside switchCache is skipped instead of
						// loading the file again; it is cleared only afterwards.
						switchCache(filename, true);

						if (filename.equals(nextFilename)) nextFilename = "";
						
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(filename);
						
						loadingFilename = "";
					}
					// Another file stays registered for a later selectCache; its load has ended.
					else if (filename.equals(loadingFilename)) loadingFilename = "";
				}
			}
			else if ("com.welrano.bandams.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				String filename = intent.getStringExtra("com.welrano.bandams.extra.FILENAME");
				if (filename != null && filename.equals(loadingFilename))
				{
					broadcastCancelled(filename);
					loadingFilename = "";
				}
			}
			else if ("com.welrano.bandams.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
			{
				String filename = intent.getStringExtra("com.welrano.bandams.extra.FILENAME");
				// A file missing during a merge is recorded so it is not requested again; nothing
				// is broadcast for it.
				if (intent.getBooleanExtra("com.welrano.bandams.extra.MERGE_AND_DELETE", false) == true) markNotFound(AudioCacheService.this, filename);
				else if (filename != null && filename.equals(loadingFilename))
				{
					broadcastError();
					loadingFilename = "";
				}
			}
			else if ("com.welrano.bandams.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				String filename = intent.getStringExtra("com.welrano.bandams.extra.FILENAME");
				// A failed merge is dropped without a broadcast; only a plain load of
				// loadingFilename reports the error and ends the load.
				if (intent.getBooleanExtra("com.welrano.bandams.extra.MERGE_AND_DELETE", false) == false)
				{
					if (filename != null && filename.equals(loadingFilename))
					{
						broadcastError();
						loadingFilename = "";
					}
				}
			}
		}
	}
	
	/**
	 * Handles AudioCacheUpdater results for downloads that finished under another cache file,
	 * keyed by the url in KEY. For a url still pending, each outcome ends that download's share of
	 * foregroundCount, in the same way as FileDownloaderReceiver.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if ("com.welrano.bandams.AudioCacheUpdater.broadcast.SAVED".equals(action))
			{
				String url = intent.getStringExtra("com.welrano.bandams.extra.KEY");
				if (url == null || url.length() == 0) return;
				
				String path = intent.getStringExtra("com.welrano.bandams.extra.PATH");
				
				if (intent.getBooleanExtra("com.welrano.bandams.extra.AUTOPLAY", false) == true)
				{
					PendingIntent autoplayIntent = intent.getParcelableExtra("com.welrano.bandams.extra.AUTOPLAY_INTENT");
					if (autoplayIntent != null) try {autoplayIntent.send();} catch (PendingIntent.CanceledException e) {}
				}
				
				// A url already removed from pendingDownloads, for example by the DOWNLOADED
				// handler when the current map also held it, gets only the DOWNLOADED relay.
				if (isPending(url))
				{
					if (AudioCacheService.this.pendingDownloads != null)
					{
						AudioCacheService.this.pendingDownloads.remove(url);
						if (AudioCacheService.this.pendingDownloads.isEmpty()) AudioCacheService.this.pendingDownloads = null;
					}

					broadcastDownloaded(url, path);

					AudioCacheService.this.foregroundCount--;
					if (AudioCacheService.this.foregroundCount <= 0)
					{
						AudioCacheService.this.foregroundCount = 0;
						
						saveIfChanged();
						stopForeground(true);
					}
				}
				else broadcastDownloaded(url, path);
			}
			else if ("com.welrano.bandams.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
			{
				String url = intent.getStringExtra("com.welrano.bandams.extra.KEY");
				if (url != null && url.length() > 0)
				{
					if (isPending(url))
					{
						if (AudioCacheService.this.pendingDownloads != null)
						{
							AudioCacheService.this.pendingDownloads.remove(url);
							if (AudioCacheService.this.pendingDownloads.isEmpty()) AudioCacheService.this.pendingDownloads = null;
						}

						AudioCacheService.this.foregroundCount--;
						if (AudioCacheService.this.foregroundCount <= 0)
						{
							AudioCacheService.this.foregroundCount = 0;
							
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
			else if ("com.welrano.bandams.AudioCacheUpdater.broadcast.ERROR".equals(action))
			{
				String url = intent.getStringExtra("com.welrano.bandams.extra.KEY");
				if (url != null && url.length() > 0)
				{
					if (isPending(url))
					{
						if (AudioCacheService.this.pendingDownloads != null)
						{
							AudioCacheService.this.pendingDownloads.remove(url);
							if (AudioCacheService.this.pendingDownloads.isEmpty()) AudioCacheService.this.pendingDownloads = null;
						}
						
						AudioCacheService.this.foregroundCount--;
						if (AudioCacheService.this.foregroundCount <= 0)
						{
							AudioCacheService.this.foregroundCount = 0;
							
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Given to each map this service makes current, so a map's delete results become DELETED or
	 * ERROR broadcasts. It captures this service, which is why onDestroy detaches it from the
	 * registered maps.
	 */
	private AudioCacheMap.DeleteCallback				deleteCallback = (url, path, success) -> 
	{
		if (success) broadcastDeleted(url, path);
		else broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, path));
	};
	
	/**
	 * Static, so it outlives each service instance and is shared by the static findCache and
	 * findCachedFile. It stays null until the first registration, and as a ConcurrentHashMap it
	 * accepts no null keys or values.
	 */
	private static Map<String, AudioCacheMap>			cachesByName;
	
	LocalBroadcastManager								localBroadcastManager;
	
	private FileDownloaderReceiver						downloaderReceiver;
	private AudioCacheSaverReceiver						saverReceiver;
	private AudioCacheLoaderReceiver					loaderReceiver;
	private AudioCacheUpdaterReceiver					updaterReceiver;
	
	/**
	 * Set by status changes, loads and merges; compared with lastSaveTime to decide whether a save
	 * is due.
	 */
	private long										lastChangeTime;
	/**
	 * Takes saveStartTime when a save ends with SAVED.
	 */
	private long										lastSaveTime;
	private long										saveStartTime;
	/**
	 * Names of the save and load in progress, empty when none; results for other names are
	 * ignored, and a second start for the same name is skipped.
	 */
	private String										savingFilename;
	private String										loadingFilename;
	
	private String										currentFilename = "";
	/**
	 * Loaded as soon as the running save ends; empty means nothing is queued.
	 */
	private String										nextFilename = "";
	
	/**
	 * Urls whose downloads are tracked until they end; null rather than empty when there are none.
	 */
	private Set<String>									pendingDownloads;
	/**
	 * Downloads started and not yet ended; startForeground is called at each start, and
	 * stopForeground when the count falls back to 0.
	 */
	private int											foregroundCount;
	
	private NotificationManager							notificationManager;
	private NotificationCompat.Builder					notificationBuilder;

	/**
	 * Instance fields are initialized in textual order: deleteCallback above is already set here,
	 * but cacheListener below is still null, which is why onCreate attaches the listener.
	 */
	private AudioCacheMap								currentCache = new AudioCacheMap(1024, deleteCallback);
	private AudioCacheListener.StatusListener			statusListener;
	
	/**
	 * Attached to each map made current. Each status change sets lastChangeTime, which makes
	 * hasChangedSinceSave true, relays STATUS_CHANGE with the enum name of the state, and then
	 * forwards the change to statusListener when one is set.
	 */
	private AudioCacheListener.StatusListener			cacheListener = new AudioCacheListener.StatusListener()
	{
		@Override
		public final void onStatusChanged(String url, CacheItem.CacheState status)
		{
			lastChangeTime = System.currentTimeMillis();
			
			Intent intent = new Intent();
			intent.setAction("com.welrano.bandams.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.welrano.bandams.extra.STATUS", status.name());
			intent.putExtra("com.welrano.bandams.extra.FILE", url);
			localBroadcastManager.sendBroadcast(intent);

			if (statusListener != null) statusListener.onStatusChanged(url, status);
		}
	};
	
	// Overridden methods -------------

	@Override
	public IBinder onBind(Intent intent)
	{
		return new ServiceBinder<>(this);
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		
		notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		
		// Notification channels exist from Android O on; the id matches the one
		// getNotificationBuilder uses. Low importance and no lights, vibration, badge or
		// lock-screen display keep download progress quiet.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
		{
			NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			
			notificationManager.createNotificationChannel(channel);
		}

		// A null map or the shared emptyMap is replaced, so status changes land in a map of this
		// instance's own.
		if (currentCache == null || currentCache == AudioCacheMap.emptyMap) currentCache = new AudioCacheMap(1024, deleteCallback);
		currentCache.statusListener = cacheListener;
		
		// Each receiver is registered once; onDestroy unregisters and clears them. An intent
		// carrying a category matches only filters that list it, which is why each filter lists
		// CATEGORY_DEFAULT.
		if (downloaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.welrano.bandams.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.welrano.bandams.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.welrano.bandams.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.welrano.bandams.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.welrano.bandams.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) localBroadcastManager.registerReceiver(downloaderReceiver, filter);
		}
		
		if (saverReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.welrano.bandams.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.welrano.bandams.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.welrano.bandams.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null)
			{
				localBroadcastManager.registerReceiver(saverReceiver, filter);
				savingFilename = "";
			}
		}

		if (loaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.welrano.bandams.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.welrano.bandams.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.welrano.bandams.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.welrano.bandams.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null)
			{
				localBroadcastManager.registerReceiver(loaderReceiver, filter);
				loadingFilename = "";
			}
		}

		if (updaterReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.welrano.bandams.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.welrano.bandams.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.welrano.bandams.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) localBroadcastManager.registerReceiver(updaterReceiver, filter);
		}
	}
	
	@Override
	public void onDestroy()
	{
		// Receivers are removed first, so no result is handled while the instance is torn down.
		if (downloaderReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if (saverReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			// Cleared before saveIfChanged below, so a save still running for currentFilename does
			// not block the last save; that save's own result is no longer received.
			savingFilename = "";
		}

		if (loaderReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
		}

		if (updaterReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		
		// Save to disk if changed
		saveIfChanged();
		
		// Free resources
		if (cachesByName != null)
		{
			// Maps switched away from stay registered as well.
			for (AudioCacheMap map : cachesByName.values())
			{
				// Only this instance's listener and callback are removed; the maps stay registered
				// for later use.
				if (map.statusListener == cacheListener) map.statusListener = null;
				if (map.deleteCallback == deleteCallback) map.deleteCallback = null;
			}
		}
		if (currentCache != null)
		{
			currentCache.statusListener = null;
			currentCache.deleteCallback = null;
		}
		// From here on, the delegating methods return their empty defaults.
		currentCache = null;

		super.onDestroy();
	}
	
	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String action = intent.getAction();
		
		if (action.equals("com.welrano.bandams.AudioCache.action.START"))
		{
		    // Nothing to do, the service is initialized in onCreate().
		}		
		else if (action.equals("com.welrano.bandams.AudioCache.action.SAVE_CACHE"))
		{
			String filename = intent.getStringExtra("com.welrano.bandams.extra.FILENAME");
			// Without a name the current file is used; if that is empty too, startSaving receives
			// an empty name and does nothing.
			if (filename == null || filename.length() == 0)
			{
				if (currentFilename != null && currentFilename.length() > 0) filename = currentFilename;
			}
			
			boolean onlyIfChanged = intent.getBooleanExtra("com.welrano.bandams.extra.ONLY_IF_CHANGED", false);
			// With ONLY_IF_CHANGED the save runs only when a change is newer than the last
			// completed save.
			if (onlyIfChanged == false || hasChangedSinceSave() == true) saveCache(filename);
		}
		else if (action.equals("com.welrano.bandams.AudioCache.action.LOAD_CACHE"))
		{
			String filename = intent.getStringExtra("com.welrano.bandams.extra.FILENAME");
			if (filename == null || filename.length() == 0)
			{
				if (currentFilename != null && currentFilename.length() > 0) filename = currentFilename;
			}
			loadCache(filename);
		}
		else if (action.equals("com.welrano.bandams.AudioCache.action.SET_ITEM"))
		{
			;
		}
		else if (action.equals("com.welrano.bandams.AudioCache.action.DOWNLOAD"))
		{
			// The result of queueDownload is dropped; callers learn the outcome from the
			// AudioCache broadcasts.
			queueDownload(
				intent.getStringExtra("com.welrano.bandams.extra.FROM_URI"),
				intent.getBooleanExtra("com.welrano.bandams.extra.OVERWRITE", false),
				intent.getBooleanExtra("com.welrano.bandams.extra.AUTOPLAY", false),
				(PendingIntent)intent.getParcelableExtra("com.welrano.bandams.extra.AUTOPLAY_INTENT")
			);
		}
		else if (action.equals("com.welrano.bandams.AudioCache.action.DELETE"))
		{
			deleteItem(intent.getStringExtra("com.welrano.bandams.extra.FROM_URI"));
		}
		
		// Don't recreate the service after it has been killed.
		return START_NOT_STICKY;
	}
	
	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
	}
	
	@Override
	public boolean onUnbind(Intent intent)
	{
		// Returning true makes the system call onRebind when clients bind again after all of them
		// had unbound.
		return true;
	}
	
	// Business methods ---------------

	static int getMaxCacheSize() {return 1024;}
	
	/**
	 * A null map removes the entry instead of putting it, because ConcurrentHashMap rejects null
	 * values; a null or empty name is ignored, and put replaces any map already registered under
	 * the name.
	 */
	public static void registerCache(String filename, AudioCacheMap map)
	{
		if (filename != null && filename.length() > 0)
		{
			if (cachesByName == null) cachesByName = new ConcurrentHashMap<String, AudioCacheMap>();
			if (cachesByName != null)
			{
				if (map != null) cachesByName.put(filename, map);
				else cachesByName.remove(filename);
			}
		}
	}
	
	public static AudioCacheMap findCache(String filename)
	{
		return (filename != null && filename.length() > 0 && cachesByName != null ? cachesByName.get(filename) : null);
	}

	/**
	 * Built once and shared, so text and progress set by one caller stay on it, and each user sets
	 * the text it needs.
	 */
	private NotificationCompat.Builder getNotificationBuilder()
	{
		if (notificationBuilder == null) notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
			.setContentTitle(getString(R.string.status_downloading))
			.setCategory(Notification.CATEGORY_SERVICE)
			.setSmallIcon(android.R.drawable.stat_sys_download)
			.setTicker("")
			.setOnlyAlertOnce(true)
			.setOngoing(true)
			.setShowWhen(false);
		
		return notificationBuilder;
	}
	
	/**
	 * Each call must pair with one decrement when the download ends; posting under the same id
	 * updates the foreground notification already shown.
	 */
	private void showForegroundNotification(Notification notification)
	{
		foregroundCount++;
		startForeground(R.id.audio_download_notification, notification);
	}
	
	/**
	 * Kept in the service's private preferences under a key made from a fixed prefix and the file
	 * name; apply writes in the background.
	 */
	private static void markNotFound(Context context, String filename)
	{
		if (filename != null && filename.length() > 0)
		{
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putBoolean("notfound_" + filename, true);
				    editor.apply();
				}
			}
		}
	}

	private static boolean isNotFound(Context context, String filename)
	{
		boolean retVal = false;
		
		if (filename != null && filename.length() > 0)
		{
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (prefs != null) retVal = prefs.getBoolean("notfound_" + filename, false);
		}
		
		return retVal;
	}
	
	/**
	 * Example: a change at 5000 ms after a save that began at 4000 ms gives 5000 > 4000, so a save
	 * is due; equal times count as saved.
	 */
	private boolean hasChangedSinceSave()
	{
		return (lastChangeTime > lastSaveTime);
	}

	/**
	 * Saves the current map under currentFilename; nothing starts if that name is empty or that
	 * file is already being saved.
	 */
	private void saveIfChanged()
	{
		if (hasChangedSinceSave() == true)
		{
			System.currentTimeMillis();
			
			startSaving(currentFilename, currentCache);
		}
	}

	public final String getCacheDirectory()
	{
		return (currentCache != null ? currentCache.getCacheDirectory() : "");
	}
	
	public final String getCacheFilePath(String fileName)
	{
		return new File(getCacheDirectory(), fileName).getPath();
	}
	
	/**
	 * The downloaded file of a url in any registered cache, or null, so that AudioService can
	 * play it instead of streaming it.
	 */
	static String findCachedFile(String url)
	{
		if (cachesByName != null && url != null)
		{
			// ConcurrentHashMap iteration has no fixed order, so when several maps hold the url,
			// the path from any of them may be returned. The file must exist, because a map can
			// still list an item whose file is gone.
			for (AudioCacheMap map : cachesByName.values())
			{
				if (map.isItemCached(url) && new File(map.getItemPath(url)).exists()) return map.getItemPath(url);
			}
		}
		return null;
	}
	
	private void saveCache(String filename)
	{
		startSaving(filename, currentCache);
	}

	private void startSaving(String filename, AudioCacheMap map)
	{
		// Example: two SAVE_CACHE requests for one file in a row start a single save; changes made
		// meanwhile stay newer than saveStartTime, so a later saveIfChanged catches them.
		if (filename != null && filename.length() > 0 && map != null && !filename.equals(savingFilename))
		{
			Intent intent = new Intent(this, AudioCacheSaver.class);
			// The map is registered under the name before the saver starts, and the saver receives
			// only that name.
			registerCache(filename, map);
			
			intent.putExtra("com.welrano.bandams.extra.FILENAME", filename);

			savingFilename = filename;
			saveStartTime = System.currentTimeMillis();
			ContextCompat.startForegroundService(this, intent);
		}
	}
	
	final void loadCache(String filename)
	{
		// Skipped while the same file is loading; the loader's result clears loadingFilename.
		if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename))
		{
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.welrano.bandams.extra.FILENAME", filename);

			loadingFilename = filename;
			startService(intent);
			
			if (filename.equals(nextFilename)) nextFilename = "";
		}
	}

	/**
	 * With combined, the outgoing items are merged into the map that becomes current; without it,
	 * they remain only in the outgoing map.
	 */
	private void switchCache(String filename, boolean combined)
	{
		AudioCacheMap map = findCache(filename);
		// With no registered map, a new one becomes current at once, holding the outgoing items
		// when combined, and is filled when the load started below reports LOADED.
		if (map == null)
		{
			AudioCacheMap outgoing = currentCache;
			currentCache = new AudioCacheMap(1024, deleteCallback);
			if (combined && outgoing != null) currentCache.mergeFrom(outgoing);
			
			currentCache.statusListener = cacheListener;
			registerCache(filename, currentCache);
			
			loadCache(filename);
		}
		else
		{
			map.deleteCallback = deleteCallback;
			map.statusListener = cacheListener;
			if (combined && currentCache != null && map != currentCache) map.mergeFrom(currentCache);

			currentCache = map;
		}
		
		// Set after loadCache has run, so the LOADED for this file finds currentFilename equal to
		// it and calls switchCache again; that call uses whatever map is then registered, and the
		// map != currentCache check skips a merge into itself.
		currentFilename = filename;
	}
	
	/**
	 * Example: with currentFilename empty and items already downloaded, selecting A keeps those
	 * items in A's map; selecting B later saves A under its name and makes B's map current without
	 * A's items. A null filename throws.
	 */
	public final void selectCache(String filename)
	{
		if (filename.length() > 0)
		{
			if (currentCache != null)
			{
				if (filename.equals(currentFilename)) return;
				
				if (currentFilename == null || currentFilename.length() <= 0)
				{
					// No cache file selected yet, so keep the items of the in-memory cache.
					switchCache(filename, true);
					
					return;
				}
				
				// Save the current cache before switching.
				flushCurrentCache();
			}
			
			switchCache(filename, false);
		}
	}

	/**
	 * Asks the loader to read another cache file; its LOADED merges the current items into that
	 * map, makes it current and deletes the file. Files marked not found and the current file are
	 * skipped, and a null name throws.
	 */
	public final void mergeAndDeleteCache(String filename)
	{
		if (filename.length() > 0 && !isNotFound(this, filename) && !filename.equals(currentFilename))
		{
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.welrano.bandams.extra.FILENAME", filename);
			intent.putExtra("com.welrano.bandams.extra.MERGE_AND_DELETE", true);
			
			startService(intent);
		}
	}
	
	/**
	 * Registering first keeps the outgoing map findable under its name during and after the save.
	 */
	private void flushCurrentCache()
	{
		registerCache(currentFilename, currentCache);
		saveCache(currentFilename);
	}
	
	public final boolean downloadFile(String key)
	{
		return queueDownload(key, false, false, null);
	}

	final boolean isPending(String key)
	{
		return (pendingDownloads != null && key != null && pendingDownloads.contains(key));	
	}
	
	private void addPendingDownload(String key)
	{
		if (pendingDownloads == null) pendingDownloads = new android.support.v4.util.ArraySet<String>();
		pendingDownloads.add(key);
	}
	
	/**
	 * Returns true when the url is already pending, when its cached file exists, or when a
	 * download starts. It returns false for a null or empty url, a null current map, or when
	 * downloads are not allowed.
	 */
	public final boolean queueDownload(String url, boolean overwrite, boolean playAfterwards, PendingIntent playIntent)
	{
		// Downloads a file from the server if it isn't already in the cache.
		
		// If it's already pending return success, but don't start it up.
		if (isPending(url)) return true;
		
		if (currentCache != null && url != null && url.length() > 0)
		{
			// An item marked cached whose file is missing falls through and downloads again;
			// overwrite forces a download even when the file exists.
			if (overwrite == false && currentCache.isItemCached(url) == true)
			{
				// The file exists at the destination path, so skip downloading it again.
				String path = currentCache.getItemPath(url);
				if (new File(path).exists())
				{
					currentCache.setItemStatus(url, CacheItem.CacheState.READY);
					broadcastAlreadyInCache(url, path);
					
					return true;
				}
			}
			
			// When downloads are not allowed, nothing starts and false is returned, even for a
			// cached item whose file is missing.
			if (CachePrefs.isDownloadAllowed() == true)
			{
				// Counted only for a download that starts, since only its end lowers the count.
				showForegroundNotification(getNotificationBuilder().setContentText("").build());
				
				currentCache.setItemStatus(url, CacheItem.CacheState.QUEUED);
				
				new File(currentCache.getCacheDirectory()).mkdirs();
				
				String tempPath = currentCache.createTempPath(url);
				currentCache.setItemTempPath(url, tempPath);
				
				Intent intent = new Intent(this, FileDownloader.class);
				intent.putExtra("com.welrano.bandams.extra.FROM_URI", url);
				intent.putExtra("com.welrano.bandams.extra.TO_PATH", currentCache.getItemPath(url));
				intent.putExtra("com.welrano.bandams.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra("com.welrano.bandams.extra.AUTOPLAY", playAfterwards);
				// The downloader returns this name on its broadcasts, which lets the receivers
				// tell downloads of the current file from those of a file selected away since.
				intent.putExtra("com.welrano.bandams.extra.AUDIO_CACHE_FILENAME", currentFilename);
				intent.putExtra("com.welrano.bandams.extra.TIMESTAMP", System.currentTimeMillis());
				if (playIntent != null) intent.putExtra("com.welrano.bandams.extra.AUTOPLAY_INTENT", playIntent);
				
				intent.putExtra("com.welrano.bandams.extra.OVERWRITE", false);
				
				// Exclude HTML files
				ArrayList<String> list = new ArrayList<String>();
				list.add("text/html");
				intent.putStringArrayListExtra("com.welrano.bandams.extra.UNACCEPTABLE_MIME_TYPES", list);
				
				startService(intent);
				// Added after the start; the DOWNLOADING broadcast adds the url again, which has
				// no effect.
				addPendingDownload(url);

				// Item was just queued for download, so return success.
				return true;
			}
		}
		
		return false;
	}
	
	public final void cancelDownload(String url)
	{
		// Cancels a file download if it is queued or currently downloading.
		if (currentCache != null && url != null && url.length() > 0)
		{
			// Only a QUEUED or DOWNLOADING item is cancelled; the end comes back as a CANCELLED
			// broadcast, which lowers foregroundCount.
			CacheItem.CacheState status = currentCache.getItemStatus(url);
			if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING)
			{
				Intent intent = new Intent("com.welrano.bandams.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
				intent.putExtra("com.welrano.bandams.extra.FROM_URI", url);
				intent.putExtra("com.welrano.bandams.extra.TIMESTAMP", System.currentTimeMillis());
				intent.putExtra("com.welrano.bandams.extra.AUDIO_CACHE_FILENAME", currentFilename);
				
				startService(intent);
			}
		}
	}
	
	public final boolean containsItem(String path)
	{
		return (currentCache != null ? currentCache.containsItem(path) : false);
	}
	
	public final CacheItem getCacheItem(String key)
	{
		return (currentCache != null ? currentCache.getCacheItem(key) : CacheItem.empty());
	}
	
	public final void setItemStatus(String url, CacheItem.CacheState status)
	{
		if (currentCache != null) currentCache.setItemStatus(url, status);
	}
	
	public final boolean isItemCached(String url)
	{
		return (currentCache != null ? currentCache.isItemCached(url) : false);
	}
	
	public final String getItemPath(String url)
	{
		return (currentCache != null ? currentCache.getItemPath(url) : "");
	}
	
	public final String getItemTempPath(String url)
	{
		return (currentCache != null ? currentCache.getItemTempPath(url) : "");
	}
	
	public final void setItemSize(String url, int itemSize)
	{
		if (currentCache != null) currentCache.setItemSize(url, itemSize);
	}

	public final void setItemSizeAndStatus(String url, int itemSize, CacheItem.CacheState status)
	{
		if (currentCache != null) currentCache.setItemSizeAndStatus(url, itemSize, status);
	}
	
	public final void setItemFlag(String url, boolean flag)
	{
		if (currentCache != null) currentCache.setItemFlag(url, flag);
	}
	
	public final boolean deleteItem(String path)
	{
		if (currentCache != null &&	path != null && path.length() > 0	&& CachePrefs.isDownloadAllowed() == true)
		{
			// The parameter holds the url; path is reused below for the item's file, so fromPath
			// keeps the url for the DELETED broadcast.
			final String url = path;
			
			if (currentCache.isItemCached(url) == true)
			{
				final String fromPath = path;
				
				path = currentCache.getItemPath(url);
				if (path != null && path.length() > 0)
				{
					final String toPath = path;
					
					if (new File(toPath).exists())
					{
						// The callback reads currentCache when the task reports, not when it
						// starts.
						new FileDeleteTask((success) ->
						{
							if (success)
							{
								currentCache.setItemFlag(url, false);
								currentCache.setItemStatus(url, CacheItem.CacheState.READY);

								broadcastDeleted(fromPath, toPath);
							}
							else broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, toPath));
						}).execute(toPath);
					}
					else
					{
						// A file that is already gone only resets the flag and status, with no
						// DELETED broadcast.
						currentCache.setItemFlag(url, false);
						currentCache.setItemStatus(url, CacheItem.CacheState.READY);
					}
				}
				
				return true;	// Caller needs to find out if the item was actually deleted.
			}
		}
		
		return false;
	}
	
	// Broadcasting -------------------

	final void broadcastLoaded(String filename)
	{
		// Every broadcast below goes through LocalBroadcastManager, so only receivers in this
		// process get it, and each carries CATEGORY_DEFAULT.
		Intent intent = new Intent();
		intent.setAction("com.welrano.bandams.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.welrano.bandams.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastCancelled(String filename)
	{
		Intent intent = new Intent();
		intent.setAction("com.welrano.bandams.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.welrano.bandams.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastError()
	{
		// Sent when there is no message: FILE is empty and there is no ERROR_MESSAGE extra.
		Intent intent = new Intent();
		intent.setAction("com.welrano.bandams.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.welrano.bandams.extra.FILE", "");
		localBroadcastManager.sendBroadcast(intent);
	}
	
	final void broadcastErrorMessage(String file, String errorMessage)
	{
		Intent intent = new Intent();
		intent.setAction("com.welrano.bandams.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.welrano.bandams.extra.ERROR_MESSAGE", errorMessage);
		intent.putExtra("com.welrano.bandams.extra.FILE", file);
		localBroadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Sent both for downloads that end here and for those completed through the updater.
	 */
	final void broadcastDownloaded(String path, String destPath)
	{
		Intent intent = new Intent();
		intent.setAction("com.welrano.bandams.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.welrano.bandams.extra.FROM_URI", path);
		intent.putExtra("com.welrano.bandams.extra.TO_PATH", destPath);
		localBroadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastAlreadyInCache(String path, String destPath)
	{
		Intent intent = new Intent();
		intent.setAction("com.welrano.bandams.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.welrano.bandams.extra.FROM_URI", path);
		intent.putExtra("com.welrano.bandams.extra.TO_PATH", destPath);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastDeleted(String path, String destPath)
	{
		Intent intent = new Intent();
		intent.setAction("com.welrano.bandams.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.welrano.bandams.extra.FROM_URI", path);
		intent.putExtra("com.welrano.bandams.extra.TO_PATH", destPath);
		localBroadcastManager.sendBroadcast(intent);
	}
}
