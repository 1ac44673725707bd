/*
 * Loads the bitmap for one map tile at a given x, y and zoom, taking it from a local tile cache,
 * an alternative SQLite database or an HTTP download, depending on the tile type and the view's
 * settings. The constructor and config() pick the source. A cache hit is decoded at once, a
 * database read runs on a DBTileFetcher thread, and a download URL is passed through a
 * lock-guarded field to a TileDownloaderTask thread that keeps running. While a download is
 * pending, an AlternateTileCalculator thread may build a fallback image from an ancestor tile.
 * Results go into the volatile bitmap fields, and each path asks the view to repaint.
 */
package com.obsatro.lbs.sdk;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;

import com.obsatro.lbs.sdk.util.SDKContext;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

final class TileFetcher {

	/**
	 * Builds alternateBitmap by cropping the matching part of an ancestor tile and scaling it up,
	 * looking at most three zoom levels up. For iteration 1, currentSize = tileSize / (2 << 0),
	 * which is half a tile. Iteration 2 gives a quarter and iteration 3 an eighth. Iteration 4
	 * stops with null.
	 */
	private class AlternateTileCalculator extends Thread {

		private int x;
		private int y;
		private int z;
		/**
		 * Volatile so that a cancel() call made from recycle() on another thread is seen by the
		 * running worker.
		 */
		private volatile boolean cancel = false;

		AlternateTileCalculator(int tileX, int tileY, int tileZ) {
			x = tileX;
			y = tileY;
			z = tileZ;
		}

		@Override
		public void run() {
			// On Android, priority 1 is slightly below the default of 0.
			android.os.Process.setThreadPriority(1);
			// Repaints only when a fallback image was produced.
			alternateBitmap = getAlternate(x, y, 0, 0, z, 1);
			if (alternateBitmap != null) {
				myView.forceRepaint();
			}
		}

		public void cancel() {
			cancel = true;
		}

		/**
		 * The crop origin inside the parent tile is (x%2, y%2) times half a tile, plus any offset
		 * carried in from deeper levels. Example with tileSize 256 and tile (5,2): parent (2,1) is
		 * cropped at (128,0) with size 128. If that parent is missing, the recursion passes
		 * offsets (64,0), and grandparent (1,0) is cropped at (64,128) with size 64.
		 */
		private Bitmap getAlternate(int x, int y, int offsetX, int offsetY, int z, int iteration) {
			Bitmap result = null;
			if (cancel) {
				return null;
			}
			if (iteration < 4) {
				int currentSize = tileSize / (2 << (iteration - 1));
				// reusablePoint, reusableRect and reusableCanvas are instance fields, and this
				// method is the only code shown that uses them.
				reusablePoint.set(((x % 2) * tileSize) / 2, ((y % 2) * tileSize) / 2);
				reusablePoint.x += offsetX;
				reusablePoint.y += offsetY;
				byte[] altData = null;
				// Uses the same source as the main tile: the alternative database or the TTCache
				// store.
				if (myView.isAlternativeMapSource()) {
					SQLiteDatabase db = myView.getAlternativeDB(context);
					if (db != null) {
						altData = TTCache.getTileFromDB(x / 2, y / 2, z - 1, db);
					}
				} else {
					String name = TTCache.getName((x / 2), (y / 2), (z - 1));
					altData = TTCache.getTile(context, name);
				}
				if (altData != null) {
					try {
						if (cancel) {
							return null;
						}
						Bitmap original = BitmapFactory.decodeByteArray(altData, 0, altData.length);
						// A parent tile that cannot be decoded ends the search with null; higher
						// ancestors are not tried.
						if (original == null) {
							return result;
						}
						result = Bitmap.createBitmap(tileSize, tileSize, original.getConfig());
						reusableCanvas.setBitmap(result);
						reusableRect.set(reusablePoint.x, reusablePoint.y, reusablePoint.x + currentSize, reusablePoint.y
								+ currentSize);
						// destinationRect covers the whole tile, so the small crop is stretched to
						// full tile size.
						reusableCanvas.drawBitmap(original, reusableRect, destinationRect, null);
						original.recycle();
					} catch (OutOfMemoryError oom) {
						return null;
					}
					return result;
				} else {
					// Parent not found: move one zoom level up, halving the accumulated crop
					// origin.
					return getAlternate(x / 2, y / 2, reusablePoint.x / 2, reusablePoint.y / 2, z - 1, iteration + 1);
				}
			} else {
				return result;
			}
		}
	}

