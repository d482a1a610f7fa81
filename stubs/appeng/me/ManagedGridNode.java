// Replacement for AE2's ManagedGridNode: a host's node; once created it is itself the grid node, online while in a grid.
package appeng.me;

import appeng.api.AECapabilities;
import appeng.api.networking.GridFlags;
import appeng.api.networking.IGrid;
import appeng.api.networking.IGridNode;
import appeng.api.networking.IInWorldGridNodeHost;
import appeng.api.networking.IManagedGridNode;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public class ManagedGridNode implements IManagedGridNode, IGridNode {
    private final Object owner;
    final Set<Direction> exposedSides = EnumSet.allOf(Direction.class);
    @Nullable
    BlockPos pos;
    @Nullable
    Grid grid;
    private boolean created;

    public ManagedGridNode(Object owner) {
        this.owner = owner;
    }

    // Flags, power, the in-world switch and the icon change nothing here: every node is in the
    // world, powered and needs no channel.
    @Override
    public IManagedGridNode setFlags(GridFlags... flags) {
        return this;
    }

    @Override
    public IManagedGridNode setIdlePowerUsage(double usagePerTick) {
        return this;
    }

    @Override
    public IManagedGridNode setExposedOnSides(Set<Direction> directions) {
        exposedSides.clear();
        exposedSides.addAll(directions);
        return this;
    }

    @Override
    public IManagedGridNode setInWorldNode(boolean inWorldNode) {
        return this;
    }

    @Override
    public IManagedGridNode setVisualRepresentation(Item item) {
        return this;
    }

    @Override
    @Nullable
    public IGridNode getNode() {
        // AE2 keeps a separate grid node object behind getNode; this node returns itself instead,
        // so getGrid, getOwner and isOnline answer for the managed node, and it gives null again
        // after destroy.
        return created ? this : null;
    }

    @Override
    public void create(Level level, BlockPos pos) {
        if (created) {
            return;
        }
        created = true;
        this.pos = pos;
        List<ManagedGridNode> neighbours = new ArrayList<>();
        for (Direction dir : exposedSides) {
            IInWorldGridNodeHost host = level.getCapability(AECapabilities.IN_WORLD_GRID_NODE_HOST, pos.relative(dir), dir.getOpposite());
            if (host != null && host.getGridNode(dir.getOpposite()) instanceof ManagedGridNode other
                    && other.grid != null && other.exposedSides.contains(dir.getOpposite())) {
                neighbours.add(other);
            }
        }
        Grid.join(this, neighbours);
    }

    @Override
    public void destroy() {
        if (created) {
            created = false;
            Grid.leave(this);
        }
    }

    @Override
    public boolean isReady() {
        return created;
    }

    // The node keeps nothing worth saving: its grid is rebuilt from its neighbours when it is
    // created again.
    @Override
    public void saveToNBT(CompoundTag tag) {
    }

    @Override
    public void loadFromNBT(CompoundTag tag) {
    }

    @Override
    @Nullable
    public IGrid getGrid() {
        return grid;
    }

    @Override
    public Object getOwner() {
        return owner;
    }

    @Override
    public boolean isOnline() {
        return grid != null;
    }
}
