// Stand-in for the Paper 1.20 API (no registry serves it): only the members the plugins call.
package org.bukkit.scheduler;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

public abstract class BukkitRunnable implements Runnable {
  private BukkitTask task;

  public void cancel() {
    if (task == null) throw new IllegalStateException("Not scheduled yet");
    task.cancel();
  }

  public boolean isCancelled() {
    if (task == null) throw new IllegalStateException("Not scheduled yet");
    return task.isCancelled();
  }

  /**
   * Unlike Bukkit, which checks first, a repeat call schedules the runnable again, then throws.
   */
  public BukkitTask runTaskLater(Plugin plugin, long delay) { return schedule(Bukkit.getScheduler().runTaskLater(plugin, this, delay)); }
  public BukkitTask runTaskTimer(Plugin plugin, long delay, long period) { return schedule(Bukkit.getScheduler().runTaskTimer(plugin, this, delay, period)); }

  private BukkitTask schedule(BukkitTask t) {
    if (task != null) throw new IllegalStateException("Already scheduled as " + task.getTaskId());
    task = t;
    return t;
  }
}
