/*
 * Performs an item pickup through EntityTasks.call with both entities, running collect under the
 * inventory monitor and only while m_213877_ on the item is false.
 */
package com.rennovik.async.common.entity.interaction;

import com.rennovik.async.common.entity.task.EntityTasks;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;

public final class ItemPickup {
    private ItemPickup() {
    }

    public static void run(
        Entity entity,
        ItemEntity item,
        Object inventoryMonitor,
        Runnable collect
    ) {
        EntityTasks.call(entity, item, () -> {
            // The check sits inside the lock, so pickups sharing a monitor test and collect in
            // turn.
            synchronized (inventoryMonitor) {
                if (!item.m_213877_()) {
                    collect.run();
                }
            }
            return null;
        });
    }
}
