package de.alvitec.calmoAnnounce.util;

import java.util.Locale;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

/**
 * Builds the chat components that the plug-in sends: prefixed replies and styled announcements.
 */
public class SafeChatEngine {

    /**
     * Reads & codes, &#RRGGBB included, and nothing else, so "<message>" in a reply stays text.
     */
    public static Component prefixed(String prefix, String text) {
        return LegacyComponentSerializer.legacyAmpersand().deserialize(prefix + text);
    }

    /**
     * A header in the style's colour above the message, which MessageUtil parses on its own so
     * that & codes in it apply too.
     */
    public static Component announcement(String style, String message) {
        String color = switch (style) {
            case "warn" -> "#F59E0B";
            case "event" -> "#A855F7";
            default -> "#16BDFB";
        };

        Component header = MiniMessage.miniMessage().deserialize(
                "<dark_gray> </dark_gray>\n<color:" + color + "><bold>" + label(style) + "</bold></color>\n");

        return header.append(MessageUtil.parseTrusted(message));
    }

    public static String label(String style) {
        return style.toUpperCase(Locale.ROOT);
    }
}
