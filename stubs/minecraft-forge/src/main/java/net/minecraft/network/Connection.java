// Stand-in for Minecraft's Connection: records what it sends, in order. Its sends never fail, so no
// send listener is ever asked for a fallback here.
package net.minecraft.network;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.Nullable;

public class Connection {
    private static final Logger LOGGER = LogManager.getLogger();
    /** What went out, in order (stand-in only). */
    public final List<Packet<?>> sent = new CopyOnWriteArrayList<>();

    /** send */
    public void m_129512_(Packet<?> packet) {
        m_243124_(packet, null);
    }

    /** send */
    public void m_243124_(Packet<?> packet, @Nullable PacketSendListener listener) {
        sent.add(packet);
    }

    /** disconnect */
    public void m_129507_(Component reason) {
        LOGGER.info("Disconnected: {}", reason.text());
    }
}
