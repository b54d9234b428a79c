// Stand-in for the Bukkit API: a player on the server.
package org.bukkit.entity;

import java.util.List;
import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.metadata.MetadataValue;

/**
 * Declares only a few of Bukkit's Player methods.
 */
public interface Player extends CommandSender {
    UUID getUniqueId();

    String getName();

    boolean isOnline();

    void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut);

    Location getLocation();

    boolean teleport(Location location);

    boolean hasMetadata(String key);

    List<MetadataValue> getMetadata(String key);
}
