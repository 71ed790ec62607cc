package de.alvitec.calmoAnnounce.util;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

public class MessageUtil {

    private static final MiniMessage MINI = MiniMessage.miniMessage();
    private static final LegacyComponentSerializer LEGACY = LegacyComponentSerializer.legacyAmpersand();

    /**
     * Parse trusted message:
     * - erkennt MiniMessage automatisch
     * - fallback → Legacy & colors
     * - click-, hover- und ähnliche Tags werden vorher entfernt
     */
    public static Component parseTrusted(String msg) {
        // Null gives an empty component instead of throwing.
        if (msg == null) return Component.empty();

        // Interaktive Tags entfernen
        msg = stripDangerousTags(msg);

        // MiniMessage erkannt?
        if (looksLikeMiniMessage(msg)) {
            // If parsing throws, the already stripped text falls through to the legacy & parser.
            try {
                return MINI.deserialize(msg);
            } catch (Exception ignored) {}
        }

        // Fallback: klassisch
        return LEGACY.deserialize(msg);
    }

    /**
     * Announcement-Design
     */
    public static Component announcement(String msg) {

        // The header is MiniMessage markup, so the combined text always takes the MiniMessage
        // path. Legacy & codes in msg are then applied only if MiniMessage parsing throws.
        String formatted =
                "<dark_gray> </dark_gray>\n" +
                "<color:#16BDFB><bold>ANNOUNCEMENT</bold></color:#16BDFB>\n" +
                "<dark_gray> </dark_gray>\n" +
                msg;

        return parseTrusted(formatted);
    }

    /**
     * Löscht click-, run-, suggest-, hover- und insert-Tags aus dem Text.
     * Beispiel: <click:run_command:/ban> wird vollständig entfernt.
     */
    private static String stripDangerousTags(String msg) {

        // Tag names match in any case, as MiniMessage reads them, and only whole names, so
        // "<clickable>" stays; opening and closing tags are both removed.
        return msg.replaceAll("(?i)</?(click|run|suggest|hover|insert|insertion)(:[^>]*)?>", "");
    }

    /**
     * Erkennung, ob Text MiniMessage-Tags enthält
     */
    private static boolean looksLikeMiniMessage(String msg) {
        // Only a '<' with a '>' after it counts, so "a > b < c" keeps its & codes.
        return msg.matches("(?s).*<[^<>]*>.*");
    }
}
