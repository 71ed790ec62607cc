// Stand-in for Velocity's API (not served here): only the members CalmoAnnounce calls.
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.command.CommandManager;
import com.velocitypowered.api.proxy.server.RegisteredServer;
import com.velocitypowered.api.scheduler.Scheduler;

import java.util.Collection;
import java.util.Optional;

public interface ProxyServer {
    CommandManager getCommandManager();

    Scheduler getScheduler();

    Optional<RegisteredServer> getServer(String name);

    Collection<RegisteredServer> getAllServers();

    Collection<Player> getAllPlayers();
}
