// Replacement for AE2's AEFluidKey: a fluid (by registry id) as a storage key.
package appeng.api.stacks;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;

import org.jetbrains.annotations.Nullable;

public final class AEFluidKey extends AEKey {
    /**
     * Only the fluid is kept, so keys that differ only in data components are equal here, unlike
     * AE2's AEFluidKey, which also carries the fluid's components.
     */
    private final Fluid fluid;

    private AEFluidKey(Fluid fluid) {
        this.fluid = fluid;
    }

    /**
     * Reads {id}; null when the fluid is unknown.
     */
    @Nullable
    static AEFluidKey fromTag(CompoundTag tag) {
        Fluid fluid = BuiltInRegistries.FLUID.getOptional(ResourceLocation.parse(tag.getString("id"))).orElse(Fluids.EMPTY);
        return fluid == Fluids.EMPTY ? null : new AEFluidKey(fluid);
    }

    @Override
    String typeId() {
        return "ae2:f";
    }

    @Override
    CompoundTag idTag() {
        CompoundTag tag = new CompoundTag();
        tag.putString("id", BuiltInRegistries.FLUID.getKey(fluid).toString());
        return tag;
    }

    /**
     * The fluid type's name key, e.g. fluid_type.minecraft.water.
     */
    @Override
    public Component getDisplayName() {
        ResourceLocation id = BuiltInRegistries.FLUID.getKey(fluid);
        return Component.translatable("fluid_type." + id.getNamespace() + "." + id.getPath());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof AEFluidKey other && fluid == other.fluid;
    }

    @Override
    public int hashCode() {
        return fluid.hashCode();
    }
}
