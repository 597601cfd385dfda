package com.rennovik.async.common.entity.query;

import net.minecraft.class_1297;

/** Tells which entity classes others can collide with, worked out once per class. */
public final class CollisionClassFilter {
    private static final ClassValue<Boolean> MAY_COLLIDE = new ClassValue<>() {
        @Override
        protected Boolean computeValue(Class<?> type) {
            // Only classes that override canBeCollidedWith (boats, minecarts, shulkers) can be solid.
            try {
                return type.getMethod("method_30948").getDeclaringClass() != class_1297.class;
            } catch (NoSuchMethodException notAnEntity) {
                return false;
            }
        }
    };

    private CollisionClassFilter() {
    }

    public static boolean mayCollide(Class<?> type) {
        return MAY_COLLIDE.get(type);
    }
}
