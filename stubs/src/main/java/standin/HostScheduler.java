// Stand-in server (not a Minecraft server): the scheduler; synchronous tasks run on the main thread by tick, asynchronous ones on a pool.
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

public class HostScheduler implements BukkitScheduler {
  private final HostServer server;
  private final List<Task> tasks = new ArrayList<>();
  private final List<Future<?>> running = new ArrayList<>();
  private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
    Thread t = new Thread(r, "Stand-in Async Task");
    t.setDaemon(true);
    return t;
  });
  private int nextId = 1;

  HostScheduler(HostServer server) { this.server = server; }

  class Task implements BukkitTask {
    final int id = nextId++;
    final Plugin plugin;
    final Runnable body;
    final long period;
    final boolean async;
    long due;
    volatile boolean cancelled;

    Task(Plugin plugin, Runnable body, long delay, long period, boolean async) {
      this.plugin = plugin;
      this.body = body;
      this.period = period;
      this.async = async;
      this.due = server.ticks + Math.max(0, delay);
    }

    @Override public void cancel() { cancelled = true; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public int getTaskId() { return id; }

    void run() {
      try {
        body.run();
      } catch (Throwable t) {
        plugin.getLogger().log(Level.WARNING, "Task #" + id + " for " + plugin.getName() + " generated an exception", t);
      }
    }
  }

  private synchronized Task add(Plugin plugin, Runnable body, long delay, long period, boolean async) {
    // A disabled plugin gets an IllegalStateException here, unlike Bukkit, which throws
    // IllegalPluginAccessException with this message, so a catch for that type does not see it.
    if (!plugin.isEnabled()) throw new IllegalStateException("Plugin attempted to register task while disabled");
    Task t = new Task(plugin, body, delay, period, async);
    tasks.add(t);
    return t;
  }

  /** Runs what is due this tick: synchronous tasks here, asynchronous ones handed to the pool. */
  void tick() {
    List<Task> due;
    synchronized (this) {
      due = new ArrayList<>();
      for (Task t : tasks) if (!t.cancelled && t.due <= server.ticks) due.add(t);
    }
    for (Task t : due) {
      if (t.cancelled) continue;
      if (t.async) {
        synchronized (running) {
          running.add(pool.submit(t::run));
        }
      } else {
        t.run();
      }
      synchronized (this) {
        if (t.period > 0) t.due = server.ticks + t.period;
        else tasks.remove(t);
      }
    }
    synchronized (this) {
      tasks.removeIf(t -> t.cancelled || !t.plugin.isEnabled());
    }
  }

  /** Waits (a few seconds at most) for the asynchronous work handed out so far. */
  void awaitAsync() {
    List<Future<?>> copy;
    synchronized (running) {
      copy = new ArrayList<>(running);
      running.clear();
    }
    for (Future<?> f : copy) {
      try {
        f.get(10, TimeUnit.SECONDS);
      } catch (Exception e) {
        // logged by the task itself
      }
    }
  }

  void shutdown() {
    synchronized (this) {
      tasks.clear();
    }
    awaitAsync();
    pool.shutdownNow();
  }

  @Override public BukkitTask runTask(Plugin plugin, Runnable task) { return add(plugin, task, 0, 0, false); }

  @Override public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
    Task t = add(plugin, task, 0, 0, true);
    synchronized (this) {
      tasks.remove(t);
    }
    synchronized (running) {
      running.add(pool.submit(t::run));
    }
    return t;
  }

  @Override public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) { return add(plugin, task, delay, 0, false); }
  @Override public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) { return add(plugin, task, delay, Math.max(1, period), false); }
  @Override public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) { return add(plugin, task, delay, Math.max(1, period), true); }
}
