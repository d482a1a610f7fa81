/*
 * Client screen for the exporter with three layers: a main panel (export button and local/server
 * mode toggles), a naming popup, and an overwrite-confirmation popup. `updatePopupVisibility`
 * shows exactly one layer's widgets, based on `isPopupOpen` and `isOverwritePopupOpen`. Confirming
 * the name sends an `ExportRequestPacket` with overwrite off and caches its arguments.
 * `showOverwritePrompt` then opens the danger popup, whose overwrite button resends the cached
 * arguments with overwrite on. After each send the export button is disabled for a 30-tick
 * cooldown, and `containerTick` counts it down.
 */
package com.cysaza.pattern_archive.gui.exporter;

import com.cysaza.pattern_archive.config.PatternArchiveConfig;
import com.cysaza.pattern_archive.gui.widget.FlatTextButton;
import com.cysaza.pattern_archive.network.ModNetwork;
import com.cysaza.pattern_archive.network.packet.exporter.ExportRequestPacket;
import com.cysaza.pattern_archive.util.PopupRenderHelper;

import java.text.SimpleDateFormat;
import java.util.Date;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Checkbox;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;

/**
 * 花纹导出器交互界面 (Client UI)
 * <p>
 * 负责渲染导出操作面板、模式切换以及文件重名覆盖提示弹窗。
 */
public class PatternExporterScreen extends AbstractContainerScreen<PatternExporterMenu> {

    // ================= 核心资源与状态变量 =================

    /**
     * 界面底板纹理 (176x166)
     */
    private static final ResourceLocation TEXTURE =
            new ResourceLocation("pattern_archive", "textures/gui/background_176x166.png");

    /**
     * Disabled while an export is in flight. It is enabled again when the cooldown expires or when
     * the overwrite prompt is cancelled.
     */
    private Button exportButton;  // 唤起导出流程的主入口按钮

    // ================= 导出弹窗组件群 =================
    private boolean isPopupOpen = false; // 导出信息录入弹窗的显示状态
    private EditBox nameInputBox; // 花纹命名输入栏
    /**
     * Null for players below permission level 2; every use checks for null first.
     */
    private Checkbox publicCheckbox; // 仅限 OP 可见的公共发布按钮

    private FlatTextButton confirmButton;
    private FlatTextButton cancelButton;

    // ================= 导出模式状态与交替切换 =================
    private boolean saveToServerMode = false; // 当前保存存取模式 (false:本地, true:服务端)
    private Button localModeBtn;
    private Button serverModeBtn;

    // ================= 防御性拦截与冲突覆写弹窗 =================
    private boolean isOverwritePopupOpen = false; // 文件重名覆盖确认弹窗的渲染状态
    private FlatTextButton overwriteButton;
    private FlatTextButton cancelOverwriteButton;
    /**
     * Shown in the danger popup and shortened with "..." when wider than the popup.
     */
    private String conflictingFileName = ""; // 引发重名冲突的文件标识符

    // 存放最后一次导出意图的参数缓存，供用户在覆写警告中点击确认时重放使用
    private String lastCustomName = ""; // 缓存上一次有效的待导出样本名称
    private boolean lastSaveToServer = false; // 缓存上一次指定的服务器存取开关
    private boolean lastSaveAsPublic = false; // 缓存上一次制定的公共区域访问权限

    // 发起导出后导出按钮的冷却计时
    private int cooldownTicks = -1; // -1 表示当前未处于冷却中

