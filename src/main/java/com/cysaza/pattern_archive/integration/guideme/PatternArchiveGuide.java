/*
 * Builds the GuideME guide for the mod as a static constant, taking pages from the
 * guides/pattern_archive/manual folder with index.md as the start page and the mod's item group
 * title as the item name, then logs one line during client setup.
 */
package com.cysaza.pattern_archive.integration.guideme;

import com.cysaza.pattern_archive.PatternArchive;

import guideme.Guide;
import guideme.GuideItemSettings;

import java.util.List;
import java.util.Optional;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;

/**
 * Registered only on the physical client, so a dedicated server never runs the setup handler
 * below.
 */
@EventBusSubscriber(modid = "pattern_archive", value = Dist.CLIENT)
public class PatternArchiveGuide {

    // 注册指南（对应 assets/pattern_archive/guides/pattern_archive/manual）
    // 文件夹结构简单，直接使用 guides/pattern_archive/manual 作为指南根目录
    public static final Guide MY_GUIDE = Guide.builder(
            ResourceLocation.fromNamespaceAndPath("pattern_archive", "manual"))
            .defaultNamespace("pattern_archive")
            .folder("guides/pattern_archive/manual")
            .startPage(ResourceLocation.fromNamespaceAndPath("pattern_archive", "index.md"))
            .itemSettings(new GuideItemSettings(
                    Optional.of(Component.translatable("itemGroup.pattern_archive")),
                    List.of(),
                    Optional.empty()
            ))
            .build();

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        // Calling this static method first initializes the class, so the guide builder has already
        // run and MY_GUIDE is set when this check reads it.
        if (MY_GUIDE != null) {
            PatternArchive.LOGGER.info("已注册 AE2 样板档案馆 指南书");
        }
    }
}
