// Stand-in for Minecraft's DataComponents (host, not rebuilt): the game's own component kinds that are used here.
package net.minecraft.core.component;

import com.mojang.serialization.Codec;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.component.CustomData;

/**
 * Only the block entity data kind is registered here, while the game's class registers every
 * vanilla component kind when loaded.
 */
public class DataComponents {
    private static final Codec<CustomData> CUSTOM_DATA_CODEC =
            Codec.of(data -> data.copyTag(), tag -> CustomData.of((CompoundTag) tag));

    public static final DataComponentType<CustomData> BLOCK_ENTITY_DATA = Registry.register(
            BuiltInRegistries.DATA_COMPONENT_TYPE, ResourceLocation.withDefaultNamespace("block_entity_data"),
            DataComponentType.<CustomData>builder()
                    .persistent(CUSTOM_DATA_CODEC)
                    .networkSynchronized(ByteBufCodecs.COMPOUND_TAG.map(CustomData::of, CustomData::copyTag))
                    .build());

    public static void bootstrap() {
    }
}
