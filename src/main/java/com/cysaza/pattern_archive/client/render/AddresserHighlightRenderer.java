/*
 * Draws red corner brackets around each block stored in the target machines component of a held
 * pattern addresser, once per frame after particles. The held stack is copied and its position
 * list cached, and the list is reread only when the held stack stops matching that copy. Each
 * target in range gets eight corners of three thin boxes, all batched into one quad buffer. The
 * buffer is drawn with depth testing off, so the brackets show through terrain, and render state
 * is restored afterwards.
 */
package com.cysaza.pattern_archive.client.render;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.cysaza.pattern_archive.common.item.PatternAddresserItem;
import com.cysaza.pattern_archive.common.registry.ModComponents;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

/**
 * 渲染样板寻址器 TargetMachines 中的方块高亮边框。
 *
 * <p>当玩家手持寻址器（主手优先）时，监听 {@link RenderLevelStageEvent}，
 * 在每个目标方块外侧画出红色角线边框。</p>
 */
@EventBusSubscriber(modid = "pattern_archive", value = Dist.CLIENT)
public class AddresserHighlightRenderer {

    /**
     * The copy the cache was built from; EMPTY means no cache is held.
     */
    private static ItemStack cachedStack = ItemStack.EMPTY;
    /**
     * Positions copied out of the component, so the draw loop iterates a stable list.
     */
    private static final List<BlockPos> cachedTargets = new ArrayList<>();

    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        // The event fires for many stages each frame; drawing at only one stage keeps each bracket
        // from being drawn repeatedly.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;

        Minecraft mc = Minecraft.getInstance();
        Player player = mc.player;
        if (player == null || mc.level == null) return;

        // 找出主手或副手上的寻址器
        ItemStack heldItem = ItemStack.EMPTY;
        // The main hand is preferred: if it holds an addresser, the off hand is ignored even when
        // only the off-hand one has targets.
        if (player.getItemInHand(InteractionHand.MAIN_HAND).getItem()
                instanceof PatternAddresserItem) {
            heldItem = player.getItemInHand(InteractionHand.MAIN_HAND);
        } else if (player.getItemInHand(InteractionHand.OFF_HAND).getItem()
                instanceof PatternAddresserItem) {
            heldItem = player.getItemInHand(InteractionHand.OFF_HAND);
        }

        // The clear runs only while a cache exists, so frames without an addresser do no work.
        if (heldItem.isEmpty() || !heldItem.has(ModComponents.TARGET_MACHINES.get())) {
            if (!cachedStack.isEmpty()) {
                cachedStack = ItemStack.EMPTY;
                cachedTargets.clear();
            }
            return;
        }

        // 更新缓存
        if (!ItemStack.matches(heldItem, cachedStack)) {
            cachedStack = heldItem.copy();
            cachedTargets.clear();
            List<BlockPos> machines = heldItem.get(ModComponents.TARGET_MACHINES.get());
            if (machines != null) cachedTargets.addAll(machines);
        }
        // An empty target list draws nothing and touches no render state.
        if (cachedTargets.isEmpty()) return;

        PoseStack poseStack = event.getPoseStack();
        Camera camera = event.getCamera();
        Vec3 camPos = camera.getPosition();

        poseStack.pushPose();
        // Shifting by the negated camera position lets vertices use world block coordinates
        // directly; e.g. block (10,64,5) seen from camera (9.5,65,5) lands at (0.5,-1,0).
        poseStack.translate(-camPos.x, -camPos.y, -camPos.z);

        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        // With the depth test off, brackets show through blocks; with depth writes off, they do
        // not hide geometry drawn later.
        RenderSystem.disableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.setShader(GameRenderer::getPositionColorShader);

        Tesselator tesselator = Tesselator.getInstance();
        // POSITION_COLOR quads match the position-color shader set above; each box adds 24
        // vertices, so each target in range adds 8 × 3 × 24 = 576.
        BufferBuilder buffer = tesselator.begin(VertexFormat.Mode.QUADS,
                DefaultVertexFormat.POSITION_COLOR);
        Matrix4f pose = poseStack.last().pose();

        final float L = 0.35f;    // 角线长度
        final float THICK = 0.02f; // 线粗细（半宽）
        // Corners sit at -0.01 and 1.01 in block-local space, just outside the block faces.
        final float inflate = 0.01f; // 方块外扩
        final float min = -inflate;
        final float max = 1.0f + inflate;

        for (BlockPos pos : cachedTargets) {
            // Distance is measured from the block centre; targets more than 128 blocks away add no
            // vertices.
            if (!pos.closerToCenterThan(camPos, 128.0)) continue;

            float px = pos.getX(), py = pos.getY(), pz = pos.getZ();

            // 8 个角，每个角 3 条沿轴线段
            drawCorner(buffer, pose, px, py, pz, min, min, min,  L, L, L, THICK);
            // Leg signs point back toward the block: at the max-x corner, lx is -L, so the x leg
            // runs from 1.01 to 0.66.
            drawCorner(buffer, pose, px, py, pz, max, min, min, -L, L, L, THICK);
            drawCorner(buffer, pose, px, py, pz, min, min, max,  L, L,-L, THICK);
            drawCorner(buffer, pose, px, py, pz, max, min, max, -L, L,-L, THICK);
            drawCorner(buffer, pose, px, py, pz, min, max, min,  L,-L, L, THICK);
            drawCorner(buffer, pose, px, py, pz, max, max, min, -L,-L, L, THICK);
            drawCorner(buffer, pose, px, py, pz, min, max, max,  L,-L,-L, THICK);
            drawCorner(buffer, pose, px, py, pz, max, max, max, -L,-L,-L, THICK);
        }

