// Stand-in for the Paper game server: loads plugins, ticks 20 times a second, and takes console
// lines that act as the server owner or as players. It does the host's part and no more.
package com.example.standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class StandInServer implements Server, PluginManager {

    public final Sender consoleSender = new Sender("console");
    private final Map<String, StandInPlayer> players = new LinkedHashMap<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final Map<Method, Listener> handlers = new LinkedHashMap<>();
    private final Map<Long, List<Runnable>> tasks = new HashMap<>();
    private long currentTick;

    /** Started in a folder whose plugins/ holds the plugin jars; reads console lines from standard input. */
    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] [%3$s] %5$s%n");
        StandInServer server = new StandInServer();
        File folder = new File("plugins");
        File[] jars = folder.listFiles((dir, name) -> name.endsWith(".jar"));
        for (File jar : jars == null ? new File[0] : jars) {
            server.load(new URLClassLoader(new URL[] {jar.toURI().toURL()}, StandInServer.class.getClassLoader()), folder);
        }
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            new BufferedReader(new InputStreamReader(System.in)).lines().forEach(lines::add);
            lines.add("stop");
        });
        reader.setDaemon(true);
        reader.start();
        while (true) {
            server.tick(1);
            for (String line; (line = lines.poll()) != null; ) {
                if (!server.console(line)) {
                    return;
                }
            }
            Thread.sleep(50);
        }
    }

    /** Loads the plugin whose plugin.yml the class loader holds, with its data folder under pluginsFolder, and enables it. */
    public JavaPlugin load(ClassLoader loader, File pluginsFolder) throws Exception {
        Map<String, Object> description;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            description = new Yaml().load(in);
        }
        String name = (String) description.get("name");
        Map<String, PluginCommand> declared = new HashMap<>();
        if (description.get("commands") instanceof Map<?, ?> section) {
            section.keySet().forEach(command -> declared.put(command.toString(), new PluginCommand()));
        }
        commands.putAll(declared);
        JavaPlugin plugin = Class.forName((String) description.get("main"), true, loader)
                .asSubclass(JavaPlugin.class).getDeclaredConstructor().newInstance();
        plugin.init(this, new File(pluginsFolder, name), Logger.getLogger(name), declared);
        plugins.add(plugin);
        plugin.onEnable();
        return plugin;
    }

    /** Runs one console line; returns false once the server has stopped. */
    public boolean console(String line) {
        String[] words = line.trim().split("\\s+");
        try {
            switch (words[0]) {
                case "join" -> join(words);
                case "quit" -> {
                    StandInPlayer player = player(words[1]);
                    // The player leaves the online list and reads as offline before the quit event
                    // fires; in Paper the quitting player is still online while quit handlers run.
                    players.remove(words[1]);
                    player.online = false;
                    fire(new PlayerQuitEvent(player));
                }
                case "as" -> dispatch(player(words[1]), Arrays.copyOfRange(words, 2, words.length));
                case "stop" -> {
                    plugins.forEach(JavaPlugin::onDisable);
                    return false;
                }
                case "" -> {
                }
                default -> dispatch(consoleSender, words);
            }
        } catch (RuntimeException e) {
            System.out.println("Could not run \"" + line + "\": " + e);
        }
        return true;
    }

    /** Advances the given number of ticks, running the tasks that fall due. */
    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            List<Runnable> due = tasks.remove(++currentTick);
            if (due != null) {
                due.forEach(Runnable::run);
            }
        }
    }

    public void runTaskLater(Runnable task, long delay) {
        tasks.computeIfAbsent(currentTick + Math.max(1, delay), tick -> new ArrayList<>()).add(task);
    }

    public StandInPlayer player(String name) {
        StandInPlayer player = players.get(name);
        if (player == null) {
            throw new IllegalArgumentException("no player named " + name + " is online");
        }
        return player;
    }

    private void join(String[] words) {
        StandInPlayer player = new StandInPlayer(words[1], Integer.parseInt(words[2]), Integer.parseInt(words[3]));
        player.permissions.addAll(Arrays.asList(words).subList(4, words.length));
        players.put(player.getName(), player);
        fire(new PlayerJoinEvent(player));
    }

    private void dispatch(CommandSender sender, String[] words) {
        String label = words[0].replaceFirst("^/", "");
        PluginCommand command = commands.get(label.toLowerCase());
        if (command == null) {
            sender.sendMessage("Unknown command \"" + label + "\".");
        } else {
            command.execute(sender, label, Arrays.copyOfRange(words, 1, words.length));
        }
    }

    private void fire(Object event) {
        // Handlers run in registration order; Bukkit orders them by EventPriority.
        for (Map.Entry<Method, Listener> handler : handlers.entrySet()) {
            if (handler.getKey().getParameterTypes()[0].isInstance(event)) {
                try {
                    handler.getKey().invoke(handler.getValue(), event);
                } catch (ReflectiveOperationException e) {
                    // An exception from a handler ends the loop, and console prints it; Bukkit
                    // logs it and still calls the remaining handlers.
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public Collection<StandInPlayer> getOnlinePlayers() {
        return players.values();
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // Only public methods are found here; Bukkit also registers non-public handler methods of
        // the listener class.
        for (Method method : listener.getClass().getMethods()) {
            if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1) {
                handlers.put(method, listener);
            }
        }
    }

    /** The console, which holds every permission; what it is sent is printed and kept. */
    public static class Sender implements CommandSender {

        public final List<String> messages = new ArrayList<>();
        private final String name;

        Sender(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        @Override
        public void sendMessage(String message) {
            System.out.println("[to " + name + "] " + message);
            messages.add(message);
        }

        @Override
        public boolean hasPermission(String permission) {
            return true;
        }
    }

    /** A player is an OP when joined with the word op, and holds the permissions named at join. */
    public static class StandInPlayer extends Sender implements Player {

        private final Set<String> permissions = new HashSet<>();
        private final int clientViewDistance;
        private int viewDistance;
        private int simulationDistance;
        private boolean online = true;

        StandInPlayer(String name, int clientViewDistance, int simulationDistance) {
            super(name);
            this.clientViewDistance = clientViewDistance;
            this.viewDistance = clientViewDistance;
            this.simulationDistance = simulationDistance;
        }

        @Override
        public UUID getUniqueId() {
            return UUID.nameUUIDFromBytes(getName().getBytes());
        }

        @Override
        public boolean isOnline() {
            return online;
        }

        @Override
        public boolean isOp() {
            return permissions.contains("op");
        }

        @Override
        public boolean hasPermission(String permission) {
            return isOp() || permissions.contains(permission);
        }

        @Override
        public int getClientViewDistance() {
            return clientViewDistance;
        }

        @Override
        public int getViewDistance() {
            return viewDistance;
        }

        /**
         * Any value is stored here; Paper rejects a view distance outside 2 to 32.
         */
        @Override
        public void setViewDistance(int viewDistance) {
            System.out.println(getName() + ": view distance " + this.viewDistance + " -> " + viewDistance);
            this.viewDistance = viewDistance;
        }

        @Override
        public int getSimulationDistance() {
            return simulationDistance;
        }

        @Override
        public void setSimulationDistance(int simulationDistance) {
            System.out.println(getName() + ": simulation distance " + this.simulationDistance + " -> " + simulationDistance);
            this.simulationDistance = simulationDistance;
        }
    }
}
