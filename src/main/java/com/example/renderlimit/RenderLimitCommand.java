/*
 * Handles /renderlimit by switching on the first argument, ignoring case: reload, check and set,
 * with anything else showing help. reload and set need the renderlimit.admin permission, and check
 * and set only work for a player sender. Every reply is looked up in MessageManager by key, and
 * all replies except the help lines get the prefix. onCommand always returns true, so Bukkit never
 * prints the usage text from the plugin descriptor.
 */
package com.example.renderlimit;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class RenderLimitCommand implements CommandExecutor {

    private final RenderLimit plugin;
    private final ConfigManager configManager;
    private final MessageManager messageManager;
    
    public RenderLimitCommand(RenderLimit plugin, ConfigManager configManager, MessageManager messageManager) {
        this.plugin = plugin;
        this.configManager = configManager;
        this.messageManager = messageManager;
    }
    
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // A bare /renderlimit with no arguments shows the help.
        if (args.length == 0) {
            sendHelp(sender);
            return true;
        }
        
        // Lowercasing lets "Reload" or "SET" match; unknown words fall through to the help.
        switch (args[0].toLowerCase()) {
            case "reload":
                // The reload denial reuses the same permission-denied text as the set command.
                if (!sender.hasPermission("renderlimit.admin")) {
                    sender.sendMessage(messageManager.getPrefix() + messageManager.getMessage("command.set.permission_denied"));
                    return true;
                }
                plugin.reloadPluginConfig();
                sender.sendMessage(messageManager.getPrefix() + messageManager.getMessage("command.reload.success"));
                break;
                
            case "check":
                // A pattern-matching instanceof binds the sender as a Player only when it is one;
                // console senders get the console error instead.
                if (sender instanceof Player player) {
                    // Reads the server-side view distance, which can differ from the client
                    // setting that applyLimits reads at join.
                    int currentRender = player.getViewDistance();
                    int currentSim = player.getSimulationDistance();
                    
                    Map<String, String> placeholders = new HashMap<>();
                    placeholders.put("render_distance", String.valueOf(currentRender));
                    placeholders.put("sim_distance", String.valueOf(currentSim));
                    // The status placeholder is filled with another message's text, chosen by op
                    // status.
                    placeholders.put("status", player.isOp() 
                        ? messageManager.getMessage("command.check.status_op") 
                        : messageManager.getMessage("command.check.status_nonop"));
                    
                    sender.sendMessage(messageManager.getPrefix() + messageManager.getMessage("command.check.current", placeholders));
                    sender.sendMessage(messageManager.getPrefix() + messageManager.getMessage("command.check.status", placeholders));
                } else {
                    sender.sendMessage(messageManager.getPrefix() + messageManager.getMessage("command.set.console_error"));
                }
                break;
                
            case "set":
                if (!sender.hasPermission("renderlimit.admin")) {
                    sender.sendMessage(messageManager.getPrefix() + messageManager.getMessage("command.set.permission_denied"));
                    return true;
                }
                
                // The permission is checked before the argument count, so a user without
                // permission never sees the usage text.
                if (args.length < 2) {
                    sender.sendMessage(messageManager.getPrefix() + messageManager.getMessage("command.set.usage"));
                    return true;
                }
                
                if (sender instanceof Player player) {
                    try {
                        int distance = Integer.parseInt(args[1]);
                        
                        // The fixed 2..32 range is checked before the per-role cap; 40 is rejected
                        // as out of range even for an op.
                        if (distance < 2 || distance > 32) {
                            sender.sendMessage(messageManager.getPrefix() + messageManager.getMessage("command.set.out_of_range"));
                            return true;
                        }
                        
                        // Non-ops may not go above the player cap: with a cap of 8, "set 10"
                        // replies with max=8 and "set 6" is applied. Ops may pick any value from 2
                        // to 32.
                        if (!player.isOp() && distance > configManager.getMaxRenderDistance()) {
                            Map<String, String> placeholders = new HashMap<>();
                            placeholders.put("max", String.valueOf(configManager.getMaxRenderDistance()));
                            sender.sendMessage(messageManager.getPrefix() + messageManager.getMessage("command.set.nonop_limit", placeholders));
                            return true;
                        }
                        
                        // Only the view distance changes, and the originals stored in RenderLimit
                        // stay as they were, so disabling the plugin still restores the value
                        // recorded at join.
                        player.setViewDistance(distance);
                        Map<String, String> placeholders = new HashMap<>();
                        placeholders.put("distance", String.valueOf(distance));
                        sender.sendMessage(messageManager.getPrefix() + messageManager.getMessage("command.set.success", placeholders));
                    } catch (NumberFormatException e) {
                        sender.sendMessage(messageManager.getPrefix() + messageManager.getMessage("command.set.invalid_number"));
                    }
                } else {
                    sender.sendMessage(messageManager.getPrefix() + messageManager.getMessage("command.set.console_error"));
                }
                break;
                
            default:
                sendHelp(sender);
        }
        
        return true;
    }
    
    /**
     * Sends the four help lines without the prefix, to players and console alike.
     */
    private void sendHelp(CommandSender sender) {
        sender.sendMessage(messageManager.getMessage("command.help.header"));
        sender.sendMessage(messageManager.getMessage("command.help.reload"));
        sender.sendMessage(messageManager.getMessage("command.help.check"));
        sender.sendMessage(messageManager.getMessage("command.help.set"));
    }
}
