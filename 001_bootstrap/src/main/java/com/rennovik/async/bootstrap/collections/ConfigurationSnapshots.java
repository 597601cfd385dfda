/*
 * Finds concrete leaf classes whose single-argument constructor ends by copying a ConfKey list
 * getter of its argument interface into a private final List field through new ArrayList or
 * ObjectArrayList, then wraps that copy in FixedListSnapshot.copyOf. scan reads headers and bodies
 * from CollectionSources once and keeps one Rule per matched field, keyed by internal class name.
 * targets exposes those names, and apply is then called with each target's ClassNode. apply
 * rechecks every rule against the node it gets and throws IllegalStateException on any difference
 * before it inserts anything, so a class is either fully rewritten or left as it was.
 */
package com.rennovik.async.bootstrap.collections;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;

/** Wraps constructor copies of private final DazzleConf list keys in fixed-membership snapshots. */
final class ConfigurationSnapshots {
    private static final String CONF_KEY = "Lspace/arim/dazzleconf/annote/ConfKey;";
    private static final String LIST = "Ljava/util/List;";
    private static final String COPY = "(Ljava/util/Collection;)V";
    /**
     * Owner of the inserted copyOf(Collection)List call; it returns List, so the wrapped value
     * still fits the List field it is stored into.
     */
    private static final String SNAPSHOT = "com/rennovik/async/common/collection/FixedListSnapshot";
    /**
     * Only copies made by constructing one of these classes from a Collection match, and the NEW
     * type must equal that constructor's owner.
     */
    private static final Set<String> BACKINGS = Set.of(
            "java/util/ArrayList",
            "it/unimi/dsi/fastutil/objects/ObjectArrayList");
    private static final System.Logger LOGGER = System.getLogger("TickWeave/Configuration");

    private final Map<String, List<Rule>> rules;

    private ConfigurationSnapshots(Map<String, List<Rule>> rules) {
        this.rules = Map.copyOf(rules);
    }

    /**
     * The first pass collects every superclass name so that the second pass can skip any class
     * that another scanned class extends.
     */
    static ConfigurationSnapshots scan(CollectionSources sources) throws IOException {
        Map<String, List<Rule>> selected = new HashMap<>();
        Set<String> parents = new HashSet<>();
        for (String name : sources.names()) {
            ClassNode header = sources.header(name);
            if (header != null) {
                parents.add(header.superName);
            }
        }
        for (String name : sources.names()) {
            ClassNode header = sources.header(name);
            // A class is skipped if its header is missing, it is an interface or abstract, another
            // scanned class extends it, it has no private final instance List field, or some class
            // in its superclass chain has a non-final instance field or cannot be found.
            if (header == null
                    || (header.access & (Opcodes.ACC_INTERFACE | Opcodes.ACC_ABSTRACT)) != 0
                    || parents.contains(name)
                    || header.fields.stream().noneMatch(ConfigurationSnapshots::privateFinalList)
                    || !fixedHierarchy(sources, header, new HashSet<>())) {
                continue;
            }

            ClassNode owner = null;
            // Only constructors taking one object-typed argument that sources.subtype reports the
            // class as a subtype of are considered, e.g. constructor (LSettings;)V on a class
            // implementing Settings.
            for (MethodNode constructor : header.methods) {
                Type[] arguments = Type.getArgumentTypes(constructor.desc);
                if (!constructor.name.equals("<init>")
                        || arguments.length != 1
                        || arguments[0].getSort() != Type.OBJECT) {
                    continue;
                }
                String contract = arguments[0].getInternalName();
                if (!sources.subtype(name, contract)) {
                    continue;
                }
                Map<String, String> properties = new HashMap<>();
                // A constructor whose argument interface and its superinterfaces declare no
                // ConfKey list getters is passed over.
                configurationProperties(sources, contract, properties, new HashSet<>());
                if (properties.isEmpty()) {
                    continue;
                }
                // The full class is read once, for the first constructor that gets this far; if it
                // can't be read, or its chain has a method other than a plain field getter, this
                // class's remaining constructors are not examined.
                if (owner == null) {
                    owner = sources.read(name);
                }
                if (owner == null || !getterOnly(sources, owner, new HashSet<>())) {
                    break;
                }
                MethodNode body = owner.methods.stream()
                        .filter(method -> method.name.equals("<init>") && method.desc.equals(constructor.desc))
                        .findFirst().orElseThrow();
                // A constructor that another constructor of the same class invokes through
                // INVOKESPECIAL is skipped.
                if (delegatedConstructor(owner, body.desc)) {
                    continue;
                }
                // A store qualifies only if its getter is a collected property, the getter's owner
                // is a supertype of the argument type, and the class has a same-named getter
                // returning that very field.
                for (Store store : stores(owner, body)) {
                    String getter = store.source.name + store.source.desc;
                    if (properties.containsKey(getter)
                            && sources.subtype(contract, store.source.owner)
                            && exposes(owner, store.field, store.source.name, store.source.desc)) {
                        selected.computeIfAbsent(name, ignored -> new ArrayList<>())
                                .add(new Rule(body.desc, store.field.name, store.source.owner,
                                        store.source.name, store.source.desc));
                    }
                }
            }
        }
        // Each rule list is frozen, so the stored map is immutable all the way down.
        selected.replaceAll((key, value) -> List.copyOf(value));
        return new ConfigurationSnapshots(selected);
    }

