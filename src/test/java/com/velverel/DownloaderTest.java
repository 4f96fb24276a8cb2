package com.velverel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.google.android.vending.expansion.downloader.Helpers;
import com.velverel.irzclash.SANActivity;
import com.velverel.plugin.PluginUtils;
import com.velverel.plugin.coz2.DownloadService.GpDownloaderService;
import com.velverel.plugin.coz2.DownloadService.SelfDownloadDAO;
import com.velverel.plugin.coz2.DownloadService.SelfDownloadModel;
import com.velverel.plugin.coz2.DownloadService.SelfDownloadService;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.NetworkConnector;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.ResourceHandler;
import org.eclipse.jetty.util.Callback;
import org.eclipse.jetty.util.resource.ResourceFactory;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class DownloaderTest {
    /**
     * Plugin name passed to every PluginUtils call in these tests.
     */
    private static final String D = "PluginFileDownloader";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Folder that the check and download requests name as "path"; entry names such as "a.pkg" are
     * looked up under it.
     */
    private final String path = app.getFilesDir() + "/pkg/";
    /**
     * Jetty's request threads fill this list while the test thread reads it, hence a copy-on-write
     * list; pieces arrive in any order, so assertions sort them first.
     */
    private final List<String> ranges = new CopyOnWriteArrayList<>();
    /**
     * 2,700,000 bytes span three pieces of 1,048,576 bytes: two full pieces and a last one of
     * 602,848 bytes.
     */
    private final byte[] big = new byte[2700000];
    /**
     * Starts at count 0, so await returns at once. A test swaps in a latch of 1 to hold every
     * piece that does not start at byte 0, and stop() releases it. It is volatile because handler
     * threads read the field.
     */
    private volatile CountDownLatch hold = new CountDownLatch(0);
    /**
     * When set, handler threads answer success with no body instead of sending the file.
     */
    private volatile boolean refuse;
    private Path served;
    private Server server;
    private String url;
    /**
     * The running download service, created by host() on the first start intent and cleared when
     * the code stops it, so a later start builds a fresh one.
     */
    private ServiceController<SelfDownloadService> self;

    /**
     * Stands in for the game's file server: Jetty's ResourceHandler serves a temp folder on 127.0.0.1 (ranged GETs answered
     * 206); ranges not from 0 wait for hold, and refuse answers 200 with nothing.
     */
    @Before
    public void serve() throws Exception {
        // The seed is fixed, so the file and its md5 are the same on each run.
        new Random(7).nextBytes(big);
        served = Files.createTempDirectory("served");
        Files.write(served.resolve("big"), big);
        // Port 0 lets the system pick a free port; the real port is read back from the connector
        // to build url.
        server = new Server(new InetSocketAddress("127.0.0.1", 0));
        ResourceHandler files = new ResourceHandler();
        files.setBaseResource(ResourceFactory.of(server).newResource(served));
        server.setHandler(new Handler.Wrapper(files) {
            @Override
            public InvocationType getInvocationType() {
                return InvocationType.BLOCKING;
            }

            @Override
            public boolean handle(Request request, Response response, Callback callback) throws Exception {
                String range = request.getHeaders().get("Range");
                // Every request is recorded before any waiting, so a stalled piece is already
                // counted.
                ranges.add(range);
                // Only the piece that starts at byte 0 passes straight through; with hold at 1,
                // the first 1,048,576 bytes arrive while the other pieces wait.
                if (!range.startsWith("bytes=0-")) {
                    hold.await();
                }
                // Completing the callback without writing anything gives a 200 with an empty body;
                // the tests expect the download to end with 4 and "Do not support particle!".
                if (refuse) {
                    callback.succeeded();
                    return true;
                }
                // ResourceHandler serves the file itself and answers a ranged GET with 206 and
                // only those bytes.
                return super.handle(request, response, callback);
            }
        });
        server.start();
        url = "http://127.0.0.1:" + ((NetworkConnector) server.getConnectors()[0]).getLocalPort() + "/big";
    }

    @After
    public void stop() throws Exception {
        // Releases any handler still waiting on hold, so no server thread stays blocked when the
        // server stops.
        hold.countDown();
        server.stop();
        Files.delete(served.resolve("big"));
        Files.delete(served);
        // GpDownloaderService holds this key statically, so it is put back after each test.
        GpDownloaderService.setBase64PublicKey("YOUR_BASE64_PUBLIC_KEY");
    }

    private ActivityController<SANActivity> launch() {
        // Callers keep the controller so they can pause, stop or restart the activity during a
        // download.
        ActivityController<SANActivity> activity = Robolectric.buildActivity(SANActivity.class).setup();
        PluginUtils.loadPlugin(D);
        return activity;
    }

    private static String md5(byte[] bytes) throws Exception {
        // Lowercase hex, the form the entries carry.
        return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(bytes));
    }

    /** Writes the file; its entry [name, url, md5, size] as the game sends it. */
    private String put(String file, String name, byte[] bytes) throws Exception {
        // Creates missing folders, such as the expansion-file folder, before writing.
        new File(file).getParentFile().mkdirs();
        Files.write(new File(file).toPath(), bytes);
        return entry(name, md5(bytes), bytes.length);
    }

    private String entry(String name, String md5, int size) {
        return "[\"" + name + "\",\"" + url + "\",\"" + md5 + "\"," + size + "]";
    }

    /**
     * files is a comma-joined list of entries, or empty for a download request, which gives
     * "files":[].
     */
    private void send(int code, int rtype, String files) {
        PluginUtils.sendCommand(D, code, 4, "{\"rtype\":" + rtype + ",\"path\":\"" + path + "\",\"files\":[" + files + "]}");
    }

    /** Plays Android's part for SelfDownloadService until the game receives a line starting with prefix. */
    private String host(String prefix) throws Exception {
        // 1500 rounds of 20 ms give the download about 30 seconds.
        for (int i = 0; i < 1500; i++) {
            // Drains every recorded start and runs it through onStartCommand, using the round
            // number as the start id.
            for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
                if (self == null) {
                    self = Robolectric.buildService(SelfDownloadService.class).create();
                }
                self.withIntent(started).startCommand(0, i);
            }
            // A recorded stop destroys the service as Android would and clears self, so the next
            // start creates a new one.
            if (shadowOf(app).getNextStoppedService() != null) {
                self.destroy();
                self = null;
            }
            // Game.received() idles the main looper first, so answers posted there are logged
            // before they are checked.
            for (String line : Game.received()) {
                if (line.startsWith(prefix)) {
                    return line;
                }
            }
            Thread.sleep(20);
        }
        // Reached only when about 30 seconds pass without the line.
        fail("the game did not receive " + prefix + ": " + Game.received());
        return null;
    }

    @Test
    public void checkFindsMissingFilesAndDownloadFetchesThemInPieces() throws Exception {
        ActivityController<SANActivity> activity = launch();
        // a.pkg is on disk with a matching md5 while b.pkg is missing, so the check answers only
        // b.pkg and its 2,700,000 bytes.
        String a = put(path + "a.pkg", "a.pkg", "a".getBytes());
        send(1, 1, a + "," + entry("b.pkg", md5(big), big.length));
        assertEquals("result 1 0 {\"downloadSize\":2700000,\"files\":[\"b.pkg\"]}", Game.await("result 1"));
        // The check also sends progress events up to 100.
        assertTrue(Game.received().contains("event 5 3 100"));

        send(2, 2, "");
        activity.pause().stop(); // the game goes to the background and back while it downloads
        activity.restart();
        assertEquals("result 2 0 {\"okFiles\":[\"a.pkg\",\"b.pkg\"]}", host("result 2"));
        assertTrue(Game.received().contains("event 5 4 {\"total\":2700000,\"finish\":2700000}"));
        // The 2,700,000 bytes are fetched as 0–1,048,575, 1,048,576–2,097,151 and
        // 2,097,152–2,699,999; sorting removes the order in which the pieces happened to arrive.
        assertEquals("[bytes=0-1048575, bytes=1048576-2097151, bytes=2097152-2699999]", ranges.stream().sorted().toList().toString());

        new File(path + "b.pkg").delete(); // a second download in the same session
        send(3, 1, a + "," + entry("b.pkg", md5(big), big.length));
        Game.await("result 3");
        send(4, 2, "");
        assertEquals("result 4 0 {\"okFiles\":[\"a.pkg\",\"b.pkg\"]}", host("result 4"));
    }

    @Test
    public void checkAddsConfiguredFilesOnceListsDataFilesAndAnswersOkFiles() throws Exception {
        launch();
        // Folder for expansion files as reported by Helpers; the main.3 and patch1 files are
        // written there.
        String obb = Helpers.getSaveFilePath(app) + "/";
        String a = put(path + "a.pkg", "a.pkg", "a".getBytes());
        String m = put(obb + "main.3.com.velverel.irzclash.obb", "main.3.obb", "m".getBytes());
        // a.pkg is both configured here and sent with the check, yet okFiles lists it only once.
        PluginUtils.changeConfigs(D, "{\"files\":[" + a + "," + put(obb + "patch1.pkg", "patch1.pkg", "p".getBytes()) + "]}");
        // Of these two files with empty names, the check lists only data50.pkg, and the download
        // removes it while data5.pkg stays.
        put(path + "data5.pkg", "", new byte[1]);
        put(path + "data50.pkg", "", new byte[1]);
        send(1, 1, a + "," + m);
        // The answers escape each slash as \/, so the expected paths are escaped the same way.
        String o = obb.replace("/", "\\/");
        String ok = "\"okFiles\":[\"a.pkg\",\"" + o + "main.3.com.velverel.irzclash.obb\",\"" + o + "patch1.pkg\"]}";
        assertEquals("result 1 0 {\"downloadSize\":0,\"files\":[\"data50.pkg\"]}", Game.await("result 1"));
        // Five progress events, in steps of 20 up to 100.
        assertEquals("[event 5 3 20, event 5 3 40, event 5 3 60, event 5 3 80, event 5 3 100]",
                Game.received().stream().filter(line -> line.startsWith("event")).toList().toString());

        // Nothing is missing, so the download is answered at once and starts no service.
        send(3, 2, "");
        assertTrue(Game.received().contains("result 3 0 {" + ok));
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(new File(path + "data5.pkg").exists() && !new File(path + "data50.pkg").exists());
        // New content under the old entry makes the md5 differ, so the next check lists a.pkg
        // again with its 1 byte.
        put(path + "a.pkg", "a.pkg", "b".getBytes());
        send(4, 1, a + "," + m);
        assertEquals("result 4 0 {\"downloadSize\":1,\"files\":[\"a.pkg\"]}", Game.await("result 4"));
    }

    @Test
    public void downloadEndsWith4OnBadMd5OrNo206AndResumesFromItsPieces() throws Exception {
        launch();
        send(1, 1, entry("b.pkg", md5(big), 1000)); // its first 1000 bytes have another md5
        Game.await("result 1");
        send(2, 2, "");
        // Only 1000 bytes are fetched, their md5 differs from the entry's, and the download ends
        // with 4 and this message.
        assertEquals("result 2 4 md5 check error, please try again", host("result 2"));

        String b = entry("b.pkg", md5(big), big.length);
        // Lets the first piece through and holds the other two.
        hold = new CountDownLatch(1);
        send(3, 1, b);
        Game.await("result 3");
        send(4, 2, "");
        host("event 5 4 {\"total\":2700000,\"finish\":1048576}"); // the first piece is in, the others wait
        // A check sent while a download is running is answered 2 at once.
        send(9, 1, b);
        assertTrue(Game.received().contains("result 9 2 null"));
        // The released pieces now get a 200 with no body, so the download ends with 4.
        refuse = true;
        hold.countDown();
        assertEquals("result 4 4 Do not support particle!", host("result 4"));

        refuse = false; // asked again, only the other pieces are fetched
        ranges.clear();
        send(5, 1, b);
        Game.await("result 5");
        send(6, 2, "");
        assertEquals("result 6 0 {\"okFiles\":[\"b.pkg\"]}", host("result 6"));
        // The piece from byte 0 was kept from the stopped download, so only the two later ranges
        // reach the server.
        assertEquals("[bytes=1048576-2097151, bytes=2097152-2699999]", ranges.stream().sorted().toList().toString());
    }

    @Test
    public void piecesOfAGoneFileStartAgainAndAShortPieceEndsWith4() throws Exception {
        launch();
        SelfDownloadModel done = new SelfDownloadModel(); // an earlier run's complete piece; its .mtd file is gone
        done.setFileName(path + "b.pkg");
        done.setMd5(md5(big));
        done.setEnd(big.length);
        done.setFinished(big.length);
        // Stored before the check, so the download finds this record for b.pkg.
        new SelfDownloadDAO(app).insertDownloadThreads(List.of(done));
        send(1, 1, entry("b.pkg", md5(big), big.length));
        Game.await("result 1");
        send(2, 2, "");
        assertEquals("result 2 0 {\"okFiles\":[\"b.pkg\"]}", host("result 2"));
        // The stored piece is fetched again from byte 0, as one request for the whole file rather
        // than three.
        assertEquals("[bytes=0-2699999]", ranges.toString());

        new File(path + "b.pkg").delete();
        send(3, 1, entry("b.pkg", md5(big), big.length + 100000)); // the server's file is shorter than the game says
        Game.await("result 3");
        send(4, 2, "");
        // The server's file ends at 2,700,000 bytes, 100,000 short of the piece's end.
        assertEquals("result 4 4 piece ended early, please try again", host("result 4"));
    }

    @Test
    public void serviceStoppedRightAfterItsStartStopsItsThread() throws Exception {
        ServiceController<SelfDownloadService> service = Robolectric.buildService(SelfDownloadService.class).create();
        // Started directly with the action and files extra that the service reads, without going
        // through the plugin.
        service.withIntent(new Intent("ACTION_DOWNLOAD_UPDATE").putExtra("EXT_DOWNLOAD_FILES",
                "[[\"" + path + "b.pkg\",\"" + url + "\",\"" + md5(big) + "\"," + big.length + "]]")).startCommand(0, 1);
        service.destroy();
        // Half a second gives any thread left running time to reach the server; an empty ranges
        // list shows that none did.
        Thread.sleep(500);
        assertEquals("[]", ranges.toString());
    }

    @Test
    public void expansionFilesGoToTheLicensedDownloaderWhichRefuses() throws Exception {
        ActivityController<SANActivity> activity = launch();
        ServiceController<GpDownloaderService> gp = Robolectric.buildService(GpDownloaderService.class).create();
        // Registers the service's binder, so the plugin's bindService connects to it.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, GpDownloaderService.class), gp.get().onBind(null));
        PluginUtils.changeConfigs(D, "{\"secret\":\"KEY7\"}");
        send(1, 1, entry("main.3.obb", "0", 100));
        assertEquals("result 1 0 {\"downloadSize\":100,\"files\":[\"main.3.obb\"]}", Game.await("result 1"));
        send(2, 2, "");
        Intent started = shadowOf(app).getNextStartedService();
        // The download starts GpDownloaderService, not SelfDownloadService.
        assertEquals(GpDownloaderService.class.getName(), started.getComponent().getClassName());
        Game.received(); // the client connects
        activity.pause().stop();
        // Stopping the activity unbinds the client, and restarting it binds the client once more.
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
        activity.restart();
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
        gp.withIntent(started).startCommand(0, 1);
        // The licensed downloader refuses, so the download ends with 4 and "Error".
        assertEquals("result 2 4 Error", Game.await("result 2"));
        // The log shows the package name and the configured secret used as the key.
        assertEquals("licence check for com.velverel.irzclash with key KEY7", Game.log("ExpansionDownloader").get(0));
    }
}
