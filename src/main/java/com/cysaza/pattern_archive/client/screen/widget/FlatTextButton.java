/*
 * Draws a button as its centred label only, picking the colour from the active and hover state and
 * underlining the label while it is hovered and active. Click handling and narration come from the
 * Button base class.
 */
package com.cysaza.pattern_archive.client.screen.widget;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

/**
 * 纯文本按钮，无背景纹理。
 * 仅渲染文字，hover 时显示下划线和颜色高亮。
 */
public class FlatTextButton extends Button {

    private final int normalColor;
    private final int hoverColor;

    public FlatTextButton(int x, int y, int width, int height, Component message, OnPress onPress) {
        // Default colours are grey normally and pale yellow on hover.
        this(x, y, width, height, message, onPress, 0xAAAAAA, 0xFFFFAA);
    }

    public FlatTextButton(int x, int y, int width, int height, Component message, OnPress onPress, int normalColor, int hoverColor) {
        super(x, y, width, height, message, onPress, DEFAULT_NARRATION);
        this.normalColor = normalColor;
        this.hoverColor = hoverColor;
    }

    @Override
    public void renderWidget(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // Keyboard focus counts as hover, so a focused button also gets the highlight and the
        // underline.
        boolean hovered = this.isHoveredOrFocused();
        int color = !this.active ? 0x555555 :  // 禁用：深灰
                    hovered ? hoverColor : normalColor;

        Minecraft mc = Minecraft.getInstance();
        // Vertical centring assumes 8-pixel-tall text: with height 20, the text starts at y + 6.
        guiGraphics.drawCenteredString(mc.font, this.getMessage(),
            this.getX() + this.width / 2,
            this.getY() + (this.height - 8) / 2,
            color);

        // hover 下划线提示可点击
        if (hovered && this.active) {
            int textWidth = mc.font.width(this.getMessage());
            int lineX = this.getX() + (this.width - textWidth) / 2;
            // The underline sits 10 pixels below the text top, 2 pixels under the 8-pixel glyphs,
            // and spans exactly the label width.
            int lineY = this.getY() + (this.height - 8) / 2 + 10;
            guiGraphics.fill(lineX, lineY, lineX + textWidth, lineY + 1, color);
        }
    }
}