    Set<String> targets() {
        return rules.keySet();
    }

    int apply(ClassNode owner) {
        List<Rule> selected = rules.getOrDefault(owner.name, List.of());
        if (selected.isEmpty()) {
            return 0;
        }
        // Only this class's own fields and methods are rechecked, not its superclasses; a
        // difference is an error, not a skip.
        if (!fixedFields(owner) || !getterOnly(owner)) {
            throw new IllegalStateException("Configuration bean changed: " + owner.name);
        }
        List<Store> matched = new ArrayList<>();
        for (Rule rule : selected) {
            MethodNode method = owner.methods.stream()
                    .filter(candidate -> candidate.name.equals("<init>") && candidate.desc.equals(rule.constructor))
                    .findFirst().orElseThrow(() -> new IllegalStateException(
                            "Configuration copy constructor changed: " + owner.name));
            List<Store> copies = stores(owner, method).stream()
                    .filter(store -> store.field.name.equals(rule.field)
                            && store.source.owner.equals(rule.sourceOwner)
                            && store.source.name.equals(rule.sourceName)
                            && store.source.desc.equals(rule.sourceDescriptor))
                    .toList();
            // Each rule must still match exactly one store, in a constructor nobody delegates to,
            // still returned by its getter. All rules are matched first, so any failure throws
            // before a method is changed.
            if (delegatedConstructor(owner, rule.constructor)
                    || copies.size() != 1
                    || !exposes(owner, copies.get(0).field, rule.sourceName, rule.sourceDescriptor)) {
                throw new IllegalStateException("Configuration list copy changed: " + owner.name + "." + rule.field);
            }
            matched.add(copies.get(0));
        }
        // The static call goes directly before PUTFIELD, so the stack value new
        // ArrayList(getter()) becomes copyOf(that list) before it is stored; no other instruction
        // moves.
        for (Store store : matched) {
            store.method.instructions.insertBefore(store.field, new MethodInsnNode(Opcodes.INVOKESTATIC,
                    SNAPSHOT, "copyOf", "(Ljava/util/Collection;)Ljava/util/List;", false));
            LOGGER.log(System.Logger.Level.INFO, "Fixed configuration-list membership: {0}.{1}",
                    owner.name, store.field.name);
        }
        return matched.size();
    }

    /**
     * Static is in the mask but not in the expected value, so a static field fails. The descriptor
     * must be exactly java.util.List.
     */
    private static boolean privateFinalList(FieldNode field) {
        return field.desc.equals(LIST)
                && (field.access & (Opcodes.ACC_PRIVATE | Opcodes.ACC_STATIC | Opcodes.ACC_FINAL))
                        == (Opcodes.ACC_PRIVATE | Opcodes.ACC_FINAL);
    }

