/*
 * Plugin entry point that caps each player's view and simulation distance according to op status,
 * and puts back the values it first saw when the plugin is disabled. onEnable builds the config
 * and message managers, registers this class as the event listener, wires the command and applies
 * limits to players already online. applyLimits records each player's first-seen distances in two
 * UUID-keyed maps, then lowers either distance to the relevant cap and sends a join message.
 * onDisable restores from those maps, quit drops the entries, and reloadPluginConfig rereads the
 * settings and runs applyLimits again for everyone online.
 */
package com.example.renderlimit;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;

public final class RenderLimit extends JavaPlugin implements Listener {

    private ConfigManager configManager;
    private MessageManager messageManager;
    /**
     * The first distances seen for each player this session, stored once per UUID so that later
     * calls to applyLimits never overwrite them with already capped values.
     */
    private final Map<UUID, Integer> previousRenderDistances = new HashMap<>();
    private final Map<UUID, Integer> previousSimulationDistances = new HashMap<>();

    @Override
    public void onEnable() {
        this.configManager = new ConfigManager(this);
        this.messageManager = new MessageManager(this);
        // The listener is registered before online players are processed, and the managers are
        // created first because applyLimits reads both of them.
        getServer().getPluginManager().registerEvents(this, this);
        
        RenderLimitCommand command = new RenderLimitCommand(this, configManager, messageManager);
        // Assumes the command is declared in the plugin descriptor, since getCommand is used
        // without a null check.
        getCommand("renderlimit").setExecutor(command);
        
        for (Player player : getServer().getOnlinePlayers()) {
            applyLimits(player);
        }
        
        getLogger().info("RenderLimit has been enabled!");
        getLogger().info("Non-OP players limited to render: " + configManager.getMaxRenderDistance() + 
                        ", sim: " + configManager.getSimulationDistance());
        getLogger().info("OP players can use render up to: " + configManager.getOpMaxRenderDistance() + 
                        ", sim up to: " + configManager.getOpSimulationDistance());
    }

    @Override
    public void onDisable() {
        for (Player player : getServer().getOnlinePlayers()) {
            // Both restores remove their entries, so calling them a second time for the same
            // player does nothing.
            restoreRenderDistance(player);
            restoreSimulationDistance(player);
        }
        
        getLogger().info("RenderLimit has been disabled!");
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        // Runs applyLimits on the main thread 20 server ticks after the join; the player may have
        // left by then, which is why applyLimits checks isOnline.
        new BukkitRunnable() {
            @Override
            public void run() {
                applyLimits(event.getPlayer());
            }
        }.runTaskLater(this, 20L);
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        // Removing the entries means a player who rejoins gets fresh originals recorded instead of
        // values from an earlier session.
        previousRenderDistances.remove(event.getPlayer().getUniqueId());
        previousSimulationDistances.remove(event.getPlayer().getUniqueId());
    }

    private void applyLimits(Player player) {
        if (player == null || !player.isOnline()) return;
        
        UUID uuid = player.getUniqueId();
        
        // Remember the original render distance for restoring on disable
        int currentRender = player.getClientViewDistance();
        if (!previousRenderDistances.containsKey(uuid)) {
            previousRenderDistances.put(uuid, currentRender);
        }
        
        // Remember the original simulation distance for restoring on disable
        int currentSim = player.getSimulationDistance();
        if (!previousSimulationDistances.containsKey(uuid)) {
            previousSimulationDistances.put(uuid, currentSim);
        }
        
        // The placeholders hold the values read before any change, so render_distance reports what
        // the client asked for, not the capped value.
        Map<String, String> placeholders = new HashMap<>();
        placeholders.put("player", player.getName());
        placeholders.put("render_distance", String.valueOf(currentRender));
        placeholders.put("sim_distance", String.valueOf(currentSim));
        placeholders.put("max_render", String.valueOf(configManager.getMaxRenderDistance()));
        placeholders.put("max_sim", String.valueOf(configManager.getSimulationDistance()));
        placeholders.put("op_max_render", String.valueOf(configManager.getOpMaxRenderDistance()));
        placeholders.put("op_max_sim", String.valueOf(configManager.getOpSimulationDistance()));
        
        // Ops are only ever lowered to the op caps and always get the op.join message, whether or
        // not anything was changed.
        if (player.isOp()) {
            int opMaxRender = configManager.getOpMaxRenderDistance();
            int opMaxSim = configManager.getOpSimulationDistance();
            
            if (currentRender > opMaxRender) {
                player.setViewDistance(opMaxRender);
            }
            
            if (currentSim > opMaxSim) {
                player.setSimulationDistance(opMaxSim);
            }
            
            messageManager.sendMessage(player, "op.join", placeholders);
        } else {
            int hardRenderLimit = configManager.getMaxRenderDistance();
            int hardSimLimit = configManager.getSimulationDistance();
            
            // Example: a non-op asks for 12 with a cap of 8, so renderLimited is true, the view
            // distance is set to 8 and join.limited is sent.
            boolean renderLimited = currentRender > hardRenderLimit;
            boolean simLimited = currentSim > hardSimLimit;
            
            if (renderLimited) {
                player.setViewDistance(hardRenderLimit);
            }
            
            if (simLimited) {
                player.setSimulationDistance(hardSimLimit);
            }
            
            // The not-limited message goes out only when neither distance was lowered.
            if (!renderLimited && !simLimited) {
                messageManager.sendMessage(player, "join.not_limited", placeholders);
            } else {
                messageManager.sendMessage(player, "join.limited", placeholders);
            }
        }
    }

    /**
     * Sets the recorded original view distance back; players with no entry, such as those who
     * joined after it was removed, are skipped.
     */
    private void restoreRenderDistance(Player player) {
        if (player == null) return;
        
        UUID uuid = player.getUniqueId();
        if (previousRenderDistances.containsKey(uuid)) {
            int originalDistance = previousRenderDistances.get(uuid);
            player.setViewDistance(originalDistance);
            previousRenderDistances.remove(uuid);
        }
    }

    private void restoreSimulationDistance(Player player) {
        if (player == null) return;
        
        UUID uuid = player.getUniqueId();
        if (previousSimulationDistances.containsKey(uuid)) {
            int originalDistance = previousSimulationDistances.get(uuid);
            player.setSimulationDistance(originalDistance);
            previousSimulationDistances.remove(uuid);
        }
    }

    /**
     * Config and messages are reloaded before the loop so applyLimits uses the new limits. Raising
     * the render cap from 8 to 10 moves a client asking for 12 up to 10, because the client value
     * is read again. A simulation distance already set to 4 stays at 4 when its cap is raised,
     * because the server value is not above the new cap.
     */
    public void reloadPluginConfig() {
        configManager.reloadConfig();
        messageManager.reloadMessages();
        getLogger().info("Configuration reloaded!");
        
        for (Player player : getServer().getOnlinePlayers()) {
            applyLimits(player);
        }
    }

    public ConfigManager getConfigManager() {
        return configManager;
    }

    public MessageManager getMessageManager() {
        return messageManager;
    }
}
