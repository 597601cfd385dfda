package com.rennovik.async.bootstrap;

import java.io.IOException;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BiFunction;

import com.rennovik.async.bootstrap.collections.CollectionPlan;
import com.rennovik.async.bootstrap.collections.CollectionSources;
import com.rennovik.async.bootstrap.network.PlayerConnectionPlan;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.ClassNode;

/**
 * The loader's entry: plans both rewrites over the class roots (directories, or a jar's root), then turns
 * each target's bytes, given by internal name, into rewritten bytes. Other bytes pass unchanged.
 */
public final class TickWeaveBootstrap implements BiFunction<String, byte[], byte[]> {
    private final PlayerConnectionPlan connections;
    private final CollectionPlan collections;
    private final Set<String> targets = new HashSet<>();

    public TickWeaveBootstrap(List<Path> roots, String serverPlayerName, String listenerName,
            String connectionName) throws IOException {
        connections = new PlayerConnectionPlan(roots, serverPlayerName, listenerName, connectionName);
        CollectionSources sources = new CollectionSources(roots);
        collections = CollectionPlan.scan(sources);
        for (String name : sources.names()) {
            connections.observer().accept(sources.read(name));
        }
        targets.addAll(connections.targets());
        targets.addAll(collections.targets());
    }

    @Override
    public byte[] apply(String name, byte[] bytes) {
        if (!targets.contains(name)) {
            return bytes;
        }
        ClassNode node = new ClassNode(Opcodes.ASM9);
        new ClassReader(bytes).accept(node, 0);
        connections.protect(node);
        collections.apply(node);
        // Both rewrites keep the stack shapes, so the frames read with the class stay valid.
        ClassWriter writer = new ClassWriter(0);
        node.accept(writer);
        return writer.toByteArray();
    }
}
