// Stand-in for Minecraft's MeshData (host, not rebuilt): a built mesh that carries nothing, since nothing is drawn.
package com.mojang.blaze3d.vertex;

public class MeshData {
    MeshData() {}
}
