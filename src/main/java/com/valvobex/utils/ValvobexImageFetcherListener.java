package com.valvobex.utils;

import android.graphics.Bitmap;

/**
 * Told by ValvobexImageFetcher, on its own thread, of the fetched image or of null on failure.
 */
public interface ValvobexImageFetcherListener {
	/**
	 * The fetcher says which request finished when one listener serves several.
	 */
	void onImageFetched(ValvobexImageFetcher fetcher, Bitmap image);
}
