// Stand-in for Minecraft's GuiGraphics (host, not rebuilt): draws nothing, but records each text it is asked to draw, where (after the pose) and in what colour.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;
import org.slf4j.Logger;

public class GuiGraphics {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final Set<ResourceLocation> CHECKED_TEXTURES = ConcurrentHashMap.newKeySet();

    private final PoseStack pose = new PoseStack();
    private final List<DrawnText> drawnText = new ArrayList<>();

    /** One text drawn, at its place on screen. */
    public record DrawnText(String text, int x, int y, int color) {}

    /** Host side: everything drawn as text so far, in drawing order. */
    public List<DrawnText> drawnText() {
        return drawnText;
    }

    public PoseStack pose() {
        return pose;
    }

    public int drawString(Font font, @Nullable String text, int x, int y, int color, boolean dropShadow) {
        if (text == null) {
            return 0;
        }
        Vector3f at = pose.last().pose().transformPosition(x, y, 0, new Vector3f());
        drawnText.add(new DrawnText(text, Math.round(at.x), Math.round(at.y), color));
        return x + font.width(text) + (dropShadow ? 1 : 0);
    }

    public int drawString(Font font, Component text, int x, int y, int color, boolean dropShadow) {
        return drawString(font, text.getString(), x, y, color, dropShadow);
    }

    public void drawCenteredString(Font font, String text, int x, int y, int color) {
        drawString(font, text, x - font.width(text) / 2, y, color, true);
    }

    public void drawCenteredString(Font font, Component text, int x, int y, int color) {
        drawCenteredString(font, text.getString(), x, y, color);
    }

    public void renderTooltip(Font font, Component text, int mouseX, int mouseY) {
        renderComponentTooltip(font, List.of(text), mouseX, mouseY);
    }

    public void renderTooltip(Font font, List<Component> lines, Optional<?> image, int mouseX, int mouseY) {
        renderComponentTooltip(font, lines, mouseX, mouseY);
    }

    /** Only the item's name is shown, the first line of its tooltip in the game. */
    public void renderTooltip(Font font, ItemStack stack, int mouseX, int mouseY) {
        renderComponentTooltip(font, List.of(stack.getHoverName()), mouseX, mouseY);
    }

    /** Lines go right of and above the mouse, 10 px apart, as the game places them when there is room. */
    public void renderComponentTooltip(Font font, List<Component> lines, int mouseX, int mouseY) {
        for (int i = 0; i < lines.size(); i++) {
            // The game leaves 2 px more below the first of several lines; here every line is 10 px
            // after the one before.
            drawString(font, lines.get(i).getString(), mouseX + 12, mouseY - 12 + i * 10, 0xFFFFFF, true);
        }
    }

    public void fill(int minX, int minY, int maxX, int maxY, int color) {}

    public void fillGradient(int x1, int y1, int x2, int y2, int z, int colorFrom, int colorTo) {}

    /** Draws nothing; a texture missing from the resources is logged once, as the game's texture manager does. */
    public void blit(ResourceLocation atlasLocation, int x, int y, int uOffset, int vOffset, int uWidth, int vHeight) {
        String path = "assets/" + atlasLocation.getNamespace() + "/" + atlasLocation.getPath();
        if (CHECKED_TEXTURES.add(atlasLocation) && Thread.currentThread().getContextClassLoader().getResource(path) == null) {
            LOGGER.warn("Failed to load texture: {}", atlasLocation);
        }
    }

    public void renderItem(ItemStack stack, int x, int y) {}

    public void renderFakeItem(ItemStack stack, int x, int y) {}
}
