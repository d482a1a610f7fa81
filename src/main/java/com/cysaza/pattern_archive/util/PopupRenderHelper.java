/*
 * Draws modal popups on top of whatever the screen has already rendered. Each method raises the
 * pose stack by 300 on Z and dims the whole screen with a translucent fill. It then fills a
 * one-pixel frame and an inner background, runs the caller's drawing callback inside that same
 * raised pose, and restores the pose.
 */
package com.cysaza.pattern_archive.util;

import net.minecraft.client.gui.GuiGraphics;

public class PopupRenderHelper {

    /**
     * 渲染一个标准的模态弹窗（带半透明遮罩、#C6C6C6 边框和 #3A3A3A 背景）
     */
    public static void renderStandardPopup(GuiGraphics g, int screenWidth, int screenHeight, int x, int y, int width, int height, Runnable content) {
        // The push must stay paired with the pop at the end, or the Z offset leaks into everything
        // drawn later.
        g.pose().pushPose();
        g.pose().translate(0, 0, 300); // 提高 Z 轴，绘制在其他元素之上
        
        // 半透明遮罩
        g.fill(0, 0, screenWidth, screenHeight, 0x80000000); 
        
        // 绘制外边框 #C6C6C6 和内背景 #3A3A3A
        g.fill(x, y, x + width, y + height, 0xFFC6C6C6); 
        // Insetting by 1 on every side leaves a 1-pixel frame: x=10, width=100 gives a frame over
        // 10..110 and a background over 11..109.
        g.fill(x + 1, y + 1, x + width - 1, y + height - 1, 0xFF3A3A3A);
        
        // 执行内部元素的渲染回调
        if (content != null) {
            // The callback runs before popPose, so its draws also sit at the raised Z and are not
            // hidden under the mask.
            content.run();
        }
        
        g.pose().popPose();
    }

    /**
     * 渲染一个带深红色边框的危险警告弹窗
     */
    public static void renderDangerPopup(GuiGraphics g, int screenWidth, int screenHeight, int x, int y, int width, int height, Runnable content) {
        g.pose().pushPose();
        g.pose().translate(0, 0, 300);
        
        // 深色半透明遮罩
        g.fill(0, 0, screenWidth, screenHeight, 0xAA000000);
        
        // 深红色边框和深灰色背景
        g.fill(x, y, x + width, y + height, 0xFF7A2020);
        g.fill(x + 1, y + 1, x + width - 1, y + height - 1, 0xFF3A3A3A);
        
        if (content != null) {
            content.run();
        }
        
        g.pose().popPose();
    }
}
