/*
 * Boots the plugin. It publishes the static instance, builds the shared managers and starts three
 * named worker threads for async, process and sender tasks. It then loads config and templates,
 * restores running servers, registers listeners and schedules a check every 5 seconds. Each pass
 * of that check runs idle-shutdown checks on every loaded server, then performs the shutdowns,
 * recounts RAM, tries the queue, saves online state and pushes any pending resync, in that order.
 * Disabling reverses this: the check is cancelled, servers are stopped and saved, and the workers
 * are told to stop only after that.
 */
package net.fenlelia.playerservers.bungee;

import java.util.concurrent.TimeUnit;

import net.fenlelia.playerservers.bungee.listeners.PlayerListener;
import net.fenlelia.playerservers.bungee.management.ConfigManager;
import net.fenlelia.playerservers.bungee.management.PlayerManager;
import net.fenlelia.playerservers.bungee.management.ServerManager;
import net.fenlelia.playerservers.bungee.management.TemplateManager;
import net.fenlelia.playerservers.bungee.objects.PlayerServer;
import net.fenlelia.playerservers.bungee.tasks.AsyncTasks;
import net.fenlelia.playerservers.bungee.tasks.ProcessTasks;
import net.fenlelia.playerservers.bungee.tasks.SenderTasks;
import net.fenlelia.playerservers.bungee.utils.Sender;
import net.fenlelia.playerservers.bungee.utils.Time;
import net.fenlelia.playerservers.bungee.utils.Utils;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.scheduler.ScheduledTask;

public class PlayerServers extends Plugin {
    /**
     * Set first in onEnable because PlayerServer reads it in its constructor, and StoredPlayer and
     * Template read it in their field initializers; building any of them earlier would give them
     * null.
     */
    private static PlayerServers instance;

    public String srvString;

    private Utils utils;
    private Time time;
    private ConfigManager configManager;
    private ServerManager serverManager;
    private PlayerManager playerManager;
    private TemplateManager templateManager;
    private Sender sender;
    private AsyncTasks normalTasks;
    private ProcessTasks processTasks;
    private SenderTasks senderTasks;
    private Thread[] workers;
    private ScheduledTask checkTask;
    /**
     * Volatile, so another thread polling isFinishedStartup sees the value onEnable sets at its
     * very end.
     */
    private volatile boolean finishedStartup = false;

    public static PlayerServers getInstance() {
        return instance;
    }

    @Override
    public void onEnable() {
        instance = this;
        utils = new Utils(this);
        time = new Time();
        configManager = new ConfigManager(this);
        serverManager = new ServerManager(this);
        playerManager = new PlayerManager(this);
        templateManager = new TemplateManager(this);
        sender = new Sender(this);
        //task workers, each on its own thread
        normalTasks = new AsyncTasks();
        processTasks = new ProcessTasks();
        senderTasks = new SenderTasks();
        workers = new Thread[] {new Thread(normalTasks, "PlayerServers-AsyncTasks"),
                new Thread(processTasks, "PlayerServers-ProcessTasks"), new Thread(senderTasks, "PlayerServers-SenderTasks")};
        // Started before reload and loadRunningServers, so work queued by later steps has a
        // running thread to take it.
        for (Thread worker : workers)
            worker.start();
        // Registers the channel that Sender's resync messages go out on.
        getProxy().registerChannel("PlayerServers");

        // Runs before loadRunningServers so that servers restored there can find their templates
        // through TemplateManager.
        reload();
        serverManager.loadRunningServers();
        registerListeners();
        registerCommands();

        //repeating check: idle shutdowns, RAM count, startup queue, online.yml and resync
        checkTask = getProxy().getScheduler().schedule(this, new Runnable() {
            @Override
            public void run() {
                for (PlayerServer ps : serverManager.getServerListCopy()) {
                    serverManager.checkShutdown(ps);
                }
                serverManager.doShutdowns();
                serverManager.countRam();
                serverManager.tryQueue();
                serverManager.saveRunningServers();
                // Does nothing on passes where no start, stop or registration has set a pending
                // resync since the last send.
                sender.resync();
            }
        }, 5, 5, TimeUnit.SECONDS);
        //the migration waits for this
        setFinishedStartup(true);
    }

    @Override
    public void onDisable() {
        // Cancelled before stopAll so that no check pass can shut down, queue or resync servers
        // while they are being stopped.
        checkTask.cancel();
        serverManager.stopAll(getProxy().getConsole());
        //none online now, so the next start re-adds none
        serverManager.saveRunningServers();
        // The running flags are cleared only after stopAll and the save, so the stop work stopAll
        // queued is already waiting for the workers.
        normalTasks.setRunning(false);
        processTasks.setRunning(false);
        senderTasks.setRunning(false);
        //the workers run what stopAll queued before they stop, a few seconds at most
        for (Thread worker : workers) {
            try {
                // Waits up to 2000 ms per worker, so about 6 seconds at most for the three; a
                // worker still busy after its wait is left running and not interrupted.
                worker.join(2000);
            } catch (InterruptedException ignored) {
            }
        }
    }

    /**
     * Reloads the config files, loaded players' storage and the templates.
     */
    public void reload() {
        // ConfigManager is reloaded first because loadTemplates reads the categories config from
        // it, and each Template loads its PlayerServers.yml through it.
        configManager.reload();
        templateManager.loadTemplates();
    }

    public void registerListeners() {
        // PlayerListener removes a disconnecting player from ServerManager's queue.
        getProxy().getPluginManager().registerListener(this, new PlayerListener(this));
    }

    public void unregisterListeners() {
        getProxy().getPluginManager().unregisterListeners(this);
    }

    public void registerCommands() {
        //this version holds no command classes
    }

    public void unregisterCommands() {
        // Counterpart of registerCommands; removes every command this plugin registered on the
        // proxy.
        getProxy().getPluginManager().unregisterCommands(this);
    }

    public boolean isFinishedStartup() {
        return finishedStartup;
    }

    public void setFinishedStartup(boolean finishedStartup) {
        this.finishedStartup = finishedStartup;
    }

    public Utils getUtils() {
        return utils;
    }

    public Time getTime() {
        return time;
    }

    public ConfigManager getConfigManager() {
        return configManager;
    }

    public ServerManager getServerManager() {
        return serverManager;
    }

    public PlayerManager getPlayerManager() {
        return playerManager;
    }

    public TemplateManager getTemplateManager() {
        return templateManager;
    }

    public Sender getSender() {
        return sender;
    }

    public AsyncTasks getNormalTasks() {
        return normalTasks;
    }

    public ProcessTasks getProcessTasks() {
        return processTasks;
    }

    public SenderTasks getSenderTasks() {
        return senderTasks;
    }
}
