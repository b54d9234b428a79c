/*
 * Bukkit plugin that lets players ask to teleport to each other. /tpa files the sender's UUID
 * under the target's UUID in tpaRequests, /tpaccept takes one or all of those requesters to the
 * accepter's position, and /tpacancel withdraws the sender's requests. The three maps are shared
 * by the command, tab-complete, scheduler and move-event code, all of which Bukkit runs on its
 * main thread. A delayed teleport is a scheduled task whose id sits in pendingTeleports until it
 * runs or block-level movement cancels it. /myskripttpa reload rereads config.yml and wipes all
 * three maps.
 */
package pl.calroro.calroRoTPA;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.plugin.java.JavaPlugin;

public final class CalroRoTPA extends JavaPlugin implements CommandExecutor, TabCompleter, Listener {

    /**
     * Keyed by the target's UUID; the list holds requester UUIDs in send order, so the last
     * element is the newest. Accept and cancel remove a list once it is empty.
     */
    private final HashMap<UUID, List<UUID>> tpaRequests = new HashMap<>();
    /**
     * Holds the time a cooldown ends, as epoch milliseconds, not when it began. Entries are never
     * pruned and just stop mattering once that time has passed; only a reload clears them.
     */
    private final HashMap<UUID, Long> cooldowns = new HashMap<>();
    /**
     * Requester UUID to scheduler task id. Having a key here is what makes onPlayerMove watch that
     * player.
     */
    private final HashMap<UUID, Integer> pendingTeleports = new HashMap<>();

    @Override
    public void onEnable() {
        // Runs before anything reads getConfig(), so the defaults in config.yml exist on first
        // start.
        saveDefaultConfig();
        getCommand("tpa").setExecutor(this);
        getCommand("tpa").setTabCompleter(this);
        getCommand("tpaccept").setExecutor(this);
        getCommand("tpaccept").setTabCompleter(this);
        getCommand("tpacancel").setExecutor(this);
        getCommand("myskripttpa").setExecutor(this);
        // Without this registration onPlayerMove never fires and moving would not cancel a delayed
        // teleport.
        Bukkit.getPluginManager().registerEvents(this, this);
        getLogger().info("Plugin CalroRoTPA z obsługą configu został włączony!");
    }

    /**
     * Reads messages.<path> and turns '&' colour codes into chat colours. A missing key gives an
     * empty message rather than null.
     */
    private String msg(String path) {
        String message = getConfig().getString("messages." + path, "");
        return ChatColor.translateAlternateColorCodes('&', message);
    }

