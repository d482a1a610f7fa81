// Stand-in for Minecraft's RenderSystem (host, not rebuilt): render state calls that do nothing, as there is no GPU.
package com.mojang.blaze3d.systems;

import java.util.function.Supplier;

import net.minecraft.client.renderer.ShaderInstance;

public class RenderSystem {
    /**
     * These do nothing here; Minecraft's change OpenGL state.
     */
    public static void enableBlend() {}

    public static void disableBlend() {}

    public static void defaultBlendFunc() {}

    public static void enableDepthTest() {}

    public static void disableDepthTest() {}

    public static void depthMask(boolean flag) {}

    public static void setShader(Supplier<ShaderInstance> shader) {}
}
