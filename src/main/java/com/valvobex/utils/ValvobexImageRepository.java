package com.valvobex.utils;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Acts as in-memory cache for images that have been fetched
 */
public class ValvobexImageRepository implements ValvobexImageFetcherListener {
	/**
	 * Both maps are keyed by url. A url is in pendingImages only while a fetch for it is in
	 * flight; the fetch threads and the screens reach them under this repository's lock.
	 */
	Map<String, Bitmap> images = new HashMap<String, Bitmap>();
	Map<String, List<ValvobexImageRepositoryListener>> pendingImages = new HashMap<String, List<ValvobexImageRepositoryListener>>();
	
	public static ValvobexImageRepository instance = new ValvobexImageRepository();
	
	private ValvobexImageRepository() {
		
	}
	
	/**
	 * Gets an image if it is currently in memory
	 * 
	 * @param url image url
	 * @return image if it's been fetched
	 */
	public synchronized Bitmap getImage(String url) {
		Bitmap image = null;
		// A null or empty url is never cached and returns null.
		if (url != null && !url.equals("")) {
			if (images.containsKey(url)) {
				image = images.get(url);
			}
		}
		return image;
	}
	
	/**
	 * Fetches an image from the specified url
	 * 
	 * @param url image url
	 * @param roundCorners whether or not to round image corners before returning
	 * @param listener listener to call when image has been fetched
	 * @return image if it's been fetched
	 */
	public synchronized Bitmap getImage(String url, boolean roundCorners, ValvobexImageRepositoryListener listener) {
		Bitmap image = null;
		if (url != null && !url.equals("")) {
			if (images.containsKey(url)) {
				image = images.get(url);
			} else if (pendingImages.containsKey(url)) {
				if (listener != null) {
					pendingImages.get(url).add(listener);
				}
			} else {
				// The first requester's listener rides on the fetcher as user data. Only later
				// requesters go into the pending list.
				pendingImages.put(url, new ArrayList<ValvobexImageRepositoryListener>());
				ValvobexImageFetcher imageFetcher = new ValvobexImageFetcher(url, this, roundCorners);
				imageFetcher.setUserData(listener);
				imageFetcher.start();
			}
		}
		
		return image;
	}

	@Override
	public synchronized void onImageFetched(ValvobexImageFetcher fetcher, Bitmap image) {
		List<ValvobexImageRepositoryListener> listeners = pendingImages.get(fetcher.url);
		pendingImages.remove(fetcher.url);
		// On failure no listener is notified and nothing is cached.
		if (image != null) {
			images.put(fetcher.url, image);
	
			ValvobexImageRepositoryListener listener = (ValvobexImageRepositoryListener) fetcher.getUserData();
			if (listener != null) {
				listener.onImageFetched();
			}
			for (ValvobexImageRepositoryListener l : listeners) {
				l.onImageFetched();
			}
		}
	}
}
