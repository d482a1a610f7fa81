// Replacement for AE2's IManagedGridNode: a host's handle on its grid node, created once the host is in a level.
package appeng.api.networking;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public interface IManagedGridNode {
    IManagedGridNode setFlags(GridFlags... flags);

    IManagedGridNode setIdlePowerUsage(double usagePerTick);

    IManagedGridNode setExposedOnSides(Set<Direction> directions);

    IManagedGridNode setInWorldNode(boolean inWorldNode);

    IManagedGridNode setVisualRepresentation(Item item);

    /**
     * Null until create() and after destroy().
     */
    @Nullable
    IGridNode getNode();

    /**
     * Makes the node and joins it to the grid of the connected nodes next to it.
     */
    void create(Level level, BlockPos pos);

    void destroy();

    boolean isReady();

    void saveToNBT(CompoundTag tag);

    void loadFromNBT(CompoundTag tag);
}