	/**
	 * The tile type is placed in the URL path. Only MAP_TILE downloads are written back to
	 * TTCache.
	 */
	public final static String TRAFFIC_TILE = "traffic";
	public final static String MAP_TILE = "basic";

	private Context context;

	/**
	 * When true, a downloaded tile is still cached but is not decoded into a bitmap.
	 */
	private boolean dontCreateBitmap = false;

	/**
	 * Raw tile bytes shared by the constructor, config() and both worker threads. Each path sets
	 * it back to null after decoding.
	 */
	private volatile byte[] data;

	private String tileType;
	private String tileName;

	private volatile Bitmap bitmap;
	private volatile Bitmap alternateBitmap;

	/**
	 * The full-tile target used when drawing a scaled fallback crop.
	 */
	private Rect destinationRect;

	/**
	 * Fade-in opacity. The downloader lowers it, and getAlpha() raises it again.
	 */
	private int alpha;
	private int zoom;
	private int x;
	private int y;
	private int tileSize;
	private int currentDPI;
	private TTMapView myView;
	TileDownloaderTask downloader;

	DBTileFetcher DBreader;

	private AlternateTileCalculator alternateTileFetcher;

	private TTMapView.MemoryTileCache myCache;

	private Rect reusableRect = new Rect();
	private Point reusablePoint = new Point();
	private Canvas reusableCanvas = new Canvas();
	/**
	 * URL path segment: "1" for map tiles and "s2" for traffic tiles.
	 */
	private String style = "1";

	public TileFetcher(Context context, String type, int x1, int y1, int z, TTMapView view, TTMapView.MemoryTileCache cache,
			int dpi) {
		tileType = type;
		myView = view;
		x = x1;
		y = y1;
		zoom = z;
		alpha = 255;
		tileName = TTCache.getName(x, y, z);
		tileSize = myView.getTileSize();
		currentDPI = dpi;
		myCache = cache;
		this.context = context;
		destinationRect = new Rect(0, 0, tileSize, tileSize);
		// The downloader starts before any request. A URL set before it waits stays in
		// urlToBeDownloaded, so the request is not lost.
		downloader = new TileDownloaderTask();
		downloader.start();
		if (type.equals(TRAFFIC_TILE)) {
			style = "s2";
			if (TTMapView.DEBUG) {
				Log.w("Tile Fetcher", "Downloading TRAFFIC TILE : " + tileName);
			}
			requestDownload(getTemplateUrl(true));
		} else {
			if (myView.isAlternativeMapSource()) {
				if (bitmap == null) {
					DBreader = new DBTileFetcher(x, y, z);
					DBreader.start();
				}
			} else {
				data = TTCache.getTile(context, tileName);
				if (data != null) {
					if (TTMapView.DEBUG) {
						Log.w("Tile Fetcher", "Tile found : " + tileName);
					}
					byte[] array = data;
					BitmapFactory.Options options = new BitmapFactory.Options();
					// The image is decoded as RGB_565 and scaled to tileSize. The temporary bitmap
					// is recycled only when createScaledBitmap returned a different object, which
					// it does not when the size already matches.
					options.inPreferredConfig = Bitmap.Config.RGB_565;
					Bitmap tbitmap = BitmapFactory.decodeByteArray(array, 0, array.length, options);
					if (tbitmap != null) {
						bitmap = Bitmap.createScaledBitmap(tbitmap, tileSize, tileSize, false);
						if (bitmap != tbitmap) {
							tbitmap.recycle();
						}
					}
					data = null;
					myView.forceRepaint();
				} else {
					if (TTMapView.DEBUG) {
						Log.w("Tile Fetcher", "Downloading tile : " + tileName);
					}
					if (myView.isAlternateTilesSet()) {
						// Starts at most one fallback worker per fetcher.
						if (alternateTileFetcher == null) {
							alternateTileFetcher = new AlternateTileCalculator(x, y, z);
							alternateTileFetcher.start();
						}
					}
					requestDownload(getTemplateUrl(false));
				}
			}
		}
	}

