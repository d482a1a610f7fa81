// Replacement for AE2's IPartHost: a block (cable bus) that carries parts on its sides.
package appeng.api.parts;

import net.minecraft.core.Direction;

import org.jetbrains.annotations.Nullable;

public interface IPartHost {
    @Nullable
    IPart getPart(@Nullable Direction side);
}
