/*
 * Adds an AE2 online or offline line to Jade tooltips for three of the mod's blocks. One enum
 * singleton plays both Jade roles. On the server it writes an ae2_online flag into the data sent
 * for any BaseAEBlockEntity. On the client it reads that flag back and adds a translated line. The
 * shared NODE_STATUS_UID pairs the two halves.
 */
package com.cysaza.pattern_archive.integration.jade;

import com.cysaza.pattern_archive.common.block.PatternExporterBlock;
import com.cysaza.pattern_archive.common.block.PatternImporterBlock;
import com.cysaza.pattern_archive.common.block.PatternRoutingHubBlock;
import com.cysaza.pattern_archive.common.block.entity.BaseAEBlockEntity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

import snownee.jade.api.BlockAccessor;
import snownee.jade.api.IBlockComponentProvider;
import snownee.jade.api.IServerDataProvider;
import snownee.jade.api.ITooltip;
import snownee.jade.api.IWailaClientRegistration;
import snownee.jade.api.IWailaCommonRegistration;
import snownee.jade.api.IWailaPlugin;
import snownee.jade.api.WailaPlugin;
import snownee.jade.api.config.IPluginConfig;

/**
 * Pattern Archive 的 Jade 集成插件。
 *
 * <p>显示 AE2 节点的在线/离线状态。</p>
 */
@WailaPlugin
public class PatternArchiveJadePlugin implements IWailaPlugin {

    /**
     * getUid returns this id for both roles, so Jade files the server data and the client
     * component under the same key.
     */
    public static final ResourceLocation NODE_STATUS_UID =
            ResourceLocation.fromNamespaceAndPath("pattern_archive", "node_status");

    @Override
    public void registerClient(IWailaClientRegistration registration) {
        // The tooltip is bound per block class while the data provider is bound to the entity base
        // class, so a block outside these three gets no line even if its entity writes the flag.
        registration.registerBlockComponent(NodeStatusProvider.INSTANCE, PatternExporterBlock.class);
        registration.registerBlockComponent(NodeStatusProvider.INSTANCE, PatternImporterBlock.class);
        registration.registerBlockComponent(NodeStatusProvider.INSTANCE, PatternRoutingHubBlock.class);
    }

    @Override
    public void register(IWailaCommonRegistration registration) {
        // 注册服务端数据提供者以收集节点在线状态
        registration.registerBlockDataProvider(NodeStatusProvider.INSTANCE, BaseAEBlockEntity.class);
    }

    public enum NodeStatusProvider implements IBlockComponentProvider, IServerDataProvider<BlockAccessor> {

        INSTANCE;

        @Override
        public ResourceLocation getUid() {
            return NODE_STATUS_UID;
        }

        @Override
        public void appendServerData(CompoundTag tag, BlockAccessor accessor) {
            // Any other block entity leaves the tag without the key, and the client then adds no
            // line.
            if (accessor.getBlockEntity() instanceof BaseAEBlockEntity be) {
                var node = be.getActionableNode();
                // A null node is written as offline rather than skipped, so the tooltip still
                // shows a status for it.
                tag.putBoolean("ae2_online", node != null && node.isOnline());
            }
        }

        @Override
        public void appendTooltip(ITooltip tooltip, BlockAccessor accessor, IPluginConfig config) {
            // If the key is absent, for example before any server data has arrived or for an
            // entity that is not a BaseAEBlockEntity, nothing is added.
            var data = accessor.getServerData();

            // 始终显示 AE2 在线/离线状态
            if (data.contains("ae2_online")) {
                boolean online = data.getBoolean("ae2_online");
                // Picks between AE2's own translation keys, so the wording matches AE2's native
                // devices.
                if (online) {
                    tooltip.add(Component.translatable("waila.ae2.DeviceOnline"));
                } else {
                    tooltip.add(Component.translatable("waila.ae2.DeviceOffline"));
                }
            }
        }
    }
}
