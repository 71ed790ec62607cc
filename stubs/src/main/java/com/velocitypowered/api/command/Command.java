// Stand-in for Velocity's API (not served here): only the members CalmoAnnounce calls.
package com.velocitypowered.api.command;

public interface Command {
}
