// Stand-in for a Bukkit server: a console host that loads one plug-in, plays the players' actions read from standard input and is the console sender.
package stubserver;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.*;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.*;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public final class ConsoleServer implements PluginManager, BukkitScheduler, CommandSender {
    private record Task(long due, Runnable task) {
    }

    private final PrintStream out;
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final Map<String, Map<String, Object>> declaredPermissions;
    private final Map<String, ConsolePlayer> players = new LinkedHashMap<>();
    private final Map<Method, Listener> eventHandlers = new LinkedHashMap<>();
    private final Map<Integer, Task> tasks = new TreeMap<>();
    private long tick;
    private int lastTaskId;

    public ConsoleServer(ClassLoader loader, File folder, PrintStream out) throws Exception {
        this.out = out;
        Map<String, Object> description = new Yaml().load(loader.getResourceAsStream("plugin.yml"));
        String name = (String) description.get("name");
        declaredPermissions = (Map<String, Map<String, Object>>) description.getOrDefault("permissions", Map.of());
        for (String command : ((Map<String, ?>) description.get("commands")).keySet()) commands.put(command, new PluginCommand(command));
        JavaPlugin plugin = (JavaPlugin) loader.loadClass((String) description.get("main")).getDeclaredConstructor().newInstance();
        plugin.getLogger().setUseParentHandlers(false);
        plugin.getLogger().addHandler(new Handler() {
            public void publish(LogRecord record) {
                out.println("[" + name + "] " + record.getMessage());
            }

            public void flush() {
            }

            public void close() {
            }
        });
        plugin.init(new File(folder, "plugins/" + name), commands);
        Bukkit.setServer(this);
        plugin.onEnable();
    }

    public void handle(String line) throws Exception {
        String[] words = line.split(" ");
        switch (words[0]) {
            // Joining and quitting fire no events here, unlike Bukkit's join and quit events.
            case "join" -> players.put(words[1].toLowerCase(), new ConsolePlayer(words[1], location(words), line.endsWith(" op")));
            case "quit" -> players.remove(words[1].toLowerCase());
            case "vanish" -> player(words[1]).metadata.put("vanished", List.<MetadataValue>of(() -> true));
            case "perm" -> player(words[1]).permissions.put(words[2], Boolean.parseBoolean(words[3]));
            case "wait" -> {
                // Ticks pass only during wait lines, 20 to a second, each after a real 50 ms
                // sleep, whereas a Bukkit server ticks on its own.
                for (long n = Math.round(Double.parseDouble(words[1]) * 20); n > 0; n--) {
                    Thread.sleep(50);
                    tick++;
                    for (Integer id : new ArrayList<>(tasks.keySet())) {
                        if (tasks.get(id).due <= tick) tasks.remove(id).task.run();
                    }
                }
            }
            case "console" -> command(this, words[1], line);
            default -> {
                ConsolePlayer player = player(words[0]);
                if (!words[1].equals("move")) {
                    command(player, words[1], line);
                    return;
                }
                PlayerMoveEvent event = new PlayerMoveEvent(player, player.location, location(words));
                // Handlers run in registration order here; Bukkit orders them by their priority.
                for (Map.Entry<Method, Listener> handler : eventHandlers.entrySet()) {
                    if (handler.getKey().getParameterTypes()[0].isInstance(event)) handler.getKey().invoke(handler.getValue(), event);
                }
                // The new spot is kept without any cancel check; in Bukkit a cancelled move puts
                // the player back.
                player.location = event.getTo();
            }
        }
    }

    private void command(CommandSender sender, String verb, String line) {
        String[] words = line.substring(line.indexOf('/') + 1).split(" ", -1);
        PluginCommand command = commands.get(words[0].toLowerCase());
        String[] args = Arrays.copyOfRange(words, 1, words.length);
        if (verb.equals("tab")) sender.sendMessage("tab: " + command.tabComplete(sender, words[0], args));
        else command.execute(sender, words[0], args);
    }

    private static Location location(String[] words) {
        return new Location(Double.parseDouble(words[2]), Double.parseDouble(words[3]), Double.parseDouble(words[4]));
    }

    private ConsolePlayer player(String name) {
        return Objects.requireNonNull(players.get(name.toLowerCase()), "no player online named " + name);
    }

    public Player getPlayer(String name) {
        return players.get(name.toLowerCase());
    }

    public Player getPlayer(UUID id) {
        return players.values().stream().filter(player -> player.id.equals(id)).findFirst().orElse(null);
    }

    public Collection<? extends Player> getOnlinePlayers() {
        return players.values();
    }

    public void sendMessage(String message) {
        out.println("[console] " + message);
    }

    /**
     * The console passes every check here; Bukkit treats it as op, so nodes defaulting to false
     * stay denied.
     */
    public boolean hasPermission(String name) {
        return true;
    }

    public void registerEvents(Listener listener, JavaPlugin plugin) {
        for (Method method : listener.getClass().getMethods()) {
            if (method.isAnnotationPresent(EventHandler.class)) eventHandlers.put(method, listener);
        }
    }

    public int scheduleSyncDelayedTask(JavaPlugin plugin, Runnable task, long delay) {
        tasks.put(++lastTaskId, new Task(tick + delay, task));
        return lastTaskId;
    }

    public void cancelTask(int taskId) {
        tasks.remove(taskId);
    }

    private final class ConsolePlayer implements Player {
        private final String name;
        private final UUID id;
        private final boolean op;
        private final Map<String, Boolean> permissions = new HashMap<>();
        private final Map<String, List<MetadataValue>> metadata = new HashMap<>();
        private Location location;

        ConsolePlayer(String name, Location location, boolean op) {
            this.name = name;
            this.id = UUID.nameUUIDFromBytes(name.getBytes(UTF_8));
            this.location = location;
            this.op = op;
        }

        public UUID getUniqueId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public boolean isOnline() {
            return players.containsValue(this);
        }

        public void sendMessage(String message) {
            out.println("[" + name + "] " + message);
        }

        public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
            // Fade and stay times are ignored; the title becomes one chat line.
            sendMessage("title: " + title + " / " + subtitle);
        }

        public boolean hasPermission(String node) {
            // A declared default of not op reads as false for everyone here, though Bukkit grants
            // it to players who are not op.
            String def = String.valueOf(declaredPermissions.getOrDefault(node, Map.of()).getOrDefault("default", "op"));
            return permissions.getOrDefault(node, def.equals("op") ? op : Boolean.parseBoolean(def));
        }

        public Location getLocation() {
            return location;
        }

        /**
         * Always succeeds and fires no teleport event, which Bukkit lets listeners cancel.
         */
        public boolean teleport(Location location) {
            this.location = location;
            sendMessage("teleported to " + location);
            return true;
        }

        public boolean hasMetadata(String key) {
            return metadata.containsKey(key);
        }

        public List<MetadataValue> getMetadata(String key) {
            return metadata.getOrDefault(key, List.of());
        }
    }

    public static void main(String[] args) throws Exception {
        PrintStream out = new PrintStream(System.out, true, UTF_8);
        ClassLoader loader = new URLClassLoader(new URL[] {new File(args[0]).toURI().toURL()}, ConsoleServer.class.getClassLoader());
        ConsoleServer server = new ConsoleServer(loader, new File(args[1]), out);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            try {
                if (!line.isBlank()) server.handle(line);
            } catch (Exception e) {
                out.println("[server] error: " + e);
            }
        }
    }
}
