/*
 * Robolectric tests of the launcher activity. Each test runs it against a local HTTP server and
 * files the test writes, then checks which activity or URL it starts and what it shows. Before
 * each test a server starts on a free port, and .gludebug is written to external storage so the
 * launcher fetches its properties and upgrade files from that server. After each test the server
 * stops and the expansion-file properties are put back. Helpers launch the activity and run the
 * main looper until it finishes or shows a prompt, then read the started intent, the screen texts
 * and the dialog.
 */
package com.google.android.vending.expansion.downloader_impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import com.google.android.vending.expansion.downloader.Helpers;
import com.lormetro.dinerdashx.DinerDashX;
import com.nordanix.plugins.ajavatools.AJTUtil;
import com.nordanix.plugins.ajavatools.SettingsFile;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The launcher's jobs: remote properties, the upgrade prompt and the expansion file, each served
 * or placed by the test (the servers on 127.0.0.1, named in the .gludebug file).
 */
@RunWith(RobolectricTestRunner.class)
public class DownloaderActivityTest {

    /**
     * The application whose properties, resources and started services the tests read and change.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /** Served files by path: Last-Modified (seconds) and body. */
    private final Map<String, Object[]> served = new HashMap<>();
    /**
     * Counts only GET requests that send a body, so a test can tell a real download from a check
     * of headers only.
     */
    private final AtomicInteger gets = new AtomicInteger();
    private HttpServer server;
    /**
     * The OBB_ENABLED value from before the test, restored in stop because some tests set it to
     * true.
     */
    private String obbEnabled;

