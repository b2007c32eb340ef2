/*
 * Drives AudioCacheService as the app would, through its public methods and start intents. Host
 * runs the services those calls start, and the tests check the local broadcasts a receiver
 * collects along with the cache's own answers. Each test gets a new Host and service, a network
 * reported available, and a local HTTP server on a free port that records each request's method
 * and Accept header. It also gets a cache directory from which tearDown removes only the files
 * created during the test. The last test uses AudioCacheMap alone to show its eviction order.
 */
package com.garnerix.dj_remix_nonstop_offline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The audio cache as the app joins it: AudioCacheService's API and start actions, the services it
 * starts run by Host, its answers read as local broadcasts. Downloads come from a server on
 * 127.0.0.1 that serves audio, and text/html for paths ending in .html.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix of AudioCacheService's broadcast actions; the filter and sent() append the action
     * name to it.
     */
    private static final String B = "com.garnerix.dj_remix_nonstop_offline.AudioCache.broadcast.";
    /**
     * Body served for every path not ending in .html; tests compare downloaded files with it byte
     * for byte.
     */
    private static final byte[] AUDIO = "ID3 audio bytes".getBytes();
    /**
     * Filled on the main looper, where LocalBroadcastManager delivers, so it grows only while the
     * host runs or idles.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private final List<String> accepts = new CopyOnWriteArrayList<>();
    private final File dir = new File(AudioCacheMap.EMPTY.getDirectory());
    /**
     * Names present in the cache directory before the test; tearDown leaves them alone.
     */
    private List<String> kept;
    private Host host;
    private AudioCacheService cache;
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        String[] names = dir.list();
        kept = Arrays.asList(names != null ? names : new String[0]);
        AudioCacheService.registerCache("a.cache", null);
        AudioCacheService.registerCache("b.cache", null);
        host = new Host();
        // The network is reported available before the service is created, so each test starts
        // connected.
        setNetwork(true);
        cache = host.service(AudioCacheService.class);
        IntentFilter filter = new IntentFilter();
        // Only these actions are collected, so every action a test reads must be listed here.
        for (String action : new String[] {"DELETED", "LOADED", "SAVED", "ERROR", "DOWNLOADED",
                "DOWNLOADING", "ALREADY_IN_CACHE", "STATUS_CHANGE"}) {
            filter.addAction(B + action);
        }
        // Needed for broadcasts that carry CATEGORY_DEFAULT, as FileDownloader's do, because a
        // filter matches an intent only if it holds each of the intent's categories.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(receiver, filter);
        // Port 0 lets the system pick a free port, which is read back below to build base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Recorded before the body is sent, so accepts lists every request that reached the
            // server.
            accepts.add(exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("Accept"));
            boolean html = exchange.getRequestURI().getPath().endsWith(".html");
            byte[] body = html ? "<html></html>".getBytes() : AUDIO;
            // The html answer carries a charset parameter, so refusing it depends on
            // FileDownloader dropping the parameters.
            exchange.getResponseHeaders().set("Content-Type",
                    html ? "text/html; charset=utf-8" : "audio/mpeg");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void tearDown() {
        cache.onDestroy();
        LocalBroadcastManager.getInstance(host.app).unregisterReceiver(receiver);
        // stop(0) closes the server without waiting for open exchanges.
        server.stop(0);
        String[] names = dir.list();
        // Deletes only files created during the test, so files already in the cache directory
        // survive.
        for (String name : names != null ? names : new String[0]) {
            if (!kept.contains(name)) {
                new File(dir, name).delete();
            }
        }
    }

    /** Tells the manifest's NetworkChecker of a connectivity change. */
    private void setNetwork(boolean available) {
        // Sent as an ordinary broadcast, so it reaches NetworkChecker as the system's would; idle
        // delivers it before the next step.
        Intent intent = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        host.app.sendBroadcast(intent.putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, !available));
        host.idle();
    }

    private void start(String action, String extra, String value) {
        // Calls onStartCommand directly with flags 0 and start id 1, as if the system delivered a
        // start intent with one string extra.
        cache.onStartCommand(new Intent(action).putExtra(extra, value), 0, 1);
    }

    /** One extra of the broadcasts of an action, in the order they were sent. */
    private List<String> sent(String action, String extra) {
        // A broadcast without the extra adds null, so the list still has one entry per broadcast.
        List<String> values = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if ((B + action).equals(intent.getAction())) {
                values.add(intent.getStringExtra(extra));
            }
        }
        return values;
    }

    /** Idles the main looper until a background task (FileDeleter) has done its part. */
    private void await(BooleanSupplier done) throws InterruptedException {
        // Waits at most 10 seconds, sleeping 10 ms between checks and idling each time, so that
        // work posted to the main looper, such as FileDeleter's onPostExecute, is delivered.
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Thread.sleep(10)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            host.idle();
        }
    }

    @Test
    public void downloadThenAlreadyInCacheThenDelete() throws Exception {
        String song = base + "song.mp3";
        // download returns true when the request is queued; host.run then runs FileDownloader and
        // delivers its answers.
        assertTrue(cache.download(song));
        host.run();
        String path = cache.getFilePath(song);
        // Each status arrives as its own STATUS_CHANGE broadcast, in this order.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"),
                sent("STATUS_CHANGE", AudioCacheService.EXTRA_STATUS));
        assertEquals(Arrays.asList(path), sent("DOWNLOADING", AudioCacheService.EXTRA_TO_PATH));
        assertEquals(Arrays.asList(path), sent("DOWNLOADED", AudioCacheService.EXTRA_TO_PATH));
        assertEquals(Arrays.asList("GET audio/*"), accepts);
        assertTrue(cache.hasCacheEntry(song) && cache.getItem(song).active);
        assertEquals(dir, new File(path).getParentFile());
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));

        // Cleared so that the checks below see only the second request's broadcasts.
        broadcasts.clear();
        start(AudioCacheService.ACTION_DOWNLOAD, AudioCacheService.EXTRA_FROM_URI, song);
        host.run();
        // A second download of a cached URI makes no request: it answers ALREADY_IN_CACHE with the
        // same path, marks the item READY, and accepts still holds one entry.
        assertEquals(Arrays.asList(path), sent("ALREADY_IN_CACHE", AudioCacheService.EXTRA_TO_PATH));
        assertEquals(CacheItem.CacheStatus.READY, cache.getItem(song).status);
        assertEquals(1, accepts.size());
        // The request's foreground notification is taken down again.
        assertTrue(shadowOf(cache).isForegroundStopped());

        start(AudioCacheService.ACTION_DELETE, AudioCacheService.EXTRA_FROM_URI, song);
        // The delete finishes in the background, so the test waits for the DELETED broadcast
        // before checking the file.
        await(() -> !sent("DELETED", AudioCacheService.EXTRA_TO_PATH).isEmpty());
        assertEquals(Arrays.asList(path), sent("DELETED", AudioCacheService.EXTRA_TO_PATH));
        assertFalse(new File(path).exists());
        // After the delete, the entry is gone and the item returned for the URI is not active.
        assertFalse(cache.hasCacheEntry(song) || cache.getItem(song).active);
    }

    @Test
    public void unacceptableTypeAndNoNetworkAreRefused() throws Exception {
        String page = base + "page.html";
        // The page is served as text/html with a charset. The download starts, and the refusal
        // comes back as ERROR with its message in EXTRA_FILE.
        assertTrue(cache.download(page));
        host.run();
        assertEquals(Arrays.asList("Unacceptable content type text/html"),
                sent("ERROR", AudioCacheService.EXTRA_FILE));
        assertEquals(CacheItem.CacheStatus.ERROR, cache.getItem(page).status);
        // A refused download leaves neither a cache entry nor a file at its path.
        assertFalse(cache.hasCacheEntry(page) || new File(cache.getFilePath(page)).exists());

        String song = base + "song.mp3";
        // With the network off, download returns false, starts no service and stops the foreground
        // state again.
        setNetwork(false);
        assertFalse(cache.download(song));
        assertTrue(shadowOf(cache).isForegroundStopped());
        assertFalse(cache.isAvailable(song));
        assertNull(shadowOf(host.app).peekNextStartedService());
        setNetwork(true);
        assertTrue(cache.download(song));
        // With no host.run after it, the request stays QUEUED.
        assertEquals(CacheItem.CacheStatus.QUEUED, cache.getItem(song).status);
    }

    @Test
    public void cancelWhileQueued() throws Exception {
        String song = base + "song.mp3";
        // The cancel comes before host.run, so the download never runs: no request reaches the
        // server and no file is written.
        cache.download(song);
        cache.cancelDownload(song);
        host.run();
        assertEquals(Arrays.asList("QUEUED", "CANCELLED"),
                sent("STATUS_CHANGE", AudioCacheService.EXTRA_STATUS));
        assertTrue(accepts.isEmpty());
        assertFalse(new File(cache.getFilePath(song)).exists());
    }

    @Test
    public void saveThenLoadInNewInstance() throws Exception {
        String song = base + "song.mp3";
        cache.selectCacheFile("a.cache");
        host.run();
        // Three values that differ from a new item's defaults, so each can be checked after the
        // reload: the value 7, the priority 3 and the flag.
        cache.setItemStatusAt(song, 7, CacheItem.CacheStatus.READY);
        cache.setItemPriority(song, 3);
        cache.setItemFlag(song, true);
        start(AudioCacheService.ACTION_SAVE_CACHE, AudioCacheService.EXTRA_FILENAME, "a.cache");
        host.run();
        assertEquals(Arrays.asList("a.cache"), sent("SAVED", AudioCacheService.EXTRA_FILENAME));

        // Destroying the service and making a new Host and service is how this test restarts the
        // app; only the saved file joins the two.
        cache.onDestroy();
        AudioCacheService.registerCache("a.cache", null);
        host = new Host();
        cache = host.service(AudioCacheService.class);
        start(AudioCacheService.ACTION_LOAD_CACHE, AudioCacheService.EXTRA_FILENAME, "a.cache");
        host.run();
        // The loaded map is selected from memory: no second load.
        cache.selectCacheFile("a.cache");
        assertNull(shadowOf(host.app).peekNextStartedService());
        CacheItem item = cache.getItem(song);
        assertEquals(7, item.value);
        assertEquals(3, item.priority);
        assertTrue(item.active);
        assertEquals(CacheItem.CacheStatus.READY, item.status);
    }

    @Test
    public void selectCacheFileAndLoadAndMerge() throws Exception {
        String zero = base + "0.mp3", one = base + "1.mp3", two = base + "2.mp3";
        // The first file selected takes in what the unnamed cache held.
        cache.setItemStatus(zero, CacheItem.CacheStatus.READY);
        cache.selectCacheFile("a.cache");
        host.run();
        assertTrue(cache.isAvailable(zero));
        cache.setItemStatus(one, CacheItem.CacheStatus.READY);
        // Switching files saves the one being left, which is why SAVED lists a.cache and then
        // b.cache below.
        cache.selectCacheFile("b.cache");
        host.run();
        cache.setItemStatus(two, CacheItem.CacheStatus.READY);
        cache.selectCacheFile("a.cache");
        host.run();
        assertEquals(Arrays.asList("a.cache", "b.cache"), sent("SAVED", AudioCacheService.EXTRA_FILENAME));
        // one was added while a.cache was active and two while b.cache was, so after switching
        // back only one shows.
        assertTrue(cache.isAvailable(one) && !cache.isAvailable(two));

        // b is read from its file, joins the active cache, and its file is deleted.
        AudioCacheService.registerCache("b.cache", null);
        cache.loadAndMerge("b.cache");
        host.run();
        assertEquals(Arrays.asList("b.cache"), sent("LOADED", AudioCacheService.EXTRA_FILENAME));
        assertTrue(cache.isAvailable(one) && cache.isAvailable(two));
        File bFile = host.app.getFileStreamPath("b.cache");
        // The file is deleted in the background, so the test waits for it to disappear.
        await(() -> !bFile.exists());
        // With b's file gone, a second merge of it starts no service.
        cache.loadAndMerge("b.cache");
        assertNull(shadowOf(host.app).peekNextStartedService());
    }

    @Test
    public void downloadForInactiveFileIsRecordedByUpdater() throws Exception {
        String song = base + "song.mp3";
        cache.selectCacheFile("a.cache");
        host.run();
        // Queued while a.cache is active, followed by a switch to b.cache before host.run, so the
        // download finishes while a.cache is inactive.
        cache.download(song);
        cache.selectCacheFile("b.cache");
        host.run();
        List<String> downloaded = sent("DOWNLOADED", AudioCacheService.EXTRA_TO_PATH);
        assertEquals(1, downloaded.size());
        // b.cache, now active, does not list the song.
        assertFalse(cache.isAvailable(song));

        AudioCacheService.registerCache("a.cache", null);
        // Reselecting a.cache shows the finished download recorded there as DOWNLOADED, at the
        // same path the DOWNLOADED broadcast gave.
        cache.selectCacheFile("a.cache");
        host.run();
        assertTrue(cache.hasCacheEntry(song));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, cache.getItem(song).status);
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(cache.getFilePath(song)).toPath()));
        assertEquals(downloaded, Arrays.asList(cache.getFilePath(song)));
    }

    @Test
    public void mapPastCapacityDropsLowestPriorityThenLeastRecentlyUsed() throws Exception {
        List<String> deleted = new ArrayList<>();
        // A map built with 2 and a listener that records each deletion as its uri, path and
        // result.
        AudioCacheMap map = new AudioCacheMap(2,
                (uri, path, result) -> deleted.add(uri + " " + path + " " + result));
        String[] paths = new String[3];
        dir.mkdirs();
        for (int i = 0; i < 3; i++) {
            // Each path lies in the cache directory and gets a real file, so the test can see
            // eviction delete it.
            paths[i] = map.generatePath("u" + i + ".mp3");
            Files.write(new File(paths[i]).toPath(), AUDIO);
        }
        // u0 gets priority 1 and u1 keeps 0. When u2 makes a third entry, u1 has the lowest
        // priority and is dropped, and its file is deleted with result true.
        map.setPriority("u0", 1);
        map.setPath("u0", paths[0]);
        map.setPath("u1", paths[1]);
        map.setPriority("u2", 1);
        assertEquals(Arrays.asList("u1 " + paths[1] + " true"), deleted);
        assertFalse(map.contains("u1") || new File(paths[1]).exists());

        // Now u0 and u2 both have priority 1. Reading u0 raises its lastUse, so when u3 arrives,
        // u2 is the least recently used and goes.
        map.setPath("u2", paths[2]);
        map.getItem("u0");
        map.setPriority("u3", 1);
        assertEquals("u2 " + paths[2] + " true", deleted.get(1));
        assertFalse(map.contains("u2") || new File(paths[2]).exists());
        assertTrue(map.contains("u0") && new File(paths[0]).exists() && map.contains("u3"));
    }
}
