/*
 * Downloads and decodes one image on its own thread, optionally rounds its corners with radius 5,
 * and passes the bitmap, or null on failure, to the listener from that same background thread. The
 * userData slot carries any caller object back along with the fetcher; ValvobexImageRepository
 * keeps the first requester's listener there.
 */
package com.valvobex.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

public class ValvobexImageFetcher extends Thread {
	protected ValvobexImageFetcherListener imageFetcherListener = null;
	protected ImageView imageView = null;
	protected String url;
	private Object userData = null;
	private boolean cancelled = false;
	protected boolean roundCorners;

	public ValvobexImageFetcher(String url, ValvobexImageFetcherListener listener, boolean roundCorners) {
		this.imageFetcherListener=listener;
		this.url = url;
		this.roundCorners = roundCorners;
	}
	
	public Object getUserData() {
		return userData;
	}

	public void setUserData(Object userData) {
		this.userData = userData;
	}

	@Override
	public void run() {
		Bitmap bi = getImageFromWeb();
		if (bi != null && roundCorners) {
			bi = ValvobexImageUtils.getRoundedCornerBitmap(bi, 5);
		}
		handleResponse(bi);
	}
	
	protected void handleResponse(Bitmap b) {
		imageFetcherListener.onImageFetched(this, b);
	}

	/**
	 * A null or empty url, an IOException or undecodable data each yield null; the connection's
	 * caches are turned off.
	 */
	protected Bitmap getImageFromWeb(){
		Bitmap bi = null;
		try {
			if (url != null && !url.equals("")) {
				URLConnection conn = new URL(url).openConnection();
				conn.setUseCaches(false);

				BufferedInputStream bis = new BufferedInputStream(conn.getInputStream(), 8192);
				bi = BitmapFactory.decodeStream(bis);
				bis.close();
			}
		} catch (IOException e) {
			ValvobexLogger.e("Cannot get url content for image", e);
		}
		return bi;
	}	
}
