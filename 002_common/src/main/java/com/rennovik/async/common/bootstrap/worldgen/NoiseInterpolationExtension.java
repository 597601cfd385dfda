/*
 * A Mixin extension that inspects each target class after its mixins are applied and acts on two
 * marker interfaces found on it. For a class implementing the nested Reader interface, it
 * pattern-matches the bytecode of the Z update method and records in a shared map whether that
 * method is pure; isPureZ later answers from that map. For a class implementing the state
 * interface, it finds the list traversal that calls each interpolator's update and puts a
 * tickweave$deferZ call in front of it, so the traversal can be skipped at run time. All matching
 * counts only executable instructions and ignores labels, line numbers and frames.
 */
package com.rennovik.async.common.bootstrap.worldgen;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.objectweb.asm.Handle;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.FrameNode;
import org.objectweb.asm.tree.IincInsnNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InvokeDynamicInsnNode;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.LookupSwitchInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TableSwitchInsnNode;
import org.objectweb.asm.tree.TryCatchBlockNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.transformer.ext.IExtension;
import org.spongepowered.asm.mixin.transformer.ext.ITargetClassContext;

public final class NoiseInterpolationExtension implements IExtension {
    private static final Logger LOGGER = LogManager.getLogger();
    private static final String STATE = "com/rennovik/async/common/worldgen/NoiseInterpolationState";
    /**
     * Maps a dotted class name to the name of the update method found pure for it. postApply
     * writes it and isPureZ reads it, and a concurrent map lets these happen on different threads
     * without outside locking.
     */
    private static final ConcurrentHashMap<String, String> PURE_UPDATES = new ConcurrentHashMap<>();

    public static boolean isPureZ(Class<?> type, String updateMethod) {
        // Class.getName() gives the binary name, with dots and with '$' for nested classes, which
        // matches the internal name after postApply replaces '/' with '.'. A class with no entry
        // yields null, so the answer is false.
        return updateMethod.equals(PURE_UPDATES.get(type.getName()));
    }

    @Override
    public boolean checkActive(MixinEnvironment environment) {
        return true;
    }

    @Override
    public void preApply(ITargetClassContext context) {
    }

    @Override
    public void postApply(ITargetClassContext context) {
        ClassNode node = context.getClassNode();
        if (node.interfaces.contains(STATE + "$Reader")) {
            // The update method is whichever (D)V method of this class the bridge calls.
            // invokedMethod throws if there is none, which fails the class transformation.
            MethodNode update = invokedMethod(node, "(D)V");
            boolean pure = pureUpdate(node, update);
            if (pure) {
                PURE_UPDATES.put(node.name.replace('/', '.'), update.name);
            } else {
                // Dropping the entry means a class that is transformed again and found impure does
                // not keep an earlier true result.
                PURE_UPDATES.remove(node.name.replace('/', '.'));
            }
            LOGGER.debug("Z interpolation updater {}.{} is pure: {}", node.name, update.name, pure);
        }
        if (node.interfaces.contains(STATE)) {
            // A class can implement both interfaces, and each branch then runs in turn.
            deferTraversal(node);
        }
    }

    @Override
    public void export(MixinEnvironment environment, String name, boolean force, ClassNode node) {
    }

    /**
     * Scans the tickweave$invokeUpdateForZ bridge with the given descriptor for the first call to
     * a method of the same class with that same descriptor. Throws when the bridge is absent or
     * makes no such call. Returns null when the called method is not declared in this class node.
     */
    private static MethodNode invokedMethod(ClassNode node, String descriptor) {
        MethodNode bridge = method(node, "tickweave$invokeUpdateForZ", descriptor);
        if (bridge != null) {
            for (AbstractInsnNode instruction : bridge.instructions) {
                if (instruction instanceof MethodInsnNode call && call.owner.equals(node.name) && call.desc.equals(descriptor)) {
                    return method(node, call.name, call.desc);
                }
            }
        }
        throw new IllegalStateException("Missing interpolation method bridge in " + node.name);
    }

