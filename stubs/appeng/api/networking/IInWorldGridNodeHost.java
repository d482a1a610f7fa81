// Replacement for AE2's IInWorldGridNodeHost: a block entity whose node joins the nodes of adjacent hosts.
package appeng.api.networking;

import net.minecraft.core.Direction;

import org.jetbrains.annotations.Nullable;

public interface IInWorldGridNodeHost {
    @Nullable
    IGridNode getGridNode(Direction dir);
}
