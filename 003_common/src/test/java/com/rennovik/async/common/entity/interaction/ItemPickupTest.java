/*
 * Over 500 rounds, two players touch a fresh one-item ItemEntity at the same moment, one from the
 * test thread and one from the common pool, lined up by a two-party CyclicBarrier. Each round the
 * item must end with m_213877_ true. At the end, the two inventories' f_35974_ lists together must
 * hold exactly one entry per round. Touching an item after m_146870_ must add nothing.
 */
package com.rennovik.async.common.entity.interaction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import com.rennovik.async.common.InGame;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CyclicBarrier;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

@ExtendWith(InGame.class)
class ItemPickupTest {

    @Test
    void ofTwoPlayersTouchingOneItemOnlyOneGetsItAndARemovedItemStays() throws Exception {
        Level level = new Level();
        Player alex = new Player(level, BlockPos.f_121853_, 0.0F, new GameProfile(UUID.randomUUID(), "Alex"));
        Player steve = new Player(level, BlockPos.f_121853_, 0.0F, new GameProfile(UUID.randomUUID(), "Steve"));
        int rounds = 500;
        for (int round = 0; round < rounds; round++) {
            ItemEntity item = new ItemEntity(level, new ItemStack("diamond", 1));
            // A new barrier each round, since it trips once per round; both sides await, so
            // neither touch starts before the other thread is ready.
            CyclicBarrier start = new CyclicBarrier(2);
            CompletableFuture<Void> other = CompletableFuture.runAsync(() -> {
                try {
                    start.await();
                } catch (Exception interrupted) {
                    throw new IllegalStateException(interrupted);
                }
                item.m_6123_(steve);
            });
            start.await();
            item.m_6123_(alex);
            other.join();
            assertTrue(item.m_213877_());
        }
        // A double pickup in any round would push the sum above 500, and a missed one would leave
        // it below.
        assertEquals(rounds, alex.m_150109_().f_35974_.size() + steve.m_150109_().f_35974_.size());

        ItemEntity removed = new ItemEntity(level, new ItemStack("diamond", 1));
        removed.m_146870_();
        removed.m_6123_(alex);
        // The count is unchanged, so the touch on the removed item added nothing.
        assertEquals(rounds, alex.m_150109_().f_35974_.size() + steve.m_150109_().f_35974_.size());
    }
}
