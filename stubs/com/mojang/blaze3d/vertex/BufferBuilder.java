// Stand-in for Minecraft's BufferBuilder (host, not rebuilt): counts vertices and keeps nothing else; building with none
// throws (buildOrThrow) or gives null (build), as in the game.
package com.mojang.blaze3d.vertex;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;

public class BufferBuilder implements VertexConsumer {
    private int vertices;

    BufferBuilder() {}

    @Override
    public VertexConsumer addVertex(Matrix4f pose, float x, float y, float z) {
        // Only counted here; Minecraft's builder stores the vertex.
        vertices++;
        return this;
    }

    @Override
    public VertexConsumer setColor(int red, int green, int blue, int alpha) {
        return this;
    }

    @Nullable
    public MeshData build() {
        return vertices == 0 ? null : new MeshData(vertices);
    }
}
