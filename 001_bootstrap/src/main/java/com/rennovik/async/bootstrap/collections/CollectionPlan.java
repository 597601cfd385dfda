package com.rennovik.async.bootstrap.collections;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodNode;

/** Plans and applies the configuration-list snapshots of the scanned class roots. */
public final class CollectionPlan {
    private final ConfigurationSnapshots snapshots;

    private CollectionPlan(ConfigurationSnapshots snapshots) {
        this.snapshots = snapshots;
    }

    public static CollectionPlan scan(CollectionSources sources) throws IOException {
        return new CollectionPlan(ConfigurationSnapshots.scan(sources));
    }

    public Set<String> targets() {
        return snapshots.targets();
    }

    public int apply(ClassNode node) {
        return snapshots.apply(node);
    }

    /**
     * The method's real instructions in order; labels, line numbers and frames (negative opcodes)
     * are left out. Null for a method without code.
     */
    static List<AbstractInsnNode> boundedInstructions(MethodNode method) {
        if (method.instructions.size() == 0) {
            return null;
        }
        List<AbstractInsnNode> result = new ArrayList<>();
        for (AbstractInsnNode instruction : method.instructions) {
            if (instruction.getOpcode() >= 0) {
                result.add(instruction);
            }
        }
        return result;
    }
}
