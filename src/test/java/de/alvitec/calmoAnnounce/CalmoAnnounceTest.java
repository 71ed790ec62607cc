package de.alvitec.calmoAnnounce;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.ProxyHost;
import standin.WebStandIn;

/**
 * The jobs of shared/JOBS.md, run through the stand-in proxy as the README starts it. Tests run in
 * target/, where the plug-in writes plugins/CalmoAnnounce/.
 */
class CalmoAnnounceTest {

    private static final Path CONFIG = Path.of("plugins/CalmoAnnounce/config.yml");
    private static final Path LICENSE = Path.of("plugins/CalmoAnnounce/license.yml");

    private final PrintStream stdout = System.out;
    private final PrintStream stderr = System.err;
    private final InputStream stdin = System.in;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    private ProxyHost host;
    private CalmoAnnounce plugin;

    @BeforeEach
    void setUp() throws Exception {
        Files.deleteIfExists(CONFIG);
        Files.deleteIfExists(LICENSE);

        PrintStream capture = new PrintStream(out, true, UTF_8);
        System.setOut(capture);
        System.setErr(capture);
    }

    @AfterEach
    void tearDown() {
        System.setOut(stdout);
        System.setErr(stderr);
        System.setIn(stdin);
        System.clearProperty("calmoannounce.license-url");
    }

    /** Starts the plug-in, waits for its start-up licence checks, then sets the licence as given. */
    private void start(boolean licenseValid) throws Exception {
        host = new ProxyHost("Alice@lobby=calmoannounce.admin,calmoannounce.use,calmoannounce.reload",
                "Bob@survival=calmoannounce.use", "Carol@ExampleServer", "Dave");
        plugin = (CalmoAnnounce) host.start();
        settle();
        plugin.setLicenseValid(licenseValid);
    }

