/*
 * Runs inside the game loader through InGame and checks that one entity section shows each add and
 * remove at once, in both its plain listing and its box query, while a query typed with
 * CollisionQuery.TYPE returns only the entities the test expects to be solid: dragon and boat,
 * never plain. It ends by checking the section's status calls.
 */
package com.rennovik.async.common.entity.query;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rennovik.async.common.InGame;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_1297;
import net.minecraft.class_1510;
import net.minecraft.class_1690;
import net.minecraft.class_1937;
import net.minecraft.class_238;
import net.minecraft.class_5572;
import net.minecraft.class_5575;
import net.minecraft.class_5584;
import net.minecraft.class_7927;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

@ExtendWith(InGame.class)
class EntitySectionQueryTest {
    /**
     * Every entity added here is expected to be found by queries over this box.
     */
    private static final class_238 BOX = new class_238(-1, -1, -1, 2, 2, 2);

    @Test
    void readsSeeEachChangeAndCollisionQueriesOnlySolidEntities() {
        class_1937 level = new class_1937();
        class_1297 plain = new class_1297(level);
        class_1510 dragon = new class_1510(level);
        class_1690 boat = new class_1690(level);
        class_5572<class_1297> section = new class_5572<>(class_1297.class, class_5584.field_27290);
        section.method_31764(plain);
        section.method_31764(dragon);
        assertEquals(List.of(plain, dragon), section.method_31762().toList());
        assertEquals(List.of(plain, dragon), boxQuery(section));
        // With the collision type, plain is expected to be left out while dragon is kept.
        assertEquals(List.of(dragon), typedQuery(section, CollisionQuery.TYPE));
        section.method_31764(boat);
        assertEquals(List.of(plain, dragon, boat), section.method_31762().toList());
        assertEquals(List.of(plain, dragon, boat), boxQuery(section));
        // An ordinary class test still returns only instances of that class, so only the collision
        // type is answered specially.
        assertEquals(List.of(boat), typedQuery(section, class_5575.method_31795(class_1690.class)));
        assertEquals(List.of(dragon, boat), typedQuery(section, CollisionQuery.TYPE));
        // method_31767 reports true for a present entity, and both queries below drop it at once.
        assertTrue(section.method_31767(dragon));
        assertEquals(List.of(plain, boat), boxQuery(section));
        assertEquals(List.of(boat), typedQuery(section, CollisionQuery.TYPE));

        // method_31763 is expected to return the status given at construction, and method_31768
        // then to give field_27289 although null was passed.
        assertEquals(class_5584.field_27290, section.method_31763(null));
        assertEquals(class_5584.field_27289, section.method_31768());
    }

    /**
     * Collects entities in visit order; each visit returns field_41283, and the test expects every
     * entity in the box to be visited.
     */
    private static List<class_1297> boxQuery(class_5572<class_1297> section) {
        List<class_1297> seen = new ArrayList<>();
        section.method_31765(BOX, entity -> {
            seen.add(entity);
            return class_7927.class_7928.field_41283;
        });
        return seen;
    }

    private static <U extends class_1297> List<U> typedQuery(class_5572<class_1297> section,
            class_5575<class_1297, U> test) {
        List<U> seen = new ArrayList<>();
        section.method_31766(test, BOX, entity -> {
            seen.add(entity);
            return class_7927.class_7928.field_41283;
        });
        return seen;
    }
}