        // The list is non-empty but every target may be out of range, leaving no vertices: build
        // gives null then, and nothing is drawn.
        MeshData mesh = buffer.build();
        if (mesh != null) BufferUploader.drawWithShader(mesh);

        // Render state is restored in reverse order of setup, and the pose pop matches the earlier
        // push.
        RenderSystem.depthMask(true);
        RenderSystem.enableDepthTest();
        RenderSystem.disableBlend();
        poseStack.popPose();
    }

    /** 从角点沿 X、Y、Z 三个轴向各画一条线段（方向由 lx/ly/lz 的符号决定） */
    private static void drawCorner(BufferBuilder buffer, Matrix4f pose,
                                   float bx, float by, float bz,
                                   float cx, float cy, float cz,
                                   float lx, float ly, float lz, float r) {
        // Corner in world space equals block origin plus local offset; each of the three calls
        // extends along exactly one axis.
        float sx = bx + cx, sy = by + cy, sz = bz + cz;
        drawBox(buffer, pose, sx, sy, sz, sx + lx, sy, sz, r);
        drawBox(buffer, pose, sx, sy, sz, sx, sy + ly, sz, r);
        drawBox(buffer, pose, sx, sy, sz, sx, sy, sz + lz, r);
    }

    /** 将 (x1,y1,z1)-(x2,y2,z2) 的线段画成带粗细的长方体（用 6 个 quad） */
    private static void drawBox(BufferBuilder buffer, Matrix4f pose,
                                float x1, float y1, float z1,
                                float x2, float y2, float z2, float r) {
        // Padding every side by r turns a zero-width segment into a box 2r thick; e.g. a leg from
        // x 9.99 to 10.34 with r 0.02 spans 9.97 to 10.36 in x and 0.04 in y and z.
        float minX = Math.min(x1, x2) - r, maxX = Math.max(x1, x2) + r;
        float minY = Math.min(y1, y2) - r, maxY = Math.max(y1, y2) + r;
        float minZ = Math.min(z1, z2) - r, maxZ = Math.max(z1, z2) + r;

        // Red with alpha 200 of 255, mixed by the default blend function enabled earlier.
        int R = 255, G = 40, B = 40, A = 200;

        // 底面
        vertex(buffer, pose, minX, minY, minZ, R, G, B, A);
        vertex(buffer, pose, maxX, minY, minZ, R, G, B, A);
        vertex(buffer, pose, maxX, minY, maxZ, R, G, B, A);
        vertex(buffer, pose, minX, minY, maxZ, R, G, B, A);
        // 顶面
        vertex(buffer, pose, minX, maxY, maxZ, R, G, B, A);
        vertex(buffer, pose, maxX, maxY, maxZ, R, G, B, A);
        vertex(buffer, pose, maxX, maxY, minZ, R, G, B, A);
        vertex(buffer, pose, minX, maxY, minZ, R, G, B, A);
        // 四个侧面
        vertex(buffer, pose, minX, maxY, minZ, R, G, B, A);
        vertex(buffer, pose, maxX, maxY, minZ, R, G, B, A);
        vertex(buffer, pose, maxX, minY, minZ, R, G, B, A);
        vertex(buffer, pose, minX, minY, minZ, R, G, B, A);

        vertex(buffer, pose, minX, minY, maxZ, R, G, B, A);
        vertex(buffer, pose, maxX, minY, maxZ, R, G, B, A);
        vertex(buffer, pose, maxX, maxY, maxZ, R, G, B, A);
        vertex(buffer, pose, minX, maxY, maxZ, R, G, B, A);

        vertex(buffer, pose, minX, minY, maxZ, R, G, B, A);
        vertex(buffer, pose, minX, maxY, maxZ, R, G, B, A);
        vertex(buffer, pose, minX, maxY, minZ, R, G, B, A);
        vertex(buffer, pose, minX, minY, minZ, R, G, B, A);

        vertex(buffer, pose, maxX, minY, minZ, R, G, B, A);
        vertex(buffer, pose, maxX, maxY, minZ, R, G, B, A);
        vertex(buffer, pose, maxX, maxY, maxZ, R, G, B, A);
        vertex(buffer, pose, maxX, minY, maxZ, R, G, B, A);
    }

    private static void vertex(BufferBuilder buffer, Matrix4f pose,
                               float x, float y, float z,
                               int r, int g, int b, int a) {
        // Each vertex is transformed by the camera-shifted pose matrix as it is stored.
        buffer.addVertex(pose, x, y, z).setColor(r, g, b, a);
    }
}
