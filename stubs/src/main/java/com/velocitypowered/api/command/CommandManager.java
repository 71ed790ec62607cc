// Stand-in for Velocity's API (not served here): only the members CalmoAnnounce calls.
package com.velocitypowered.api.command;

public interface CommandManager {
    void register(String alias, Command command, String... otherAliases);
}