    @Before
    public void serve() throws Exception {
        // Port 0 lets the system choose a free port, which is read back below to build the URLs.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Only the path is used to look up a file; an unknown path answers 404 with no body.
            Object[] file = served.get(exchange.getRequestURI().getPath());
            if (file == null) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                // Last-Modified gives the served time in RFC 1123 form in UTC, so the launcher can
                // compare it with the time it saw before.
                exchange.getResponseHeaders().set("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME
                        .format(Instant.ofEpochSecond((Long) file[0]).atZone(ZoneOffset.UTC)));
                boolean get = exchange.getRequestMethod().equals("GET");
                // A request other than GET, such as HEAD, gets only the headers: length -1 means
                // no body, and the request is not counted.
                exchange.sendResponseHeaders(200, get ? ((byte[]) file[1]).length : -1);
                if (get) {
                    gets.incrementAndGet();
                    exchange.getResponseBody().write((byte[]) file[1]);
                }
            }
            // Every exchange is closed, the 404 included, so the client never waits on an open
            // response.
            exchange.close();
        });
        server.start();
        // Read before any test changes it, so stop can restore it.
        obbEnabled = AJTUtil.getProperties(app).get("OBB_ENABLED");
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        File debug = new File(Environment.getExternalStorageDirectory(), ".gludebug");
        // Creates the storage directory if it is missing, so the file can be written.
        debug.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(debug)) {
            // The launcher reads these two keys as the URLs of the properties file and the upgrade
            // file.
            out.write(("PROPERTIES_URL=" + base + "/properties.dat\nUPGRADE_URL=" + base + "/upgrade.xml\n").getBytes());
        }
    }

    @After
    public void stop() {
        // A delay of 0 closes the server at once, without waiting for open exchanges.
        server.stop(0);
        // Clears the expansion-file settings, so a later test does not see this test's settings.
        AJTUtil.getProperties(app).remove("OBB_MAIN_FILESIZE");
        AJTUtil.getProperties(app).put("OBB_ENABLED", obbEnabled);
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Runs up to 500 rounds of idling the main looper and sleeping 10 ms, about five seconds,
        // so background work can post its results back to the UI thread.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Fails the test if the condition never became true within those rounds.
        assertTrue(done.getAsBoolean());
    }

    /** Starts the launcher and waits until it has finished or shows a prompt. */
    private DownloaderActivity launch() throws InterruptedException {
        // Clearing the last dialog first stops a prompt from an earlier launch from ending the
        // wait.
        ShadowAlertDialog.reset();
        DownloaderActivity activity = Robolectric.buildActivity(DownloaderActivity.class).setup().get();
        waitFor(() -> activity.isFinishing() || ShadowAlertDialog.getLatestAlertDialog() != null);
        return activity;
    }

    private static String started(DownloaderActivity activity) {
        Intent started = shadowOf(activity).getNextStartedActivity();
        // Returns the class name for an explicit activity intent, otherwise the intent's data URI,
        // such as a store link, or null if nothing was started.
        return started == null ? null : started.getComponent() != null ? started.getComponent().getClassName() : started.getDataString();
    }

    private String text(DownloaderActivity activity, String id) {
        // Looks views up by resource name at run time; an id that is not on screen gives null.
        TextView view = activity.findViewById(app.getResources().getIdentifier("id/" + id, null, app.getPackageName()));
        return view == null ? null : view.getText().toString();
    }

    private String string(String name) {
        // Looks string resources up by name, so expected texts come from the app's own resources.
        return app.getString(app.getResources().getIdentifier("string/" + name, null, app.getPackageName()));
    }

    @Test
    public void withNoServerAnsweringTheLauncherStartsTheGame() throws Exception {
        // With the server stopped, both downloads fail to connect; the test expects the launcher
        // to start the game anyway and to finish.
        server.stop(0);
        DownloaderActivity activity = launch();
        assertEquals(DinerDashX.class.getName(), started(activity));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void newerRemotePropertiesAreDownloadedAndReadAndAnUnchangedOneIsNot() throws Exception {
        // The body is the properties text passed through SettingsFile.encrypt, the form the
        // launcher is expected to decode; ISO-8859-1 keeps one byte per character.
        served.put("/properties.dat", new Object[] { 1000000000L, SettingsFile.encrypt("BUILD_TYPE=amazon\n".getBytes("ISO-8859-1")) });

        assertEquals(DinerDashX.class.getName(), started(launch()));
        // Exactly one GET: the properties file was downloaded, and upgrade.xml is not served here,
        // so it answers 404.
        assertEquals(1, gets.get());
        assertEquals("amazon", AJTUtil.getProperties(app).get("BUILD_TYPE"));

        assertEquals(DinerDashX.class.getName(), started(launch()));
        // Still one GET after the second launch: with the same Last-Modified time, the launcher is
        // expected not to download the file again.
        assertEquals(1, gets.get());
    }

    /** Serves an upgrade file declaring this version (1) obsolete with these attributes. */
    private void obsolete(String attributes) {
        // A fixed Last-Modified time is used, so a later launch sees the upgrade file as
        // unchanged.
        served.put("/upgrade.xml", new Object[] { 1000000000L,
                ("<upgrade><obsolete versionCode=\"1\" " + attributes + "/></upgrade>").getBytes() });
    }

    private AlertDialog prompt(String message) {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // Every upgrade prompt uses upgrade_title as its title; only the message resource differs
        // between kinds of prompt.
        assertEquals(string("upgrade_title"), shadowOf(dialog).getTitle().toString());
        assertEquals(string(message), shadowOf(dialog).getMessage().toString());
        return dialog;
    }

    private static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // Idling lets the click's work, such as starting the next activity, run before the test
        // checks the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void onceIsShownOncePerVersionAndUpgradeOpensTheStore() throws Exception {
        obsolete("frequency=\"once\"");
        DownloaderActivity activity = launch();
        AlertDialog dialog = prompt("upgrade_once");
        // For a frequency of once, the negative button is labelled to launch the game rather than
        // to exit.
        assertEquals(string("upgrade_button_launch"), dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        // With no upgradeURL attribute, the positive button opens the launcher's default link and
        // finishes the launcher.
        assertEquals("http://m.vendor.example", started(activity));
        assertTrue(activity.isFinishing());

        activity = launch();
        // A second launch of the same version shows no prompt and goes straight to the game, so
        // the once setting is kept between launches.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(DinerDashX.class.getName(), started(activity));
    }

    @Test
    public void alwaysLetsTheGameLaunch() throws Exception {
        obsolete("frequency=\"always\"");
        DownloaderActivity activity = launch();
        // Declining an always prompt still starts the game and finishes the launcher.
        press(prompt("upgrade_always"), AlertDialog.BUTTON_NEGATIVE);
        assertEquals(DinerDashX.class.getName(), started(activity));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void forceOnlyLetsTheUserUpgradeOrExit() throws Exception {
        // The explicit upgradeURL here is the link the positive button is expected to open.
        obsolete("nag=\"force\" upgradeURL=\"market://details?id=com.lormetro.dinerdashx\"");
        DownloaderActivity activity = launch();
        AlertDialog dialog = prompt("upgrade_force");
        assertEquals(string("upgrade_button_exit"), dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
        // Exiting from a forced prompt starts nothing and closes the launcher.
        press(dialog, AlertDialog.BUTTON_NEGATIVE);
        assertNull(started(activity));
        assertTrue(activity.isFinishing());

        // Unlike once, a forced prompt returns on the next launch.
        activity = launch();
        press(prompt("upgrade_force"), AlertDialog.BUTTON_POSITIVE);
        assertEquals("market://details?id=com.lormetro.dinerdashx", started(activity));
    }

    /** Turns expansion files on and places a zip of one entry as the expansion file, damaged or not. */
    private void expansionFile(boolean damaged) throws Exception {
        // Fills 100000 bytes with a fixed pattern, so the file and its CRC are the same on every
        // run.
        byte[] data = new byte[100000];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (i * 31 / 7);
        }
        CRC32 crc = new CRC32();
        crc.update(data);
        ZipEntry entry = new ZipEntry("assets/data.bin");
        // A STORED entry needs its size and CRC set before it is written, and its data is kept
        // uncompressed, so changing one file byte changes the data itself.
        entry.setMethod(ZipEntry.STORED);
        entry.setSize(data.length);
        entry.setCrc(crc.getValue());
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(entry);
            out.write(data);
        }
        byte[] bytes = zip.toByteArray();
        if (damaged) {
            // Flipping the lowest bit of the middle byte lands inside the entry's data, because
            // its 100000 bytes make up nearly all of the file, so the CRC check no longer matches.
            bytes[bytes.length / 2] ^= 1;
        }
        // The file is placed in the directory Helpers.getSaveFilePath gives, under the name
        // main.obb.
        File file = new File(Helpers.getSaveFilePath(app), "main.obb");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        AJTUtil.getProperties(app).put("OBB_ENABLED", "true");
        // The expected size is set to the exact zip length, so the launcher finds a file of the
        // length it expects.
        AJTUtil.getProperties(app).put("OBB_MAIN_FILESIZE", Long.toString(bytes.length));
    }

    @Test
    public void missingExpansionFileEndsUnlicensed() throws Exception {
        // Expansion files are turned on but no file is placed, so the launcher is expected to
        // start the downloader service.
        AJTUtil.getProperties(app).put("OBB_ENABLED", "true");
        ServiceController<GDownloaderService> service = Robolectric.buildService(GDownloaderService.class).create();
        // Binding to GDownloaderService returns the service's own binder, so the activity can
        // connect to it.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, GDownloaderService.class),
                service.get().onBind(null));
        DownloaderActivity activity = Robolectric.buildActivity(DownloaderActivity.class).setup().get();
        waitFor(() -> shadowOf(app).peekNextStartedService() != null);
        // The service runs its command only when the test delivers the intent the activity
        // started, here with flags 0 and start id 1.
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        // The test expects the unlicensed failure text on screen and no game start.
        assertEquals(string("state_failed_unlicensed"), text(activity, "statusText"));
        assertNull(started(activity));
    }

    @Test
    public void validExpansionFileIsValidatedThenTheGameStarts() throws Exception {
        expansionFile(false);
        DownloaderActivity activity = launch();
        // A valid file shows the validation-complete text and a percentage, and then the game is
        // started.
        assertEquals(string("text_validation_complete"), text(activity, "statusText"));
        assertTrue(text(activity, "progressAsPercentage").endsWith("%"));
        assertEquals(DinerDashX.class.getName(), started(activity));
    }

    @Test
    public void damagedExpansionFileFailsValidationOnScreen() throws Exception {
        expansionFile(true);
        // Built directly instead of through launch, because a failed validation neither finishes
        // the activity nor shows a dialog, which launch waits for.
        DownloaderActivity activity = Robolectric.buildActivity(DownloaderActivity.class).setup().get();
        waitFor(() -> string("text_validation_failed").equals(text(activity, "statusText")));
        assertNull(started(activity));
    }
}