	public Bitmap getAlternateBitmap() {
		return alternateBitmap;
	}

	/**
	 * Single-slot handoff to the downloader. A newer request overwrites one that was not yet
	 * taken, so only the latest URL is fetched.
	 */
	private String urlToBeDownloaded;

	private void requestDownload(String url) {
		synchronized (urlToBeDownloadedLock) {
			urlToBeDownloaded = url;
			try {
				// Wakes the downloader if it is blocked in wait().
				urlToBeDownloadedLock.notify();
			} catch (IllegalMonitorStateException ex) {

			}
		}
	}

	/**
	 * Sets the cancel flags instead of stopping the threads. The downloader resets its flag when
	 * it takes the next URL, so a recycled fetcher can be configured again.
	 */
	public void recycle() {
		if (downloader != null) {
			downloader.cancel();
		}
		if (alternateTileFetcher != null) {
			alternateTileFetcher.cancel();
		}
		alternateTileFetcher = null;
		if (bitmap != null) {
			bitmap.recycle();
		}
		bitmap = null;
		if (alternateBitmap != null) {
			alternateBitmap.recycle();
		}
		alternateBitmap = null;
	}

	/**
	 * Interrupting ends run(), either through InterruptedException in wait() or through the
	 * Thread.interrupted() loop check.
	 */
	public void destroy() {
		if (downloader != null) {
			synchronized (urlToBeDownloadedLock) {
				downloader.interrupt();
			}
		}
	}

	public Bitmap getImage() {
		return bitmap;
	}

	/**
	 * Each call adds 10, capped at 255. From the starting value of 100, the sixteenth call reaches
	 * 260 and is clamped to 255.
	 */
	public int getAlpha() {
		alpha = alpha + 10;
		if (alpha > 255) {
			alpha = 255;
		}
		return alpha;
	}

	// build the tile URL for the current type, style, zoom level and coordinates
	private String getTemplateUrl(boolean thisIsATrafficTile) {
		String apiKey = SDKContext.getDeveloperKey();
		// Example: zoom 3, x 4, y 2 on a map tile gives
		// "<base>/lbs/map/3/basic/1/3/4/2.png?key=<developer key>".
		String baseURLformat = SDKContext.getRotatedBaseURL() + "/lbs/map/3/" + tileType + "/" + style + "/%d/%d/%d.png?key="
				+ "%s";
		if (thisIsATrafficTile) {
			// Traffic tiles also carry the value returned by TTMapView.getCurrentTMI() as the t
			// parameter.
			baseURLformat += "&t=" + TTMapView.getCurrentTMI();
		}
		return String.format(baseURLformat, zoom, x, y, apiKey);
	}

	/**
	 * Reads one tile's bytes from the alternative database off the calling thread, then stores the
	 * decoded bitmap.
	 */
	private class DBTileFetcher extends Thread {

		int x;
		int y;
		int z;

		public DBTileFetcher(int x1, int y1, int z1) {
			x = x1;
			y = y1;
			z = z1;
		}

		@Override
		public void run() {
			SQLiteDatabase db = myView.getAlternativeDB(context);
			if (db != null) {
				data = TTCache.getTileFromDB(x, y, z, db);
			}
			if (data != null) {
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inDensity = DisplayMetrics.DENSITY_DEFAULT;
				options.inScaled = true;
				options.inTargetDensity = currentDPI;
				bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
				data = null;
				myView.forceRepaint();
			}
		}
	}

	/**
	 * Guards urlToBeDownloaded and serves as the monitor for the downloader's wait() and notify().
	 */
	private Object urlToBeDownloadedLock = new Object();

	/**
	 * Takes one URL at a time from urlToBeDownloaded, downloads it, caches map tiles and decodes
	 * the result into bitmap.
	 */
	private class TileDownloaderTask extends Thread {

		private String url;
		private volatile boolean cancel = false;