    private static MethodNode method(ClassNode node, String name, String descriptor) {
        // First declared method with an exact name and descriptor match, or null.
        return node.methods.stream().filter(m -> m.name.equals(name) && m.desc.equals(descriptor)).findFirst().orElse(null);
    }

    private static List<AbstractInsnNode> code(MethodNode method) {
        List<AbstractInsnNode> result = new ArrayList<>();
        for (AbstractInsnNode instruction : method.instructions) {
            // Labels, line numbers and frames report opcode -1, so dropping them makes the
            // positional indexes in the patterns count only executable instructions.
            if (instruction.getOpcode() >= 0) result.add(instruction);
        }
        return result;
    }

    private static boolean variable(AbstractInsnNode instruction, int opcode, int slot) {
        return instruction instanceof VarInsnNode value && value.getOpcode() == opcode && value.var == slot;
    }

    private static boolean call(AbstractInsnNode instruction, String owner, String name, String descriptor) {
        return instruction instanceof MethodInsnNode value
            && value.owner.equals(owner)
            && value.name.equals(name)
            && value.desc.equals(descriptor);
    }

    /**
     * Compared by owner, name and descriptor, because the expected field node comes from a
     * different method than the one being checked.
     */
    private static boolean sameField(AbstractInsnNode instruction, int opcode, FieldInsnNode field) {
        return instruction instanceof FieldInsnNode value
            && value.getOpcode() == opcode
            && value.owner.equals(field.owner)
            && value.name.equals(field.name)
            && value.desc.equals(field.desc);
    }