    /**
     * Walks the superclass chain through headers. A repeated name, a missing header or a non-final
     * instance field gives false; reaching java/lang/Object gives true.
     */
    private static boolean fixedHierarchy(CollectionSources sources, ClassNode owner, Set<String> visited)
            throws IOException {
        if (owner.name.equals("java/lang/Object")) {
            return true;
        }
        if (!visited.add(owner.name) || !fixedFields(owner)) {
            return false;
        }
        if (owner.superName.equals("java/lang/Object")) {
            return true;
        }
        ClassNode parent = sources.header(owner.superName);
        return parent != null && fixedHierarchy(sources, parent, visited);
    }

    /**
     * Same walk over fully read classes, applying the getter-only check to each class below
     * java/lang/Object.
     */
    private static boolean getterOnly(CollectionSources sources, ClassNode owner, Set<String> visited)
            throws IOException {
        if (!visited.add(owner.name) || !getterOnly(owner)) {
            return false;
        }
        if (owner.superName.equals("java/lang/Object")) {
            return true;
        }
        ClassNode parent = sources.read(owner.superName);
        return parent != null && getterOnly(sources, parent, visited);
    }

    private static boolean fixedFields(ClassNode owner) {
        return owner.fields.stream().noneMatch(field -> (field.access & Opcodes.ACC_STATIC) == 0
                && (field.access & Opcodes.ACC_FINAL) == 0);
    }

    /**
     * Every instance method other than those whose names start with "<" must take no arguments and
     * be exactly ALOAD 0, GETFIELD of this class, and the return opcode for the field type, e.g.
     * ARETURN for a List field or IRETURN for an int. A null instruction list fails.
     */
    private static boolean getterOnly(ClassNode owner) {
        for (MethodNode method : owner.methods) {
            if (method.name.startsWith("<") || (method.access & Opcodes.ACC_STATIC) != 0) {
                continue;
            }
            List<AbstractInsnNode> code = CollectionPlan.boundedInstructions(method);
            if (code == null
                    || code.size() != 3
                    || !(code.get(0) instanceof VarInsnNode receiver)
                    || receiver.getOpcode() != Opcodes.ALOAD
                    || receiver.var != 0
                    || !(code.get(1) instanceof FieldInsnNode field)
                    || field.getOpcode() != Opcodes.GETFIELD
                    || !field.owner.equals(owner.name)
                    || Type.getArgumentTypes(method.desc).length != 0
                    || !Type.getReturnType(method.desc).getDescriptor().equals(field.desc)
                    || code.get(2).getOpcode() != Type.getType(field.desc).getOpcode(Opcodes.IRETURN)) {
                return false;
            }
        }
        return true;
    }

