// Stand-in for Minecraft's MinecraftServer: runs queued tasks, in order, on its own thread.
package net.minecraft.server;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MinecraftServer implements Executor {
    private static final Logger LOGGER = LogManager.getLogger();
    private final BlockingQueue<Runnable> field_18319 = new LinkedBlockingQueue<>();
    private final Thread field_16257 = new Thread(this::method_29741, "Server thread");

    public MinecraftServer() {
        field_16257.setDaemon(true);
        field_16257.start();
    }

    /** runServer */
    private void method_29741() {
        while (true) {
            try {
                field_18319.take().run();
            } catch (InterruptedException stopped) {
                return;
            } catch (RuntimeException failure) {
                LOGGER.error("Error executing task", failure);
            }
        }
    }

    /** isSameThread */
    public boolean method_18854() {
        return Thread.currentThread() == field_16257;
    }

    @Override
    public void execute(Runnable task) {
        // Always queued; Minecraft's execute runs the task at once when called on the server
        // thread.
        field_18319.add(task);
    }
}
