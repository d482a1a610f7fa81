/*
 * Declares the quick transfer key mapping and registers it during key mapping registration. This
 * makes it appear in the controls settings and lets InputEventHandler poll the same static
 * instance every client tick.
 */
package com.cysaza.pattern_archive.client.event;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.settings.KeyConflictContext;

import org.lwjgl.glfw.GLFW;

/**
 * 客户端按键映射注册。
 */
@EventBusSubscriber(modid = "pattern_archive", value = Dist.CLIENT)
public class KeybindRegistry {

    /**
     * 快捷传送键（默认 V，可在设置中更改）。
     * <p>按下后，若主副手持有已绑定收纳盒的样板寻址器，
     * 则向服务端发送快捷传送请求。</p>
     */
    public static final KeyMapping QUICK_TRANSFER = new KeyMapping(
            "key.pattern_archive.quick_transfer",
            KeyConflictContext.IN_GAME,
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_V,
            "key.categories.pattern_archive"
    );

    /**
     * A mapping that is never registered here never receives presses, so the polled field and the
     * registered one must be the same object.
     */
    @SubscribeEvent
    public static void registerKeyBindings(RegisterKeyMappingsEvent event) {
        event.register(QUICK_TRANSFER);
    }
}
