/*
 * Draws a centred modal popup: a full-screen dimming overlay, a panel with a one-pixel border, a
 * centred title and a divider line. After that it hands off to the subclass's renderInner for the
 * content. The constructor places the panel in the middle of the screen from the screen size, and
 * subclasses may change the background and title colours. isMouseOver accepts every position, so
 * the popup treats the whole screen as its own area.
 */
package com.cysaza.pattern_archive.client.screen.widget;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.NotNull;

/**
 * 弹出层组件的抽象基类。
 * 封装了通用的窗口绘制逻辑（半透明背景、边框、标题栏），供子类复用。
 */
public abstract class AbstractPopupWidget extends AbstractWidget {

    protected final int screenWidth;
    protected final int screenHeight;
    public final Runnable onClose;

    public AbstractPopupWidget(int screenWidth, int screenHeight, int width, int height, Component title, Runnable onClose) {
        // Centring example: a 400-wide screen and a 200-wide popup give x = 100; integer division
        // rounds any odd leftover pixel down.
        super((screenWidth - width) / 2, (screenHeight - height) / 2, width, height, title);
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
        this.onClose = onClose;
    }

    @Override
    public void renderWidget(@NotNull GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        g.pose().pushPose();
        // Moves everything drawn until popPose 300 units forward in depth, so the overlay and
        // panel sit in front of content drawn at lower depth.
        g.pose().translate(0, 0, 300);
        // Dims the entire screen, not just the panel area.
        g.fill(0, 0, screenWidth, screenHeight, UITheme.OVERLAY_BACKGROUND);
        int px = getX(), py = getY();
        g.fill(px, py, px + width, py + height, getBackgroundColor());
        // Four one-pixel strips, top, bottom, left and right, form the border inside the panel
        // bounds.
        g.fill(px, py, px + width, py + 1, UITheme.BORDER_NORMAL);
        g.fill(px, py + height - 1, px + width, py + height, UITheme.BORDER_NORMAL);
        g.fill(px, py, px + 1, py + height, UITheme.BORDER_NORMAL);
        g.fill(px + width - 1, py, px + width, py + height, UITheme.BORDER_NORMAL);
        g.drawCenteredString(Minecraft.getInstance().font, this.getMessage(), px + width / 2, py + 8, getTitleColor());
        g.fill(px + 6, py + 22, px + width - 6, py + 23, UITheme.BORDER_NORMAL);
        // Called before popPose, so the subclass content gets the same depth offset as the frame.
        renderInner(g, mouseX, mouseY, partialTick);
        g.pose().popPose();
    }

    /**
     * 绘制标题栏下方的内部内容，由子类实现。
     * 坐标系基于 getX()/getY()。
     */
    protected abstract void renderInner(GuiGraphics g, int mouseX, int mouseY, float partialTick);

    // ==================== 样式常量 ====================

    /** 弹层背景色（默认深色，子类可覆写） */
    protected int getBackgroundColor() { return UITheme.POPUP_BG_DARK; }
    /** 标题文字颜色 */
    protected int getTitleColor() { return UITheme.TEXT_TITLE; }

    @Override
    protected void updateWidgetNarration(@NotNull net.minecraft.client.gui.narration.NarrationElementOutput output) {} // 不需要无障碍阅读

    @Override
    public boolean isMouseOver(double pMouseX, double pMouseY) {
        // Reports the mouse as over the popup at any position, not only inside its bounds.
        return true;
    }
}
