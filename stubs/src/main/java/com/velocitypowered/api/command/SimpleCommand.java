// Stand-in for Velocity's API (not served here): only the members CalmoAnnounce calls.
package com.velocitypowered.api.command;

import java.util.List;

public interface SimpleCommand extends Command {
    void execute(Invocation invocation);

    default List<String> suggest(Invocation invocation) {
        return List.of();
    }

    interface Invocation {
        CommandSource source();

        String[] arguments();
    }
}
