/*
 * Registers two item data component types that store positions on item stacks. Each has a codec
 * for saving to disk and a stream codec for syncing to clients. They become usable once register
 * has attached the deferred register to the mod event bus.
 */
package com.cysaza.pattern_archive.common.registry;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.codec.ByteBufCodecs;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredRegister;

public class ModComponents {

    public static final DeferredRegister<DataComponentType<?>> COMPONENTS = DeferredRegister.create(
            BuiltInRegistries.DATA_COMPONENT_TYPE,
            "pattern_archive"
    );

    /**
     * GlobalPos records the dimension along with the block position, unlike the position list
     * below.
     */
    public static final Supplier<DataComponentType<GlobalPos>> BOUND_RECEPTACLE = COMPONENTS.register(
            "bound_receptacle",
            () -> DataComponentType.<GlobalPos>builder()
                    .persistent(GlobalPos.CODEC)
                    .networkSynchronized(GlobalPos.STREAM_CODEC)
                    .build()
    );

    /**
     * ByteBufCodecs.list() wraps the single-position stream codec, so the list is sent as a count
     * followed by each position in turn. An empty list is valid for both codecs.
     */
    public static final Supplier<DataComponentType<List<BlockPos>>> TARGET_MACHINES = COMPONENTS.register(
            "target_machines",
            () -> DataComponentType.<List<BlockPos>>builder()
                    .persistent(BlockPos.CODEC.listOf())
                    .networkSynchronized(BlockPos.STREAM_CODEC.apply(ByteBufCodecs.list()))
                    .build()
    );

    public static void register(IEventBus modEventBus) {
        COMPONENTS.register(modEventBus);
    }
}
