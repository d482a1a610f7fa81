// Stand-in for NeoForge's FluidStack (host, not rebuilt): a fluid and an amount; saves as {id, amount}.
package net.neoforged.neoforge.fluids;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;

/**
 * Unlike NeoForge's FluidStack, this stack can't change its amount and carries no data components
 * to save.
 */
public class FluidStack {
    private final Fluid fluid;
    private final int amount;

    public FluidStack(Fluid fluid, int amount) {
        this.fluid = fluid;
        this.amount = amount;
    }

    public Fluid getFluid() {
        return fluid;
    }

    public int getAmount() {
        return amount;
    }

    public boolean isEmpty() {
        return fluid == Fluids.EMPTY || amount <= 0;
    }

    public Tag saveOptional(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        if (!isEmpty()) {
            tag.putString("id", BuiltInRegistries.FLUID.getKey(fluid).toString());
            tag.putInt("amount", amount);
        }
        return tag;
    }
}
