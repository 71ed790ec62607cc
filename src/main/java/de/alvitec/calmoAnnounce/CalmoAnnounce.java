/*
 * Velocity proxy plugin entry point that wires together configuration, licensing, an optional
 * Discord webhook and the announce command. On proxy initialization it builds the ConfigManager
 * and calls reloadRuntime, which rebuilds the license manager and webhook from the freshly loaded
 * values. It then schedules a one-off license check that stores its result in a volatile flag,
 * starts the recurring license task, and registers the command last. The command reads the flag,
 * the webhook and the config through this object, so a reload swaps them for later invocations.
 */
package de.alvitec.calmoAnnounce;

import com.google.inject.Inject;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.plugin.Plugin;
import com.velocitypowered.api.proxy.ProxyServer;

import de.alvitec.calmoAnnounce.command.CAnnounceCommand;
import de.alvitec.calmoAnnounce.config.ConfigManager;
import de.alvitec.calmoAnnounce.discord.DiscordWebhook;
import de.alvitec.calmoAnnounce.license.LicenseManager;
import de.alvitec.calmoAnnounce.license.LicenseTask;

import org.slf4j.Logger;

@Plugin(
        id = "calmoannounce",
        name = "CalmoAnnounce",
        version = "1.4.0",
        authors = "ExampleAuthor"
)
public class CalmoAnnounce {

    private final ProxyServer server;
    private final Logger logger;

    private ConfigManager config;
    private DiscordWebhook webhook;
    private LicenseManager licenseManager;

    /**
     * Written from scheduler threads and read from command threads, hence volatile. It stays false
     * until a check sets it, so announcements are refused until then.
     */
    private volatile boolean licenseValid = false;

    @Inject
    public CalmoAnnounce(
            ProxyServer server,
            Logger logger
    ) {
        this.server = server;
        this.logger = logger;
    }

    @Subscribe
    public void onInit(ProxyInitializeEvent event) {
        logger.info("Starting CalmoAnnounce...");

        // If config creation or the first reload throws, the method returns early. No license
        // check runs, no task starts and no command is registered, leaving the plugin inert.
        try {
            config = new ConfigManager();
            reloadRuntime();
        } catch (Exception e) {
            logger.error("Could not load CalmoAnnounce config.", e);
            return;
        }

        checkLicenseAsync();

        new LicenseTask(this, server, logger, this).start();

        server.getCommandManager().register(
                "cannounce",
                new CAnnounceCommand(server, config, this),
                new String[]{"calmoannounce", "announce"}
        );

        logger.info("CalmoAnnounce 1.4.0 started.");
    }

    /**
     * Called at startup and by the reload subcommand. It re-reads the files, then replaces the
     * license manager with one built from the current key. It does not touch licenseValid, so the
     * last check result stays in force.
     */
    public void reloadRuntime() {
        config.load();

        licenseManager = new LicenseManager(config.getLicenseKey());

        // Cleared before the checks below, so a disabled or empty webhook setting removes any
        // webhook left over from a previous load.
        webhook = null;

        if (!config.isDiscordEnabled()) {
            logger.info("Discord webhook disabled.");
            return;
        }

        String webhookUrl = config.getDiscordWebhook();

        // A URL made only of whitespace counts as empty.
        if (webhookUrl == null || webhookUrl.trim().isEmpty()) {
            logger.warn("Discord webhook is enabled, but webhook URL is empty.");
            return;
        }

        webhook = new DiscordWebhook(webhookUrl, logger);

        logger.info("Discord webhook loaded.");
    }

    private void checkLicenseAsync() {

        // Built without a delay or repeat, so the scheduler runs it once, off the initialization
        // thread.
        server.getScheduler()
                .buildTask(this, () -> {

                    if (licenseManager == null) {
                        setLicenseValid(false);
                        logger.error("License manager is not ready. Features disabled.");
                        return;
                    }

                    boolean valid = licenseManager.isValid();

                    setLicenseValid(valid);

                    if (valid) {
                        logger.info("License valid.");
                    } else {
                        logger.error("==================================");
                        logger.error("INVALID LICENSE");
                        logger.error("Plugin features disabled.");
                        logger.error("==================================");
                    }

                })
                .schedule();
    }

    public boolean isLicenseValid() {
        return licenseValid;
    }

    public void setLicenseValid(boolean valid) {
        this.licenseValid = valid;
    }

    public ConfigManager getConfigManager() {
        return config;
    }

    public DiscordWebhook getWebhook() {
        return webhook;
    }

    public LicenseManager getLicenseManager() {
        return licenseManager;
    }
}
