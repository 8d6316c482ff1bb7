// Stands in for BungeeCord's scheduler (BungeeScheduler): each task runs on a thread of its own.
package net.md_5.bungee;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;

import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.scheduler.ScheduledTask;
import net.md_5.bungee.api.scheduler.TaskScheduler;

class StandInScheduler implements TaskScheduler {

    private final AtomicInteger ids = new AtomicInteger();
    private final Map<Integer, Task> tasks = new ConcurrentHashMap<>();

    @Override
    public void cancel(int id) {
        Task task = tasks.get(id);
        if (task != null) task.cancel();
    }

    @Override
    public void cancel(ScheduledTask task) {
        task.cancel();
    }

    @Override
    public int cancel(Plugin owner) {
        int count = 0;
        for (Task task : tasks.values()) {
            if (task.owner == owner) {
                task.cancel();
                count++;
            }
        }
        return count;
    }

    @Override
    public ScheduledTask runAsync(Plugin owner, Runnable task) {
        return schedule(owner, task, 0, 0, TimeUnit.MILLISECONDS);
    }

    @Override
    public ScheduledTask schedule(Plugin owner, Runnable task, long delay, TimeUnit unit) {
        return schedule(owner, task, delay, 0, unit);
    }

    // Runs the task after the delay, then again every period when that is above 0
    @Override
    public ScheduledTask schedule(Plugin owner, Runnable task, long delay, long period, TimeUnit unit) {
        Task scheduled = new Task(ids.incrementAndGet(), owner, task, unit.toMillis(delay), unit.toMillis(period));
        tasks.put(scheduled.id, scheduled);
        Thread thread = new Thread(scheduled, "Stand-in scheduler task #" + scheduled.id);
        thread.setDaemon(true);
        thread.start();
        return scheduled;
    }

    @Override
    public Unsafe unsafe() {
        // BungeeCord answers with an Unsafe that gives the plugin's executor service; here the
        // call throws.
        throw new UnsupportedOperationException();
    }

    private class Task implements ScheduledTask, Runnable {
        final int id;
        final Plugin owner;
        final Runnable task;
        final long delay;
        final long period;
        volatile boolean cancelled;

        Task(int id, Plugin owner, Runnable task, long delay, long period) {
            this.id = id;
            this.owner = owner;
            this.task = task;
            this.delay = delay;
            this.period = period;
        }

        @Override
        public void run() {
            try {
                Thread.sleep(delay);
                while (!cancelled) {
                    try {
                        task.run();
                    } catch (Throwable t) {
                        ProxyServer.getInstance().getLogger().log(Level.WARNING, "Task #" + id + " failed", t);
                    }
                    if (period <= 0) break;
                    Thread.sleep(period);
                }
            } catch (InterruptedException e) {
                // stopped
            }
            tasks.remove(id);
        }

        @Override
        public void cancel() {
            cancelled = true;
            tasks.remove(id);
        }

        @Override
        public int getId() {
            return id;
        }

        @Override
        public Plugin getOwner() {
            return owner;
        }

        @Override
        public Runnable getTask() {
            return task;
        }
    }
}