    // An update is pure when it only stores lerp(delta, a, b) into the value field, records the
    // revision once, and every read of that field goes through the interpolated-value callback.
    private static boolean pureUpdate(ClassNode node, MethodNode update) {
        MethodNode resolver = method(node, "tickweave$resolveZ", "()V");
        // Needs the resolver as the template for the expected store. A synchronized update or one
        // with handlers is rejected outright.
        if (resolver == null || (update.access & Opcodes.ACC_SYNCHRONIZED) != 0 || !update.tryCatchBlocks.isEmpty()) return false;

        // In the resolver, every GETFIELD of a double field of this class becomes a coefficient in
        // encounter order, and the last PUTFIELD of such a field becomes the value field. The last
        // static (DDD)D call becomes lerp, so the first coefficient read must be the second lerp
        // argument.
        List<FieldInsnNode> coefficients = new ArrayList<>();
        FieldInsnNode value = null;
        MethodInsnNode lerp = null;
        for (AbstractInsnNode instruction : resolver.instructions) {
            if (instruction instanceof FieldInsnNode field
                && field.owner.equals(node.name)
                && field.desc.equals("D")) {
                if (field.getOpcode() == Opcodes.GETFIELD) {
                    coefficients.add(field);
                } else if (field.getOpcode() == Opcodes.PUTFIELD) {
                    value = field;
                }
            }
            if (instruction instanceof MethodInsnNode invocation
                && invocation.getOpcode() == Opcodes.INVOKESTATIC
                && invocation.desc.equals("(DDD)D")) {
                lerp = invocation;
            }
        }
        List<AbstractInsnNode> body = code(update);
        // The update must begin ALOAD 0, DLOAD 1, ALOAD 0, GETFIELD a, ALOAD 0, GETFIELD b, lerp,
        // PUTFIELD value, which is this.value = lerp(delta, this.a, this.b) with delta in slot 1.
        // The lerp call is matched by owner, name and descriptor, not opcode. A size of at least 9
        // keeps indexes 0 to 7 in range and requires something after the store.
        if (coefficients.size() != 2 || value == null || lerp == null || body.size() < 9
            || !variable(body.get(0), Opcodes.ALOAD, 0) || !variable(body.get(1), Opcodes.DLOAD, 1)
            || !variable(body.get(2), Opcodes.ALOAD, 0) || !sameField(body.get(3), Opcodes.GETFIELD, coefficients.get(0))
            || !variable(body.get(4), Opcodes.ALOAD, 0) || !sameField(body.get(5), Opcodes.GETFIELD, coefficients.get(1))
            || !call(body.get(6), lerp.owner, lerp.name, lerp.desc) || !sameField(body.get(7), Opcodes.PUTFIELD, value)) {
            return false;
        }

        // After the store, only callback-info construction, local loads and stores, a few
        // constants, returns and revision-recorder calls are allowed. Any field access,
        // arithmetic, branch or other call makes the update impure.
        int recorded = 0;
        for (AbstractInsnNode instruction : body.subList(8, body.size())) {
            if (instruction instanceof MethodInsnNode invocation) {
                // The name is matched by substring, but the target must also pass
                // pureRevisionRecorder. A call that fails this check falls to the CallbackInfo
                // constructor test and so returns false.
                if (invocation.owner.equals(node.name)
                    && invocation.name.contains("tickweave$recordExplicitUpdate")
                    && pureRevisionRecorder(node, method(node, invocation.name, invocation.desc))) {
                    recorded++;
                } else if (!call(invocation, "org/spongepowered/asm/mixin/injection/callback/CallbackInfo", "<init>",
                    "(Ljava/lang/String;Z)V")) {
                    return false;
                }
            } else if (instruction instanceof TypeInsnNode type) {
                if (type.getOpcode() != Opcodes.NEW
                    || !type.desc.equals("org/spongepowered/asm/mixin/injection/callback/CallbackInfo")) {
                    return false;
                }
            } else if (instruction instanceof VarInsnNode local) {
                // Any slot may be loaded or stored as a reference, but a double may be loaded only
                // from slot 1, the delta parameter.
                if (local.getOpcode() != Opcodes.ALOAD
                    && local.getOpcode() != Opcodes.ASTORE
                    && !variable(local, Opcodes.DLOAD, 1)) return false;
            } else if (instruction.getOpcode() != Opcodes.DUP
                && instruction.getOpcode() != Opcodes.LDC
                && instruction.getOpcode() != Opcodes.ICONST_0
                && instruction.getOpcode() != Opcodes.ACONST_NULL
                && instruction.getOpcode() != Opcodes.RETURN) {
                return false;
            }
        }
        // Exactly one recorder call is required, so having none or two both reject the update.
        if (recorded != 1) return false;

        // Every GETFIELD of the value field in any method of the class must come right after a
        // readInterpolatedValue call on this class, ignoring pseudo-instructions. For example,
        // ALOAD 0 followed directly by GETFIELD value fails the whole check.
        for (MethodNode reader : node.methods) {
            for (AbstractInsnNode instruction : reader.instructions) {
                if (!sameField(instruction, Opcodes.GETFIELD, value)) continue;
                AbstractInsnNode previous = instruction.getPrevious();
                while (previous != null && previous.getOpcode() < 0) previous = previous.getPrevious();
                if (!(previous instanceof MethodInsnNode callback)
                    || !callback.owner.equals(node.name)
                    || !callback.name.contains("tickweave$readInterpolatedValue")) {
                    return false;
                }
            }
        }
        return true;
    }

    private static boolean pureRevisionRecorder(ClassNode node, MethodNode recorder) {
        // A null recorder means the called method is not declared here.
        if (recorder == null || !recorder.tryCatchBlocks.isEmpty()) return false;
        List<AbstractInsnNode> body = code(recorder);
        // Exactly six instructions: this.<revision field> = this.<state
        // field>.tickweave$zRevision(). The revision call is checked by owner, name and descriptor
        // only. The stack goes this, this, then this and state, then this and a long, which the
        // PUTFIELD consumes.
        return body.size() == 6
            && variable(body.get(0), Opcodes.ALOAD, 0)
            && variable(body.get(1), Opcodes.ALOAD, 0)
            && body.get(2) instanceof FieldInsnNode owner
            && owner.getOpcode() == Opcodes.GETFIELD
            && owner.owner.equals(node.name)
            && owner.desc.equals("Lcom/rennovik/async/common/worldgen/NoiseInterpolationState;")
            && call(body.get(3), STATE, "tickweave$zRevision", "()J")
            && body.get(4) instanceof FieldInsnNode revision
            && revision.getOpcode() == Opcodes.PUTFIELD
            && revision.owner.equals(node.name)
            && revision.name.contains("tickweave$zRevision")
            && revision.desc.equals("J")
            && body.get(5).getOpcode() == Opcodes.RETURN;
    }

