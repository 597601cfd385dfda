package com.rennovik.async.bootstrap.collections;

import java.io.IOException;
import java.nio.file.FileVisitOption;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.ClassNode;

/** The classes found under a list of class roots, read on demand. */
public final class CollectionSources {
    /** Internal name to class file. The first root that holds a class wins. */
    private final Map<String, Path> files = new LinkedHashMap<>();

    public CollectionSources(List<Path> roots) throws IOException {
        for (Path root : roots) {
            try (Stream<Path> walk = Files.walk(root, FileVisitOption.FOLLOW_LINKS)) {
                for (Path file : (Iterable<Path>) walk.filter(path -> path.toString().endsWith(".class"))::iterator) {
                    String name = root.relativize(file).toString().replace(root.getFileSystem().getSeparator(), "/");
                    files.putIfAbsent(name.substring(0, name.length() - ".class".length()), file);
                }
            }
        }
    }

    public Set<String> names() {
        return files.keySet();
    }

    /** Fields, methods and annotations without code, or null for an absent class. */
    public ClassNode header(String name) throws IOException {
        return node(name, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
    }

    /** The whole class, or null for an absent class. */
    public ClassNode read(String name) throws IOException {
        return node(name, 0);
    }

    /** True when name is parent or reaches it through its superclasses or interfaces. */
    public boolean subtype(String name, String parent) throws IOException {
        if (name == null) {
            return false;
        }
        if (name.equals(parent)) {
            return true;
        }
        ClassNode header = header(name);
        if (header == null) {
            return false;
        }
        for (String next : header.interfaces) {
            if (subtype(next, parent)) {
                return true;
            }
        }
        return subtype(header.superName, parent);
    }

    private ClassNode node(String name, int flags) throws IOException {
        Path file = files.get(name);
        if (file == null) {
            return null;
        }
        ClassNode node = new ClassNode(Opcodes.ASM9);
        new ClassReader(Files.readAllBytes(file)).accept(node, flags);
        return node;
    }
}