    /**
     * True when any constructor contains an INVOKESPECIAL to this class's own <init> with the
     * given descriptor, such as a this(...) call.
     */
    private static boolean delegatedConstructor(ClassNode owner, String descriptor) {
        for (MethodNode method : owner.methods) {
            if (!method.name.equals("<init>")) {
                continue;
            }
            for (AbstractInsnNode instruction : method.instructions) {
                if (instruction instanceof MethodInsnNode call
                        && call.getOpcode() == Opcodes.INVOKESPECIAL
                        && call.owner.equals(owner.name)
                        && call.name.equals("<init>")
                        && call.desc.equals(descriptor)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Maps name plus descriptor to the declaring interface for non-static ()List methods carrying
     * ConfKey as a visible or invisible annotation. Non-interfaces and missing headers add
     * nothing, and visited stops an interface from being read twice.
     */
    private static void configurationProperties(CollectionSources sources, String name,
            Map<String, String> properties, Set<String> visited) throws IOException {
        if (!visited.add(name)) {
            return;
        }
        ClassNode contract = sources.header(name);
        if (contract == null || (contract.access & Opcodes.ACC_INTERFACE) == 0) {
            return;
        }
        for (MethodNode method : contract.methods) {
            if ((method.access & Opcodes.ACC_STATIC) == 0
                    && method.desc.equals("()Ljava/util/List;")
                    && (annotated(method.visibleAnnotations) || annotated(method.invisibleAnnotations))) {
                properties.put(method.name + method.desc, name);
            }
        }
        for (String parent : contract.interfaces) {
            configurationProperties(sources, parent, properties, visited);
        }
    }

    private static boolean annotated(List<AnnotationNode> annotations) {
        return annotations != null && annotations.stream().anyMatch(annotation -> annotation.desc.equals(CONF_KEY));
    }

    /**
     * Checks only the middle instruction of a three-instruction method; getterOnly enforces the
     * rest of the getter's shape.
     */
    private static boolean exposes(ClassNode owner, FieldInsnNode field, String name, String descriptor) {
        return owner.methods.stream().anyMatch(method -> {
            if (!method.name.equals(name) || !method.desc.equals(descriptor)) {
                return false;
            }
            List<AbstractInsnNode> code = CollectionPlan.boundedInstructions(method);
            return code != null
                    && code.size() == 3
                    && code.get(1) instanceof FieldInsnNode read
                    && read.getOpcode() == Opcodes.GETFIELD
                    && read.owner.equals(field.owner)
                    && read.name.equals(field.name)
                    && read.desc.equals(field.desc);
        });
    }

    /**
     * Unlike the getter checks, which treat unbounded code as a mismatch, this throws.
     */
    private static List<Store> stores(ClassNode owner, MethodNode method) {
        List<AbstractInsnNode> code = CollectionPlan.boundedInstructions(method);
        if (code == null) {
            throw new IllegalStateException("Invalid configuration constructor instructions: " + owner.name);
        }
        List<Store> result = new ArrayList<>();
        // Only i equal to code.size() - 2 can pass, so at most one store is found: the PUTFIELD
        // just before the final RETURN, preceded by ALOAD 0, NEW, DUP, ALOAD 1, INVOKEINTERFACE
        // getter and INVOKESPECIAL list(Collection). For a 10-instruction body, i = 8 and the
        // pattern spans indices 2 to 9. Starting at 6 keeps i - 6 in range.
        for (int i = 6; i < code.size(); i++) {
            if (i != code.size() - 2
                    || code.get(i + 1).getOpcode() != Opcodes.RETURN
                    || !(code.get(i) instanceof FieldInsnNode field)
                    || field.getOpcode() != Opcodes.PUTFIELD
                    || !field.owner.equals(owner.name)
                    || owner.fields.stream().noneMatch(declaration -> declaration.name.equals(field.name)
                            && privateFinalList(declaration))
                    || !(code.get(i - 1) instanceof MethodInsnNode copy)
                    || copy.getOpcode() != Opcodes.INVOKESPECIAL
                    || !BACKINGS.contains(copy.owner)
                    || !copy.name.equals("<init>")
                    || !copy.desc.equals(COPY)
                    || !(code.get(i - 2) instanceof MethodInsnNode source)
                    || source.getOpcode() != Opcodes.INVOKEINTERFACE
                    || !source.desc.equals("()Ljava/util/List;")
                    || !(code.get(i - 3) instanceof VarInsnNode input)
                    || input.getOpcode() != Opcodes.ALOAD
                    || input.var != 1
                    || code.get(i - 4).getOpcode() != Opcodes.DUP
                    || !(code.get(i - 5) instanceof TypeInsnNode allocation)
                    || allocation.getOpcode() != Opcodes.NEW
                    || !allocation.desc.equals(copy.owner)
                    || !(code.get(i - 6) instanceof VarInsnNode receiver)
                    || receiver.getOpcode() != Opcodes.ALOAD
                    || receiver.var != 0) {
                continue;
            }
            result.add(new Store(method, field, source));
        }
        return result;
    }

    /**
     * Kept as plain strings so apply can find the same store again in a newly supplied ClassNode.
     */
    private record Rule(String constructor, String field, String sourceOwner, String sourceName,
            String sourceDescriptor) {
    }

    /**
     * Links a matched PUTFIELD to its constructor and to the getter call whose result it stores.
     */
    private record Store(MethodNode method, FieldInsnNode field, MethodInsnNode source) {
    }
}
