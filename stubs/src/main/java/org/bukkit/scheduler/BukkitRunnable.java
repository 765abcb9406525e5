// Stand-in for the Paper API: the task runs on the stand-in server's ticks.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

import com.example.standin.StandInServer;

public abstract class BukkitRunnable implements Runnable {

    public void runTaskLater(Plugin plugin, long delay) {
        ((StandInServer) plugin.getServer()).runTaskLater(this, delay);
    }
}
