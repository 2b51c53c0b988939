package com.welrano.bandams;

/**
 * Marks a holder of the audio cache.
 */
public interface AudioCacheListener
{
	public interface StatusListener
	{
		void onStatusChanged(String url, CacheItem.CacheState status);
	}
}
