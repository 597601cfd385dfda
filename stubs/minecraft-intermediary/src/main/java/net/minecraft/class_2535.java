// Stand-in for Minecraft's Connection (intermediary class_2535): records what it sends, in order.
// Its sends never fail, so no send listener is ever asked for a fallback here.
package net.minecraft;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.Nullable;

public class class_2535 {
    private static final Logger LOGGER = LogManager.getLogger();
    /** What went out, in order (stand-in only). */
    public final List<class_2596<?>> sent = new CopyOnWriteArrayList<>();

    /** send */
    public void method_10743(class_2596<?> packet) {
        method_10752(packet, null);
    }

    /** send */
    public void method_10752(class_2596<?> packet, @Nullable class_7648 listener) {
        sent.add(packet);
    }

    /** disconnect */
    public void method_10747(class_2561 reason) {
        LOGGER.info("Disconnected: {}", reason.text());
    }
}
