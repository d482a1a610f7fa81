// Stand-in for Minecraft's MeshData (host, not rebuilt): a built mesh that carries only its vertex count, since nothing is drawn.
package com.mojang.blaze3d.vertex;

public class MeshData {
    final int vertexCount;

    MeshData(int vertexCount) {
        this.vertexCount = vertexCount;
    }
}