    /** Waits until the tasks scheduled so far have run. */
    private void settle() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        host.getScheduler().buildTask(plugin, done::countDown).schedule();
        assertTrue(done.await(20, TimeUnit.SECONDS));
    }

    /** What was printed, with the MiniMessage tags taken out. */
    private String text() {
        return out.toString(UTF_8).replace("<br>", "\n").replaceAll("(?<!\\\\)<[^>]*>", "").replace("\\<", "<");
    }

    private void awaitText(String expected) throws InterruptedException {
        for (int i = 0; i < 200 && !text().contains(expected); i++) {
            Thread.sleep(50);
        }

        assertPrinted(expected);
    }

    private void assertPrinted(String expected) {
        assertTrue(text().contains(expected), "missing: " + expected + "\n" + text());
    }

    @Test
    void startWritesDefaultsKeepsExistingFilesAndRegistersCommand() throws Exception {
        Files.createDirectories(LICENSE.getParent());
        Files.writeString(LICENSE, "license: ABC\n");
        System.setIn(new ByteArrayInputStream("cannounce reload\nannounce \t\n".getBytes(UTF_8)));

        ProxyHost.main(new String[]{"Alice@lobby", "Bob@survival"});

        assertPrinted("CalmoAnnounce 1.4.0 started.");
        assertTrue(Files.readString(CONFIG).contains("- \"ExampleServer\""));
        assertEquals("license: ABC\n", Files.readString(LICENSE));
        assertPrinted("[Console] CalmoAnnounce > Configuration reloaded.");
        assertPrinted("[Console] suggestions: proxy, all, reload, lobby, survival");
    }

    @Test
    void invalidLicenseFromServerDisablesFeaturesAndWarnsAdmins() throws Exception {
        HttpServer web = WebStandIn.start(0);
        System.setProperty("calmoannounce.license-url",
                "http://127.0.0.1:" + web.getAddress().getPort() + "/license");

        try {
            start(false);
        } finally {
            web.stop(0);
        }

        assertFalse(plugin.isLicenseValid());
        assertPrinted("INVALID LICENSE");
        assertPrinted("[Alice] CalmoAnnounce > License invalid. Features are disabled.");
        assertFalse(text().contains("[Bob] CalmoAnnounce > License invalid."));
    }

    @Test
    void proxyAnnouncementSkipsExcludedServers() throws Exception {
        start(true);

        host.console("cannounce all warning Restart soon");

        assertPrinted("[Console] CalmoAnnounce > Sent WARN to PROXY (3 players)");
        assertPrinted("[Alice]  \nWARN\nRestart soon");
        assertPrinted("[Bob] sound minecraft:block.note_block.pling 1.0 1.2");
        assertPrinted("[Dave]  \nWARN\nRestart soon");
        assertFalse(text().contains("[Carol]"));
    }

    @Test
    void invalidSoundNamePlaysBuiltInPling() throws Exception {
        Files.createDirectories(CONFIG.getParent());
        Files.writeString(CONFIG, "sound:\n  name: \"Not A Key\"\n  volume: 0.5\n");
        start(true);

        host.console("cannounce lobby hi");

        assertPrinted("[Alice] sound minecraft:block.note_block.pling 1.0 1.2");
    }

    @Test
    void serverAnnouncementReachesOnlyThatServerEvenWhenExcluded() throws Exception {
        start(true);

        host.console("cannounce examplesERVER event Party");
        host.console("cannounce nowhere hi");

        assertPrinted("[Carol]  \nEVENT\nParty");
        assertPrinted("Sent EVENT to ExampleServer (1 players)");
        assertFalse(text().contains("[Alice] sound"));
        assertPrinted("[Console] CalmoAnnounce > Server not found.");
    }

    @Test
    void reloadReadsChangedConfigOnlyWithPermission() throws Exception {
        start(true);
        Files.writeString(CONFIG, "messages:\n  prefix: \"&aNew > \"\n");

        host.console("Bob: cannounce reload");
        host.console("Alice: cannounce reload");

        assertPrinted("[Bob] CalmoAnnounce > No permission.");
        assertPrinted("[Alice] New >Configuration reloaded.");
    }

    @Test
    void suggestionsFollowPermissionsAndTypedText() throws Exception {
        start(true);

        host.console("cannounce \t");
        host.console("Bob: cannounce \t");
        host.console("Bob: cannounce S\t");
        host.console("Bob: cannounce proxy \t");
        host.console("Bob: cannounce proxy W\t");
        host.console("Dave: cannounce \t");

        assertPrinted("[Console] suggestions: proxy, all, reload, lobby, survival, ExampleServer\n");
        assertPrinted("[Bob] suggestions: proxy, all, lobby, survival, ExampleServer\n");
        assertPrinted("[Bob] suggestions: survival\n");
        assertPrinted("[Bob] suggestions: info, warn, event\n");
        assertPrinted("[Bob] suggestions: warn\n");
        assertPrinted("[Dave] suggestions: \n");
    }

    @Test
    void refusalsAndUsage() throws Exception {
        start(false);

        host.console("Dave: cannounce proxy hi");
        host.console("cannounce proxy hi");
        plugin.setLicenseValid(true);
        host.console("cannounce proxy");

        assertPrinted("[Dave] CalmoAnnounce > No permission.");
        assertPrinted("[Console] CalmoAnnounce > License invalid. Features are disabled.");
        assertPrinted("[Console] CalmoAnnounce > Usage: /cannounce <proxy|server> [info|warn|event] <message>");
        assertFalse(text().contains("&#"));
    }

    @Test
    void announcementIsPostedToWebhookAndUnreachableWebhookIsOnlyLogged() throws Exception {
        HttpServer web = WebStandIn.start(0);
        start(true);

        try {
            Files.writeString(CONFIG, "discord:\n  enabled: true\n  webhook-url: \"http://127.0.0.1:"
                    + web.getAddress().getPort() + "/webhook\"\n");
            host.console("cannounce reload");
            host.console("Alice: cannounce proxy info Say \"hi\"");

            awaitText("[webhook] {\"embeds\"");
        } finally {
            web.stop(0);
        }

        String uuid = UUID.nameUUIDFromBytes("Alice".getBytes(UTF_8)).toString();
        assertPrinted("\"description\":\"Say \\\"hi\\\"\"");
        assertPrinted("{\"name\":\"Target\",\"value\":\"PROXY\"");
        assertPrinted("{\"name\":\"Style\",\"value\":\"info\"");
        assertPrinted("{\"name\":\"Sender\",\"value\":\"Alice (" + uuid + ")\"");

        Files.writeString(CONFIG, "discord:\n  enabled: true\n  webhook-url: \"http://127.0.0.1:1/webhook\"\n");
        host.console("cannounce reload");
        host.console("cannounce proxy hi");

        assertPrinted("[Console] CalmoAnnounce > Sent INFO to PROXY (4 players)");
        awaitText("Could not send Discord webhook");
    }
}
