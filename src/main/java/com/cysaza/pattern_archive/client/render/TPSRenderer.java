/*
 * A client-only overlay that shows the integrated server's TPS and average tick time in the
 * top-left corner during single-player. The tick handler refreshes two static values every fifth
 * client tick from the server's tick-time buffer. The render handler formats and colours those
 * cached values each frame, so the text can lag by up to five ticks. Without an integrated server
 * nothing is drawn and the cached values stay as they were.
 */
package com.cysaza.pattern_archive.client.render;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.server.IntegratedServer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;

@EventBusSubscriber(modid = "pattern_archive", value = Dist.CLIENT)
public class TPSRenderer {

    // 客户端缓存的数据
    private static double displayTPS = 20.0;
    /**
     * Both values keep their last computed numbers, starting at 20.0 and 0.0, whenever no
     * integrated server is present.
     */
    private static double displayMSPT = 0.0;

    // 刷新间隔计数器 (每 5 tick 更新一次文字，避免数字跳动太快看不清)
    private static int tickCounter = 0;

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        tickCounter++;
        if (tickCounter < 5) return; // 每5 tick更新一次数据
        tickCounter = 0;

        Minecraft mc = Minecraft.getInstance();
        // 仅在单人游戏模式下获取
        IntegratedServer server = mc.getSingleplayerServer();

        if (server != null) {
            // 获取 tickTimes 缓冲区 (纳秒)
            long[] times = server.getTickTimesNanos();
            long sum = 0;
            for (long t : times) sum += t;

            // 计算平均耗时 (ms)
            double avgMspt = (sum / (double) times.length) * 1.0E-6D;
            // For example, an average of 25,000,000 ns becomes 25.0 ms.
            displayMSPT = avgMspt;

            // 计算 TPS: 上限限制为 20.0
            // 公式: 1000 / MSPT
            double calculatedTps = 1000.0 / Math.max(avgMspt, 1.0E-6D);
            // The max above avoids dividing by zero when every tick time is 0. For example, 25 ms
            // gives 1000/25 = 40, capped to 20.0, while 62.5 ms gives 16.0.
            displayTPS = Math.min(20.0, calculatedTps);
        }
    }

    @SubscribeEvent
    public static void onRenderGui(RenderGuiEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();

        // 界面被隐藏 或 不在单机游戏时不显示 (多人游戏无法获取准确的TPS)
        if (mc.options.hideGui || mc.getSingleplayerServer() == null) {
            return;
        }

        GuiGraphics guiGraphics = event.getGuiGraphics();
        // Locale.ROOT keeps the decimal point as a dot whatever the system locale.
        String tpsText = String.format(Locale.ROOT, "TPS: %.1f (%.1f ms)", displayTPS, displayMSPT);

        // 颜色逻辑：正常(绿) -> 卡顿(黄) -> 严重卡顿(红)
        int color = 0xFF00FF00; // Green
        // The checks run in order, so the red test overrides yellow: 16.0 ends yellow, 11.5 ends
        // red, and exactly 18.0 stays green.
        if (displayTPS < 18.0) color = 0xFFFFFF00; // Yellow
        if (displayTPS < 12.0) color = 0xFFFF5555; // Red

        // 渲染在左上角 (5, 5)，带阴影
        guiGraphics.drawString(mc.font, tpsText, 5, 5, color, true);
    }
}
