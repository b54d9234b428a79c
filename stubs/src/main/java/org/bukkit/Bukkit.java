// Stand-in for the Bukkit API: static access to the running console server.
package org.bukkit;

import java.util.Collection;
import java.util.UUID;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;
import stubserver.ConsoleServer;

public final class Bukkit {
    private static ConsoleServer server;

    public static void setServer(ConsoleServer server) {
        Bukkit.server = server;
    }

    /**
     * Needs an exact name in any case; Bukkit's getPlayer also accepts a name prefix.
     */
    public static Player getPlayer(String name) {
        return server.getPlayer(name);
    }

    public static Player getPlayer(UUID id) {
        return server.getPlayer(id);
    }

    public static Collection<? extends Player> getOnlinePlayers() {
        return server.getOnlinePlayers();
    }

    public static PluginManager getPluginManager() {
        return server;
    }

    public static BukkitScheduler getScheduler() {
        return server;
    }
}
