/*
 * Replaces each level's random, once the constructor has set it, with a WorldRandomSource wrapping
 * the original and the level's thread.
 */
package com.rennovik.async.common.mixin.world;

import com.rennovik.async.common.utils.WorldRandomSource;

import net.minecraft.class_1937;
import net.minecraft.class_5819;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_1937.class)
public class LevelMixin {

    /**
     * Mutable strips final from the shadowed field so the constructor hook may reassign it.
     */
    @Shadow @Final @Mutable public class_5819 field_9229;

    /**
     * Read only, passed to the wrapper beside the original random.
     */
    @Shadow @Final private Thread field_17086;

    @Inject(method = "<init>", at = @At("RETURN"))
    private void tickweave$wrapRandom(CallbackInfo ci) {
        // Server execution threads draw from their own sources; every other thread keeps the
        // level's random.
        this.field_9229 = new WorldRandomSource(this.field_9229, this.field_17086);
    }
}
