// Stand-in for Minecraft's MinecraftServer: runs queued tasks, in order, on its own thread.
package net.minecraft.server;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MinecraftServer implements Executor {
    private static final Logger LOGGER = LogManager.getLogger();
    private final BlockingQueue<Runnable> f_18686_ = new LinkedBlockingQueue<>();
    private final Thread f_129726_ = new Thread(this::m_130011_, "Server thread");

    public MinecraftServer() {
        // Daemon, so this thread never keeps the JVM alive.
        f_129726_.setDaemon(true);
        f_129726_.start();
    }

    /** runServer */
    private void m_130011_() {
        // Only queued tasks run here; nothing ticks.
        while (true) {
            try {
                f_18686_.take().run();
            } catch (InterruptedException stopped) {
                return;
            } catch (RuntimeException failure) {
                LOGGER.error("Error executing task", failure);
            }
        }
    }

    /** isSameThread */
    public boolean m_18695_() {
        return Thread.currentThread() == f_129726_;
    }

    @Override
    public void execute(Runnable task) {
        f_18686_.add(task);
    }
}
