/*
 * Reads four distance limits from the plugin's config file, clamps them into fixed ranges and
 * keeps them in fields for the getters. The constructor writes the default file if needed and
 * loads once, so the getters hold clamped values from the moment the object exists. Calling
 * reloadConfig later rereads the file and clamps again, replacing all four values.
 */
package com.example.renderlimit;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public class ConfigManager {

    private final JavaPlugin plugin;
    /**
     * The player cap and the op cap for view distance, then the same pair for simulation distance,
     * all written only by reloadConfig.
     */
    private int maxRenderDistance;
    private int opMaxRenderDistance;
    private int simulationDistance;
    private int opSimulationDistance;

    public ConfigManager(JavaPlugin plugin) {
        this.plugin = plugin;
        loadConfig();
    }

    private void loadConfig() {
        // Writes the bundled default config only when no file exists yet, so edits a server owner
        // made on disk are kept.
        plugin.saveDefaultConfig();
        reloadConfig();
    }

    public void reloadConfig() {
        // Rereads the file from disk first; without this, getConfig would return the values cached
        // at the last load and a reload would change nothing.
        plugin.reloadConfig();
        FileConfiguration config = plugin.getConfig();
        
        // Each getInt falls back to the given default when the key is absent, so an empty file
        // yields 8, 32, 4 and 12.
        maxRenderDistance = config.getInt("max-render-distance", 8);
        opMaxRenderDistance = config.getInt("op-max-render-distance", 32);
        simulationDistance = config.getInt("simulation-distance", 4);
        opSimulationDistance = config.getInt("op-simulation-distance", 12);
        
        if (maxRenderDistance < 2) {
            maxRenderDistance = 2;
            plugin.getLogger().warning("max-render-distance cannot be less than 2, setting to 2");
        }
        
        // The op cap is raised to the player cap before its upper bound is applied, for example op
        // 1 with max 5 becomes 5, and op 40 becomes 32.
        if (opMaxRenderDistance < maxRenderDistance) {
            opMaxRenderDistance = maxRenderDistance;
            plugin.getLogger().warning("op-max-render-distance cannot be less than max-render-distance, setting to " + maxRenderDistance);
        }
        
        if (opMaxRenderDistance > 32) {
            opMaxRenderDistance = 32;
            plugin.getLogger().warning("op-max-render-distance cannot exceed 32, setting to 32");
        }
        
        // Simulation distance is forced into 3..12 first, so the op raise below compares against
        // an already bounded value.
        if (simulationDistance < 3) {
            simulationDistance = 3;
            plugin.getLogger().warning("simulation-distance cannot be less than 3, setting to 3");
        }
        
        if (simulationDistance > 12) {
            simulationDistance = 12;
            plugin.getLogger().warning("simulation-distance cannot exceed 12, setting to 12");
        }
        
        // After these two checks the op simulation cap ends between the player cap and 12, for
        // example player 10 with op 6 gives op 10.
        if (opSimulationDistance < simulationDistance) {
            opSimulationDistance = simulationDistance;
            plugin.getLogger().warning("op-simulation-distance cannot be less than simulation-distance, setting to " + simulationDistance);
        }
        
        if (opSimulationDistance > 12) {
            opSimulationDistance = 12;
            plugin.getLogger().warning("op-simulation-distance cannot exceed 12, setting to 12");
        }
    }

    public int getMaxRenderDistance() {
        return maxRenderDistance;
    }

    public int getOpMaxRenderDistance() {
        return opMaxRenderDistance;
    }

    public int getSimulationDistance() {
        return simulationDistance;
    }

    public int getOpSimulationDistance() {
        return opSimulationDistance;
    }
}
