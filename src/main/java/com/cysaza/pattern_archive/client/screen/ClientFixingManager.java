/*
 * Client-side state for a recipe-lookup "fixing" mode, kept in static fields and driven by
 * NeoForge client events. startFixing records the target block position, server index and focused
 * output, opens the JEI recipe for that output, and arms a short grace period. Each client tick,
 * once the grace period has run out, the mode ends if no screen is open or the open screen's class
 * name does not look like a JEI or EMI recipe screen. While the mode is active and such a screen
 * is showing, onRenderGui draws a banner along the top edge naming the target. isBatchMode picks
 * the banner wording, and waitingForNextBatch pauses the exit checks.
 */
package com.cysaza.pattern_archive.client.screen;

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
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;

@EventBusSubscriber(modid = "pattern_archive", value = Dist.CLIENT)
public class ClientFixingManager {
    public static String pendingTraceRouteKey = null;

    private static boolean isFixingMode = false;
    private static BlockPos fixingReceptaclePos = null;
    private static int fixingServerIndex = -1;
    /**
     * Ticks left before onClientTick starts checking the open screen. startFixing sets it to 10,
     * and onClientTick lowers it by one per tick.
     */
    private static int fixingStartTickBuffer = 0;

    // =========================================================
    // [批量接龙与虫洞追踪扩展]
    // =========================================================
    public static boolean isBatchMode = false;
    /**
     * While true, onClientTick returns before any check, so the mode survives even with no screen
     * open. startFixing and abortFixing both clear it.
     */
    public static boolean waitingForNextBatch = false;

    // 记录被点中的确切物品（用于顶部提示条渲染）
    private static ItemStack fixingTargetOutput = ItemStack.EMPTY;
    private static GenericStack fixingTargetGeneric = null;

    public static void startFixing(BlockPos pos, int serverIndex, ItemStack outputToFocus, GenericStack genericFocus, boolean batch) {
        isFixingMode = true;
        fixingReceptaclePos = pos;
        fixingServerIndex = serverIndex;
        // Without this delay, the first tick could still see the old screen, or no screen, before
        // the recipe view appears, and the mode would end at once.
        fixingStartTickBuffer = 10;
        isBatchMode = batch;
        waitingForNextBatch = false;
        fixingTargetOutput = outputToFocus;
        fixingTargetGeneric = genericFocus;

        // The recipe lookup always uses the ItemStack, even when a GenericStack focus is also
        // given.
        JEIIntegrationHelper.showJeiRecipe(outputToFocus);
    }

    /**
     * fixingStartTickBuffer is left as it is, because startFixing sets it again before the mode
     * can next be active.
     */
    public static void abortFixing() {
        isFixingMode = false;
        fixingReceptaclePos = null;
        fixingServerIndex = -1;
        isBatchMode = false;
        waitingForNextBatch = false;
        fixingTargetOutput = ItemStack.EMPTY;
        fixingTargetGeneric = null;
    }

    public static boolean isFixingMode() { return isFixingMode; }

    public static void setFixingMode(boolean mode) { isFixingMode = mode; }

    public static BlockPos getFixingPos() { return fixingReceptaclePos; }
    public static int getFixingIndex() { return fixingServerIndex; }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        if (waitingForNextBatch) return; // 冰封期间挂起退出逻辑，静静等待下一波追踪扑来

        if (!isFixingMode) return;

        // During the grace period both exit checks are skipped.
        if (fixingStartTickBuffer > 0) {
            fixingStartTickBuffer--;
            return;
        }

        Screen currentScreen = Minecraft.getInstance().screen;

        if (currentScreen == null) {
            abortFixing();
            PatternArchive.LOGGER.info("[样板急救站] 退出了界面，急救模式已自动解除。");
        } else {
            String screenName = currentScreen.getClass().getName();
            // The match is a substring test on the fully qualified class name, so any class whose
            // package or name contains "jei" or "emi" keeps the mode alive.
            if (!screenName.contains("RecipesGui") && !screenName.contains("jei") && !screenName.contains("emi")) {
                abortFixing();
                PatternArchive.LOGGER.info("[样板急救站] 切换了不相关的 UI 界面，急救模式已自动解除。");
            }
        }
    }

    @SubscribeEvent
    public static void onRenderGui(RenderGuiEvent.Post event) {
        if (!isFixingMode) return;
        // The banner needs either a non-empty item or a generic key to show.
        if ((fixingTargetOutput == null || fixingTargetOutput.isEmpty()) && fixingTargetGeneric == null) return;

        Minecraft mc = Minecraft.getInstance();
        if (mc.screen != null) {
            String screenName = mc.screen.getClass().getName();
            // This is the same name test as onClientTick, so the banner appears only on screens
            // that would not end the mode.
            if (screenName.contains("RecipesGui") || screenName.contains("jei") || screenName.contains("emi")) {
                GuiGraphics g = event.getGuiGraphics();
                int width = mc.getWindow().getGuiScaledWidth();

                String text = isBatchMode ? Component.translatable("gui.pattern_archive.fixing.batch").getString() : Component.translatable("gui.pattern_archive.fixing.single").getString();
                String name = fixingTargetGeneric != null ? fixingTargetGeneric.what().getDisplayName().getString() : fixingTargetOutput.getHoverName().getString();
                int textW = mc.font.width(text + name);

                // The 24 covers the icon plus its gap, so icon and text are centred as one block.
                // For example, width 480 and textW 120 give x = (480 - 120 - 24) / 2 = 168.
                int x = (width - textW - 24) / 2;
                int y = 5;

                g.pose().pushPose();
                // Moving the pose forward on the z axis draws the banner in front of the recipe
                // screen's contents.
                g.pose().translate(0, 0, 500);
                g.fill(x - 5, y - 5, x + textW + 28, y + 24, 0xDD000000);

                // The generic key takes priority over the item, matching the choice of name above.
                if (fixingTargetGeneric != null) {
                    AEKeyRendering.drawInGui(mc, g, x, y, fixingTargetGeneric.what());
                } else {
                    g.renderItem(fixingTargetOutput, x, y);
                }

                g.drawString(mc.font, text + name, x + 22, y - 1, 0xFFFFAA, true);
                g.drawString(mc.font, Component.translatable("gui.pattern_archive.fixing.hint").getString(), x + 22, y + 11, 0xAAAAAA, false);

                g.pose().popPose();
            }
        }
    }

}
