package com.obsatro.lbs.sdk;

import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Build;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.obsatro.lbs.sdk.util.SDKContext;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * <code>TTCache</code> This class is used by the SDK to manage the storage of tiles and resources.
 * This class can be used to control the tile cache.
 *
 */
public final class TTCache  {

    /**
     * <code>TTCacheDownloadListener</code> Listener for the DB download
     *
     */
    public static interface TTCacheDownloadListener {
        /**
         * Event dispatched when it is downloading the data.
         * 
         * @param bytes
         *            bytes downloaded
         */
        void progress(long bytes);

        /**
         * Event dispatched when the download was completed.
         */
        void done();

        /**
         * Event dispatched if there is an error.
         * 
         * @param msg
         *            Message describing the error.
         */
        void error(String msg);
    }

    private static final String CACHE_FOLDER = "TomTom/MapCache/";

    private static final String RESOURCE_FOLDER = "TomTom/Resources/";

    // Cache file administration
    private static final String ADMIN_FILE = ".dataList";

    // Concurrent queue of current cached files so its faster to detect cach
    // existance
    private static ConcurrentLinkedQueue<String> currentTileFile;

    // If the number of cached tiles passes this amount, the cache is reduced
    private static int MAX_CACHE_SIZE = 1024;

    // cache reduce level
    private static final int MIN_TILES_TO_PURGE = 128;

    // when true, every purge removes all cached tiles
    private final static boolean NO_LIMIT = false;

    /**
     * Non-null while a purge runs; purge refuses to start another until the running TileDeleter
     * clears it.
     */
    private static TileDeleter taskThatDeletesTiles;

    /**
     * The storage folder is placed in the external cache directory when the SD card
     * is enabled in the SDK context and available, otherwise in the internal cache directory.
     * 
     * @param ctx
     *            the app Context
     * @return the Target Cache File Path
     */
    private static File getStorageFolder(Context ctx, String abstractName) {
        String cachePath = "";
        boolean externalStorageAvailable = false;

        String state = Environment.getExternalStorageState();
        externalStorageAvailable = Environment.MEDIA_MOUNTED.equals(state);
        // From API 10 on, non-removable external storage counts as available even when it is not
        // reported mounted.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
            externalStorageAvailable |= !Environment.isExternalStorageRemovable();
        }

        // External cache is used only when the SDK context asks for SD card storage and the
        // directory exists.
        if (SDKContext.isSDCard() && externalStorageAvailable
                && (ctx.getExternalCacheDir() != null)) {
            cachePath = ctx.getExternalCacheDir().getPath();
        } else {
            cachePath = ctx.getCacheDir().getPath();
        }

        File cacheFile = new File(cachePath + File.separator
                + abstractName);

        if (!cacheFile.exists())
            cacheFile.mkdirs();

