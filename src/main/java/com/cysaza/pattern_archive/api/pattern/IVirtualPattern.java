/*
 * Describes a stored pattern backed by an NBT payload. It exposes status flags (crafting, invalid,
 * pending fix), display and AE2 key views derived from that payload, and routing data (provider
 * name, target machine and its group, mod ids, route keys). It also gives raw payload access and
 * two mutators: one merges routing data from another pattern, the other rebuilds the payload from
 * machine, recipe and slot lists.
 */
package com.cysaza.pattern_archive.api.pattern;

import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.GenericStack;

import java.util.List;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

public interface IVirtualPattern {
    boolean isCrafting();
    boolean isInvalid();
    boolean isPendingFix();

    ItemStack getVisualStack();
    ItemStack getPrimaryOutputStack();
    GenericStack getPrimaryOutputGeneric();
    ItemStack createSingleStack();
    AEItemKey getAEKey();
    String getAEKeyString();
    List<String> getOutputNames();

    String getProviderName();
    String getTargetMachineID();
    Set<String> getTargetMachineGroup();
    Set<String> getTargetModIds();
    String getRouteKeyProvider();
    String getRouteKeyMachine();

    CompoundTag getPayload();
    CompoundTag getPayloadForSync();

    void updateRoutingDataFrom(IVirtualPattern incomingPattern);
    void rebuildPatternMatrix(String machineId, List<String> compatibleGroup, String recipeId, List<CompoundTag> inputs, List<CompoundTag> outputs, boolean isCraftingTarget);
}