    // Finds either a list.forEach(lambda) call or an indexed loop over the interpolator list
    // and wraps it in a tickweave$deferZ check.
    private static void deferTraversal(ClassNode node) {
        // The target is the (ID)V method the bridge forwards to. As an instance method it holds
        // this in slot 0 and the int in slot 1, so delta sits in slots 2 and 3, which is why the
        // patterns load DLOAD 2.
        MethodNode target = invokedMethod(node, "(ID)V");
        MethodNode gate = method(node, "tickweave$deferZ", "(DLjava/lang/String;)Z");
        FieldInsnNode list = null;
        String interpolator = null;
        // The gate's last List-typed field of this class is taken as the interpolator list, and
        // its last class literal other than ArrayList is taken as the interpolator type.
        for (AbstractInsnNode instruction : gate.instructions) {
            if (instruction instanceof FieldInsnNode field
                && field.owner.equals(node.name)
                && field.desc.equals("Ljava/util/List;")) {
                list = field;
            }
            if (instruction instanceof LdcInsnNode constant
                && constant.cst instanceof Type type
                && type.getSort() == Type.OBJECT
                && !type.getInternalName().equals("java/util/ArrayList")) {
                interpolator = type.getInternalName();
            }
        }
        if (list == null || interpolator == null) throw new IllegalStateException("Missing interpolation traversal metadata");
        List<AbstractInsnNode> body = code(target);
        // Each position is tried as the end of a forEach call and then as the update call of an
        // indexed loop. The first match is rewritten and the method returns, so at most one
        // traversal per class is bound.
        for (int i = 0; i < body.size(); i++) {
            // The forEach shape is ALOAD 0, GETFIELD list, DLOAD 2, an invokedynamic capturing
            // delta, and then List.forEach, matched without checking the invoke opcode.
            if (i >= 4 && call(body.get(i), "java/util/List", "forEach", "(Ljava/util/function/Consumer;)V")
                && variable(body.get(i - 4), Opcodes.ALOAD, 0)
                && sameField(body.get(i - 3), Opcodes.GETFIELD, list)
                && variable(body.get(i - 2), Opcodes.DLOAD, 2)
                && body.get(i - 1) instanceof InvokeDynamicInsnNode factory) {
                String update = consumerUpdate(node, factory, interpolator);
                // A lambda whose shape does not match is passed over, and scanning continues.
                if (update == null) continue;
                if (!closedRegion(target, body.get(i - 4), body.get(i), null)) {
                    LOGGER.debug("Skipping lazy Z interpolation in {}.{}: non-closed forEach region", node.name, target.name);
                    return;
                }
                // The guard goes before the ALOAD 0, and IFNE jumps to the label after forEach
                // when deferZ returns true. This skips the list load, the lambda creation and the
                // call together. The guard pops everything it pushes, so the stack stays balanced.
                LabelNode after = new LabelNode();
                target.instructions.insert(body.get(i), after);
                InsnList guard = guard(node.name, update);
                guard.add(new JumpInsnNode(Opcodes.IFNE, after));
                target.instructions.insertBefore(body.get(i - 4), guard);
                finish(target);
                LOGGER.debug("Bound lazy Z interpolation in {}.{}", node.name, target.name);
                return;
            }
            // With i at the update call, the loop must be laid out as follows: i-16 to i-12 store
            // the list in a local and set the index to 0; i-11 to i-9 store the size; i-8 is the
            // head comparing index to size with IF_ICMPGE at i-6; i-5 to i-1 get, cast and load
            // delta; i+1 adds 1 to the index; i+2 jumps back. The back label must lead to i-8 and
            // the exit label to i+3.
            if (i < 16
                || i + 3 >= body.size()
                || !(body.get(i) instanceof MethodInsnNode update)
                || !update.owner.equals(interpolator)
                || !update.desc.equals("(D)V")
                || !(body.get(i - 5) instanceof VarInsnNode listLocal)
                || listLocal.getOpcode() != Opcodes.ALOAD
                || !(body.get(i - 4) instanceof VarInsnNode index)
                || index.getOpcode() != Opcodes.ILOAD
                || !call(body.get(i - 3), "java/util/List", "get", "(I)Ljava/lang/Object;")
                || !(body.get(i - 2) instanceof TypeInsnNode cast)
                || cast.getOpcode() != Opcodes.CHECKCAST
                || !cast.desc.equals(interpolator)
                || !variable(body.get(i - 1), Opcodes.DLOAD, 2)
                || !(body.get(i - 6) instanceof JumpInsnNode exit)
                || exit.getOpcode() != Opcodes.IF_ICMPGE
                || !(body.get(i - 7) instanceof VarInsnNode size)
                || size.getOpcode() != Opcodes.ILOAD
                || !variable(body.get(i - 8), Opcodes.ILOAD, index.var)
                || !variable(body.get(i - 9), Opcodes.ISTORE, size.var)
                || !call(body.get(i - 10), "java/util/List", "size", "()I")
                || !variable(body.get(i - 11), Opcodes.ALOAD, listLocal.var)
                || !variable(body.get(i - 12), Opcodes.ISTORE, index.var)
                || body.get(i - 13).getOpcode() != Opcodes.ICONST_0
                || !variable(body.get(i - 14), Opcodes.ASTORE, listLocal.var)
                || !sameField(body.get(i - 15), Opcodes.GETFIELD, list)
                || !variable(body.get(i - 16), Opcodes.ALOAD, 0)
                || !(body.get(i + 1) instanceof IincInsnNode increment)
                || increment.var != index.var
                || increment.incr != 1
                || !(body.get(i + 2) instanceof JumpInsnNode back)
                || back.getOpcode() != Opcodes.GOTO
                || next(back.label) != body.get(i - 8)
                || next(exit.label) != body.get(i + 3)) continue;
            // The loop's own GOTO is exempt, since it targets the head inside the region. The exit
            // branch targets past the region.
            if (!closedRegion(target, body.get(i - 16), body.get(i + 2), back)) {
                LOGGER.debug("Skipping lazy Z interpolation in {}.{}: non-closed loop region", node.name, target.name);
                return;
            }
            // When deferred, jump the index to the end so the loop exits.
            InsnList guard = guard(node.name, update.name);
            // Because the guard sits before the head label, the back GOTO lands after it, so the
            // guard runs once per traversal and not once per element. IFEQ enters the loop
            // normally when deferZ returns false.
            guard.add(new JumpInsnNode(Opcodes.IFEQ, back.label));
            guard.add(new VarInsnNode(Opcodes.ILOAD, size.var));
            guard.add(new VarInsnNode(Opcodes.ISTORE, index.var));
            guard.add(new JumpInsnNode(Opcodes.GOTO, exit.label));
            target.instructions.insertBefore(back.label, guard);
            finish(target);
            LOGGER.debug("Bound lazy Z interpolation in {}.{}", node.name, target.name);
            return;
        }
        LOGGER.debug("Skipping lazy Z interpolation in {}.{}: unrecognized traversal", node.name, target.name);
    }

