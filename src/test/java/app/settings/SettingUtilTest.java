/*
 * Checks, under Robolectric, how SettingUtil reads settings and menu values from bundled
 * resources, from files at its default paths and from files fetched over HTTP. The last two tests
 * start a loopback HttpServer that serves the bundled settings.xml plus a given menu text or a
 * 404, point initLocalFiles at it with temporary folders, then poll getValue, because the values
 * arrive some time after the call returns.
 */
package app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingUtilTest {
    /**
     * Gives each test fresh folders that JUnit deletes afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void looksUpItemsByIndexIdSendAndResp() {
        SettingUtil util = new SettingUtil();
        // Index (0, 1) is the second set of the first group; readsGroupNamesAndSetNames shows
        // group 0 is Video with Resolution then Loop Recording, hence loop_record.
        SettingItem item = util.getItemByIndex(context, 0, 1);
        assertEquals("loop_record", item.getId());
        assertEquals("Loop Recording", item.getName());
        assertEquals(0x200A, item.getCmdSend());
        assertEquals(0x300A, item.getCmdResp());
        assertEquals("list", item.getUiType());
        assertEquals(Arrays.asList("Off", "1 min", "3 min"), item.getValues());
        assertEquals("beep", util.getItemById(context, "beep").getId());
        assertEquals("loop_record", util.getItemBySend(context, 0x200A).getId());
        assertEquals("video_resolution", util.getItemByResp(context, 0x3002).getId());
        assertNull(util.getItemById(context, "no_such_id"));
        // Only two groups exist, so group 5 yields null rather than an exception.
        assertNull(util.getItemByIndex(context, 5, 0));
    }

    @Test
    public void readsGroupNamesAndSetNames() {
        SettingUtil util = new SettingUtil();
        assertEquals(Arrays.asList("Video", "System"), util.getGroupNames(context));
        assertEquals(Arrays.asList(Arrays.asList("Resolution", "Loop Recording"), Arrays.asList("Beep")),
                util.getGroupSetNames(context));
    }

    @Test
    public void readsMenuValues() {
        SettingUtil util = new SettingUtil();
        Map<String, Integer> values = util.loadValues(context);
        assertEquals(3, values.size());
        assertEquals(Integer.valueOf(1), values.get("video_resolution"));
        assertEquals(Integer.valueOf(2), values.get("loop_record"));
        assertEquals(Integer.valueOf(1), values.get("beep"));
        // A missing key reads as -1, not as zero or null.
        assertEquals(-1, util.readMenuValue(context, "no_such_key"));
    }

    @Test
    public void picksSettingsBlockFromLocale() {
        // Default qualifiers give block 1; changing the locale qualifiers changes the block a
        // fresh SettingUtil picks.
        assertEquals(1, new SettingUtil().getSettingsIndex(context));
        RuntimeEnvironment.setQualifiers("zh-rCN");
        assertEquals(3, new SettingUtil().getSettingsIndex(context));
        RuntimeEnvironment.setQualifiers("fr-rFR");
        assertEquals(2, new SettingUtil().getSettingsIndex(context));
    }

    @Test
    public void prefersDownloadedFilesAtDefaultPaths() throws Exception {
        SettingUtil util = new SettingUtil();
        // A file at the default path wins over the bundled resource, so only its single group name
        // comes back.
        write(util.getSettingsPath(), "<device><settings index=\"2\"><group_type><value>Own</value></group_type>"
                + "<group index=\"0\"><set index=\"0\" id=\"beep\"/></group></settings></device>");
        write(util.getMenuPath(), "beep\nvalue = 7\n");
        assertEquals(Arrays.asList("Own"), util.getGroupNames(context));
        assertEquals(7, util.readMenuValue(context, "beep"));
        // loop_record is 2 in the bundled menu but -1 here, so the file replaces the bundled menu
        // as a whole rather than per key.
        assertEquals(-1, util.readMenuValue(context, "loop_record"));
        SettingUtil broken = new SettingUtil();
        write(broken.getSettingsPath(), "<device><settings");
        // Truncated XML yields null group names and index -1 instead of throwing.
        assertNull(broken.getGroupNames(context));
        assertEquals(-1, broken.getSettingsIndex(context));
    }

    @Test
    public void fallsBackToBundledMenuWhenDownloadFails() throws Exception {
        // With the menu answering 404, the expected values are the bundled ones also seen in
        // readsMenuValues.
        HttpServer server = serve(null);
        try {
            SettingUtil util = init(server);
            awaitValue(util, "loop_record", 2);
            assertEquals(1, util.getValue("beep"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void loadsDownloadedMenuValues() throws Exception {
        HttpServer server = serve("video_resolution = 5\nloop_record = 6\nbeep = 0\n");
        try {
            SettingUtil util = init(server);
            awaitValue(util, "loop_record", 6);
            assertEquals(5, util.getValue("video_resolution"));
            assertTrue(new File(util.getMenuPath()).exists());
            // The settings file is polled separately because it is saved independently of the menu
            // values.
            for (int i = 0; i < 100 && !new File(util.getSettingsPath()).exists(); i++)
                Thread.sleep(100);
            assertTrue(new File(util.getSettingsPath()).exists());
        } finally {
            server.stop(0);
        }
    }

    private static void write(String path, String text) throws Exception {
        // Creates or overwrites the file; its parent folder must already exist.
        Files.write(new File(path).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** Serves the bundled settings.xml, and menu.cfg as given, or 404 when null. */
    private HttpServer serve(final String menu) throws Exception {
        final byte[] settings;
        // The server returns the app's own bundled bytes, so parsing matches the resource-based
        // tests.
        try (InputStream in = context.getResources().openRawResource(com.aidewin.chuangsd.view.R.raw.settings)) {
            settings = in.readAllBytes();
        }
        // Port 0 lets the system choose a free port, read back from getAddress in init.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Any path ending in settings.xml gets the settings bytes; every other path gets the
            // menu text, or nothing when it is null.
            byte[] body = exchange.getRequestURI().getPath().endsWith("settings.xml") ? settings
                    : menu == null ? null : menu.getBytes(StandardCharsets.UTF_8);
            // Length -1 tells HttpServer that no body follows the 404.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (body != null)
                    out.write(body);
            }
        });
        server.start();
        return server;
    }

    private SettingUtil init(HttpServer server) throws Exception {
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        SettingUtil util = new SettingUtil();
        util.initLocalFiles(context, base + "/settings.xml", base + "/menu.cfg",
                tmp.newFolder("menu").getPath(), tmp.newFolder("settings").getPath());
        return util;
    }

    private static void awaitValue(SettingUtil util, String key, int expected) throws InterruptedException {
        // Polls for up to about ten seconds (100 tries, 100 ms apart), then asserts so a failure
        // reports the last value seen.
        for (int i = 0; i < 100 && util.getValue(key) != expected; i++)
            Thread.sleep(100);
        assertEquals(expected, util.getValue(key));
    }
}
