/*
 * Records one url as downloaded in a named cache file and answers with a local broadcast. The map
 * comes from the running cache service if it holds that file name. Otherwise it is loaded from
 * disk, or made new when no file exists yet. The item is then flagged and set to DOWNLOADED, and
 * the whole map is written back through AudioCacheSaver.save.
 */
package com.welrano.bandams;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Marks a track as downloaded in a cache file other than the current one, and saves that file.
 * The SAVED reply carries the request's extras, so the autoplay intent goes on.
 */
public class AudioCacheUpdater extends IntentService
{
	public AudioCacheUpdater()
	{
		super("AudioCacheUpdater");
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		startForeground(R.id.audio_download_notification, AudioCacheSaver.foregroundNotification(this));
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		String filename = intent.getStringExtra("com.welrano.bandams.extra.AUDIO_CACHE_FILENAME");
		String url = intent.getStringExtra("com.welrano.bandams.extra.KEY");
		String reply = "ERROR";
		try
		{
			AudioCacheMap map = AudioCacheService.findCache(filename);
			if (map == null)
			{
				try
				{
					map = AudioCacheLoader.load(this, filename);
				}
				catch (FileNotFoundException e)
				{
					// A missing file is not an error: a new map with the service's size limit is
					// used, and save then creates the file.
					map = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);
				}
			}
			map.setItemFlag(url, true);
			map.setItemStatus(url, CacheItem.CacheState.DOWNLOADED);
			AudioCacheSaver.save(this, filename, map);
			reply = "SAVED";
		}
		catch (IOException | JSONException e)
		{
			e.printStackTrace();
		}
		
		Intent broadcast = new Intent("com.welrano.bandams.AudioCacheUpdater.broadcast." + reply);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Copying every request extra gives receivers the same file name and key. An IOException
		// or JSONException leaves reply at ERROR, and the broadcast is still sent.
		broadcast.putExtras(intent.getExtras());
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
