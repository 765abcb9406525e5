package com.example.renderlimit;

import java.io.File;
import java.util.Map;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class MessageManager {

    private final JavaPlugin plugin;
    private FileConfiguration messages;

    public MessageManager(JavaPlugin plugin) {
        this.plugin = plugin;
        reloadMessages();
    }

    /**
     * Like config.yml, the bundled messages.yml is written only when no file exists, so a user's
     * edits survive; the file on disk is then read.
     */
    public void reloadMessages() {
        File file = new File(plugin.getDataFolder(), "messages.yml");
        if (!file.exists()) {
            plugin.saveResource("messages.yml", false);
        }
        messages = YamlConfiguration.loadConfiguration(file);
    }

    public String getPrefix() {
        return getMessage("prefix");
    }

    // A key missing from the file gives the key itself.
    public String getMessage(String key) {
        return messages.getString(key, key);
    }

    public String getMessage(String key, Map<String, String> placeholders) {
        String message = getMessage(key);
        for (Map.Entry<String, String> placeholder : placeholders.entrySet()) {
            message = message.replace("{" + placeholder.getKey() + "}", placeholder.getValue());
        }
        return message;
    }

    public void sendMessage(Player player, String key, Map<String, String> placeholders) {
        player.sendMessage(getPrefix() + getMessage(key, placeholders));
    }
}