    // Vanish plugins mark hidden players with "vanished" metadata
    private boolean isVanished(Player player) {
        // Several plugins may attach a value under the same key, so the player counts as vanished
        // if any value reads as true.
        if (player.hasMetadata("vanished")) {
            for (MetadataValue val : player.getMetadata("vanished")) {
                if (val.asBoolean()) return true;
            }
        }
        return false;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {

        if (command.getName().equalsIgnoreCase("myskripttpa")) {
            if (!sender.hasPermission("calroro.tpa.admin")) {
                // Reuses the player no-permission text and swaps the node it names, if the text
                // contains it, for the admin node.
                sender.sendMessage(msg("no-permission").replace("calroro.tpa.use", "calroro.tpa.admin"));
                return true;
            }

            if (args.length > 0 && args[0].equalsIgnoreCase("reload")) {
                reloadConfig();
                tpaRequests.clear();
                cooldowns.clear();
                // Pending tasks are cancelled before the map is cleared, because their ids are
                // lost afterwards and the tasks would still fire.
                for(int taskId : pendingTeleports.values()) Bukkit.getScheduler().cancelTask(taskId);
                pendingTeleports.clear();
                sender.sendMessage(ChatColor.GREEN + "[CalroRoTPA] Plik config.yml został przeładowany!");
                return true;
            }
            sender.sendMessage(ChatColor.RED + "Poprawne użycie: /myskripttpa reload");
            return true;
        }

        // Only the admin command works from the console; every other command needs a Player.
        if (!(sender instanceof Player)) {
            sender.sendMessage(msg("only-players"));
            return true;
        }

        Player player = (Player) sender;

        if (!player.hasPermission("calroro.tpa.use")) {
            player.sendMessage(msg("no-permission"));
            return true;
        }

        if (command.getName().equalsIgnoreCase("tpa")) {
            if (args.length < 1) {
                player.sendMessage(msg("usage-tpa"));
                return true;
            }

            if (!player.hasPermission("calroro.tpa.bypass") && cooldowns.containsKey(player.getUniqueId())) {
                long timeLeft = cooldowns.get(player.getUniqueId()) - System.currentTimeMillis();
                if (timeLeft > 0) {
                    // Rounds up to whole seconds, for example 4500 ms left gives 4 + 1 = 5.
                    long secondsLeft = (timeLeft / 1000) + 1;
                    player.sendMessage(msg("cooldown").replace("{time}", String.valueOf(secondsLeft)));
                    return true;
                }
            }

            Player target = Bukkit.getPlayer(args[0]);
            // A vanished target gets the same reply as an offline one, so the command does not
            // reveal hidden players.
            if (target == null || !target.isOnline() || isVanished(target)) {
                player.sendMessage(msg("player-offline"));
                return true;
            }

            if (target.equals(player)) {
                player.sendMessage(msg("cannot-tp-self"));
                return true;
            }

            List<UUID> requests = tpaRequests.computeIfAbsent(target.getUniqueId(), k -> new ArrayList<>());

            // A repeat request to the same target is refused here, before the cooldown below is
            // restarted.
            if (requests.contains(player.getUniqueId())) {
                player.sendMessage(msg("already-sent"));
                return true;
            }

            requests.add(player.getUniqueId());

            if (!player.hasPermission("calroro.tpa.bypass")) {
                int cooldownTime = getConfig().getInt("cooldown-time", 10);
                // The 1000L keeps the product a long. With the default of 10 seconds the cooldown
                // ends 10000 ms from now.
                cooldowns.put(player.getUniqueId(), System.currentTimeMillis() + (cooldownTime * 1000L));
            }
            player.sendMessage(msg("tpa-sent").replace("{player}", target.getName()));
            target.sendMessage(msg("tpa-received").replace("{player}", player.getName()));
            // Title timings are in ticks: 10 fade-in, 70 stay, 20 fade-out.
            target.sendTitle(ChatColor.GOLD + "Prośba o TPA", ChatColor.YELLOW + "od " + player.getName(), 10, 70, 20);
            return true;
        }

        if (command.getName().equalsIgnoreCase("tpaccept")) {

            List<UUID> requests = tpaRequests.get(player.getUniqueId());
            if (requests == null || requests.isEmpty()) {
                player.sendMessage(msg("no-requests"));
                return true;
            }

            int delay = getConfig().getInt("teleport-delay", 3);
            // Taken once here, so requesters arrive where the accepter stood when accepting, even
            // if the accepter moves during the delay.
            Location tpLoc = player.getLocation();

            if (args.length > 0 && (args[0].equals("*") || args[0].equalsIgnoreCase("all"))) {
                // The count includes requesters who have since gone offline; startTeleportProcess
                // skips them without a message.
                player.sendMessage(msg("accept-all").replace("{count}", String.valueOf(requests.size())));
                // The list is copied before the loop, and the whole entry is dropped afterwards
                // whether or not each teleport starts.
                for (UUID requesterUUID : new ArrayList<>(requests)) {
                    startTeleportProcess(requesterUUID, tpLoc, delay);
                }
                tpaRequests.remove(player.getUniqueId());
                return true;
            }

            UUID selectedRequesterUUID = null;

            if (args.length > 0) {
                Player specifiedPlayer = Bukkit.getPlayer(args[0]);
                // A named requester must be online for the lookup to succeed, so an offline
                // requester cannot be picked by name.
                if (specifiedPlayer != null && requests.contains(specifiedPlayer.getUniqueId())) {
                    selectedRequesterUUID = specifiedPlayer.getUniqueId();
                } else {
                    player.sendMessage(ChatColor.RED + "Ten gracz nie wysłał do Ciebie prośby.");
                    return true;
                }
            } else {
                // Without an argument the most recent request is accepted
                selectedRequesterUUID = requests.get(requests.size() - 1);
            }

            Player requester = Bukkit.getPlayer(selectedRequesterUUID);

            if (requester != null && requester.isOnline()) {
                startTeleportProcess(selectedRequesterUUID, tpLoc, delay);
                player.sendMessage(msg("accepted-target").replace("{player}", requester.getName()));
            } else {
                player.sendMessage(msg("requester-offline"));
            }

            // The request is used up even when the requester is offline and no teleport happened.
            requests.remove(selectedRequesterUUID);
            if (requests.isEmpty()) {
                tpaRequests.remove(player.getUniqueId());
            }

            return true;
        }

        if (command.getName().equalsIgnoreCase("tpacancel")) {
            boolean removed = false;

            // Loops over a copy of the keys because entries are removed inside the loop. It
            // withdraws requests to every target, but leaves the cooldown and any pending teleport
            // alone.
            for (UUID targetUUID : new ArrayList<>(tpaRequests.keySet())) {
                List<UUID> requests = tpaRequests.get(targetUUID);
                if (requests != null && requests.contains(player.getUniqueId())) {
                    requests.remove(player.getUniqueId());
                    removed = true;

                    if (requests.isEmpty()) {
                        tpaRequests.remove(targetUUID);
                    }

                    Player target = Bukkit.getPlayer(targetUUID);
                    if (target != null && target.isOnline()) {
                        target.sendMessage(msg("cancel-target-notify").replace("{player}", player.getName()));
                    }
                }
            }

            if (removed) {
                player.sendMessage(msg("cancel-success"));
            } else {
                player.sendMessage(msg("no-requests-to-cancel"));
            }
            return true;
        }

        // Returning false makes Bukkit show the command's usage text.
        return false;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        List<String> completions = new ArrayList<>();

        if (!(sender instanceof Player)) return completions;
        Player player = (Player) sender;

        if (command.getName().equalsIgnoreCase("tpa") && args.length == 1) {
            for (Player onlinePlayer : Bukkit.getOnlinePlayers()) {
                // Offers online players whose names start with the typed text, matched
                // case-insensitively, leaving out the sender and vanished players.
                if (!onlinePlayer.equals(player) && !isVanished(onlinePlayer) && onlinePlayer.getName().toLowerCase().startsWith(args[0].toLowerCase())) {
                    completions.add(onlinePlayer.getName());
                }
            }
        }

        if (command.getName().equalsIgnoreCase("tpaccept") && args.length == 1) {
            // An empty argument is a prefix of both strings, so "*" and "all" are offered before
            // anything is typed.
            if ("*".startsWith(args[0])) completions.add("*");
            if ("all".startsWith(args[0].toLowerCase())) completions.add("all");

            List<UUID> requests = tpaRequests.get(player.getUniqueId());
            if (requests != null) {
                for (UUID uuid : requests) {
                    Player reqPlayer = Bukkit.getPlayer(uuid);
                    // Only requesters who are still online are suggested, matching what /tpaccept
                    // <name> accepts.
                    if (reqPlayer != null && reqPlayer.isOnline() && reqPlayer.getName().toLowerCase().startsWith(args[0].toLowerCase())) {
                        completions.add(reqPlayer.getName());
                    }
                }
            }
        }

        return completions;
    }

    private void startTeleportProcess(UUID requesterUUID, Location targetLoc, int delay) {
        Player requester = Bukkit.getPlayer(requesterUUID);
        // A requester who is offline now is skipped without a message.
        if (requester == null || !requester.isOnline()) return;

        // A delay of 0 or less, or the bypass permission, skips the countdown and teleports at
        // once.
        if (delay > 0 && !requester.hasPermission("calroro.tpa.bypass")) {
            requester.sendMessage(msg("accepted-requester").replace("{time}", String.valueOf(delay)));
            requester.sendTitle(ChatColor.GREEN + "Teleportacja...", ChatColor.YELLOW + "Nie ruszaj się przez " + delay + "s", 10, 40, 10);

            // A newer accepted request replaces an earlier pending one, so only the latest
            // destination wins; its id is overwritten below.
            if (pendingTeleports.containsKey(requesterUUID)) {
                Bukkit.getScheduler().cancelTask(pendingTeleports.get(requesterUUID));
            }

            // Delay is given in seconds and converted at 20 ticks per second, so a delay of 3 runs
            // after 60 ticks.
            int taskId = Bukkit.getScheduler().scheduleSyncDelayedTask(this, () -> {
                Player p = Bukkit.getPlayer(requesterUUID);
                if (p != null && p.isOnline()) {
                    p.teleport(targetLoc);
                    p.sendTitle("", ChatColor.AQUA + "Przeteleportowano!", 5, 20, 5);
                }
                // The task removes its own entry so onPlayerMove stops watching the player once
                // the teleport is done.
                pendingTeleports.remove(requesterUUID);
            }, delay * 20L);

            pendingTeleports.put(requesterUUID, taskId);
        } else {
            requester.teleport(targetLoc);
        }
    }

    @EventHandler
    public void onPlayerMove(PlayerMoveEvent event) {
        Player player = event.getPlayer();

        if (pendingTeleports.containsKey(player.getUniqueId())) {
            // Compares whole block coordinates, so walking from x 10.2 to 10.8 stays in block 10
            // and does nothing, while reaching 11.0 cancels.
            Location from = event.getFrom();
            Location to = event.getTo();

            // Only a change of block position cancels the teleport, not looking around
            if (to != null && (from.getBlockX() != to.getBlockX() || from.getBlockY() != to.getBlockY() || from.getBlockZ() != to.getBlockZ())) {
                // The task is cancelled and its entry removed together, so the teleport cannot
                // fire and later moves are ignored.
                Bukkit.getScheduler().cancelTask(pendingTeleports.get(player.getUniqueId()));
                pendingTeleports.remove(player.getUniqueId());

                player.sendMessage(msg("moved-error"));
                player.sendTitle(ChatColor.RED + "Anulowano!", ChatColor.DARK_RED + "Ruszyłeś się.", 5, 30, 5);
            }
        }
    }
}
