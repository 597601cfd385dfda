package stubs.loader;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.BiFunction;

import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

/**
 * Stand-in for a mod loader's class loader: loads the game, the mods and the bootstrap itself
 * (child first) and passes each of their classes through the bootstrap start, then through Mixin.
 */
final class GameClassLoader extends ClassLoader {
    static final List<String> OWN = List.of("net/minecraft/", "com/mojang/", "com/rennovik/");

    private final List<Path> roots;
    volatile BiFunction<String, byte[], byte[]> bootstrap = (name, bytes) -> bytes;
    volatile IMixinTransformer transformer;

    GameClassLoader(List<Path> roots, ClassLoader parent) {
        super("game", parent);
        this.roots = roots;
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        String internalName = name.replace('.', '/');
        synchronized (getClassLoadingLock(name)) {
            Class<?> type = findLoadedClass(name);
            if (type == null) {
                byte[] bytes = bytes(internalName);
                if (bytes == null) {
                    return super.loadClass(name, resolve);
                }
                bytes = bootstrap.apply(internalName, bytes);
                if (transformer != null) {
                    bytes = transformer.transformClassBytes(name, name, bytes);
                }
                type = defineClass(name, bytes, 0, bytes.length);
            }
            return type;
        }
    }

    /** The untransformed bytes of one of this loader's classes, or null. */
    byte[] bytes(String internalName) {
        for (Path root : roots) {
            Path file = root.resolve(internalName + ".class");
            if (Files.isRegularFile(file)) {
                try {
                    return Files.readAllBytes(file);
                } catch (IOException failure) {
                    throw new UncheckedIOException(failure);
                }
            }
        }
        return null;
    }
}
