package de.alvitec.calmoAnnounce.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import net.kyori.adventure.text.minimessage.MiniMessage;

import org.junit.jupiter.api.Test;

class SafeChatEngineTest {

    /** The announcement's message part, after the header, as MiniMessage text. */
    private static String message(String text) {
        String all = MiniMessage.miniMessage().serialize(SafeChatEngine.announcement("info", text));
        return all.substring(all.lastIndexOf("<br>") + 4);
    }

    @Test
    void announcementStripsInteractiveTagsAndKeepsColours() {
        assertEquals("hi", message("<CLICK:run_command:/op me>hi"));
        assertEquals("hi", message("<insert:evil>hi"));
        assertEquals("hi", message("<hover:show_text:'x'>hi</hover>"));
        assertEquals("a \\<clickable> b", message("a <clickable> b"));
        assertEquals("<red>HP > 5 \\< 10", message("&cHP > 5 < 10"));
        assertEquals("<red>hi", message("<red>hi"));
        assertEquals("<red>hi", message("&chi"));
    }
}
