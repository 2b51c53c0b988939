/*
 * Each request runs on the IntentService worker thread, one at a time. The reply's action ends in
 * the outcome and echoes the file name and the MERGE_AND_DELETE flag, so a receiver can match the
 * reply to its request.
 */
package com.welrano.bandams;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a cache file from the app's private files, registers the map with
 * AudioCacheService.registerCache and then replies LOADED, FILE_NOT_FOUND or ERROR.
 */
public class AudioCacheLoader extends IntentService
{
	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}
	
	/**
	 * Reads the whole file into memory in 8 KB chunks, decodes it as UTF-8 and builds the map with
	 * AudioCacheMap.fromJson; a missing file surfaces as FileNotFoundException from openFileInput.
	 */
	static AudioCacheMap load(Context context, String filename) throws IOException, JSONException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		InputStream in = context.openFileInput(filename);
		try
		{
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) != -1; ) bytes.write(buffer, 0, n);
		}
		finally
		{
			in.close();
		}
		return AudioCacheMap.fromJson(bytes.toString("UTF-8"));
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		String filename = intent.getStringExtra("com.welrano.bandams.extra.FILENAME");
		// ERROR is the default, so an IOException or JSONException other than a missing file ends
		// in an ERROR reply; a broadcast is sent in all three outcomes.
		String reply = "ERROR";
		try
		{
			// registerCache runs only after load returns, so a failed load registers nothing.
			AudioCacheService.registerCache(filename, load(this, filename));
			reply = "LOADED";
		}
		catch (FileNotFoundException e)
		{
			reply = "FILE_NOT_FOUND";
		}
		catch (IOException | JSONException e)
		{
			e.printStackTrace();
		}
		
		// For example, a successful load sends the action
		// com.welrano.bandams.AudioCacheLoader.broadcast.LOADED.
		Intent broadcast = new Intent("com.welrano.bandams.AudioCacheLoader.broadcast." + reply);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.welrano.bandams.extra.FILENAME", filename);
		// The flag is copied from the request and defaults to false when the request lacks it.
		broadcast.putExtra("com.welrano.bandams.extra.MERGE_AND_DELETE", intent.getBooleanExtra("com.welrano.bandams.extra.MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
