// Stand-in for Minecraft's EntityTypeTest (intermediary class_5575).
package net.minecraft;

import org.jetbrains.annotations.Nullable;

/**
 * Lacks the game's forExactClass factory.
 */
public interface class_5575<B, T extends B> {
    /** forClass */
    static <B, T extends B> class_5575<B, T> method_31795(Class<T> type) {
        return new class_5575<>() {
            @Override
            public T method_31796(B entity) {
                return type.isInstance(entity) ? type.cast(entity) : null;
            }

            @Override
            public Class<? extends B> method_31794() {
                return type;
            }
        };
    }

    /** tryCast */
    @Nullable
    T method_31796(B entity);

    /** getBaseClass */
    Class<? extends B> method_31794();
}
