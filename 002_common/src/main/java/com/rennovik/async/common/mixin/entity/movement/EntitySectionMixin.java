/*
 * Makes the target's storage field_27248 usable from several threads by guarding it with its own
 * monitor and serving reads from cached lists. add and remove run the original under that monitor
 * and then clear every cache. The no-argument stream, the box query's iterator and the typed
 * query's find call read snapshots that are rebuilt lazily under the same monitor. The status is
 * kept in an AtomicReference apart from the target's own state, with class_5584.field_27289
 * replacing null. A snapshot stays in use until the next add or the next remove that returns true.
 */
package com.rennovik.async.common.mixin.entity.movement;

import com.rennovik.async.common.entity.query.CollisionClassFilter;
import com.rennovik.async.common.entity.query.CollisionQuery;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Stream;

import net.minecraft.class_1510;
import net.minecraft.class_3509;
import net.minecraft.class_5568;
import net.minecraft.class_5572;
import net.minecraft.class_5575;
import net.minecraft.class_5584;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_5572.class)
public class EntitySectionMixin<T extends class_5568> {

    @Shadow @Final private class_3509<T> field_27248;
    /**
     * Holds the value returned by getStatus; it starts as field_27289 and every write replaces
     * null with that default, so readers never see null.
     */
    @Unique
    private final AtomicReference<class_5584> async$atomicStatus = new AtomicReference<>(class_5584.field_27289);

    /**
     * Full entity list from method_34897; null means stale, and the next read rebuilds it.
     */
    @Unique
    private List<T> async$entitySnapshot;

    /**
     * Entities kept for CollisionQuery.TYPE lookups; null until the first such query after an
     * invalidation.
     */
    @Unique
    private List<T> tickweave$collisionSnapshot;

    /**
     * Copied find results per requested class; IdentityHashMap suffices because each Class object
     * is unique.
     */
    @Unique
    private final Map<Class<?>, Collection<?>> async$typeSnapshots = new IdentityHashMap<>();

    @Inject(method = "<init>", at = @At("TAIL"))
    private void async$init(Class<?> entityClass, class_5584 status, CallbackInfo ci) {
        // Runs at TAIL, after the original constructor, so it overrides the field's initial
        // default with the status passed in.
        async$atomicStatus.set(status != null ? status : class_5584.field_27289);
    }

    // Mutations hold the storage lock and drop all cached snapshots.
    @WrapMethod(method = "add")
    private void async$add(T entity, Operation<Void> original) {
        synchronized (this.field_27248) {
            original.call(entity);
            // Clearing inside the lock means no reader can pick up a pre-mutation snapshot after
            // storage has changed; if the original throws, the caches are left as they were.
            async$invalidateSnapshots();
        }
    }

    @WrapMethod(method = "remove")
    private boolean async$remove(T entity, Operation<Boolean> original) {
        synchronized (this.field_27248) {
            boolean removed = original.call(entity);
            // A remove that returns false left storage unchanged, so the caches are still accurate
            // and are kept.
            if (removed) {
                async$invalidateSnapshots();
            }
            return removed;
        }
    }

    @WrapMethod(method = "getStatus")
    private class_5584 async$getStatus(Operation<class_5584> original) {
        // The original is never called, so only the atomic value is reported.
        return async$atomicStatus.get();
    }

    // A null status is replaced by the default before it is stored or passed on.
    @WrapMethod(method = "updateChunkStatus")
    private class_5584 async$updateChunkStatus(class_5584 status, Operation<class_5584> original) {
        class_5584 safeStatus = status != null ? status : class_5584.field_27289;
        class_5584 old = async$atomicStatus.getAndSet(safeStatus);
        // The original still receives the normalised status, but its return value is dropped; the
        // caller gets the atomic's previous value, e.g. a null argument stores field_27289 and
        // returns whatever was held before.
        original.call(safeStatus);
        return old != null ? old : class_5584.field_27289;
    }

    @WrapMethod(method = "getEntities()Ljava/util/stream/Stream;")
    private Stream<T> async$getEntities(Operation<Stream<T>> original) {
        // The stream is built from the cached list, so later adds or removes do not change what an
        // open stream yields.
        return async$snapshotEntities().stream();
    }

    @WrapOperation(method = "getEntities(Lnet/minecraft/world/phys/AABB;Lnet/minecraft/util/AbortableIterationConsumer;)Lnet/minecraft/util/AbortableIterationConsumer$Continuation;",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/util/ClassInstanceMultiMap;iterator()Ljava/util/Iterator;"))
    private Iterator<T> async$queryIterator(class_3509<T> storage, Operation<Iterator<T>> original) {
        // The loop runs over the cached list instead of the multimap's own iterator, so a mutation
        // during the loop does not touch the list being walked.
        return async$snapshotEntities().iterator();
    }

    // Collision queries and per-type lookups are served from cached immutable snapshots.
    @SuppressWarnings("unchecked")
    @WrapOperation(method = "getEntities(Lnet/minecraft/world/level/entity/EntityTypeTest;Lnet/minecraft/world/phys/AABB;Lnet/minecraft/util/AbortableIterationConsumer;)Lnet/minecraft/util/AbortableIterationConsumer$Continuation;",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/util/ClassInstanceMultiMap;find(Ljava/lang/Class;)Ljava/util/Collection;"))
    private <S> Collection<S> async$queryType(class_3509<T> storage, Class<S> type, Operation<Collection<S>> original, @Local(argsOnly = true) class_5575<?, ?> test) {
        // Locks the multimap the find call was made on; both branches read and fill caches inside
        // this block.
        synchronized (storage) {
            // Identity comparison: only the exact CollisionQuery.TYPE instance takes this branch,
            // and it ignores the requested type.
            if (test == CollisionQuery.TYPE) {
                if (tickweave$collisionSnapshot == null) {
                    List<T> candidates = new ArrayList<>();
                    for (T entity : async$snapshotEntities()) {
                        // An entity qualifies if it is a class_1510 or if
                        // CollisionClassFilter.mayCollide accepts its runtime class.
                        if (
                                entity instanceof class_1510
                                        || CollisionClassFilter.mayCollide(entity.getClass())
                        ) {
                            candidates.add(entity);
                        }
                    }
                    // List.copyOf gives an unmodifiable list, and the same instance is returned to
                    // every collision query until the next invalidation.
                    tickweave$collisionSnapshot = List.copyOf(candidates);
                }
                return (Collection<S>) tickweave$collisionSnapshot;
            }

            // The first query for a class calls the original find and copies the result; later
            // queries for that class get the same copy until invalidation.
            return (Collection<S>) async$typeSnapshots.computeIfAbsent(type,
                    ignored -> List.copyOf(original.call(storage, type)));
        }
    }

    @Unique
    private List<T> async$snapshotEntities() {
        // Java monitors are reentrant, so the calls made while a caller already holds this lock do
        // not block.
        synchronized (this.field_27248) {
            if (this.async$entitySnapshot == null) {
                this.async$entitySnapshot = this.field_27248.method_34897();
            }
            return this.async$entitySnapshot;
        }
    }

    @Unique
    private void async$invalidateSnapshots() {
        // Both callers hold the storage lock here, so no reader can rebuild a cache halfway
        // through the clear.
        this.async$entitySnapshot = null;
        this.tickweave$collisionSnapshot = null;
        this.async$typeSnapshots.clear();
    }
}
