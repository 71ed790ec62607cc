/*
 * Re-checks the license every 30 minutes on the proxy scheduler and stores the result on the main
 * plugin object, which holds the flag that features are gated on. A missing license manager or a
 * failed check logs an error. A failed check also warns online admins. Each call to start
 * schedules another repeating task.
 */
package de.alvitec.calmoAnnounce.license;

import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;

import de.alvitec.calmoAnnounce.CalmoAnnounce;
import de.alvitec.calmoAnnounce.util.SafeChatEngine;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;

public class LicenseTask {
    /**
     * Only used as the task owner passed to buildTask.
     */
    private final Object plugin;
    private final ProxyServer server;
    private final Logger logger;
    private final CalmoAnnounce main;

    public LicenseTask(Object plugin, ProxyServer server, Logger logger, CalmoAnnounce main) {
        this.plugin = plugin;
        this.server = server;
        this.logger = logger;
        this.main = main;
    }

    public void start() {
        // Intervall: 30 Minuten
        server.getScheduler().buildTask(plugin, () -> {
            // A null manager counts as invalid, so features stay off until it exists.
            LicenseManager lm = main.getLicenseManager();
            if (lm == null) {
                main.setLicenseValid(false);
                logger.error("LICENSE INVALID: License manager is not ready.");
                return;
            }

            boolean isValid = lm.isValid();
            // Each run overwrites the flag, so a later passing check turns features back on.
            main.setLicenseValid(isValid);

            if (!isValid) {
                logger.error("LICENSE INVALID (AutoCheck). Features disabled.");
                
                // Online Admins warnen
                for (Player p : server.getAllPlayers()) {
                    // Either permission is enough, and a player holding both still gets one
                    // message.
                    if (p.hasPermission("calmoannounce.admin") || p.hasPermission("calmo.admin")) {
                        p.sendMessage(SafeChatEngine.prefixed(main.getConfigManager().getPrefix(),
                                "&#EF4444License invalid. Features are disabled."));
                    }
                }
            }
        }).repeat(30L, TimeUnit.MINUTES).schedule();
    }
}
