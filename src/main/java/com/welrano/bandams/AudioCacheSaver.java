package com.welrano.bandams;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the cache map registered under a file name to that file in the app's private files,
 * and replies with a SAVED or ERROR broadcast that carries the file name.
 */
public class AudioCacheSaver extends IntentService
{
	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}
	
	/**
	 * Started with startForegroundService, so it has to come to the foreground at once.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		startForeground(R.id.audio_download_notification, foregroundNotification(this));
		return super.onStartCommand(intent, flags, startId);
	}
	
	static Notification foregroundNotification(Context context)
	{
		return new NotificationCompat.Builder(context, "audio_cache")
			.setContentTitle(context.getString(R.string.status_saving_cache))
			.setSmallIcon(android.R.drawable.stat_sys_download)
			.build();
	}
	
	static void save(Context context, String filename, AudioCacheMap map) throws IOException, JSONException
	{
		String json = map.toJson();
		OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
		try
		{
			out.write(json.getBytes("UTF-8"));
		}
		finally
		{
			out.close();
		}
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		String filename = intent.getStringExtra("com.welrano.bandams.extra.FILENAME");
		AudioCacheMap map = AudioCacheService.findCache(filename);
		String reply = "ERROR";
		if (map != null)
		{
			try
			{
				save(this, filename, map);
				reply = "SAVED";
			}
			catch (IOException | JSONException e)
			{
				e.printStackTrace();
			}
		}
		
		Intent broadcast = new Intent("com.welrano.bandams.AudioCacheSaver.broadcast." + reply);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.welrano.bandams.extra.FILENAME", filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
