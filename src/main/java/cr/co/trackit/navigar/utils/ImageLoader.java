/*
 * Serves bitmaps by URL from an in-memory map. A hit returns at once without calling the listener.
 * A miss is queued on a single worker that downloads, scales and caches the image, then answers
 * through a main-thread handler. Each instance has its own cache and a fixed target size, and
 * entries are never evicted here.
 */
package cr.co.trackit.navigar.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Downloads images one at a time off the UI thread, scaled to one size and kept in memory.
 */
public class ImageLoader {

	private static final Handler handler = new Handler(Looper.getMainLooper());
	private final Map<String, Bitmap> cache = Collections.synchronizedMap(new HashMap<String, Bitmap>());
	/**
	 * One worker and an unbounded queue run loads in request order. The idle worker ends after
	 * five seconds because core timeout is allowed.
	 */
	private final ThreadPoolExecutor pool = new ThreadPoolExecutor(1, 1, 5, TimeUnit.SECONDS,
			new LinkedBlockingQueue<Runnable>());
	private final int width, height;

	public ImageLoader(int width, int height) {
		this.width = width;
		this.height = height;
		pool.allowCoreThreadTimeOut(true);
	}

	/**
	 * Returns the cached image, or null and answers the listener on the UI thread once loaded
	 * (null when the load fails).
	 */
	public Bitmap loadImage(final String url, final ImageLoadedListener listener) {
		Bitmap bmp = cache.get(url);
		if (bmp != null)
			return bmp;
		pool.execute(new Runnable() {
			@Override
			public void run() {
				// an earlier task may have loaded the same url
				Bitmap b = cache.get(url);
				if (b == null) {
					b = download(url);
					if (b != null)
						cache.put(url, b);
				}
				final Bitmap result = b;
				handler.post(new Runnable() {
					@Override
					public void run() {
						listener.imageLoaded(result);
					}
				});
			}
		});
		return null;
	}

	private Bitmap download(String url) {
		try {
			URLConnection con = new URL(url).openConnection();
			// Ten-second connect and read limits keep one stalled URL from holding the single
			// worker indefinitely.
			con.setConnectTimeout(10000);
			con.setReadTimeout(10000);
			InputStream in = con.getInputStream();
			Bitmap b = BitmapFactory.decodeStream(in);
			in.close();
			// Scales to exactly width by height, so the aspect ratio is not kept; an undecodable
			// stream yields null.
			if (b != null)
				return Bitmap.createScaledBitmap(b, width, height, true);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	// Drops the loads not started yet
	public void clearQueue() {
		// A load that is already running still finishes and calls its listener.
		pool.getQueue().clear();
	}

	public interface ImageLoadedListener {
		public void imageLoaded(Bitmap imageBitmap);
	}
}
