/*
 * Compiles small source sets into a temporary class root, runs TickWeaveBootstrap over it, and
 * checks which classes come back as the very array given and how the rewritten ones behave once
 * defined by a fresh loader. CHAIN feeds the player-connection rewrite: Reader is rewritten, while
 * Plain and the resolver are passed through. BEANS feeds the configuration-list rewrite: only Bean
 * is rewritten, and the other classes, each departing from Bean's shape (an extra method, an extra
 * field, a non-final class, a subclass, no Settings interface), must come back untouched.
 */
package com.rennovik.async.bootstrap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TickWeaveBootstrapTest {
    /**
     * Sections split on "---" become separate source files; the resolver's connectionFor casts and
     * walks the same Player, Listener, Connection chain, so Reader returns the same object after
     * its field reads are replaced by the call.
     */
    static final String CHAIN = """
            package t; public class Player { public Listener connection; }
            ---
            package t; public class Listener { public Connection connection; }
            ---
            package t; public class Connection { }
            ---
            package t; public class Reader {
                public static Connection read(Player player) { return player == null ? null : player.connection.connection; } }
            ---
            package t; public class Plain { public static Object read(Listener listener) { return listener.connection; } }
            ---
            package com.rennovik.async.common.network.login; public class PlayerConnectionResolver {
                public static Object connectionFor(Object player) { return ((t.Player) player).connection.connection; } }
            """;
    /**
     * Base.names carries the ConfKey annotation; Bean copies it into a final field in its
     * constructor and only ever returns it, the one shape this test expects to be rewritten.
     */
    static final String BEANS = """
            package t; public interface Base { @space.arim.dazzleconf.annote.ConfKey("names") java.util.List<String> names(); }
            ---
            package t; public interface Settings extends Base { }
            ---
            package t; public final class Bean implements Settings {
                private final java.util.List<String> names;
                public Bean(Base config) { this.names = new java.util.ArrayList<>(config.names()); }
                public java.util.List<String> names() { return names; } }
            ---
            package t; public final class Setter implements Settings {
                private final java.util.List<String> names;
                public Setter(Settings config) { this.names = new java.util.ArrayList<>(config.names()); }
                public java.util.List<String> names() { return names; }
                public void clear() { names.clear(); } }
            ---
            package t; public final class Open implements Settings {
                private final java.util.List<String> names; private int reads;
                public Open(Settings config) { this.names = new java.util.ArrayList<>(config.names()); }
                public java.util.List<String> names() { return names; } }
            ---
            package t; public class Parent implements Settings {
                private final java.util.List<String> names;
                public Parent(Settings config) { this.names = new java.util.ArrayList<>(config.names()); }
                public java.util.List<String> names() { return names; } }
            ---
            package t; public final class Child extends Parent { public Child(Settings config) { super(config); } }
            ---
            package t; public final class Stranger {
                private final java.util.List<String> names;
                public Stranger(Settings config) { this.names = new java.util.ArrayList<>(config.names()); }
                public java.util.List<String> names() { return names; } }
            """;

    /**
     * JUnit gives each test a fresh empty directory for each TempDir field.
     */
    @TempDir
    Path root;

    /**
     * Holds the symbolic link that the first test passes as its class root.
     */
    @TempDir
    Path links;

    @Test
    void chainReadsGoThroughTheResolver() throws Exception {
        compile(root, CHAIN);
        // A class root may be a link to the folder that holds the classes.
        Path linked = Files.createSymbolicLink(links.resolve("root"), root);
        // The names are slash-separated internal names, the same form CollectionSources derives
        // from file paths.
        TickWeaveBootstrap start = new TickWeaveBootstrap(List.of(linked), "t/Player", "t/Listener", "t/Connection");
        for (String unchanged : List.of("t/Plain", "com/rennovik/async/common/network/login/PlayerConnectionResolver")) {
            byte[] bytes = bytes(root, unchanged);
            // assertSame rather than assertEquals: a class outside the targets must come back as
            // the very array passed in.
            assertSame(bytes, start.apply(unchanged, bytes));
        }
        byte[] reader = start.apply("t/Reader", bytes(root, "t/Reader"));
        // The class is written anew, so its constants name only what its code still uses.
        String constants = new String(reader, StandardCharsets.ISO_8859_1);
        // ISO-8859-1 maps each byte to one char, so constant-pool names can be searched as text;
        // with "Lt/Listener;" gone, Reader no longer refers to the Player.connection field.
        assertTrue(constants.contains("connectionFor") && !constants.contains("Lt/Listener;"));

        // Only Reader is replaced; every other class, the resolver included, is defined from its
        // compiled file.
        ClassLoader loader = loader(root, Map.of("t.Reader", reader));
        // Reflection is needed because the t classes exist only under the temporary root, outside
        // the test's own classpath.
        Object player = loader.loadClass("t.Player").getConstructor().newInstance();
        Object listener = loader.loadClass("t.Listener").getConstructor().newInstance();
        Object connection = loader.loadClass("t.Connection").getConstructor().newInstance();
        listener.getClass().getField("connection").set(listener, connection);
        player.getClass().getField("connection").set(player, listener);
        // The resolver here reads the chain itself, so a result proves the call and the cast run.
        assertSame(connection, loader.loadClass("t.Reader").getMethod("read", player.getClass()).invoke(null, player));
    }

    @Test
    void configurationBeanListKeepsItsMembership() throws Exception {
        compile(root, CHAIN + "---" + BEANS);
        TickWeaveBootstrap start = new TickWeaveBootstrap(List.of(root), "t/Player", "t/Listener", "t/Connection");
        // The class name is the assertion message, so a failure says which class was rewritten
        // when it should not have been.
        for (String other : List.of("t/Setter", "t/Open", "t/Parent", "t/Child", "t/Stranger")) {
            byte[] bytes = bytes(root, other);
            assertSame(bytes, start.apply(other, bytes), other);
        }
        ClassLoader loader = loader(root, Map.of("t.Bean", start.apply("t/Bean", bytes(root, "t/Bean"))));
        Class<?> base = loader.loadClass("t.Base");
        // A mutable source with a null in the middle tests order, nulls and independence from the
        // source at once.
        List<String> source = new ArrayList<>(Arrays.asList("b", null, "a"));
        // The proxy answers every call, names() included, with the same source list.
        Object config = Proxy.newProxyInstance(loader, new Class<?>[] {base}, (proxy, method, arguments) -> source);
        Object bean = loader.loadClass("t.Bean").getConstructor(base).newInstance(config);
        @SuppressWarnings("unchecked")
        List<String> names = (List<String>) bean.getClass().getMethod("names").invoke(bean);
        // Clearing the source after construction shows the bean holds a copy, not a view.
        source.clear();
        assertEquals(Arrays.asList("b", null, "a"), names);
        // add, remove and set must each throw, so the bean's list cannot be changed through its
        // getter.
        assertThrows(UnsupportedOperationException.class, () -> names.add("c"));
        assertThrows(UnsupportedOperationException.class, () -> names.remove(0));
        assertThrows(UnsupportedOperationException.class, () -> names.set(0, "c"));

        Path changed = Files.createDirectories(root.resolve("changed"));
        // replace hits every class whose source ends with that text, so this Bean gains an empty
        // clear(); applying the plan built from the first root to its bytes must throw
        // IllegalStateException instead of passing them through.
        compile(changed, BEANS.replace("return names; } }", "return names; } public void clear() { } }"));
        assertThrows(IllegalStateException.class, () -> start.apply("t/Bean", bytes(changed, "t/Bean")));
    }

    static void compile(Path root, String sources) throws Exception {
        List<String> arguments = new ArrayList<>(List.of("-d", root.toString(), "-cp", System.getProperty("java.class.path")));
        int index = 0;
        for (String source : sources.split("---")) {
            // Each section goes into its own numbered folder, named after its first public or
            // final class or interface, so two sections never overwrite each other's file.
            Path file = root.resolve("src/" + index++ + "/" + source.replaceAll("(?s).*?(?:public |final )+(?:class|interface) (\\w+).*", "$1") + ".java");
            Files.createDirectories(file.getParent());
            arguments.add(Files.writeString(file, source).toString());
        }
        // One javac run against the test classpath, so the sections see each other and ConfKey
        // resolves; 0 means every file compiled.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, arguments.toArray(String[]::new)));
    }

    static byte[] bytes(Path root, String name) throws Exception {
        return Files.readAllBytes(root.resolve(name + ".class"));
    }

    static ClassLoader loader(Path root, Map<String, byte[]> replaced) {
        return new ClassLoader(TickWeaveBootstrapTest.class.getClassLoader()) {
            @Override
            protected Class<?> findClass(String name) throws ClassNotFoundException {
                try {
                    // getOrDefault evaluates its default first, so even a replaced class needs a
                    // compiled file under root or the load fails.
                    byte[] bytes = replaced.getOrDefault(name, bytes(root, name.replace('.', '/')));
                    return defineClass(name, bytes, 0, bytes.length);
                } catch (Exception missing) {
                    throw new ClassNotFoundException(name, missing);
                }
            }
        };
    }
}