		public TileDownloaderTask() {
			super("TileDownloaderTask");
		}

		public void cancel() {
			cancel = true;
		}

		/**
		 * Returns bytes only for HTTP 200. Any other status, an exception, or a cancel during the
		 * read returns null. Bytes are read one at a time, so cancel is checked after every byte.
		 */
		private byte[] readURL(String url) {
			byte result[] = null;
			HttpURLConnection conn = null;
			try {
				conn = (HttpURLConnection) new URL(url).openConnection();
				conn.setRequestMethod("GET");
				conn.setInstanceFollowRedirects(true);
				conn.setUseCaches(false);
				int resultServer = conn.getResponseCode();
				if (resultServer == HttpURLConnection.HTTP_OK) {
					InputStream is = conn.getInputStream();
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					int read = 0;
					while ((read = is.read()) != -1) {
						if (cancel) {
							bos.close();
							conn.disconnect();
							return null;
						}
						bos.write(read);
					}
					result = bos.toByteArray();
					bos.close();
				}
				// finally, disconnect
				conn.disconnect();
			} catch (Exception e) {
				e.printStackTrace();
				if (conn != null) {
					conn.disconnect();
				}
			}
			return result;
		}

		@Override
		public void run() {
			android.os.Process.setThreadPriority(1);
			while (!Thread.interrupted()) {
				synchronized (urlToBeDownloadedLock) {
					// Waits only when no URL is pending. A URL stored earlier is taken at once.
					if (urlToBeDownloaded == null) {
						try {
							urlToBeDownloadedLock.wait();
						} catch (InterruptedException e) {
							return;
						}
					}
					url = urlToBeDownloaded;
					urlToBeDownloaded = null;
					// Clears any earlier cancel so that this new request can complete.
					cancel = false;
				}

				if (TTMapView.DEBUG) {
					Log.d("HttpConn", "Will call URL: " + url);
				}

				data = readURL(url);

				// Cancel is checked again between the slow steps, so a recycled fetcher does not
				// publish a bitmap.
				if (cancel) {
					data = null;
					continue;
				}
				// now transcode the image
				if (data != null) {
					// The tile is cached before the dontCreateBitmap check, so it is stored even
					// when it is not decoded.
					if (tileType.equals(MAP_TILE)) {
						TTCache.addTile(context, data, tileName);
					}
					if (dontCreateBitmap) {
						data = null;
						continue;
					}
					if (cancel) {
						data = null;
						continue;
					}
					try {
						// The previous bitmap is freed before it is replaced.
						if (bitmap != null) {
							bitmap.recycle();
						}
						bitmap = null;
						BitmapFactory.Options options = new BitmapFactory.Options();
						options.inPreferredConfig = Bitmap.Config.RGB_565;

						if (cancel) {
							data = null;
							continue;
						}
						Bitmap tbitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
						if (tbitmap != null) {
							bitmap = Bitmap.createScaledBitmap(tbitmap, tileSize, tileSize, false);
							if (bitmap != tbitmap) {
								tbitmap.recycle();
							}
						}
						if (TTMapView.ALLOW_ALPHA_ANIMATION) {
							// The fade-in starts from 100 only when no fallback image is shown; on
							// SLOW_ANDROID it starts fully opaque.
							if (alternateBitmap == null) {
								alpha = TTMapView.SLOW_ANDROID ? 255 : 100;
							}
						}
					} catch (NullPointerException ex) {
						data = null;
						continue;
					}
					if (cancel) {
						data = null;
						continue;
					}
					// Once the real tile exists, the fallback image is no longer needed and is
					// freed.
					if (bitmap != null) {
						if (alternateBitmap != null) {
							alternateBitmap.recycle();
						}
						alternateBitmap = null;
					}
					data = null;
				}
			}
		}
	}

