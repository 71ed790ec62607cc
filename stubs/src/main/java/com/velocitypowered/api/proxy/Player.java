// Stand-in for Velocity's API (not served here): only the members CalmoAnnounce calls.
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.command.CommandSource;

import java.util.Optional;
import java.util.UUID;

public interface Player extends CommandSource {
    String getUsername();

    UUID getUniqueId();

    Optional<ServerConnection> getCurrentServer();
}
