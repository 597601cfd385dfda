package com.rennovik.async.common.entity.query;

import net.minecraft.class_1297;
import net.minecraft.class_5575;

/** Marks an entity section query as one for collision candidates. */
public final class CollisionQuery {
    /** A type test over all entities; sections answer it with their collision candidates only. */
    public static final class_5575<class_1297, class_1297> TYPE = class_5575.method_31795(class_1297.class);

    private CollisionQuery() {
    }
}