	/**
	 * Points this fetcher at another tile and reuses its threads, with the same source choice as
	 * the constructor. A new download URL replaces any pending one.
	 */
	public void config(int x1, int y1, int z) {
		x = x1;
		y = y1;
		zoom = z;
		tileName = TTCache.getName(x, y, z);
		tileSize = myView.getTileSize();
		if (tileType.equals(TRAFFIC_TILE)) {
			style = "s2";
			if (TTMapView.DEBUG) {
				Log.w("Tile Fetcher", "Downloading TRAFFIC TILE : " + tileName);
			}
			requestDownload(getTemplateUrl(true));
		} else {
			if (myView.isAlternativeMapSource()) {
				if (bitmap == null) {
					DBreader = new DBTileFetcher(x, y, z);
					DBreader.start();
				}
			} else {
				data = TTCache.getTile(context, tileName);
				if (data != null) {
					if (TTMapView.DEBUG) {
						Log.w("Tile Fetcher", "Tile found : " + tileName);
					}
					byte[] array = data;

					try {
						BitmapFactory.Options options = new BitmapFactory.Options();
						options.inPreferredConfig = Bitmap.Config.RGB_565;
						Bitmap tbitmap = BitmapFactory.decodeByteArray(array, 0, array.length, options);
						if (tbitmap != null) {
							bitmap = Bitmap.createScaledBitmap(tbitmap, tileSize, tileSize, false);
							if (bitmap != tbitmap) {
								tbitmap.recycle();
							}
						}
					} catch (Exception e) {
					}

					data = null;
					myView.forceRepaint();
				} else {
					if (TTMapView.DEBUG) {
						Log.w("Tile Fetcher", "Downloading tile : " + tileName);
					}
					if (myView.isAlternateTilesSet()) {
						if (alternateTileFetcher == null) {
							alternateTileFetcher = new AlternateTileCalculator(x, y, z);
							alternateTileFetcher.start();
						}
					}
					requestDownload(getTemplateUrl(false));
				}
			}
		}
	}

