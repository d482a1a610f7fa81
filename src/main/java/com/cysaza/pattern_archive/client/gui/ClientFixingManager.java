/*
 * Holds the static, shared client state for a fixing mode that focuses one recipe output for a
 * receptacle position and server index. startFixing sets that state and passes the output to
 * JEIIntegrationHelper.showJeiRecipe. The tick handler waits ten end-phase ticks, then ends the
 * mode once the Screen read from the client is null or its class name contains neither RecipesGui
 * nor JEI. While the mode is on and a RecipesGui screen is shown, the render handler draws a
 * centered banner with the target's icon, name and a hint line.
 */
package com.cysaza.pattern_archive.client.gui;

import appeng.api.client.AEKeyRendering;
import appeng.api.stacks.GenericStack;

import com.cysaza.pattern_archive.PatternArchive;
import com.cysaza.pattern_archive.integration.jei.JEIIntegrationHelper;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "pattern_archive", value = Dist.CLIENT)
public class ClientFixingManager {

    /**
     * Written from outside this class; the logout handler below is the only place here that clears
     * it.
     */
    public static String pendingTraceRouteKey = null;

    private static boolean isFixingMode = false;
    private static BlockPos fixingReceptaclePos = null;
    private static int fixingServerIndex = -1;
    /**
     * Counts down end-phase client ticks before the screen check may abort the mode; startFixing
     * sets it to 10.
     */
    private static int fixingStartTickBuffer = 0;
    public static boolean isBatchMode = false;
    /**
     * While true, the tick handler returns before the countdown and the screen check, so the mode
     * survives any screen change until this is cleared.
     */
    public static boolean waitingForNextBatch = false;
    private static ItemStack fixingTargetOutput = ItemStack.f_41583_;
    /**
     * When non-null, it takes precedence over fixingTargetOutput for both the banner's icon and
     * its name.
     */
    private static GenericStack fixingTargetGeneric = null;

    public static void startFixing(BlockPos pos, int serverIndex, ItemStack outputToFocus, GenericStack genericFocus, boolean batch) {
        isFixingMode = true;
        fixingReceptaclePos = pos;
        fixingServerIndex = serverIndex;
        fixingStartTickBuffer = 10;
        isBatchMode = batch;
        waitingForNextBatch = false;

        fixingTargetOutput = outputToFocus;
        fixingTargetGeneric = genericFocus;

        JEIIntegrationHelper.showJeiRecipe(outputToFocus);
    }

    public static void abortFixing() {
        isFixingMode = false;
        fixingReceptaclePos = null;
        fixingServerIndex = -1;
        isBatchMode = false;
        waitingForNextBatch = false;
        fixingTargetOutput = ItemStack.f_41583_;
        fixingTargetGeneric = null;
    }

    public static boolean isFixingMode() { return isFixingMode; }
    /**
     * Flips only the flag; position, index and targets keep their values, unlike abortFixing.
     */
    public static void setFixingMode(boolean mode) { isFixingMode = mode; }
    public static BlockPos getFixingPos() { return fixingReceptaclePos; }
    public static int getFixingIndex() { return fixingServerIndex; }

    // 退出世界时清理当前状态
    @SubscribeEvent
    public static void onClientLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        abortFixing();
        // abortFixing leaves this key untouched, so logout has to clear it separately.
        pendingTraceRouteKey = null;
        PatternArchive.LOGGER.info("[样板急救站] 玩家退出世界，脱机缓存的静态 UI 状态已释放。");
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;

        if (waitingForNextBatch) return;

        if (!isFixingMode) return;

        // With the 10 set by startFixing, ticks one to ten only decrement, and the screen check
        // first runs on the eleventh end-phase tick.
        if (fixingStartTickBuffer > 0) {
            fixingStartTickBuffer--;
            return;
        }

        Screen currentScreen = Minecraft.m_91087_().f_91080_;

        if (currentScreen == null) {
            abortFixing();
            PatternArchive.LOGGER.info("[样板急救站] 退出了界面，急救模式已自动解除。");
        } else {
            // Matching is by substring of the runtime class name, so any screen class whose name
            // contains either text keeps the mode on.
            if (!currentScreen.getClass().getName().contains("RecipesGui") && !currentScreen.getClass().getName().contains("JEI")) {
                abortFixing();
                PatternArchive.LOGGER.info("[样板急救站] 切换了不相关的 UI 界面，急救模式已自动解除。");
            }
        }
    }

    @SubscribeEvent
    public static void onRenderGui(RenderGuiEvent.Post event) {
        if (!isFixingMode) return;

        if ((fixingTargetOutput == null || fixingTargetOutput.m_41619_())
                && fixingTargetGeneric == null) return;

        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91080_ == null) return;

        // Stricter than the tick check: a screen whose class name matches only JEI keeps the mode
        // alive but gets no banner.
        if (!mc.f_91080_.getClass().getName().contains("RecipesGui")) return;

        GuiGraphics g = event.getGuiGraphics();
        int width = event.getWindow().m_85445_();

        String text = Component.m_237115_(isBatchMode ? "gui.pattern_archive.fixing.batch" : "gui.pattern_archive.fixing.single").getString();
        String name = fixingTargetGeneric != null ? fixingTargetGeneric.what().getDisplayName().getString() : fixingTargetOutput.m_41786_().getString();

        int textW = mc.f_91062_.m_92895_(text + name);
        // Centers the text plus a 24-pixel icon area. For example, a width of 400 and a textW of
        // 176 give x = (400 - 176 - 24) / 2 = 100, and the text then starts at x + 22.
        int x = (width - textW - 24) / 2;
        int y = 5;

        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(0.0F, 0.0F, 500.0F);

        g.m_280509_(x - 5, y - 5, x + textW + 28, y + 24, 0xDD000000);

        if (fixingTargetGeneric != null) {
            AEKeyRendering.drawInGui(mc, g, x, y, fixingTargetGeneric.what());
        } else {
            g.m_280480_(fixingTargetOutput, x, y);
        }

        g.m_280056_(mc.f_91062_, text + name, x + 22, y - 1, UITheme.TEXT_WARNING, true);

        String hintText = Component.m_237115_("gui.pattern_archive.fixing.hint").getString();
        g.m_280056_(mc.f_91062_, hintText, x + 22, y + 11, UITheme.TEXT_SUB, false);

        g.m_280168_().m_85849_();
    }
}
