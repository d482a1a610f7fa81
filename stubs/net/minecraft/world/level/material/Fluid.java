// Stand-in for Minecraft's Fluid (host, not rebuilt).
package net.minecraft.world.level.material;

public class Fluid {
}
