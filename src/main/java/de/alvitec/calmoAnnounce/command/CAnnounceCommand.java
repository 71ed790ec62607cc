/*
 * Handles /cannounce, which sends a styled chat announcement either to every player on the proxy
 * or to the players of one named backend server. It can also mirror the announcement to Discord or
 * reload the configuration. execute checks, in order: the reload subcommand, the use permission,
 * the license flag held by the main plugin, then the argument shape. It builds one component
 * through SafeChatEngine and hands it to a broadcast helper, which sends it and plays the
 * configured sound per player. Tab completion offers targets, then styles, filtered by the typed
 * prefix.
 */
package de.alvitec.calmoAnnounce.command;

import com.velocitypowered.api.command.SimpleCommand;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.proxy.ServerConnection;
import com.velocitypowered.api.proxy.server.RegisteredServer;

import de.alvitec.calmoAnnounce.CalmoAnnounce;
import de.alvitec.calmoAnnounce.config.ConfigManager;
import de.alvitec.calmoAnnounce.discord.DiscordWebhook;
import de.alvitec.calmoAnnounce.util.SafeChatEngine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.sound.Sound;
import net.kyori.adventure.text.Component;

public class CAnnounceCommand implements SimpleCommand {

    private final ProxyServer server;
    private final ConfigManager config;
    private final CalmoAnnounce main;

    public CAnnounceCommand(
            ProxyServer server,
            ConfigManager config,
            CalmoAnnounce main
    ) {
        this.server = server;
        this.config = config;
        this.main = main;
    }

    /**
     * Reload is matched before the use-permission and license checks. A source holding only the
     * reload permission can therefore reload even while the license flag is false.
     */
    @Override
    public void execute(Invocation inv) {
        String[] args = inv.arguments();

        if (args.length == 1 && args[0].equalsIgnoreCase("reload")) {
            handleReload(inv);
            return;
        }

        if (!inv.source().hasPermission("calmoannounce.use")) {
            inv.source().sendMessage(SafeChatEngine.prefixed(
                    config.getPrefix(),
                    "&#EF4444No permission."
            ));
            return;
        }

        if (!main.isLicenseValid()) {
            inv.source().sendMessage(SafeChatEngine.prefixed(
                    config.getPrefix(),
                    "&#EF4444License invalid. Features are disabled."
            ));
            return;
        }

        if (args.length < 2) {
            sendUsage(inv);
            return;
        }

        String target = args[0];
        String style = config.getDefaultStyle();
        int messageStart = 1;

        // A style word is only consumed when at least one word follows it. For example, "lobby
        // warn Restart soon" gives style warn and message "Restart soon". "lobby warn" alone gives
        // the config's default style and the message "warn".
        if (args.length >= 3 && config.isStyle(args[1])) {
            style = config.normalizeStyle(args[1]);
            messageStart = 2;
        }

        // Joins the remaining words with single spaces. If the trimmed result is empty, usage is
        // shown instead of sending an empty announcement.
        String message = String.join(
                " ",
                Arrays.copyOfRange(args, messageStart, args.length)
        ).trim();

        if (message.isEmpty()) {
            sendUsage(inv);
            return;
        }

        Component component = SafeChatEngine.announcement(style, message);

        // These two reserved words are checked before the server lookup, so they always mean the
        // whole proxy.
        if (target.equalsIgnoreCase("proxy") || target.equalsIgnoreCase("all")) {
            int sent = broadcastProxy(component);

            sendDone(inv, style, "PROXY", sent);
            // The Discord target is "PROXY" here. For a server it is the server name upper-cased,
            // while the sender's confirmation shows the name as registered.
            sendDiscord(inv, "PROXY", style, message);

            return;
        }

        Optional<RegisteredServer> serverOptional = server.getServer(target);

        if (serverOptional.isEmpty()) {
            inv.source().sendMessage(SafeChatEngine.prefixed(
                    config.getPrefix(),
                    "&#EF4444Server not found."
            ));
            return;
        }

        // Reaches every player connected to that server. The excluded-servers list is only
        // consulted by broadcastProxy.
        int sent = broadcastServer(serverOptional.get(), component);

        sendDone(inv, style, serverOptional.get().getServerInfo().getName(), sent);
        sendDiscord(
                inv,
                serverOptional.get().getServerInfo().getName().toUpperCase(Locale.ROOT),
                style,
                message
        );
    }

