package com.rennovik.async.common;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

import org.junit.jupiter.api.extension.ExtensionContext;
import org.junit.jupiter.api.extension.InvocationInterceptor;
import org.junit.jupiter.api.extension.ReflectiveInvocationContext;

import stubs.loader.GameLauncher;

/**
 * Runs each test inside the stand-in game: the same test class, loaded by the game class loader
 * with the bootstrap and the mixins applied, as the loader starts 003's session.
 */
public final class InGame implements InvocationInterceptor {
    @Override
    public void interceptTestMethod(Invocation<Void> invocation, ReflectiveInvocationContext<Method> context,
            ExtensionContext extension) throws Throwable {
        invocation.skip();
        ClassLoader game = GameLauncher.start("tickweave.mixins.json", "net/minecraft/server/level/ServerPlayer",
                "net/minecraft/server/network/ServerGamePacketListenerImpl", "net/minecraft/network/Connection", List.of());
        Class<?> type = Class.forName(context.getExecutable().getDeclaringClass().getName(), true, game);
        Method test = type.getDeclaredMethod(context.getExecutable().getName());
        Constructor<?> constructor = type.getDeclaredConstructor();
        test.setAccessible(true);
        constructor.setAccessible(true);
        try {
            test.invoke(constructor.newInstance());
        } catch (InvocationTargetException failure) {
            throw failure.getCause();
        }
    }
}
