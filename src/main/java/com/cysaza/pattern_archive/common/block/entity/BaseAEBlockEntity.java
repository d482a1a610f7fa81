/*
 * Shared base for block entities that join an AE2 grid through one managed node. The node is
 * configured in the constructor and created on the server when the entity loads. It is destroyed
 * when the entity is removed or its chunk unloads, and it is saved alongside the entity's own NBT.
 * The same node is returned for every side and as the actionable node.
 */
package com.cysaza.pattern_archive.common.block.entity;

import appeng.api.networking.GridFlags;
import appeng.api.networking.GridHelper;
import appeng.api.networking.IGridNode;
import appeng.api.networking.IInWorldGridNodeHost;
import appeng.api.networking.IManagedGridNode;
import appeng.api.networking.security.IActionHost;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public abstract class BaseAEBlockEntity extends BlockEntity implements IInWorldGridNodeHost, IActionHost {

    /**
     * Any change to the node marks the entity as changed through setChanged, so the new node state
     * gets saved.
     */
    protected final IManagedGridNode mainNode = GridHelper.createManagedNode(
            this,
            (owner, node) -> ((BaseAEBlockEntity) owner).setChanged()
    );

    public BaseAEBlockEntity(BlockEntityType<?> pType, BlockPos pos, BlockState state) {
        super(pType, pos, state);
        // The node needs a channel to work, draws 1 unit of idle power, connects on all six sides,
        // and exists as an in-world node represented by this block's item.
        mainNode.setFlags(GridFlags.REQUIRE_CHANNEL);
        mainNode.setIdlePowerUsage(1);
        mainNode.setExposedOnSides(EnumSet.allOf(net.minecraft.core.Direction.class));
        mainNode.setInWorldNode(true);
        mainNode.setVisualRepresentation(getBlockState().getBlock().asItem());
    }

    @Override
    @Nullable
    public IGridNode getGridNode(net.minecraft.core.Direction dir) {
        return mainNode.getNode();
    }

    @Override
    public IGridNode getActionableNode() {
        return mainNode.getNode();
    }

    @Override
    public void onLoad() {
        super.onLoad();
        // Nodes exist only on the server; the client never creates or destroys one.
        if (level != null && !level.isClientSide) {
            mainNode.create(level, getBlockPos());
        }
    }

    @Override
    public void setRemoved() {
        super.setRemoved();
        if (level != null && !level.isClientSide) {
            mainNode.destroy();
        }
    }

    @Override
    public void onChunkUnloaded() {
        super.onChunkUnloaded();
        if (level != null && !level.isClientSide) {
            mainNode.destroy();
        }
    }

    @Override
    protected void saveAdditional(CompoundTag pTag, HolderLookup.Provider registries) {
        super.saveAdditional(pTag, registries);
        if (mainNode.isReady()) {
            mainNode.saveToNBT(pTag);
        }
    }

    @Override
    protected void loadAdditional(CompoundTag pTag, HolderLookup.Provider registries) {
        super.loadAdditional(pTag, registries);
        // Loading is not gated on isReady as saving is, because NBT is read before onLoad creates
        // the node.
        mainNode.loadFromNBT(pTag);
    }
}