    public PatternExporterScreen(PatternExporterMenu menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title);
        this.imageWidth = 176;
        this.imageHeight = 166;
    }

    /**
     * 供外部组件 (通常由 Network Packet) 唤起覆盖写警告框 (Overwrite Prompt)
     */
    public void showOverwritePrompt(String conflictingFileName) {
        // The naming popup is closed and the cooldown is cancelled, so `containerTick` will not
        // re-enable the export button. It stays inactive until the player either cancels here or
        // overwrites and the next cooldown expires.
        this.isPopupOpen = false;
        this.isOverwritePopupOpen = true;
        this.conflictingFileName = conflictingFileName;
        this.cooldownTicks = -1;
        this.exportButton.setMessage(Component.translatable("gui.pattern_archive.exporter.btn.export"));
        this.updatePopupVisibility();
    }

    // ================== UI 初始化与元素排版 ==================
    @Override
    protected void init() {
        super.init();

        int btnWidth = 140;
        int btnHeight = 20;
        int spacing = 5;
        // All three main buttons are 140 wide and centred on the 176-wide panel, so each starts at
        // leftPos + 88 - 70 = leftPos + 18.
        int blockCenterX = this.leftPos + (this.imageWidth / 2);
        int currentY = this.topPos + 35;

        // 1. 发起导出意图请求的主请求触点
        this.exportButton = this.addRenderableWidget(Button.builder(Component.translatable("gui.pattern_archive.exporter.btn.export"), button -> {
            this.isPopupOpen = true;
            this.updatePopupVisibility();
        }).bounds(blockCenterX - btnWidth / 2, currentY, btnWidth, btnHeight).build());
        currentY += btnHeight + spacing;

        // 2. 服务端配置不允许上传时强制使用本地模式
        boolean serverAllowed = (Boolean) PatternArchiveConfig.SERVER.allowServerUpload.get();
        // This is forced before the mode buttons are built, because `getModeText` reads the mode
        // when each label is created. `init` runs again on resize and keeps the fields, so a
        // server mode chosen earlier is also cleared here.
        if (!serverAllowed) {
            this.saveToServerMode = false;
        }

        // 3. 本地保存模式选项
        this.localModeBtn = this.addRenderableWidget(Button.builder(this.getModeText(false), button -> {
            this.saveToServerMode = false;
            this.updateModeButtonsText();
        }).bounds(blockCenterX - btnWidth / 2, currentY, btnWidth, btnHeight).build());
        currentY += btnHeight + spacing;

        // 4. 服务器保存模式选项
        this.serverModeBtn = this.addRenderableWidget(Button.builder(this.getModeText(true), button -> {
            this.saveToServerMode = true;
            this.updateModeButtonsText();
        }).bounds(blockCenterX - btnWidth / 2, currentY, btnWidth, btnHeight).build());

        if (!serverAllowed) {
            this.serverModeBtn.active = false;
        }

        // ================== 导出弹窗图层组装渲染 ==================
        int popupWidth = 140;
        // (176 - 140) / 2 = 18, so the popup sits 18 pixels in from the panel's left edge. These
        // coordinates must match the ones `render` uses to draw the popup frame.
        int popupX = this.leftPos + (this.imageWidth - popupWidth) / 2;
        int popupY = this.topPos + 25;
        boolean isOp = this.minecraft.player != null && this.minecraft.player.hasPermissions(2);
        // The checkbox row occupies y+63 to y+83 for OPs, so the confirm and cancel buttons move
        // down from 65 to 85. The popup height in `render` grows from 95 to 115 to match.
        int btnYOffset = isOp ? 85 : 65;

        this.nameInputBox = new EditBox(this.font, popupX + 15, popupY + 38, 110, 20, Component.literal(""));
        this.nameInputBox.setMaxLength(30);
        this.addRenderableWidget(this.nameInputBox);

        if (isOp) {
            this.publicCheckbox = new Checkbox(popupX + 15, popupY + 63, 110, 20,
                    Component.translatable("gui.pattern_archive.exporter.checkbox.public_op"), false, true);
            this.addRenderableWidget(this.publicCheckbox);
        } else {
            this.publicCheckbox = null;
        }

        // 导出提交按钮
        this.confirmButton = this.addRenderableWidget(new FlatTextButton(
                popupX + 20, popupY + btnYOffset,
                45, 20,
                Component.translatable("gui.pattern_archive.btn.confirm"),
                button -> {
                    // A blank name becomes "PatternArchive_" plus the current date. Otherwise the
                    // characters \ / : * ? " < > | are replaced with underscores; for example
                    // "a/b:c" becomes "a_b_c".
                    String customName = this.nameInputBox.getValue().trim();
                    if (customName.isEmpty()) {
                        customName = "PatternArchive_" + new SimpleDateFormat("yyyy-MM-dd").format(new Date());
                    } else {
                        customName = customName.replaceAll("[\\\\/:*?\"<>|]", "_");
                    }

                    boolean saveAsPublic = this.publicCheckbox != null && this.publicCheckbox.selected();
                    BlockPos pos = this.menu.pos;
                    // Publishing publicly always saves to the server. For example, an OP in local
                    // mode who ticks the checkbox still sends saveToServer = true.
                    boolean saveToServer = saveAsPublic || this.saveToServerMode;

                    // These values are cached so the overwrite button can replay exactly this
                    // request with only the overwrite flag flipped.
                    this.lastCustomName = customName;
                    this.lastSaveToServer = saveToServer;
                    this.lastSaveAsPublic = saveAsPublic;

                    // The last argument (overwrite) is false, so an existing file with the same
                    // name is not replaced and can instead lead to `showOverwritePrompt`.
                    ModNetwork.CHANNEL.sendToServer(new ExportRequestPacket(pos, saveToServer, customName, saveAsPublic, false));

                    this.isPopupOpen = false;
                    this.updatePopupVisibility();

                    this.exportButton.active = false;
                    this.exportButton.setMessage(Component.translatable("gui.pattern_archive.exporter.btn.exporting"));
                    // 30 client ticks, about 1.5 seconds at 20 ticks per second, before
                    // `containerTick` re-enables the export button.
                    this.cooldownTicks = 30;
                },
                0xAAAAAA,
                0x55FF55
        ));

        // 取消按钮
        this.cancelButton = this.addRenderableWidget(new FlatTextButton(
                popupX + 75, popupY + btnYOffset,
                45, 20,
                Component.translatable("gui.pattern_archive.btn.cancel"),
                button -> {
                    this.isPopupOpen = false;
                    this.updatePopupVisibility();
                }
        ));

        // ================== 防重复覆写图层组装渲染 ==================
        int owPopupWidth = 140;
        int owPopupX = this.leftPos + (this.imageWidth - owPopupWidth) / 2;
        int owPopupY = this.topPos + 35;

        this.overwriteButton = this.addRenderableWidget(new FlatTextButton(
                owPopupX + 20, owPopupY + 45,
                45, 20,
                Component.translatable("gui.pattern_archive.btn.overwrite"),
                button -> {
                    // This resends the cached arguments from the last confirm with overwrite set
                    // to true. The name box is not read again, so edits made after confirming have
                    // no effect.
                    ModNetwork.CHANNEL.sendToServer(new ExportRequestPacket(this.menu.pos, this.lastSaveToServer, this.lastCustomName, this.lastSaveAsPublic, true));
                    this.isOverwritePopupOpen = false;
                    this.updatePopupVisibility();

                    this.exportButton.active = false;
                    this.exportButton.setMessage(Component.translatable("gui.pattern_archive.exporter.btn.exporting"));
                    this.cooldownTicks = 30;
                },
                0xAA5555,
                0xFFFF5555
        ));

        this.cancelOverwriteButton = this.addRenderableWidget(new FlatTextButton(
                owPopupX + 75, owPopupY + 45,
                45, 20,
                Component.translatable("gui.pattern_archive.btn.cancel"),
                button -> {
                    this.isOverwritePopupOpen = false;
                    this.updatePopupVisibility();
                    // This is the one path here that re-enables the export button while the
                    // cooldown counter is -1.
                    this.exportButton.active = true;
                }
        ));

        // 初始状态刷新当前的可见状态
        this.updatePopupVisibility();
    }

    /**
     * 厘清并组装本地存以及网络存模式的可视化说明字串
     */
    private Component getModeText(boolean isServerBtn) {
        if (isServerBtn) {
            // The label is a literal string built from a tick or empty box glyph plus the
            // translated mode name. It must be rebuilt through `updateModeButtonsText` whenever
            // `saveToServerMode` changes.
            return Component.literal((saveToServerMode ? "☑ " : "☐ ") + Component.translatable("gui.pattern_archive.exporter.mode.server").getString());
        } else {
            return Component.literal((!saveToServerMode ? "☑ " : "☐ ") + Component.translatable("gui.pattern_archive.exporter.mode.local").getString());
        }
    }

    /**
     * 按当前模式刷新两个模式按钮的勾选文字
     */
    private void updateModeButtonsText() {
        if (this.localModeBtn != null) this.localModeBtn.setMessage(this.getModeText(false));
        if (this.serverModeBtn != null) this.serverModeBtn.setMessage(this.getModeText(true));
    }

    /**
     * 图层隐藏与响应分发逻辑：控制弹出对话框与核心底座控件的能见穿透性
     */
    private void updatePopupVisibility() {
        // The main controls show only when neither popup is open. Each popup's widgets follow its
        // own flag, and hidden widgets are neither drawn nor clickable.
        boolean mainVisible = !isPopupOpen && !isOverwritePopupOpen;

        this.exportButton.visible = mainVisible;
        if (this.localModeBtn != null) this.localModeBtn.visible = mainVisible;
        if (this.serverModeBtn != null) this.serverModeBtn.visible = mainVisible;

        this.nameInputBox.visible = isPopupOpen;
        this.confirmButton.visible = isPopupOpen;
        this.cancelButton.visible = isPopupOpen;

        if (this.publicCheckbox != null) {
            this.publicCheckbox.visible = isPopupOpen;
        }

        this.overwriteButton.visible = isOverwritePopupOpen;
        this.cancelOverwriteButton.visible = isOverwritePopupOpen;

        // 弹窗打开时将焦点交给输入框
        if (isPopupOpen) {
            // Focus moves to the name box each time the naming popup opens, so typing goes
            // straight into it.
            this.setFocused(this.nameInputBox);
        }
    }

    /**
     * 冷却计时结束后恢复导出按钮
     */
    @Override
    protected void containerTick() {
        super.containerTick();

        if (this.cooldownTicks > 0) {
            this.cooldownTicks--;
            if (this.cooldownTicks == 0) {
                this.exportButton.active = true;
                // The label is reset only when no popup is open. `showOverwritePrompt` resets the
                // label itself.
                if (!this.isOverwritePopupOpen && !this.isPopupOpen) {
                    this.exportButton.setMessage(Component.translatable("gui.pattern_archive.exporter.btn.export"));
                }
                this.cooldownTicks = -1;
            }
        }
    }

    // ================== 在线渲染与动态弹窗装配绘制 ==================
    @Override
    public void render(GuiGraphics guiGraphics, int pMouseX, int pMouseY, float pPartialTick) {
        this.renderBackground(guiGraphics);
        // `super.render` draws every widget once, including the popup widgets, and this happens
        // beneath the popup panel.
        super.render(guiGraphics, pMouseX, pMouseY, pPartialTick);

        if (isPopupOpen) {
            int popupWidth = 140;
            int popupHeight = publicCheckbox != null ? 115 : 95;
            int popupX = this.leftPos + (this.imageWidth - popupWidth) / 2;
            int popupY = this.topPos + 25;

            // The popup widgets are rendered again inside the callback, so they appear on top of
            // the panel drawn by the helper.
            PopupRenderHelper.renderStandardPopup(guiGraphics, this.width, this.height, popupX, popupY, popupWidth, popupHeight, () -> {
                Component tip = Component.translatable("gui.pattern_archive.exporter.input_tip");
                guiGraphics.drawString(this.font, tip, popupX + popupWidth / 2 - this.font.width(tip) / 2, popupY + 10, 0xFFFFFF, false);

                Component subTip = Component.translatable("gui.pattern_archive.exporter.input_subtip");
                guiGraphics.drawString(this.font, subTip, popupX + popupWidth / 2 - this.font.width(subTip) / 2, popupY + 22, 0xAAAAAA, false);

                nameInputBox.render(guiGraphics, pMouseX, pMouseY, pPartialTick);
                if (publicCheckbox != null) {
                    publicCheckbox.render(guiGraphics, pMouseX, pMouseY, pPartialTick);
                }

                confirmButton.render(guiGraphics, pMouseX, pMouseY, pPartialTick);
                cancelButton.render(guiGraphics, pMouseX, pMouseY, pPartialTick);
            });
        }
        else if (isOverwritePopupOpen) {
            int owPopupWidth = 140;
            int owPopupHeight = 75;
            int owPopupX = this.leftPos + (this.imageWidth - owPopupWidth) / 2;
            int owPopupY = this.topPos + 35;

            PopupRenderHelper.renderDangerPopup(guiGraphics, this.width, this.height, owPopupX, owPopupY, owPopupWidth, owPopupHeight, () -> {
                Component titleStr = Component.translatable("gui.pattern_archive.exporter.overwrite_title");
                guiGraphics.drawString(this.font, titleStr, owPopupX + owPopupWidth / 2 - this.font.width(titleStr) / 2, owPopupY + 10, 0xFF5555, false);

                String rawName = conflictingFileName;
                // A name wider than 130 pixels is cut to 115 pixels so that the added "..." still
                // fits inside the 140-wide popup.
                if (this.font.width(rawName) > owPopupWidth - 10) {
                    rawName = this.font.plainSubstrByWidth(rawName, owPopupWidth - 25) + "...";
                }
                guiGraphics.drawString(this.font, rawName, owPopupX + owPopupWidth / 2 - this.font.width(rawName) / 2, owPopupY + 25, 0xFFAA00, false);

                overwriteButton.render(guiGraphics, pMouseX, pMouseY, pPartialTick);
                cancelOverwriteButton.render(guiGraphics, pMouseX, pMouseY, pPartialTick);
            });
        }

        this.renderTooltip(guiGraphics, pMouseX, pMouseY);
    }

    @Override
    protected void renderBg(GuiGraphics guiGraphics, float partialTick, int mouseX, int mouseY) {
        guiGraphics.blit(TEXTURE, this.leftPos, this.topPos, 0, 0, this.imageWidth, this.imageHeight);
    }

    @Override
    protected void renderLabels(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        // The title is drawn darker while a popup covers the panel. Its coordinates are relative
        // to the panel's top-left corner.
        int color = (isPopupOpen || isOverwritePopupOpen) ? 0x202020 : 0x404040;
        guiGraphics.drawString(this.font, Component.translatable("gui.pattern_archive.exporter.title"), 40, 6, color, false);
    }

    /**
     * 输入框获得焦点时拦截背包键，避免输入时关闭界面
     */
    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (this.nameInputBox != null && this.nameInputBox.isFocused() && this.nameInputBox.visible) {
            // The inventory key would normally close a container screen. Consuming it here lets
            // the player type that letter into the name box.
            if (this.minecraft != null && this.minecraft.options.keyInventory.matches(keyCode, scanCode)) {
                return true;
            }
            // 将按键交给输入框处理
            if (this.nameInputBox.keyPressed(keyCode, scanCode, modifiers)) {
                // Keys the name box handles, such as backspace or arrows, stop here. The rest fall
                // through to the default handling, which includes Escape.
                return true;
            }
        }
        // 无关时继续沿原有基底调用链交付
        return super.keyPressed(keyCode, scanCode, modifiers);
    }
}
