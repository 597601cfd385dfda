// Stand-in for Minecraft's EntitySection (intermediary class_5572): one section's entities and status.
package net.minecraft;

import java.util.Collection;
import java.util.stream.Stream;

/**
 * Lacks the game's isEmpty and size methods.
 */
public class class_5572<T extends class_5568> {
    private final class_3509<T> field_27248;
    private class_5584 field_27249;

    public class_5572(Class<T> entityClass, class_5584 status) {
        this.field_27249 = status;
        this.field_27248 = new class_3509<>(entityClass);
    }

    /** add */
    public void method_31764(T entity) {
        field_27248.add(entity);
    }

    /** remove */
    public boolean method_31767(T entity) {
        return field_27248.remove(entity);
    }

    /** getEntities(AABB, AbortableIterationConsumer) */
    public class_7927.class_7928 method_31765(class_238 box, class_7927<T> consumer) {
        for (T entity : field_27248) {
            if (entity.method_5829().method_994(box) && consumer.method_47190(entity).method_47191()) {
                return class_7927.class_7928.field_41284;
            }
        }
        return class_7927.class_7928.field_41283;
    }

    /** getEntities(EntityTypeTest, AABB, AbortableIterationConsumer) */
    public <U extends T> class_7927.class_7928 method_31766(class_5575<T, U> test, class_238 box,
            class_7927<? super U> consumer) {
        Collection<? extends T> found = field_27248.method_14404(test.method_31794());
        for (T entity : found) {
            U match = test.method_31796(entity);
            if (match != null && match.method_5829().method_994(box) && consumer.method_47190(match).method_47191()) {
                return class_7927.class_7928.field_41284;
            }
        }
        return class_7927.class_7928.field_41283;
    }

    /** getEntities */
    public Stream<T> method_31762() {
        return field_27248.stream();
    }

    /** getStatus */
    public class_5584 method_31768() {
        return field_27249;
    }

    /** updateChunkStatus */
    public class_5584 method_31763(class_5584 status) {
        class_5584 old = field_27249;
        field_27249 = status;
        return old;
    }
}
