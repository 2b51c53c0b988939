/*
 * Stores one cache's CacheItem records in an access-ordered LinkedHashMap keyed by url and guarded
 * by this object's monitor, and converts them to and from JSON for saving and loading. Setters
 * create a record on first use through getOrAddItem, and any such insert can evict the eldest
 * record. Lookups of unknown urls return CacheItem.empty() and add nothing. Status changes are
 * reported to statusListener outside the lock.
 */
package com.welrano.bandams;

import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The tracks of one audio cache, keyed by url, oldest use first. When it holds more than its
 * maximum, the least recently used item goes and its file is deleted.
 */
public class AudioCacheMap
{
	public interface DeleteCallback
	{
		void onDeleteComplete(String url, String path, boolean success);
	}
	
	/**
	 * With a maximum of 0, any record put into emptyMap is evicted by that same put; for example,
	 * setItemFlag on it leaves the size at 0.
	 */
	public static final AudioCacheMap					emptyMap = new AudioCacheMap(0, null);
	
	public DeleteCallback								deleteCallback;
	public AudioCacheListener.StatusListener			statusListener;
	
	private final LinkedHashMap<String, CacheItem>		items;
	
	public AudioCacheMap(final int maxItems, DeleteCallback deleteCallback)
	{
		this.deleteCallback = deleteCallback;
		// The true argument orders entries by access, so get and put move an entry to the end and
		// the eldest entry is the one touched least recently; containsKey does not count as an
		// access.
		items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true)
		{
			@Override
			protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest)
			{
				// Checked after each put. For example, with maxItems 2, a third distinct url
				// raises the size to 3 and the eldest entry is dropped.
				if (size() <= maxItems) return false;
				
				CacheItem item = eldest.getValue();
				// Records not flagged as cached are dropped without touching the disk.
				if (item.cached)
				{
					String path = getItemPath(item.url);
					boolean success = new File(path).delete();
					// The callback runs on the thread doing the put, while that thread holds this
					// map's lock.
					if (AudioCacheMap.this.deleteCallback != null) AudioCacheMap.this.deleteCallback.onDeleteComplete(item.url, path, success);
				}
				return true;
			}
		};
	}
	
	/**
	 * A url already present keeps its own record. The other map's record objects are inserted as
	 * they are, not copied, and each insert may trigger eviction.
	 */
	public synchronized void mergeFrom(AudioCacheMap other)
	{
		synchronized (other)
		{
			for (CacheItem item : other.items.values())
			{
				if (!items.containsKey(item.url)) items.put(item.url, item);
			}
		}
	}
	
	public synchronized boolean containsItem(String url)
	{
		return items.containsKey(url);
	}
	
	public synchronized CacheItem getCacheItem(String url)
	{
		CacheItem item = items.get(url);
		return (item != null ? item : CacheItem.empty());
	}
	
	public synchronized CacheItem.CacheState getItemStatus(String url)
	{
		return getCacheItem(url).state;
	}
	
	/**
	 * Not synchronized itself: its shown callers hold this map's lock, or, in fromJson, use a map
	 * no other thread can see yet.
	 */
	private CacheItem getOrAddItem(String url)
	{
		CacheItem item = items.get(url);
		if (item == null)
		{
			item = new CacheItem();
			item.url = url;
			item.fileName = fileNameFor(url);
			items.put(url, item);
		}
		return item;
	}
	
	public void setItemStatus(String url, CacheItem.CacheState status)
	{
		synchronized (this)
		{
			getOrAddItem(url).state = status;
		}
		// Called after the lock is released, so the listener can call back into this map.
		if (statusListener != null) statusListener.onStatusChanged(url, status);
	}
	
	public synchronized void setItemFlag(String url, boolean cached)
	{
		getOrAddItem(url).cached = cached;
	}
	
	public synchronized boolean isItemCached(String url)
	{
		return getCacheItem(url).cached;
	}
	
	/**
	 * The hash keeps apart files of the same name from different places.
	 */
	static String fileNameFor(String url)
	{
		// For example, a url ending in "/my song.mp3" gives the hex hash, then "_", then
		// "my_song.mp3"; any character other than a letter, digit, dot, underscore or hyphen
		// becomes "_".
		return Integer.toHexString(url.hashCode()) + "_" + url.substring(url.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
	}
	
	public synchronized String getItemPath(String url)
	{
		CacheItem item = items.get(url);
		// A stored record's fileName takes precedence, so names loaded from JSON are kept; an
		// unknown url gets the computed name and is not added.
		return new File(getCacheDirectory(), item != null ? item.fileName : fileNameFor(url)).getPath();
	}
	
	public String createTempPath(String url)
	{
		return getItemPath(url) + ".part";
	}
	
	public synchronized void setItemTempPath(String url, String tempPath)
	{
		getOrAddItem(url).tempPath = tempPath;
	}
	
	public synchronized String getItemTempPath(String url)
	{
		return getCacheItem(url).tempPath;
	}
	
	/**
	 * The app's own folder on the shared external storage.
	 */
	public String getCacheDirectory()
	{
		// Rebuilt from external storage on each call; the directory is not created here.
		return new File(Environment.getExternalStorageDirectory(), "Android/data/com.welrano.bandams/cache/audio").getPath();
	}
	
	public synchronized void setItemSize(String url, int size)
	{
		getOrAddItem(url).size = size;
	}
	
	/**
	 * Uses two separate lock acquisitions, so another thread can see the new size before the new
	 * status.
	 */
	public void setItemSizeAndStatus(String url, int size, CacheItem.CacheState status)
	{
		setItemSize(url, size);
		setItemStatus(url, status);
	}
	
	/**
	 * The form in which AudioCacheSaver writes the map and AudioCacheLoader reads it back.
	 */
	synchronized String toJson() throws JSONException
	{
		JSONArray array = new JSONArray();
		for (CacheItem item : items.values())
		{
			// JSONObject.put removes the key when given a null tempPath, which is why fromJson
			// reads it with optString and a null default.
			array.put(new JSONObject().put("url", item.url).put("fileName", item.fileName).put("tempPath", item.tempPath)
				.put("state", item.state.name()).put("cached", item.cached).put("size", item.size));
		}
		return new JSONObject().put("items", array).toString();
	}
	
	static AudioCacheMap fromJson(String json) throws JSONException
	{
		// The loaded map uses the service's current maximum and has no delete callback. Records
		// are added in array order, so earlier ones are the eldest, and any over the maximum are
		// evicted during loading, which deletes their files if they are flagged cached.
		AudioCacheMap map = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);
		JSONArray array = new JSONObject(json).getJSONArray("items");
		for (int i = 0; i < array.length(); i++)
		{
			JSONObject o = array.getJSONObject(i);
			// getOrAddItem computes a file name that the next line replaces with the stored one; a
			// url repeated in the array overwrites the earlier record's fields.
			CacheItem item = map.getOrAddItem(o.getString("url"));
			item.fileName = o.getString("fileName");
			item.tempPath = o.optString("tempPath", null);
			// The stored state must match a CacheState constant name, which is the form toJson
			// writes with name().
			item.state = CacheItem.CacheState.valueOf(o.getString("state"));
			item.cached = o.getBoolean("cached");
			item.size = o.getInt("size");
		}
		return map;
	}
}
