// Stand-in for the Bukkit API: a value that a plug-in attached to a player.
package org.bukkit.metadata;

public interface MetadataValue {
    boolean asBoolean();
}
