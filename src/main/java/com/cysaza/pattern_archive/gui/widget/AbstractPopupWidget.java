/*
 * Base for modal popups drawn over a screen. The constructor centres the panel. Rendering layers a
 * full-screen dim, a bordered panel, a centred title and a divider, then hands off to the
 * subclass's renderInner. Because mouse-over is always true, the popup claims every click and
 * scroll wherever the cursor is. onClose is stored for subclasses to call.
 */
package com.cysaza.pattern_archive.gui.widget;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

/**
 * 弹出窗口基类：处理居中定位、背景遮罩、标题栏
 */
public abstract class AbstractPopupWidget extends AbstractWidget {

    protected final int screenWidth;
    protected final int screenHeight;
    public final Runnable onClose;

    public AbstractPopupWidget(int screenWidth, int screenHeight,
                                int width, int height,
                                Component title, Runnable onClose) {
        // Centred position: a 400 by 300 screen with a 200 by 240 panel gives x 100, y 30.
        super((screenWidth - width) / 2, (screenHeight - height) / 2,
                width, height, title);
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
        this.onClose = onClose;
    }

    @Override
    public void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.m_280168_().m_85836_();
        // The pose is pushed and moved forward by 300 on z so the popup draws over the screen's
        // other content; the pop at the end keeps this shift out of later drawing.
        graphics.m_280168_().m_252880_(0, 0, 300);

        // 全屏半透明遮罩
        graphics.m_280509_(0, 0, screenWidth, screenHeight, 0xAA000000);

        int px = this.m_252754_();
        int py = this.m_252907_();

        // 面板背景
        graphics.m_280509_(px, py, px + f_93618_, py + f_93619_, getBackgroundColor());

        // 边框
        graphics.m_280509_(px, py, px + f_93618_, py + 1, 0xFF505050);
        graphics.m_280509_(px, py + f_93619_ - 1, px + f_93618_, py + f_93619_, 0xFF505050);
        graphics.m_280509_(px, py, px + 1, py + f_93619_, 0xFF505050);
        graphics.m_280509_(px + f_93618_ - 1, py, px + f_93618_, py + f_93619_, 0xFF505050);

        // 标题
        graphics.m_280653_(Minecraft.m_91087_().f_91062_,
                this.m_6035_(), px + f_93618_ / 2, py + 8, getTitleColor());

        // 分割线
        graphics.m_280509_(px + 6, py + 22, px + f_93618_ - 6, py + 23, 0xFF505050);

        // 内容（子类实现）
        renderInner(graphics, mouseX, mouseY, partialTick);

        graphics.m_280168_().m_85849_();
    }

    protected abstract void renderInner(GuiGraphics graphics, int mouseX, int mouseY, float partialTick);

    /**
     * Subclasses may override the panel fill and title colours.
     */
    protected int getBackgroundColor() {
        return 0xFF2B2B30;
    }

    protected int getTitleColor() {
        return 0xFFFFFF;
    }

    @Override
    public boolean m_5953_(double pMouseX, double pMouseY) {
        // 弹出窗口覆盖整个屏幕，接受所有鼠标输入
        return true;
    }

    @Override
    protected void m_168797_(NarrationElementOutput narrationElementOutput) {
    }
}