    /**
     * Returns the name of the interpolator update that the forEach lambda calls, or null when it
     * is not a LambdaMetafactory static lambda of this class taking (double, interpolator).
     */
    private static String consumerUpdate(ClassNode node, InvokeDynamicInsnNode factory, String interpolator) {
        if (!factory.desc.equals("(D)Ljava/util/function/Consumer;")
            || !factory.bsm.getOwner().equals("java/lang/invoke/LambdaMetafactory")
            || !factory.bsm.getName().equals("metafactory")
            || factory.bsmArgs.length != 3
            || !(factory.bsmArgs[1] instanceof Handle implementation)
            || implementation.getTag() != Opcodes.H_INVOKESTATIC
            || !implementation.getOwner().equals(node.name)
            || !implementation.getDesc().equals("(DL" + interpolator + ";)V")) return null;
        MethodNode method = method(node, implementation.getName(), implementation.getDesc());
        if (method == null || !method.tryCatchBlocks.isEmpty()) return null;
        List<AbstractInsnNode> body = code(method);
        // In the static lambda, delta occupies slots 0 and 1 and the element sits in slot 2, so
        // the body must be exactly element.update(delta) followed by RETURN.
        return body.size() == 4
            && variable(body.get(0), Opcodes.ALOAD, 2)
            && variable(body.get(1), Opcodes.DLOAD, 0)
            && body.get(2) instanceof MethodInsnNode update
            && update.owner.equals(interpolator)
            && update.desc.equals("(D)V")
            && body.get(3).getOpcode() == Opcodes.RETURN ? update.name : null;
    }

