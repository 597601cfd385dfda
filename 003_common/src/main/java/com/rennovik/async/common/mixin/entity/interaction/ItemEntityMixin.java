package com.rennovik.async.common.mixin.entity.interaction;

import com.rennovik.async.common.entity.interaction.ItemPickup;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(ItemEntity.class)
public class ItemEntityMixin {
    @WrapMethod(method = "playerTouch")
    private void tickweave$playerTouch(Player player, Operation<Void> original) {
        // The pickup runs under the player's, the item's and the inventory's locks, so of two
        // players touching one item at once only one collects it.
        ItemPickup.run(player, (ItemEntity) (Object) this, player.m_150109_(), () -> original.call(player));
    }
}
