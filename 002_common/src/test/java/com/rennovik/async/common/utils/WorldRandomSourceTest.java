/*
 * Checks field_9229 of a class_1937. Reseeded with 42, it gives the same first value as a new
 * class_6575(42). Two draws inside EntityTasks.onThread leave the sequence where it was, so the
 * next draw still equals that first value, while one draw on a plain new thread advances it.
 */
package com.rennovik.async.common.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.rennovik.async.common.InGame;
import com.rennovik.async.common.entity.task.EntityTasks;

import net.minecraft.class_1297;
import net.minecraft.class_1937;
import net.minecraft.class_5819;
import net.minecraft.class_6575;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

@ExtendWith(InGame.class)
class WorldRandomSourceTest {

    @Test
    void executionThreadsLeaveTheLevelsRandomAloneAndOtherThreadsShareIt() throws Exception {
        class_1937 level = new class_1937();
        class_5819 random = level.field_9229;
        random.method_43052(42L);
        int first = random.method_43054();
        assertEquals(new class_6575(42L).method_43054(), first);

        random.method_43052(42L);
        // onThread waits for the task to finish, so the read below sees the state after both
        // draws.
        EntityTasks.onThread(new class_1297(level), () -> random.method_43054() + random.method_43054());
        assertEquals(first, random.method_43054());

        random.method_43052(42L);
        Thread other = new Thread(random::method_43054);
        other.start();
        other.join();
        assertNotEquals(first, random.method_43054());
    }
}
