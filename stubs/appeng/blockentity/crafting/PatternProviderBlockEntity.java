// Replacement for AE2's PatternProviderBlockEntity: a block entity on the grid holding nine pattern slots, with an optional custom name.
package appeng.blockentity.crafting;

import appeng.api.networking.GridHelper;
import appeng.api.networking.IGridNode;
import appeng.api.networking.IInWorldGridNodeHost;
import appeng.api.networking.IManagedGridNode;
import appeng.api.networking.security.IActionHost;
import appeng.core.AppEng;
import appeng.helpers.patternprovider.PatternProviderLogic;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.Nameable;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public class PatternProviderBlockEntity extends BlockEntity implements IInWorldGridNodeHost, IActionHost, Nameable {
    /**
     * GridHelper in these stubs drops this listener, so it never runs, unlike AE2, where the node
     * calls it when its saved state changes.
     */
    private final IManagedGridNode mainNode = GridHelper.createManagedNode(this, (owner, node) -> owner.setChanged());
    private final PatternProviderLogic logic = new PatternProviderLogic(this::setChanged);
    @Nullable
    private Component customName;

    public PatternProviderBlockEntity(BlockPos pos, BlockState state) {
        super(AppEng.PATTERN_PROVIDER_BE.get(), pos, state);
    }

    public PatternProviderLogic getLogic() {
        return logic;
    }

    /**
     * Names the provider, as renaming it does in the game; the name is what pattern routing by
     * provider name matches.
     */
    public void setName(String name) {
        customName = Component.literal(name);
        setChanged();
    }

    @Override
    @Nullable
    public IGridNode getGridNode(Direction dir) {
        return mainNode.getNode();
    }

    @Override
    @Nullable
    public IGridNode getActionableNode() {
        return mainNode.getNode();
    }

    @Override
    public Component getName() {
        return customName != null ? customName : Component.translatable("block.ae2.pattern_provider");
    }

    @Override
    @Nullable
    public Component getCustomName() {
        return customName;
    }

    @Override
    public void onLoad() {
        super.onLoad();
        if (level != null && !level.isClientSide) {
            mainNode.create(level, getBlockPos());
        }
    }

    @Override
    public void setRemoved() {
        super.setRemoved();
        mainNode.destroy();
    }

    @Override
    public void onChunkUnloaded() {
        super.onChunkUnloaded();
        mainNode.destroy();
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        logic.getPatternInv().writeToNBT(tag, "patterns", registries);
        if (customName != null) {
            // Only the plain text of the name is stored, so any styling is lost on reload, unlike
            // AE2, which saves the whole component.
            tag.putString("customName", customName.getString());
        }
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        logic.getPatternInv().readFromNBT(tag, "patterns", registries);
        customName = tag.contains("customName") ? Component.literal(tag.getString("customName")) : null;
    }
}
