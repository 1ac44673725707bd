/*
 * Exercises TTCache, which keeps map tiles as named entries shared statically across tests,
 * together with its purging, resource downloads, offline SQLite tile databases and tile zips
 * copied from assets. Purging runs in the background, so tests wait on TTCache.size rather than
 * checking right after purge. setUp empties the cache and resets the file limit to 1024 before
 * each test, so counts start from zero.
 */
package com.obsatro.lbs.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetManager;
import android.database.sqlite.SQLiteDatabase;
import android.util.Base64;

import org.robolectric.RuntimeEnvironment;

import com.obsatro.lbs.sdk.util.SDKContext;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TTCacheTest {

    private Context ctx;

    @Before
    public void setUp() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        SDKContext.setMaxCacheFiles(1024);
        TTCache.addTile(ctx, new byte[] { 0 }, "start");
        assertTrue(TTCache.purge(ctx, -1));
        // purge(ctx, 0) is called again on each poll until it returns true and the size has
        // reached 0.
        StandIn.await(() -> TTCache.size() == 0 && TTCache.purge(ctx, 0));
    }

    /**
     * The last byte is (byte) i, so it wraps for i above 127; 128 becomes -128, which is still
     * different from the other tiles.
     */
    private static byte[] bytes(int i) {
        return new byte[] { 1, 2, (byte) i };
    }

    @Test
    public void tilesAreStoredReadDeletedAndPurgedOldestFirst() throws Exception {
        for (int i = 0; i < 5; i++) {
            // getName(x, y, z) gives names such as m2_0_3_t.png for getName(2, 0, 3), the name
            // read back two lines below.
            TTCache.addTile(ctx, bytes(i), TTCache.getName(i, 0, 3));
        }
        assertEquals(5, TTCache.size());
        assertArrayEquals(bytes(2), TTCache.getTile(ctx, "m2_0_3_t.png"));
        TTCache.deleteTile(ctx, "m2_0_3_t.png");
        assertNull(TTCache.getTile(ctx, "m2_0_3_t.png"));

        // storing tile 0 again makes it the newest
        TTCache.addTile(ctx, bytes(0), TTCache.getName(0, 0, 3));
        // as in a new process, where nothing was stored yet: the purge reads the admin file
        Field queue = TTCache.class.getDeclaredField("currentTileFile");
        queue.setAccessible(true);
        // The first argument is null because the field is static.
        queue.set(null, null);
        assertTrue(TTCache.purge(ctx, 2));
        // Tile 1 is now the oldest one left, so it is purged first, while the re-stored tile 0 and
        // tile 4 remain. The test expects 3 tiles in the end.
        StandIn.await(() -> TTCache.size() == 3);
        assertNull(TTCache.getTile(ctx, TTCache.getName(1, 0, 3)));
        assertNotNull(TTCache.getTile(ctx, TTCache.getName(0, 0, 3)));
        assertNotNull(TTCache.getTile(ctx, TTCache.getName(4, 0, 3)));
    }

    @Test
    public void passingTheLimitPurgesTheOldest128() throws Exception {
        TTCache.setMaxCacheFiles(130);
        for (int i = 0; i < 131; i++) {
            TTCache.addTile(ctx, bytes(i), TTCache.getName(i, 1, 9));
        }
        // Tile 131 goes over the limit of 130 and purges the oldest 128, leaving 131 - 128 = 3. So
        // tile 127 is gone and tile 128 is kept.
        StandIn.await(() -> TTCache.size() == 3);
        assertNull(TTCache.getTile(ctx, TTCache.getName(127, 1, 9)));
        assertArrayEquals(bytes(128), TTCache.getTile(ctx, TTCache.getName(128, 1, 9)));

        // SDKContext clamps 10 up to 1024, so a dozen tiles are kept
        SDKContext.setMaxCacheFiles(10);
        for (int i = 0; i < 12; i++) {
            // y = 2 gives new names, so with a limit of 1024 the 12 tiles simply add to the 3
            // already there: 3 + 12 = 15.
            TTCache.addTile(ctx, bytes(i), TTCache.getName(i, 2, 9));
        }
        // Gives any background purge time to happen before the count is checked.
        Thread.sleep(200);
        assertEquals(15, TTCache.size());
    }

    @Test
    public void downloadedResourceSurvivesPurgingTheTiles() throws Exception {
        String url = StandIn.use() + "/files/places.txt";
        List<Long> progress = new ArrayList<>();
        List<String> events = new ArrayList<>();
        TTCache.TTCacheDownloadListener listener = new TTCache.TTCacheDownloadListener() {
            public void progress(long bytes) {
                progress.add(bytes);
            }

            public void done() {
                events.add("done");
            }

            public void error(String msg) {
                events.add("error");
            }
        };
        // The events are checked straight after this returns, so the download and its listener
        // calls have finished by then.
        TTCache.downloadResource(ctx, url, listener, false);
        byte[] expected = Files.readAllBytes(new File("stubs/standin/places.txt").toPath());
        assertEquals(List.of("done"), events);
        // The last progress value must equal the whole file length.
        assertEquals(expected.length, progress.get(progress.size() - 1).longValue());
        File file = new File(TTCache.getDBAbsoluteLocation(ctx, url));
        assertArrayEquals(expected, Files.readAllBytes(file.toPath()));

        TTCache.addTile(ctx, bytes(1), "m1_1_1_t.png");
        // Purging every tile must leave the downloaded resource file on disk.
        TTCache.purge(ctx, -1);
        StandIn.await(() -> TTCache.size() == 0 && TTCache.getTile(ctx, "m1_1_1_t.png") == null);
        assertTrue(file.exists());

        events.clear();
        // The file is already on disk and the last argument is false, so a second download reports
        // only an error.
        TTCache.downloadResource(ctx, url, listener, false);
        assertEquals(List.of("error"), events);
        events.clear();
        TTCache.downloadResource(ctx, url.replace("places.txt", "missing.db"), listener, true);
        // With true, a failed download reports an error and then done, and leaves no file under
        // that name.
        assertEquals(List.of("error", "done"), events);
        assertFalse(new File(TTCache.getDBAbsoluteLocation(ctx, "missing.db")).exists());

        // a server that does not answer: an error, and no empty file left behind
        int closed;
        // Binding port 0 gets a free port, and closing the socket leaves nothing listening on it.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        events.clear();
        TTCache.downloadResource(ctx, "http://127.0.0.1:" + closed + "/files/town.db", listener, true);
        assertEquals(List.of("error"), events);
        assertFalse(new File(TTCache.getDBAbsoluteLocation(ctx, "town.db")).exists());
    }

    @Test
    public void tilesAreReadFromAnOfflineDatabaseWhichDeleteDBRemoves() throws Exception {
        String path = TTCache.getDBAbsoluteLocation(ctx, "http://host/maps/town.db");
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(path, null);
        // The offline database layout the test builds: a TILES table keyed by x, y and z, with the
        // tile in column t as Base64 text.
        db.execSQL("CREATE TABLE TILES (x INTEGER, y INTEGER, z INTEGER, t TEXT)");
        byte[] png = bytes(7);
        ContentValues row = new ContentValues();
        row.put("x", 5);
        row.put("y", 6);
        row.put("z", 4);
        row.put("t", Base64.encodeToString(png, Base64.DEFAULT));
        db.insert("TILES", null, row);
        db.close();

        SQLiteDatabase offline = TTCache.openDB(ctx, path);
        // The Base64 text is decoded back to the original bytes; a row that does not exist gives
        // null.
        assertArrayEquals(png, TTCache.getTileFromDB(5, 6, 4, offline));
        assertNull(TTCache.getTileFromDB(6, 6, 4, offline));
        offline.close();

        // deleteDB refuses a town.db placed directly in the files directory and a .txt name beside
        // the database. It deletes only the path that getDBAbsoluteLocation gave.
        assertFalse(TTCache.deleteDB(ctx, ctx.getFilesDir() + "/town.db"));
        assertFalse(TTCache.deleteDB(ctx, path.replace(".db", ".txt")));
        assertTrue(TTCache.deleteDB(ctx, path));
        assertFalse(new File(path).exists());
    }

    private static byte[] zip(String entry, byte[] content) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry(entry));
            zip.write(content);
            zip.closeEntry();
        }
        return bytes.toByteArray();
    }

    @Test
    public void assetMapDataIsCopiedOnceAndReadByZoom() throws Exception {
        // the app's asset Map-12.bin, a zip of tiles, comes in an asset package added for the test
        File assets = new File(ctx.getCacheDir(), "app-assets.zip");
        // The zips are nested: the asset package holds assets/Map-12.bin, which is itself a zip
        // holding one tile.
        Files.write(assets.toPath(), zip("assets/Map-12.bin", zip("m2104_1346_12_t.png", bytes(12))));
        // AssetManager.addAssetPath is not public API, so it is called by reflection.
        AssetManager.class.getMethod("addAssetPath", String.class).invoke(ctx.getAssets(), assets.getPath());

        TTCache.addResource(ctx, "Map-12.bin");
        // addResource copies the asset into the same directory that getDBAbsoluteLocation uses.
        File copy = new File(new File(TTCache.getDBAbsoluteLocation(ctx, "x")).getParentFile(), "Map-12.bin");
        long copied = copy.lastModified();
        assertArrayEquals(bytes(12), TTCache.getTileFromResources(ctx, "m2104_1346_12_t.png", 12));
        // Map-12.bin only answers zoom 12; another zoom or an unknown tile name gives null.
        assertNull(TTCache.getTileFromResources(ctx, "m2104_1346_12_t.png", 11));
        assertNull(TTCache.getTileFromResources(ctx, "m0_0_12_t.png", 12));
        // the zip is closed after each read: no file descriptor of this process still names it
        for (File fd : new File("/proc/self/fd").listFiles()) {
            assertFalse(fd.getCanonicalFile().equals(copy.getCanonicalFile()));
        }
        Thread.sleep(20);
        TTCache.addResource(ctx, "Map-12.bin");
        // The 20 ms pause lets a second copy show as a later lastModified; an unchanged time means
        // the asset was not copied again.
        assertEquals(copied, copy.lastModified());
    }
}
