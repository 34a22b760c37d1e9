// Stand-in for the Paper 1.20 API (no registry serves it): only the members the plugins call.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

public interface BukkitScheduler {
  BukkitTask runTask(Plugin plugin, Runnable task);
  BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task);
  BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay);
  BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period);
  BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period);
}