	private static String DEFAULT_TILE_DATA = "iVBORw0KGgoAAAANSUhEUgAAAQAAAAEACAIAAADTED8xAAAAGXRFWHRTb2Z0d2FyZQBBZG9iZSBJbWFnZVJlYWR5ccllPAAAA2ZpVFh0WE1MOmNvbS5hZG9iZS54bXAAAAAAADw/eHBhY2tldCBiZWdpbj0i77u/IiBpZD0iVzVNME1wQ2VoaUh6cmVTek5UY3prYzlkIj8+IDx4OnhtcG1ldGEgeG1sbnM6eD0iYWRvYmU6bnM6bWV0YS8iIHg6eG1wdGs9IkFkb2JlIFhNUCBDb3JlIDUuMC1jMDYwIDYxLjEzNDc3NywgMjAxMC8wMi8xMi0xNzozMjowMCAgICAgICAgIj4gPHJkZjpSREYgeG1sbnM6cmRmPSJodHRwOi8vd3d3LnczLm9yZy8xOTk5LzAyLzIyLXJkZi1zeW50YXgtbnMjIj4gPHJkZjpEZXNjcmlwdGlvbiByZGY6YWJvdXQ9IiIgeG1sbnM6eG1wTU09Imh0dHA6Ly9ucy5hZG9iZS5jb20veGFwLzEuMC9tbS8iIHhtbG5zOnN0UmVmPSJodHRwOi8vbnMuYWRvYmUuY29tL3hhcC8xLjAvc1R5cGUvUmVzb3VyY2VSZWYjIiB4bWxuczp4bXA9Imh0dHA6Ly9ucy5hZG9iZS5jb20veGFwLzEuMC8iIHhtcE1NOk9yaWdpbmFsRG9jdW1lbnRJRD0ieG1wLmRpZDpBNDBGQTgyNzE1MjA2ODExOEY2MkQxNzI5RkJDODU5RSIgeG1wTU06RG9jdW1lbnRJRD0ieG1wLmRpZDpCNkZENUM5RkU2NDUxMUUyQjkxRTkwMDk2RTZCODg3QSIgeG1wTU06SW5zdGFuY2VJRD0ieG1wLmlpZDpCNkZENUM5RUU2NDUxMUUyQjkxRTkwMDk2RTZCODg3QSIgeG1wOkNyZWF0b3JUb29sPSJBZG9iZSBQaG90b3Nob3AgQ1M1IE1hY2ludG9zaCI+IDx4bXBNTTpEZXJpdmVkRnJvbSBzdFJlZjppbnN0YW5jZUlEPSJ4bXAuaWlkOkE0MEZBODI3MTUyMDY4MTE4RjYyRDE3MjlGQkM4NTlFIiBzdFJlZjpkb2N1bWVudElEPSJ4bXAuZGlkOkE0MEZBODI3MTUyMDY4MTE4RjYyRDE3MjlGQkM4NTlFIi8+IDwvcmRmOkRlc2NyaXB0aW9uPiA8L3JkZjpSREY+IDwveDp4bXBtZXRhPiA8P3hwYWNrZXQgZW5kPSJyIj8+i0Y6zQAAAtRJREFUeNrs2bENhDAQAEFAztx/Va7HucnpgJ2RPjniffl0Y611QdV4f3PO74e9t7n57+eP/wDKBIAAQAAgABAAZNzuAJS5A5in555A2AFAACAAEAAIAArcAUhzBzBPzz2BsAOAAEAAIAAQABS4A5DmDmCennsCYQcAAYAAQAAgAChwByDNHcA8PfcEwg4AAgABgABAAFDgDkCaO4B5eu4JhB0ABAACAAGAAKDAHYA0dwDz9NwTCDsACAAEAAIAAUCBOwBp7gDm6bknEHYAEAAIAAQAAoACdwDS3AHM03NPIOwAIAAQAAgABAAF7gCkuQOYp+eeQNgBQAAgABAACAAK3AFIcwcwT889gbADgABAACAAEAAUuAOQ5g5gnp57AmEHAAGAAEAAIAAocAcgzR3APD33BMIOAAIAAYAAQABQ4A5AmjuAeXruCYQdAAQAAgABgACgwB2ANHcA8/TcEwg7AAgABAACAAFAgTsAae4A5um5JxB2ABAACAAEAAKAAncA0twBzNNzTyDsACAAEAAIAAQABe4ApLkDmKfnnkDYAUAAIAAQAAgACtwBSHMHME/PPYGwA4AAQAAgABAAFLgDkOYOYJ6eewJhBwABgABAACAAKHAHIM0dwDw99wTCDgACAAGAAEAAUOAOQJo7gHl67gmEHQAEAAIAAYAAoMAdgDR3APP03BMIOwAIAAQAAgABQIE7AGnuAObpuScQdgAQAAgABAACgAJ3ANLcAczTc08g7AAgABAACAAEAAXuAKS5A5in555A2AFAACAAEAAIAArcAUhzBzBPzz2BsAOAAEAAIAAQABS4A5DmDmCennsCYQcAAYAAQAAgAChwByDNHcA8PfcEwg4AAgABgABAAFDgDkCaO4B5eu4JhB0ABAACAAGAAKDAHYA0dwDz9NwTCDsACAAEAAIAAUCBOwBp7gDm6bknEHYAEAAIAAQAAoCCI8AA0cTzCSxsTVsAAAAASUVORK5CYII=";

	/**
	 * Decoded once, when the class is loaded.
	 */
	private static final byte[] DEFAULT_TILE_DECODED = Base64.decode(DEFAULT_TILE_DATA, Base64.DEFAULT);
	private static final Bitmap DEFAULT_TILE_BITMAP = BitmapFactory.decodeByteArray(DEFAULT_TILE_DECODED, 0,
			DEFAULT_TILE_DECODED.length);
	/**
	 * Built on the first HD request and then kept for later calls.
	 */
	private static Bitmap DEFAULT_TILE_BITMAP_512;

	/**
	 * Returns the shared default tile, scaled to 512x512 when isHD is true.
	 */
	public final static Bitmap getDefaultTile(boolean isHD) {
		if (isHD) {
			if (DEFAULT_TILE_BITMAP_512 == null) {
				DEFAULT_TILE_BITMAP_512 = Bitmap.createScaledBitmap(DEFAULT_TILE_BITMAP, 512, 512, false);
			}
			return DEFAULT_TILE_BITMAP_512;
		} else {
			return DEFAULT_TILE_BITMAP;
		}
	}
}
