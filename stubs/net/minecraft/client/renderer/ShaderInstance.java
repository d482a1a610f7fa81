// Stand-in for Minecraft's ShaderInstance (host, not rebuilt): only the type, as no shader is ever made.
package net.minecraft.client.renderer;

public class ShaderInstance {
    private ShaderInstance() {}
}
