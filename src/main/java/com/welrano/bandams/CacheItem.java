package com.welrano.bandams;

/**
 * One downloaded or downloading track of an AudioCacheMap, keyed by its url.
 */
public class CacheItem
{
	public enum CacheState
	{
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED, STOPPED
	}
	
	public String			url;
	/**
	 * The file's name inside the cache directory.
	 */
	public String			fileName;
	public String			tempPath;
	public CacheState		state = CacheState.NONE;
	/**
	 * True when the file is downloaded and present.
	 */
	public boolean			cached;
	/**
	 * The size, or the saved play position, of the track.
	 */
	public int				size;
	
	/**
	 * Stands for an item that is not in the cache.
	 */
	public static CacheItem empty()
	{
		return new CacheItem();
	}
}
