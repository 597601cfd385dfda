/*
 * Resolves the one instance field leading from the server-player class to the listener class and
 * the one from the listener to the connection class. It then replaces each adjacent pair of
 * GETFIELD reads along that chain with a call to PlayerConnectionResolver.connectionFor and a
 * CHECKCAST to the connection type. The constructor finds both field names from class headers
 * under the given roots. inspect, also usable as a Consumer through observer, records the classes
 * that contain such a pair. protect rewrites a node and returns the count. The resolver class is
 * never recorded or rewritten.
 */
package com.rennovik.async.bootstrap.network;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TypeInsnNode;

/** Rewrites server-player to connection field chains into calls to the connection resolver. */
public final class PlayerConnectionPlan {
    private static final String RESOLVER = "com/rennovik/async/common/network/login/PlayerConnectionResolver";
    private static final String HELPER_DESC = "(Ljava/lang/Object;)Ljava/lang/Object;";

    private final String serverPlayerName;
    private final String listenerName;
    private final String connectionName;
    /**
     * Filled by inspect; targets hands out a copy.
     */
    private final Set<String> targets = new HashSet<>();
    private final String serverPlayerField;
    private final String listenerField;

    public PlayerConnectionPlan(List<Path> roots, String serverPlayerName, String listenerName,
            String connectionName) throws IOException {
        this.serverPlayerName = serverPlayerName;
        this.listenerName = listenerName;
        this.connectionName = connectionName;
        // Each field must be the only instance field of exactly the next type in the chain; none
        // or two throws here.
        serverPlayerField = uniqueField(header(roots, serverPlayerName), "L" + listenerName + ';');
        listenerField = uniqueField(header(roots, listenerName), "L" + connectionName + ';');
    }

    public Consumer<ClassNode> observer() {
        return this::inspect;
    }

    public Set<String> targets() {
        return Set.copyOf(targets);
    }

    public void inspect(ClassNode node) {
        if (node.name.equals(RESOLVER)) {
            return;
        }
        // One matching method is enough to record the class.
        for (MethodNode method : node.methods) {
            if (matches(method)) {
                targets.add(node.name);
                return;
            }
        }
    }

    public int protect(ClassNode node) {
        if (node.name.equals(RESOLVER)) {
            return 0;
        }
        int rewritten = 0;
        for (MethodNode method : node.methods) {
            rewritten += rewrite(method);
        }
        return rewritten;
    }

    /**
     * Copies of a class found under several roots must be byte-identical. Only the header is
     * parsed, since code, debug info and frames are skipped, and the parsed name must equal the
     * requested one.
     */
    private static ClassNode header(List<Path> roots, String name) throws IOException {
        byte[] bytes = null;
        for (Path root : roots) {
            Path file = root.resolve(name + ".class");
            if (!Files.isRegularFile(file)) {
                continue;
            }
            byte[] found = Files.readAllBytes(file);
            if (bytes != null && !Arrays.equals(bytes, found)) {
                throw new IOException("Ambiguous native connection class: " + name);
            }
            bytes = found;
        }
        if (bytes == null) {
            throw new IOException("Missing native connection class: " + name);
        }
        ClassNode node = new ClassNode(Opcodes.ASM9);
        new ClassReader(bytes).accept(node,
                ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
        if (!node.name.equals(name)) {
            throw new IOException("Mismatched native connection class: " + name);
        }
        return node;
    }

    private static String uniqueField(ClassNode owner, String descriptor) {
        String found = null;
        for (FieldNode field : owner.fields) {
            if ((field.access & Opcodes.ACC_STATIC) != 0 || !field.desc.equals(descriptor)) {
                continue;
            }
            if (found != null) {
                throw new IllegalStateException("Ambiguous connection field: " + owner.name + descriptor);
            }
            found = field.name;
        }
        if (found == null) {
            throw new IllegalStateException("Missing connection field: " + owner.name + descriptor);
        }
        return found;
    }

    private boolean matches(MethodNode method) {
        // Tests each node against its immediate successor. getNext includes labels and line-number
        // nodes, so any such node between the two reads prevents a match.
        for (AbstractInsnNode first = method.instructions.getFirst(); first != null; first = first.getNext()) {
            if (isChain(first, first.getNext())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Rewrites in place: the server-player reference already on the stack becomes the helper's
     * Object argument, and the CHECKCAST restores the connection type that the following code
     * expects.
     */
    private int rewrite(MethodNode method) {
        int count = 0;
        AbstractInsnNode first = method.instructions.getFirst();
        while (first != null) {
            AbstractInsnNode second = first.getNext();
            if (!isChain(first, second)) {
                first = second;
                continue;
            }
            // Saved before removal, so scanning resumes after the replaced pair and never revisits
            // the inserted call.
            AbstractInsnNode after = second.getNext();
            method.instructions.insertBefore(first, new MethodInsnNode(Opcodes.INVOKESTATIC,
                    RESOLVER, "connectionFor", HELPER_DESC, false));
            method.instructions.insertBefore(first, new TypeInsnNode(Opcodes.CHECKCAST, connectionName));
            method.instructions.remove(first);
            method.instructions.remove(second);
            count++;
            first = after;
        }
        return count;
    }

    /**
     * Both reads must be GETFIELD with owner, name and descriptor equal to the resolved fields. A
     * read whose owner names a subclass of the server-player class does not match.
     */
    private boolean isChain(AbstractInsnNode first, AbstractInsnNode second) {
        if (!(first instanceof FieldInsnNode listenerRead) || !(second instanceof FieldInsnNode connectionRead)) {
            return false;
        }
        return listenerRead.getOpcode() == Opcodes.GETFIELD
                && connectionRead.getOpcode() == Opcodes.GETFIELD
                && listenerRead.owner.equals(serverPlayerName)
                && listenerRead.name.equals(serverPlayerField)
                && listenerRead.desc.equals("L" + listenerName + ';')
                && connectionRead.owner.equals(listenerName)
                && connectionRead.name.equals(listenerField)
                && connectionRead.desc.equals("L" + connectionName + ';');
    }
}