    /**
     * Leaves deferZ's int result on the stack for the caller's conditional jump. It needs four
     * stack slots while running: this, a two-slot double and the name.
     */
    private static InsnList guard(String owner, String update) {
        InsnList result = new InsnList();
        result.add(new VarInsnNode(Opcodes.ALOAD, 0));
        result.add(new VarInsnNode(Opcodes.DLOAD, 2));
        result.add(new LdcInsnNode(update));
        result.add(new MethodInsnNode(Opcodes.INVOKEVIRTUAL, owner, "tickweave$deferZ",
            "(DLjava/lang/String;)Z", false));
        return result;
    }

    private static AbstractInsnNode next(AbstractInsnNode instruction) {
        while (instruction != null && instruction.getOpcode() < 0) instruction = instruction.getNext();
        return instruction;
    }

    /**
     * Rejects the region if any jump other than back, any switch case or default, or any try-catch
     * start, end or handler label falls inside the inclusive index range. Such a target would let
     * control enter past the inserted guard, or would split a protected range.
     */
    private static boolean closedRegion(MethodNode method, AbstractInsnNode first, AbstractInsnNode last, JumpInsnNode back) {
        int start = method.instructions.indexOf(first);
        int end = method.instructions.indexOf(last);
        for (AbstractInsnNode instruction : method.instructions) {
            if (instruction instanceof JumpInsnNode jump && jump != back && inside(method, jump.label, start, end)) return false;
            if (instruction instanceof TableSwitchInsnNode table
                && (inside(method, table.dflt, start, end) || table.labels.stream()
                .anyMatch(l -> inside(method, l, start, end)))
                || instruction instanceof LookupSwitchInsnNode lookup
                && (inside(method, lookup.dflt, start, end) || lookup.labels.stream()
                .anyMatch(l -> inside(method, l, start, end)))) return false;
        }
        for (TryCatchBlockNode handler : method.tryCatchBlocks) {
            if (inside(method, handler.start, start, end)
                || inside(method, handler.end, start, end)
                || inside(method, handler.handler, start, end)) return false;
        }
        return true;
    }

    private static boolean inside(MethodNode method, LabelNode label, int start, int end) {
        int index = method.instructions.indexOf(label);
        return index >= start && index <= end;
    }

    private static void finish(MethodNode method) {
        for (AbstractInsnNode instruction : method.instructions.toArray()) {
            // The inserted branches add targets and change the layout, so the existing frames no
            // longer match, and the class has to be written with frames recomputed.
            if (instruction instanceof FrameNode) method.instructions.remove(instruction);
        }
        // Makes sure the stack limit covers the guard's four slots on top of what is already on
        // the stack.
        method.maxStack = Math.max(method.maxStack, 6);
    }
}
