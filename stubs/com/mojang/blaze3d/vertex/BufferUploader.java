// Stand-in for Minecraft's BufferUploader (host, not rebuilt): drawing does nothing but count the vertices drawn, so a
// run can tell what the world's renderers drew.
package com.mojang.blaze3d.vertex;

public class BufferUploader {
    private static long drawnVertices;

    public static void drawWithShader(MeshData meshData) {
        // Counts only; Minecraft's uploads and draws.
        drawnVertices += meshData.vertexCount;
    }

    /** Host side: the vertices drawn since the game started. */
    public static long drawnVertices() {
        return drawnVertices;
    }
}
