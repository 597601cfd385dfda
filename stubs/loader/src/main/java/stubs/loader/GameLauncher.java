package stubs.loader;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BiFunction;

import com.llamalad7.mixinextras.MixinExtrasBootstrap;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.service.MixinService;

/**
 * Stand-in for a mod loader (not a real one): boots the real Mixin and MixinExtras over one
 * child-first class loader that holds the game, the mods and the bootstrap.
 */
public final class GameLauncher {
    static volatile GameClassLoader game;

    private GameLauncher() {
    }

    /**
     * Arguments: the mixin config, the three chain names (player, play listener, connection), the
     * game's main class, then any extra class roots (directories or jars) to load and scan.
     */
    public static void main(String[] args) throws Throwable {
        List<Path> extra = Arrays.stream(args).skip(5).map(Path::of).toList();
        ClassLoader loader = start(args[0], args[1], args[2], args[3], extra);
        try {
            Class.forName(args[4], true, loader).getMethod("main", String[].class).invoke(null, (Object) new String[0]);
        } catch (InvocationTargetException failure) {
            throw failure.getCause();
        }
    }

    /** Starts the game class loader once per JVM (one Mixin transformer can exist) and returns it. */
    @SuppressWarnings("unchecked")
    public static synchronized ClassLoader start(String config, String player, String listener, String connection,
            List<Path> extraRoots) throws Exception {
        if (game != null) {
            return game;
        }
        // The class path's game, mod and bootstrap roots, then the extra ones.
        List<Path> roots = new ArrayList<>();
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            Path root = root(Path.of(entry));
            if (root != null && GameClassLoader.OWN.stream().anyMatch(own -> Files.isDirectory(root.resolve(own)))) {
                roots.add(root);
            }
        }
        for (Path extra : extraRoots) {
            roots.add(root(extra));
        }
        GameClassLoader loader = new GameClassLoader(roots, GameLauncher.class.getClassLoader());
        loader.bootstrap = (BiFunction<String, byte[], byte[]>) loader
                .loadClass("com.rennovik.async.bootstrap.TickWeaveBootstrap")
                .getConstructor(List.class, String.class, String.class, String.class)
                .newInstance(roots, player, listener, connection);
        game = loader;

        MixinBootstrap.init();
        MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.SERVER);
        Mixins.addConfiguration(config);
        // Without these phases nothing applies, and nothing says so.
        Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        gotoPhase.setAccessible(true);
        gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
        gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        loader.transformer = ((StandInMixinService) MixinService.getService()).createTransformer();
        // Only once the transformer exists; before, it throws.
        MixinExtrasBootstrap.init();
        return loader;
    }

    /** A directory stays; a jar becomes its file system's root; anything else is left out. */
    private static Path root(Path path) throws IOException {
        if (Files.isDirectory(path)) {
            return path;
        }
        return Files.isRegularFile(path) ? FileSystems.newFileSystem(path).getPath("/") : null;
    }
}
