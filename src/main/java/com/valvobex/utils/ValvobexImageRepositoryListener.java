package com.valvobex.utils;

/**
 * Told, on the fetch thread, that an image it asked ValvobexImageRepository for has arrived.
 */
public interface ValvobexImageRepositoryListener {
	/**
	 * No image is passed, so the caller asks the repository for it again.
	 */
	void onImageFetched();
}