        return cacheFile;
    }
    
    private static class TileDeleter extends Thread {
        Context context;

        int amount;

        public TileDeleter(Context ctx, int amount) {
            super("TileDeleter");
            context = ctx;
            this.amount = amount;
        }

        public void run() {
            String name;

            // A negative amount deletes every file in the folder, the .dataList admin file
            // included, and empties the queue.
            if (NO_LIMIT || (amount < 0)) {
                if (TTMapView.DEBUG)
                    Log.w("Cache Purging", "Removing ALL  !!!! ");
                File dir = getStorageFolder(context, CACHE_FOLDER);
                if (dir != null) {
                    File[] contents=dir.listFiles();
                    for (int i=0; i< contents.length; i++){
                        contents[i].delete();
                    }
                }
                if (currentTileFile != null)
                    currentTileFile.clear();
            } else {
                if (TTMapView.DEBUG)
                    Log.w(" *** Cache Purging", "Removing " + amount
                            + " tiles");
                // Polls from the head, where the least recently added or refreshed names sit, so
                // the oldest tiles go first.
                if (currentTileFile == null)
                    readAdminFile(context);
                for (int i = 0; i < amount; i++) {
                    if ((name = currentTileFile.poll()) == null)
                        break;
                    deleteTile(context, name);
                }
            }
            // Cleared last, so a new purge can start only after this deletion finishes.
            taskThatDeletesTiles = null;
        }
    }

    /**
     * Get the name of the cached file for the given parameters
     * 
     * @param x
     *            x position
     * @param y
     *            y position
     * @param z
     *            zoom level
     */
    public static final String getName(int x, int y, int z) {
        // Example: x=3, y=5, z=10 gives "m3_5_10_t.png".
        return new StringBuilder().append('m').append(x).append('_').append(y).append('_').append(z).append("_t.png").toString();
    }

    /*
     * Create the admin data file.
     */
    private static void createAdminFile(Context ctx) {
        try {
            // First create the list of current tiles, need for control and cache
            currentTileFile = new ConcurrentLinkedQueue<String>();
            File dir = getStorageFolder(ctx, CACHE_FOLDER);
            String[] names = dir.list();
            for (int i = 0; i < names.length; i++) {
                currentTileFile.add(names[i]);
            }
        } catch (Exception e) {
            Log.e("CreateAdminFile", "error", e);
        }
        // now save it.
        saveAdminFile(ctx);
    }

    /*
     * Reads and Creates the administrator configuration.
     */
    private static void readAdminFile(Context ctx) {
        // The tile queue is stored with Java serialization; a missing file or an I/O failure is
        // replaced by a rescan of the folder.
        File dataCache = new File(
                getStorageFolder(ctx, CACHE_FOLDER),
                ADMIN_FILE);
        if ((dataCache != null) && dataCache.exists()) {
            try {
                byte[] data = new byte[(int) dataCache.length()];
                InputStream f = new FileInputStream(dataCache);
                int total = 0, read = 0;
                // The loop stops when the stream reports nothing available, the buffer is full, or
                // read reaches end of stream.
                while ((f.available() > 0) && (total < data.length) && ((read = f.read(data, total, data.length-total)) >= 0)) {
                    total += read;
                }
                f.close();
                ObjectInputStream in = new ObjectInputStream(
                        new ByteArrayInputStream(data));
                currentTileFile = (ConcurrentLinkedQueue<String>) in
                        .readObject();
                in.close();
            } catch (ClassNotFoundException e) {
                Log.e("readAdminFile", "class not found error", e);
            }
            catch (Exception e) {
                Log.e("readAdminFile", "io error", e);
                createAdminFile(ctx);
            }
        } else {
            createAdminFile(ctx);
        }
    }

    private static void saveAdminFile(Context ctx) {
        // The queue is serialized in memory first, so the file is opened only after serialization
        // succeeded; the whole queue is rewritten each time.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ObjectOutput out;
        try {
            out = new ObjectOutputStream(bos);
            out.writeObject(currentTileFile);
            out.close();
            // Get the bytes of the serialized object
            byte[] buf = bos.toByteArray();
            File metafile = new File(
                    getStorageFolder(ctx, CACHE_FOLDER),
                    ADMIN_FILE);
            if (!metafile.exists())
                metafile.createNewFile();
            OutputStream f = new FileOutputStream(metafile);
            f.write(buf);
            f.close();
        } catch (IOException e) {
            Log.e("saveAdminFile", "error", e);
        }
    }

    /**
     * Add a tile to the cache
     * 
     * @param bytes
     *            of png data to be cached
     * @param name
     *            of the tile.
     */
    public static void addTile(Context ctx, byte[] bytes, String name) {
        // Null content is ignored and the name is not recorded.
        if (bytes == null)
            return;
        File f = new File(getStorageFolder(ctx, CACHE_FOLDER), name);
        try (OutputStream of = new FileOutputStream(f)) {
            of.write(bytes);
        } catch (IOException io) {
            if (TTMapView.DEBUG)
                Log.w("Cache Error Writing", "Error writing " + name, io);
        }
        // The name is recorded even when writing the file failed.
        updateTile(ctx, name);
    }

    private static void updateTile(Context ctx, String name) {
        if (currentTileFile == null)
            readAdminFile(ctx);
        // Remove then add keeps each name once and moves it to the tail, so the queue runs from
        // least to most recently stored.
        currentTileFile.remove(name);
        currentTileFile.add(name);
        // Above MAX_CACHE_SIZE (1024 unless changed) a purge of 128 is requested; with 1025
        // entries the 128 oldest are removed in the background.
        if (currentTileFile.size() > MAX_CACHE_SIZE) {
            purge(ctx, MIN_TILES_TO_PURGE);
        }
        saveAdminFile(ctx);
    }

    /**
     * Delete a tile file from the cache folder
     * 
     * @param name
     *            of the tile to be removed
     */
    public static void deleteTile(Context ctx, String name) {
        // Deletes only the file; the name is not taken out of the queue here.
        File f = new File(getStorageFolder(ctx, CACHE_FOLDER), name);
        if (f != null) {
            f.delete();
            if (TTMapView.DEBUG)
                Log.w("Cache Purging", "... Tile " + name + " removed ");
        }
    }

    /**
     * Get the tile content (a PNG bitmap) from the cache
     * 
     * @param name
     *            of the tile to be retrieved
     * @return the bitmap content of the tile
     */
    public static byte[] getTile(Context ctx, String name) {
        // Returns null when the file is absent or reading fails.
        File tile = new File(getStorageFolder(ctx, CACHE_FOLDER), name);
        if ((tile != null) && tile.exists()) {
            byte[] data = new byte[(int) tile.length()];
            try (InputStream f = new FileInputStream(tile)) {
                int total = 0, read = 0;
                while ((f.available() > 0) && (total < data.length) && ((read = f.read(data, total, data.length-total)) >= 0)) {
                    total += read;
                }
                return data;
            } catch (IOException io) {
                if (TTMapView.DEBUG)
                    Log.w("Cache Error Reading", "Error Reading " + tile, io);
                return null;
            }
        } else
            return null;
    }

    private static final String[] columns = { "t" };

    
    /**
     * Get the tile content (a PNG bitmap) from the mbtile database
     * 
     * @param x position
     *            of the tile
     * @param y position
     *            of the tile
     * @param z position
     *            of the tile
     * @return the bitmap content of the tile
     */
    public synchronized static byte[] getTileFromDB(int x, int y, int z, SQLiteDatabase dbase) {
        // Synchronized on the class, so only one query runs at a time across all databases.
        if (dbase != null) {

            // x, y and z are ints, so the where clause holds only digits, signs and the fixed
            // text.
            String where = "x=" + x + " AND y=" + y + " AND z=" + z;
            Cursor cursor = null;
            try{
                cursor = dbase.query("TILES", columns, where, null, null, null, null);
                if ((cursor.getCount() == 0) || !cursor.moveToFirst()) {
                    return null;
                }
                // tiles are stored Base64 encoded
                return Base64.decode(cursor.getString(0), Base64.DEFAULT);
            } catch (Exception e){
                return null;
            } finally {
                if(cursor!=null){
                    cursor.close();
                }
            }
        }
        return null;
    }

    
    /**
     * Load a tile from the zipped map resource of the given zoom level
     * 
     * @param name
     *            of the resource to be loaded
     * @param zoomLevel
     *            of the resource to be loaded
     * @return the content of the resource, or null if not found
     */
    public static byte[] getTileFromResources(Context ctx, String name, int zoomLevel) {
        File resourceDir = getStorageFolder(ctx, RESOURCE_FOLDER);
        if (resourceDir == null) {
            Toast.makeText(ctx, "Error open the Resource Folder, perhaps your SDCard is not ready?", Toast.LENGTH_SHORT).show();
            return null;
        }
        resourceDir.mkdirs();
        // Each zoom level has its own zip named Map-<zoom>.bin; zoom 12 reads Map-12.bin, and name
        // is the entry path inside it.
        File binFile = new File(resourceDir, "Map-" + zoomLevel + ".bin");
        if ((binFile != null) && binFile.exists()) {
            try (ZipFile zfile=new ZipFile(binFile, ZipFile.OPEN_READ)) {
                ZipEntry entry=zfile.getEntry(name);
                if (entry==null) return null;
                byte[] data = new byte[(int) entry.getSize()];
                InputStream f =zfile.getInputStream(entry);
                int total = 0, read = 0;
                while ((f.available() > 0) && (total < data.length) && ((read = f.read(data, total, data.length-total)) >= 0)) {
                    total += read;
                }
                f.close();
                return data;
            } catch (IOException io) {
                if (TTMapView.DEBUG)
                    Log.w("Cache Error Reading", "Error Reading " + binFile, io);
                return null;
            }
        } else
            return null;
    }

    /**
     * Copy an asset into the resource folder unless it is already there
     * 
     * @param name
     *            of the asset
     */
    public static void addResource(Context ctx, String name) {
        AssetManager assets = ctx.getAssets();
        try {
            File cacheDir = getStorageFolder(ctx, RESOURCE_FOLDER);
            if (cacheDir == null) {
                Toast.makeText(ctx, "Error open the Resource Folder, perhaps your SDCard is not ready?", Toast.LENGTH_SHORT).show();
                return;
            }
            cacheDir.mkdirs();
            File binFile = new File(cacheDir, name);
            // An existing file is kept as is, so each asset is copied at most once.
            if (binFile.exists())
                return;
            InputStream in = new BufferedInputStream(assets.open(name));
            OutputStream fos = new FileOutputStream(binFile);
            byte[] buff = new byte[1024];
            while (in.available() > 0) {
                int datalen = in.read(buff);
                fos.write(buff, 0, datalen);
                if (TTMapView.DEBUG)
                    Toast.makeText(ctx, "Copying Map Data " + name + " "+ datalen, Toast.LENGTH_SHORT).show();
            }
            fos.close();
            in.close();
        } catch (IOException io) {
            if (TTMapView.DEBUG)
                Log.w("Cache Error Writing", "Error writing " + name, io);
        }
    }

    /**
     * Delete the database for the specified location
     * @param ctx 
     * @param locationName of the database
     * @return true if the database was deleted, false otherwise;
     */
    public static boolean deleteDB(Context ctx, String locationName) {
        File cacheDir = getStorageFolder(ctx, RESOURCE_FOLDER);
        String rootCacheDir = cacheDir.getAbsolutePath();
        // Only paths inside the resource folder that end in .db are deleted; any other path
        // returns false without touching the disk.
        if (!locationName.startsWith(rootCacheDir))
            return false;
        if (!locationName.endsWith(".db"))
            return false;
        File dbFile = new File(locationName);
        if (dbFile.exists()) {
            dbFile.delete();
            return true;
        } else
            return false;
    }

    /**
     * Size of the cache
     * 
     * @return the number of tiles in the cache
     */
    public static int size() {
        if (currentTileFile != null)
            return currentTileFile.size();
        return 0;
    }

    /**
     * Purge the contents of the tile cache.
     * 
     * @param maxlimit number of tiles to remove, a negative value removes all
     * @return true if the command was correctly accepted.
     */
    public static boolean purge(Context ctx, int maxlimit) {
        // Only one deleter runs at a time; a request made during a running purge returns false.
        if (taskThatDeletesTiles != null)
            return false;

        taskThatDeletesTiles = new TileDeleter(ctx, maxlimit);
        taskThatDeletesTiles.start();

        return true;
    }

    /**
     * Open a tile database read-only
     * 
     * @param dbAbsolutePath
     *            the absolute file path to the file on the storage filesystem
     * @return SQLiteDatabase object.
     */
    protected static SQLiteDatabase openDB(Context ctx, String dbAbsolutePath) {
        try {
            // Opened read-only; a failure is logged and reported as null.
            return SQLiteDatabase.openDatabase(dbAbsolutePath,
                    null, SQLiteDatabase.OPEN_READONLY);
        } catch (SQLiteException e) {
            Log.e("SQLite Error Reading", dbAbsolutePath, e);
            return null;
        }
    }

    /**
     * This method reads a URL and stores it in the resource folder.
     * @param ctx
     * @param strUrl
     * @param listener
     * @param overwrite
     */
    public static void downloadResource(Context ctx, String strUrl, TTCacheDownloadListener listener, boolean overwrite) {
        HttpURLConnection http = null;
        OutputStream fOut = null;
        File binFile = null;
        try {
            File cacheDir = getStorageFolder(ctx, RESOURCE_FOLDER);
            if (cacheDir == null) {
                String msg ="Error open the Resource Folder, perhaps your SDCard is not ready?";
                Toast.makeText(ctx, msg , Toast.LENGTH_SHORT).show();
                if(listener!=null) listener.error(msg);
                return;
            }
  
            cacheDir.mkdirs();

            // The file name is the text after the last '/', e.g. "a/b/tiles.db" gives "tiles.db".
            String name = strUrl.substring(strUrl.lastIndexOf('/') + 1);
            binFile = new File(cacheDir, name);
            if (binFile.exists()){
                // With overwrite false an existing file ends the call with error(), and done() is
                // not called in that case.
                if(overwrite){
                	binFile.delete();
                } else {
                    if(listener!=null) listener.error("DB Exists. not overwriting.");
                    return;
                }
            }

            // The target file is created before the response code is known, and removed again
            // when the download fails.
            fOut = new FileOutputStream(binFile);
            URL urlConn = new URL(strUrl);
            http = (HttpURLConnection) urlConn.openConnection();
            http.setRequestMethod("GET");
            http.setInstanceFollowRedirects(true);
            http.setUseCaches(false);
            int resultServer = http.getResponseCode();
            // size is -1 when the server sends no Content-Length; it is only logged.
            long size = http.getContentLength(), fileSize=0;

            if (resultServer == HttpURLConnection.HTTP_OK) {
                InputStream in = http.getInputStream();
                byte[] buff = new byte[1024];
                int datalen;
                while ((datalen = in.read(buff)) > 0) {
                    fileSize+=datalen;
                    fOut.write(buff, 0, datalen);
                    // Progress reports the running total of bytes written, not a fraction of size.
                    if(listener!=null)listener.progress(fileSize);
                    if (TTMapView.DEBUG)
                        Log.d("TTCACHE", "Downloading Map Data " + name + " " + fileSize + "/"
                                + size);
                }
                fOut.close();
            } else {
                fOut.close();
                binFile.delete();
                if (listener != null) {
                    listener.error(http.getResponseMessage());
                }
            }                                
            http.disconnect();
        } catch (Exception e) {
            e.printStackTrace();
            if (http != null)
                http.disconnect();
            if (fOut != null) {
                try {
                    fOut.close();
                } catch (IOException io) {
                }
                binFile.delete();
            }
            // A failed or partial download ends with error() alone.
            if(listener!=null)listener.error(e.toString());
            return;
        }
        // Follows success and a non-200 response alike, so on a non-200 response listeners get
        // error() then done().
        if(listener!=null)listener.done();
    }
    
    /**
     * Get the complete absolute path for a database stored in this location.
     * @param ctx
     * @param strUrl location of the database
     * @return returns null if there is no resource folder. 
     */
    public static String getDBAbsoluteLocation(Context ctx, String strUrl){
        File cacheDir = getStorageFolder(ctx, RESOURCE_FOLDER);
        if (cacheDir != null) {
            // Uses the same last-'/' rule as downloadResource, so a URL passed to both resolves to
            // the same file.
            String name = strUrl.substring(strUrl.lastIndexOf('/') + 1);
            File file=new File(cacheDir, name);
            return file.getAbsolutePath();
        }
        return null;
    }


    /**
     * Override de default number of cached files.
     * @param maxfiles number of files the cache holds.
     */
    public static void setMaxCacheFiles(int maxfiles){
        // Takes effect on the next addTile; a value below the current count triggers a purge of
        // 128 then.
        MAX_CACHE_SIZE =  maxfiles;
    }

}
