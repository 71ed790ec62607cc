/*
 * Owns the plugin's YAML configuration and separate license file. It creates both with defaults
 * when they are missing, then parses them with SnakeYAML into typed fields that the rest of the
 * plugin reads through getters. load can be called repeatedly: every field is reset to its default
 * before parsing, and each lookup falls back to that default when a section or key is missing or
 * malformed. Style names are normalized here so the command and the stored default share one
 * vocabulary.
 */
package de.alvitec.calmoAnnounce.config;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public class ConfigManager {

    /**
     * Relative paths, resolved against the process working directory.
     */
    private final Path configFile = Path.of("plugins/CalmoAnnounce/config.yml");
    private final Path licenseFile = Path.of("plugins/CalmoAnnounce/license.yml");

    private final Yaml yaml = new Yaml();

    private boolean discordEnabled = false;
    private String discordWebhook = "";

    private String licenseKey = "0000-0000-0000";

    private String prefix = "&#2FD0FB&lCalmoAnnounce &8> &#CBD5E1";
    private String defaultStyle = "info";

    private List<String> excludedServers = new ArrayList<>();

    private boolean soundEnabled = true;
    private String soundName = "minecraft:block.note_block.pling";
    private float soundVolume = 1.0f;
    private float soundPitch = 1.2f;

    public ConfigManager() {
        setup();
    }

    /**
     * Existing files are never overwritten, only missing ones are created. Failures are printed
     * rather than thrown, so construction still completes with the field defaults.
     */
    private void setup() {
        try {
            Files.createDirectories(configFile.getParent());

            if (!Files.exists(configFile)) {
                Files.writeString(configFile, defaultConfig());
            }

            if (!Files.exists(licenseFile)) {
                Files.writeString(
                        licenseFile,
                        """
                        license:
                          key: "0000-0000-0000"
                        """
                );
            }

            load();

        } catch (Exception e) {
            System.err.println("Could not setup CalmoAnnounce config:");
            e.printStackTrace();
        }
    }

    /**
     * Resetting first means a key removed from the file between reloads reverts to its default
     * instead of keeping the previous value.
     */
    public void load() {
        prefix = "&#2FD0FB&lCalmoAnnounce &8> &#CBD5E1";
        defaultStyle = "info";
        excludedServers = new ArrayList<>();

        soundEnabled = true;
        soundName = "minecraft:block.note_block.pling";
        soundVolume = 1.0f;
        soundPitch = 1.2f;

        discordEnabled = false;
        discordWebhook = "";

        licenseKey = "0000-0000-0000";

        Map<String, Object> config = readYaml(configFile);

        Map<String, Object> settings = section(config, "settings");
        Map<String, Object> sound = section(config, "sound");
        Map<String, Object> discord = section(config, "discord");
        Map<String, Object> messages = section(config, "messages");

        prefix = string(messages, "prefix", prefix);
        // Unknown style values collapse to info. For example, "Warning" becomes warn and "alert"
        // becomes info.
        defaultStyle = normalizeStyle(string(settings, "default-style", defaultStyle));
        excludedServers = stringList(settings, "excluded-servers");

        soundEnabled = bool(sound, "enabled", soundEnabled);
        soundName = string(sound, "name", soundName);
        soundVolume = (float) number(sound, "volume", soundVolume);
        soundPitch = (float) number(sound, "pitch", soundPitch);

        discordEnabled = bool(discord, "enabled", discordEnabled);
        discordWebhook = string(discord, "webhook-url", discordWebhook);

        loadLicense();
    }

    /**
     * Accepts either a nested license.key or a plain scalar under license. A nested map without a
     * key leaves the reset default in place.
     */
    private void loadLicense() {
        Map<String, Object> licenseRoot = readYaml(licenseFile);

        Object direct = licenseRoot.get("license");

        if (direct instanceof Map<?, ?> map) {
            Object key = map.get("key");

            if (key != null) {
                licenseKey = String.valueOf(key).trim();
            }

            return;
        }

        if (direct != null) {
            licenseKey = String.valueOf(direct).trim();
        }
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> readYaml(Path file) {
        try {
            // A missing or unreadable file is printed and yields an empty map. An empty file or a
            // non-map document also yields an empty map, so callers never see null.
            Object loaded = yaml.load(Files.readString(file));

            if (loaded instanceof Map<?, ?> map) {
                return (Map<String, Object>) map;
            }

        } catch (Exception e) {
            System.err.println("Could not read " + file.getFileName() + ":");
            e.printStackTrace();
        }

        return Collections.emptyMap();
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> section(Map<String, Object> root, String key) {
        Object value = root.get(key);

        if (value instanceof Map<?, ?> map) {
            return (Map<String, Object>) map;
        }

        return Collections.emptyMap();
    }

    /**
     * Only a value that stringifies to "true", ignoring case, counts as true. For example, a
     * quoted "yes" reads as false.
     */
    private boolean bool(Map<String, Object> section, String key, boolean fallback) {
        Object value = section.get(key);

        if (value == null) return fallback;

        return Boolean.parseBoolean(String.valueOf(value));
    }

    private String string(Map<String, Object> section, String key, String fallback) {
        Object value = section.get(key);

        if (value == null) return fallback;

        return String.valueOf(value).trim();
    }

    /**
     * Accepts YAML numbers or numeric strings, so "0.8" parses to 0.8. Anything unparsable returns
     * the fallback.
     */
    private double number(Map<String, Object> section, String key, double fallback) {
        Object value = section.get(key);

        if (value instanceof Number number) {
            return number.doubleValue();
        }

        if (value == null) {
            return fallback;
        }

        try {
            return Double.parseDouble(String.valueOf(value));
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    /**
     * A missing or non-list value yields an empty list. Each element is stringified, so a null
     * entry becomes the text "null".
     */
    private List<String> stringList(Map<String, Object> section, String key) {
        Object value = section.get(key);

        List<String> list = new ArrayList<>();

        if (value instanceof List<?> rawList) {
            for (Object raw : rawList) {
                list.add(String.valueOf(raw));
            }
        }

        return list;
    }

    /**
     * Text block whose common indentation is stripped, so the keys land at column zero in the
     * written file.
     */
    private String defaultConfig() {
        return """
        # ============================================================
        # CalmoAnnounce Configuration
        # Version: 1.3.0
        # Author: ExampleAuthor
        # ============================================================

        settings:
          default-style: "info"
          excluded-servers:
            - "ExampleServer"

        sound:
          enabled: true
          name: "minecraft:block.note_block.pling"
          volume: 1.0
          pitch: 1.2

        discord:
          enabled: false
          webhook-url: ""

        messages:
          prefix: "&#2FD0FB&lCalmoAnnounce &8> &#CBD5E1"
        """;
    }

    public String normalizeStyle(String style) {
        if (style == null) return "info";

        String normalized = style.toLowerCase(Locale.ROOT);

        if (normalized.equals("warn") || normalized.equals("warning")) {
            return "warn";
        }

        if (normalized.equals("event")) {
            return "event";
        }

        return "info";
    }

    /**
     * Accepts the same four words that normalizeStyle maps, ignoring case. The command uses it to
     * decide whether the second argument is a style or part of the message.
     */
    public boolean isStyle(String value) {
        if (value == null) return false;

        String normalized = value.toLowerCase(Locale.ROOT);

        return normalized.equals("info")
                || normalized.equals("warn")
                || normalized.equals("warning")
                || normalized.equals("event");
    }

    public boolean isDiscordEnabled() {
        return discordEnabled;
    }

    public String getDiscordWebhook() {
        return discordWebhook;
    }

    public String getLicenseKey() {
        return licenseKey;
    }

    public String getPrefix() {
        return prefix;
    }

    public String getDefaultStyle() {
        return defaultStyle;
    }

    /**
     * Returns the field's list itself, which load replaces with a new list on each call.
     */
    public List<String> getExcludedServers() {
        return excludedServers;
    }

    public boolean isSoundEnabled() {
        return soundEnabled;
    }

    public String getSoundName() {
        return soundName;
    }

    public float getSoundVolume() {
        return soundVolume;
    }

    public float getSoundPitch() {
        return soundPitch;
    }
}
