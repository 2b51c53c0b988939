package com.welrano.bandams;

import android.os.Environment;

/**
 * Whether the audio cache can be used. The cache lives on the shared external storage.
 */
public class CachePrefs
{
	public static boolean isStorageAvailable()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
	
	/**
	 * Downloads go to the cache, so they are allowed while its storage is there.
	 */
	public static boolean isDownloadAllowed()
	{
		return isStorageAvailable();
	}
}
