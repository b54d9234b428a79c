// Stand-in for the Bukkit API: runs tasks on the server's main thread after a number of ticks.
package org.bukkit.scheduler;

import org.bukkit.plugin.java.JavaPlugin;

public interface BukkitScheduler {
    int scheduleSyncDelayedTask(JavaPlugin plugin, Runnable task, long delay);

    void cancelTask(int taskId);
}
