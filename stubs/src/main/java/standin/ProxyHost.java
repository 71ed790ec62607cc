// Stand-in for the Velocity proxy (not rebuilt here): a host that loads the plug-in named in
// velocity-plugin.json, gives it the players and servers from its command line and a console
// on standard input. Usage: ProxyHost Alice@lobby=calmoannounce.admin,calmoannounce.use Bob@survival Dave
package standin;

import com.google.inject.Guice;
import com.velocitypowered.api.command.Command;
import com.velocitypowered.api.command.CommandManager;
import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.command.SimpleCommand;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.proxy.ServerConnection;
import com.velocitypowered.api.proxy.server.RegisteredServer;
import com.velocitypowered.api.proxy.server.ServerInfo;
import com.velocitypowered.api.scheduler.Scheduler;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.kyori.adventure.sound.Sound;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.slf4j.LoggerFactory;

public class ProxyHost implements ProxyServer, CommandManager, Scheduler {

    private static final Pattern PLAYER = Pattern.compile("([^@=]+)(?:@([^=]+))?(?:=(.*))?");
    private static final Pattern AS_PLAYER = Pattern.compile("(\\w+): (.*)", Pattern.DOTALL);

    private final Map<String, Server> servers = new LinkedHashMap<>();
    private final List<Player> players = new ArrayList<>();
    private final Map<String, Command> commands = new HashMap<>();
    private final Source console = new Source("Console", null);

    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "scheduler");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * Each argument is a player: name, then @server if it is on one, then =permissions,comma-separated.
     */
    public ProxyHost(String... playerSpecs) {
        for (String spec : playerSpecs) {
            Matcher matcher = PLAYER.matcher(spec);

            if (!matcher.matches()) {
                throw new IllegalArgumentException("Not a player: " + spec);
            }

            Server server = null;

            if (matcher.group(2) != null) {
                server = servers.computeIfAbsent(matcher.group(2).toLowerCase(Locale.ROOT),
                        key -> new Server(matcher.group(2)));
            }

            Set<String> permissions = matcher.group(3) == null ? Set.of() : Set.of(matcher.group(3).split(","));
            players.add(new User(matcher.group(1), server, permissions));
        }
    }

    public static void main(String[] args) throws Exception {
        ProxyHost host = new ProxyHost(args);
        host.start();

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));

        for (String line = in.readLine(); line != null; line = in.readLine()) {
            host.console(line);
        }
    }

    /**
     * Creates the plug-in class named by "main" in velocity-plugin.json through Guice and fires
     * ProxyInitializeEvent at its @Subscribe methods.
     */
    public Object start() throws Exception {
        String json;

        try (var in = ProxyHost.class.getResourceAsStream("/velocity-plugin.json")) {
            json = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }

        Matcher main = Pattern.compile("\"main\"\\s*:\\s*\"([^\"]+)\"").matcher(json);
        main.find();
        Class<?> pluginClass = Class.forName(main.group(1));

        Object plugin = Guice.createInjector(binder -> {
            binder.bind(ProxyServer.class).toInstance(this);
            binder.bind(org.slf4j.Logger.class).toInstance(LoggerFactory.getLogger(pluginClass.getSimpleName()));
        }).getInstance(pluginClass);

        for (Method method : pluginClass.getMethods()) {
            if (method.isAnnotationPresent(Subscribe.class)) {
                method.invoke(plugin, new ProxyInitializeEvent());
            }
        }

        return plugin;
    }

    /**
     * Runs one console line, as the console or, after "Name: ", as that player; a line ending in
     * a tab prints the suggestions instead.
     */
    public void console(String line) {
        boolean tab = line.endsWith("\t");
        String text = tab ? line.substring(0, line.length() - 1) : line;
        Source source = console;

        Matcher asPlayer = AS_PLAYER.matcher(text);
        Player player = asPlayer.matches() ? player(asPlayer.group(1)) : null;

        if (player != null) {
            source = (Source) player;
            text = asPlayer.group(2);
        }

        if (text.isBlank()) {
            return;
        }

        String[] words = text.split(" ", -1);
        Command command = commands.get(words[0].toLowerCase(Locale.ROOT));

        if (!(command instanceof SimpleCommand simple)) {
            source.print("Unknown command.");
            return;
        }

        Call call = new Call(source, Arrays.copyOfRange(words, 1, words.length));

        if (tab) {
            source.print("suggestions: " + String.join(", ", simple.suggest(call)));
        } else {
            simple.execute(call);
        }
    }

    private Player player(String name) {
        return players.stream().filter(p -> p.getUsername().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    @Override
    public CommandManager getCommandManager() {
        return this;
    }

    @Override
    public Scheduler getScheduler() {
        return this;
    }

    @Override
    public Optional<RegisteredServer> getServer(String name) {
        return Optional.ofNullable(servers.get(name.toLowerCase(Locale.ROOT)));
    }

    @Override
    public Collection<RegisteredServer> getAllServers() {
        return List.copyOf(servers.values());
    }

    @Override
    public Collection<Player> getAllPlayers() {
        return List.copyOf(players);
    }

    @Override
    public void register(String alias, Command command, String... otherAliases) {
        commands.put(alias.toLowerCase(Locale.ROOT), command);

        for (String other : otherAliases) {
            commands.put(other.toLowerCase(Locale.ROOT), command);
        }
    }

    /**
     * Tasks run one after another on a background thread; a repeating one runs at once, then
     * every period.
     */
    @Override
    public TaskBuilder buildTask(Object plugin, Runnable runnable) {
        return new TaskBuilder() {
            private long period;
            private TimeUnit unit;

            @Override
            public TaskBuilder repeat(long time, TimeUnit timeUnit) {
                period = time;
                unit = timeUnit;
                return this;
            }

            @Override
            public void schedule() {
                if (unit == null) {
                    executor.execute(runnable);
                } else {
                    executor.scheduleAtFixedRate(runnable, 0, period, unit);
                }
            }
        };
    }

    private record Call(CommandSource source, String[] arguments) implements SimpleCommand.Invocation {
    }

    /**
     * The console (every permission) or a player: prints what reaches it as MiniMessage text.
     */
    private static class Source implements CommandSource {
        final String name;
        final Set<String> permissions;

        Source(String name, Set<String> permissions) {
            this.name = name;
            this.permissions = permissions;
        }

        void print(String text) {
            System.out.println("[" + name + "] " + text);
        }

        @Override
        public boolean hasPermission(String permission) {
            return permissions == null || permissions.contains(permission);
        }

        @Override
        public void sendMessage(Component message) {
            print(MiniMessage.miniMessage().serialize(message));
        }
    }

    private static class User extends Source implements Player {
        private final Server server;

        User(String name, Server server, Set<String> permissions) {
            super(name, permissions);
            this.server = server;
        }

        @Override
        public String getUsername() {
            return name;
        }

        @Override
        public UUID getUniqueId() {
            return UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8));
        }

        @Override
        public Optional<ServerConnection> getCurrentServer() {
            return Optional.ofNullable(server);
        }

        @Override
        public void playSound(Sound sound) {
            print("sound " + sound.name().asString() + " " + sound.volume() + " " + sound.pitch());
        }
    }

    /**
     * A backend server, which is also the connection of each player on it.
     */
    private class Server implements RegisteredServer, ServerConnection {
        private final ServerInfo info;

        Server(String name) {
            info = new ServerInfo(name);
        }

        @Override
        public ServerInfo getServerInfo() {
            return info;
        }

        @Override
        public Collection<Player> getPlayersConnected() {
            return players.stream().filter(p -> p.getCurrentServer().orElse(null) == this).toList();
        }
    }
}
