// Stand-in for Minecraft's GameRenderer (host, not rebuilt): no shaders are loaded, so the shader getters give none.
package net.minecraft.client.renderer;

import org.jetbrains.annotations.Nullable;

public class GameRenderer {
    @Nullable
    public static ShaderInstance getPositionColorShader() {
        // Always null here. Minecraft returns its loaded shader.
        return null;
    }
}
