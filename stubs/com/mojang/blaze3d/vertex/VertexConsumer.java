// Stand-in for Minecraft's VertexConsumer (host, not rebuilt): takes vertices and keeps none of them.
package com.mojang.blaze3d.vertex;

import org.joml.Matrix4f;

public interface VertexConsumer {
    VertexConsumer addVertex(Matrix4f pose, float x, float y, float z);

    VertexConsumer setColor(int red, int green, int blue, int alpha);
}
