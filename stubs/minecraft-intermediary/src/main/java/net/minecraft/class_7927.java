// Stand-in for Minecraft's AbortableIterationConsumer (intermediary class_7927).
package net.minecraft;

@FunctionalInterface
public interface class_7927<T> {
    /** accept */
    class_7928 method_47190(T value);

    /** Continuation: CONTINUE, ABORT. */
    enum class_7928 {
        field_41283,
        field_41284;

        /** shouldAbort */
        public boolean method_47191() {
            return this == field_41284;
        }
    }
}
