/*
 * A Mixin transformer extension that rewrites classes after their mixins are applied, but only
 * when the class contains a private-callable tickweave$chunkDelivery(Runnable) method. Each
 * qualifying callback is renamed with a suffix. Its old name then goes to a new method that wraps
 * a call to the renamed body in a Runnable and hands it to that guard. A callback qualifies if it
 * is a private instance method with descriptor ()V or (CallbackInfo)V. It must also contain a void
 * INVOKEVIRTUAL on another net/minecraft class taking (this class, MutableObject, some
 * net/minecraft object).
 */
package com.rennovik.async.common.bootstrap;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.objectweb.asm.Handle;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.InvokeDynamicInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.transformer.ext.IExtension;
import org.spongepowered.asm.mixin.transformer.ext.ITargetClassContext;

public final class ChunkDeliveryExtension implements IExtension {
    /**
     * The guard's presence with descriptor (Runnable)V gates all rewriting, and every generated
     * wrapper passes its Runnable to it.
     */
    private static final String GUARD = "tickweave$chunkDelivery";
    private static final String CALLBACK = "Lorg/spongepowered/asm/mixin/injection/callback/CallbackInfo;";
    /**
     * Appended to renamed bodies; the loop also skips names ending in it, so methods already moved
     * are never wrapped again.
     */
    private static final String SUFFIX = "$tickweave$delivery";

    /**
     * Bootstrap for the invokedynamic each wrapper emits to build its Runnable from a direct
     * handle to the renamed body.
     */
    private static final Handle FACTORY = new Handle(
        Opcodes.H_INVOKESTATIC,
        "java/lang/invoke/LambdaMetafactory",
        "metafactory",
        "(Ljava/lang/invoke/MethodHandles$Lookup;"
            + "Ljava/lang/String;"
            + "Ljava/lang/invoke/MethodType;"
            + "Ljava/lang/invoke/MethodType;"
            + "Ljava/lang/invoke/MethodHandle;"
            + "Ljava/lang/invoke/MethodType;)"
            + "Ljava/lang/invoke/CallSite;",
        false);

    @Override
    public boolean checkActive(MixinEnvironment environment) {
        return true;
    }

    @Override
    public void preApply(ITargetClassContext context) {
    }

    @Override
    public void postApply(ITargetClassContext context) {
        ClassNode target = context.getClassNode();
        MethodNode guard = target.methods.stream()
            .filter(method -> method.name.equals(GUARD)
                && method.desc.equals("(Ljava/lang/Runnable;)V"))
            .findFirst()
            .orElse(null);
        // Without the guard the class is left untouched and nothing is logged.
        if (guard == null) {
            return;
        }

        int coordinated = 0;
        // A snapshot is iterated because coordinate appends wrappers to target.methods; the new
        // methods are not visited, and the live list is not changed under its own iterator.
        for (MethodNode method : List.copyOf(target.methods)) {
            // Only private instance methods are wrapped
            if ((method.access & (Opcodes.ACC_PRIVATE | Opcodes.ACC_STATIC)) != Opcodes.ACC_PRIVATE
                    || method.name.endsWith(SUFFIX)
                    || (!method.desc.equals("()V")
                    && !method.desc.equals("(" + CALLBACK + ")V"))
                    || !deliversChunks(target, method)) {
                // The access test passes only for PRIVATE without STATIC, e.g. PRIVATE|STATIC
                // masks to itself, not PRIVATE. Both allowed descriptors take only references,
                // which the wrapper's ALOAD loop relies on.
                continue;
            }
            coordinate(target, method, guard);
            coordinated++;
        }

        if (coordinated != 0) {
            LogManager.getLogger("TickWeave").info(
                "Coordinated {} native chunk-delivery callbacks in {}",
                coordinated,
                target.name);
        }
    }

    /**
     * Scans the body for a call that looks like a chunk delivery; one match is enough, and a body
     * with no matching call yields false.
     */
    private static boolean deliversChunks(ClassNode target, MethodNode method) {
        for (AbstractInsnNode instruction : method.instructions) {
            if (!(instruction instanceof MethodInsnNode invocation)
                    || invocation.getOpcode() != Opcodes.INVOKEVIRTUAL
                    || !invocation.owner.startsWith("net/minecraft/")
                    || invocation.owner.equals(target.name)
                    || Type.getReturnType(invocation.desc).getSort() != Type.VOID) {
                continue;
            }

            // Example match: owner net/minecraft/X, descriptor
            // (Lthis;Lorg/apache/commons/lang3/mutable/MutableObject;Lnet/minecraft/Y;)V.
            Type[] arguments = Type.getArgumentTypes(invocation.desc);
            if (arguments.length == 3
                    && arguments[0].equals(Type.getObjectType(target.name))
                    && arguments[1].getDescriptor().equals("Lorg/apache/commons/lang3/mutable/MutableObject;")
                    && arguments[2].getSort() == Type.OBJECT
                    && arguments[2].getInternalName().startsWith("net/minecraft/")) {
                return true;
            }
        }
        return false;
    }

    private static void coordinate(ClassNode target, MethodNode method, MethodNode guard) {
        String original = method.name;
        // Renaming happens first, so the handle built below points at the suffixed body while the
        // wrapper takes the original name and access.
        method.name = original + SUFFIX;

        MethodNode override = new MethodNode(
            Opcodes.ASM9,
            method.access,
            original,
            method.desc,
            null,
            null);
        InsnList instructions = override.instructions;
        // Stack becomes this, this, params: the invokedynamic consumes the second this and the
        // params as captures, leaving this and the Runnable for the guard call.
        instructions.add(new VarInsnNode(Opcodes.ALOAD, 0));
        instructions.add(new VarInsnNode(Opcodes.ALOAD, 0));
        Type[] arguments = Type.getArgumentTypes(method.desc);
        for (int index = 0; index < arguments.length; index++) {
            instructions.add(new VarInsnNode(Opcodes.ALOAD, index + 1));
        }

        // For class a/B and (CallbackInfo)V this yields
        // (La/B;Lorg/spongepowered/asm/mixin/injection/callback/CallbackInfo;)Ljava/lang/Runnable;,
        // and for ()V just (La/B;)Ljava/lang/Runnable;.
        String capturedDescriptor = "(L" + target.name + ";"
            + method.desc.substring(1, method.desc.indexOf(')'))
            + ")Ljava/lang/Runnable;";
        instructions.add(new InvokeDynamicInsnNode(
            "run",
            capturedDescriptor,
            FACTORY,
            Type.getMethodType("()V"),
            new Handle(Opcodes.H_INVOKESPECIAL,
                target.name,
                method.name,
                method.desc,
                false),
            Type.getMethodType("()V")));
        instructions.add(new MethodInsnNode(
            Opcodes.INVOKESPECIAL,
            target.name,
            guard.name,
            guard.desc,
            false));
        instructions.add(new InsnNode(Opcodes.RETURN));
        // Locals are this plus params; peak stack is two this refs plus params, e.g. 2 locals and
        // 3 slots for the CallbackInfo form.
        override.maxLocals = arguments.length + 1;
        override.maxStack = arguments.length + 2;
        target.methods.add(override);
    }

    @Override
    public void export(MixinEnvironment environment, String name, boolean force, ClassNode node) {
    }
}