    /**
     * Returns an empty list to sources holding neither permission. The second position offers only
     * the three canonical style words, although "warning" is also accepted by execute.
     */
    @Override
    public List<String> suggest(Invocation inv) {
        String[] args = inv.arguments();
        List<String> suggestions = new ArrayList<>();

        if (!inv.source().hasPermission("calmoannounce.use")
                && !inv.source().hasPermission("calmoannounce.reload")) {
            return suggestions;
        }

        if (args.length == 1) {
            suggestions.add("proxy");
            suggestions.add("all");

            if (inv.source().hasPermission("calmoannounce.reload")) {
                suggestions.add("reload");
            }

            server.getAllServers()
                    .forEach(registeredServer ->
                            suggestions.add(registeredServer.getServerInfo().getName())
                    );

            // Reload is offered only with its permission. Registered server names are appended
            // after the fixed targets.
            return filter(suggestions, args[0]);
        }

        if (args.length == 2 && !args[0].equalsIgnoreCase("reload")) {
            suggestions.add("info");
            suggestions.add("warn");
            suggestions.add("event");
            return filter(suggestions, args[1]);
        }

        return suggestions;
    }

    private void handleReload(Invocation inv) {
        if (!inv.source().hasPermission("calmoannounce.reload")) {
            inv.source().sendMessage(SafeChatEngine.prefixed(
                    config.getPrefix(),
                    "&#EF4444No permission."
            ));
            return;
        }

        main.reloadRuntime();

        inv.source().sendMessage(SafeChatEngine.prefixed(
                config.getPrefix(),
                "&#22C55EConfiguration reloaded."
        ));
    }

    /**
     * The returned count covers only players actually messaged, so players on excluded servers are
     * not included.
     */
    private int broadcastProxy(Component component) {
        int sent = 0;

        for (Player player : server.getAllPlayers()) {
            if (isExcluded(player)) continue;

            send(player, component);
            sent++;
        }

        return sent;
    }

    private int broadcastServer(RegisteredServer registeredServer, Component component) {
        int sent = 0;

        for (Player player : registeredServer.getPlayersConnected()) {
            send(player, component);
            sent++;
        }

        return sent;
    }

    private void send(Player player, Component component) {
        player.sendMessage(component);
        playSound(player);
    }

    /**
     * Builds the sound from config on every call. If the configured name is not a valid key,
     * Key.key throws and the fixed pling sound is played instead, so a bad sound name never aborts
     * the broadcast.
     */
    private void playSound(Player player) {
        if (!config.isSoundEnabled()) return;

        try {
            Sound sound = Sound.sound(
                    Key.key(config.getSoundName()),
                    Sound.Source.MASTER,
                    config.getSoundVolume(),
                    config.getSoundPitch()
            );

            player.playSound(sound);

        } catch (Exception ignored) {
            Sound fallback = Sound.sound(
                    Key.key("minecraft:block.note_block.pling"),
                    Sound.Source.MASTER,
                    1.0f,
                    1.2f
            );

            player.playSound(fallback);
        }
    }

    /**
     * A player not yet on any backend server is never excluded. Server names are matched
     * case-insensitively against the configured list.
     */
    private boolean isExcluded(Player player) {
        if (player.getCurrentServer().isEmpty()) return false;

        String serverName = player.getCurrentServer().get().getServerInfo().getName();

        return config.getExcludedServers()
                .stream()
                .anyMatch(excluded -> excluded.equalsIgnoreCase(serverName));
    }

    private void sendDone(Invocation inv, String style, String target, int players) {
        inv.source().sendMessage(SafeChatEngine.prefixed(
                config.getPrefix(),
                "&#22C55ESent &#FFFFFF"
                        + SafeChatEngine.label(style)
                        + " &#22C55Eto &#FFFFFF"
                        + target
                        + " &#94A3B8("
                        + players
                        + " players)"
        ));
    }

    private void sendUsage(Invocation inv) {
        inv.source().sendMessage(SafeChatEngine.prefixed(
                config.getPrefix(),
                "&#EF4444Usage: &#FFFFFF/cannounce <proxy|server> [info|warn|event] <message>"
        ));
    }

    /**
     * Does nothing when no webhook is loaded. A non-player source, such as the console, is
     * reported as "Console" with an empty UUID.
     */
    private void sendDiscord(Invocation inv, String target, String style, String message) {
        DiscordWebhook webhook = main.getWebhook();

        if (webhook != null) {
            String senderName = "Console";
            String senderUuid = "";

            if (inv.source() instanceof Player player) {
                senderName = player.getUsername();
                senderUuid = player.getUniqueId().toString();
            }

            webhook.sendAnnouncement(target, style, message, senderName, senderUuid);
        }
    }

    /**
     * Case-insensitive prefix match. For example, input "LO" keeps "lobby" but drops "all".
     */
    private List<String> filter(List<String> values, String input) {
        String lower = input.toLowerCase(Locale.ROOT);

        return values.stream()
                .filter(value -> value.toLowerCase(Locale.ROOT).startsWith(lower))
                .toList();
    }
}
