/*
 * Container screen for exporting patterns. It has a main view with an export button and two
 * toggles that choose local or server storage. The export button opens a name popup, and
 * confirming it sends an ExportRequestPayload with the overwrite flag false, then stores the
 * choices and disables export for a 30-tick cooldown. When showOverwritePrompt is called, a second
 * popup shows the conflicting file name, and its overwrite button resends the stored choices with
 * the flag true. All widgets are created once in init. updatePopupVisibility decides which group
 * is shown, and render draws the active popup over the container.
 */
package com.cysaza.pattern_archive.client.screen;

import com.cysaza.pattern_archive.client.screen.widget.FlatTextButton;
import com.cysaza.pattern_archive.common.config.PatternArchiveConfig;
import com.cysaza.pattern_archive.common.menu.PatternExporterMenu;
import com.cysaza.pattern_archive.network.payload.ExportRequestPayload;
import com.cysaza.pattern_archive.util.PopupRenderHelper;

import java.text.SimpleDateFormat;
import java.util.Date;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Checkbox;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.neoforge.network.PacketDistributor;

public class PatternExporterScreen extends AbstractContainerScreen<PatternExporterMenu> {

    private static final ResourceLocation TEXTURE =
            ResourceLocation.fromNamespaceAndPath("pattern_archive", "textures/gui/background_176x166.png");

    private net.minecraft.client.gui.components.Button exportButton;
    private boolean isPopupOpen = false;
    private EditBox nameInputBox;
    private FlatTextButton confirmButton;
    private FlatTextButton cancelButton;
    private Checkbox publicCheckbox;

    /**
     * Starts as local mode. init forces it back to local when server upload is disabled in the
     * config.
     */
    private boolean saveToServerMode = false;
    private net.minecraft.client.gui.components.Button localModeBtn;
    private net.minecraft.client.gui.components.Button serverModeBtn;

    // ================= 覆盖警告专属缓存 =================
    private boolean isOverwritePopupOpen = false;
    private FlatTextButton overwriteButton;
    private FlatTextButton cancelOverwriteButton;
    /**
     * The last* fields hold the values from the most recent confirm, so the overwrite button can
     * resend the same request without the name popup.
     */
    private String conflictingFileName = "";
    private String lastCustomName = "";
    private boolean lastSaveToServer = false;
    private boolean lastSaveAsPublic = false;

    /**
     * Ticks left before the export button is enabled again. The value -1 means no countdown, so
     * containerTick does nothing.
     */
    private int cooldownTicks = -1;

    public PatternExporterScreen(PatternExporterMenu menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title);
        this.imageWidth = 176;
        this.imageHeight = 166;
    }

    /**
     * Closes the name popup and opens the overwrite popup. Setting the cooldown to -1 stops
     * containerTick from enabling the export button, so it stays inactive until the user
     * overwrites or cancels.
     */
    public void showOverwritePrompt(String conflictingFileName) {
        this.isPopupOpen = false;
        this.isOverwritePopupOpen = true;
        this.conflictingFileName = conflictingFileName;
        this.cooldownTicks = -1;
        this.exportButton.setMessage(Component.translatable("gui.pattern_archive.exporter.btn.export"));
        updatePopupVisibility();
    }

    @Override
    protected void init() {
        super.init();

        int btnWidth = 140;
        int btnHeight = 20;
        int spacing = 5;
        // The three main buttons are 140 wide and centred on the 176-wide background: x = leftPos
        // + 88 - 70. They sit at y offsets 35, 60 and 85.
        int blockCenterX = this.leftPos + this.imageWidth / 2;
        int currentY = this.topPos + 35;

        this.exportButton = this.addRenderableWidget(Button.builder(Component.translatable("gui.pattern_archive.exporter.btn.export"), button -> {
            this.isPopupOpen = true;
            updatePopupVisibility();
        }).bounds(blockCenterX - btnWidth / 2, currentY, btnWidth, btnHeight).build());

        currentY += btnHeight + spacing;

        boolean serverAllowed = PatternArchiveConfig.SERVER.allowServerUpload.get();
        // init runs again whenever the screen is rebuilt, so this reset also clears a server
        // choice made before the config disallowed it.
        if (!serverAllowed) this.saveToServerMode = false;

        this.localModeBtn = this.addRenderableWidget(Button.builder(getModeText(false), b -> {
            saveToServerMode = false;
            updateModeButtonsText();
        }).bounds(blockCenterX - btnWidth / 2, currentY, btnWidth, btnHeight).build());

        currentY += btnHeight + spacing;
        this.serverModeBtn = this.addRenderableWidget(Button.builder(getModeText(true), b -> {
            saveToServerMode = true;
            updateModeButtonsText();
        }).bounds(blockCenterX - btnWidth / 2, currentY, btnWidth, btnHeight).build());
        if (!serverAllowed) this.serverModeBtn.active = false;

        int popupWidth = 140;
        int popupX = this.leftPos + (this.imageWidth - popupWidth) / 2;
        int popupY = this.topPos + 25;

        // Permission level 2 or higher adds the public checkbox, which pushes the popup buttons
        // down from offset 65 to 85 to make room.
        boolean isOp = this.minecraft.player != null && this.minecraft.player.hasPermissions(2);
        int btnYOffset = isOp ? 85 : 65;

        this.nameInputBox = new EditBox(this.font, popupX + 15, popupY + 38, 110, 20, Component.empty());
        this.nameInputBox.setMaxLength(30);
        this.addRenderableWidget(this.nameInputBox);

        if (isOp) {
            this.publicCheckbox = Checkbox.builder(Component.translatable("gui.pattern_archive.exporter.checkbox.public_op"), this.font)
                    .pos(popupX + 15, popupY + 63).selected(false).build();
            this.addRenderableWidget(this.publicCheckbox);
        } else { this.publicCheckbox = null; }

        this.confirmButton = this.addRenderableWidget(new FlatTextButton(popupX + 20, popupY + btnYOffset, 45, 20, Component.translatable("gui.pattern_archive.btn.confirm"), button -> {
            String customName = nameInputBox.getValue().trim();
            if (customName.isEmpty()) {
                // An empty name becomes a date-stamped default, for example "PatternArchive_" plus
                // the date in yyyy-MM-dd form.
                customName = "PatternArchive_" + new SimpleDateFormat("yyyy-MM-dd").format(new Date());
            } else {
                // Each character in \ / : * ? " < > | is replaced with an underscore, so "a/b:c"
                // becomes "a_b_c".
                customName = customName.replaceAll("[\\\\/:*?\"<>|]", "_");
            }

            boolean saveAsPublic = publicCheckbox != null && publicCheckbox.selected();
            net.minecraft.core.BlockPos pos = this.menu.pos;

            // A public export always goes to the server, even when local mode is selected.
            boolean saveToServer = saveAsPublic || saveToServerMode;

            // 将这次操作存入暂存区，以防需要覆盖
            this.lastCustomName = customName;
            this.lastSaveToServer = saveToServer;
            this.lastSaveAsPublic = saveAsPublic;

            // 第一次发送，覆盖标志为 false
            PacketDistributor.sendToServer(new ExportRequestPayload(pos, saveToServer, customName, saveAsPublic, false));

            this.isPopupOpen = false;
            updatePopupVisibility();
            // The button stays disabled and shows the exporting label until the cooldown ends or
            // an overwrite prompt arrives.
            this.exportButton.active = false;
            this.exportButton.setMessage(Component.translatable("gui.pattern_archive.exporter.btn.exporting"));
            this.cooldownTicks = 30;

        }, 0xAAAAAA, 0x55FF55));

        this.cancelButton = this.addRenderableWidget(new FlatTextButton(popupX + 75, popupY + btnYOffset, 45, 20, Component.translatable("gui.pattern_archive.btn.cancel"), button -> {
            this.isPopupOpen = false;
            updatePopupVisibility();
        }));

        // ================= 覆盖确认框绑定 =================
        int owPopupWidth = 140;
        int owPopupX = this.leftPos + (this.imageWidth - owPopupWidth) / 2;
        int owPopupY = this.topPos + 35;

        // Reuses the stored name and destination instead of the text box's current value, so edits
        // made after confirming do not change the resent request.
        this.overwriteButton = this.addRenderableWidget(new FlatTextButton(owPopupX + 20, owPopupY + 45, 45, 20, Component.translatable("gui.pattern_archive.btn.overwrite"), button -> {
            // 第二次发送，使用暂存的原数据，并将覆盖标志置为 true
            PacketDistributor.sendToServer(new ExportRequestPayload(this.menu.pos, lastSaveToServer, lastCustomName, lastSaveAsPublic, true));

            this.isOverwritePopupOpen = false;
            updatePopupVisibility();
            this.exportButton.active = false;
            this.exportButton.setMessage(Component.translatable("gui.pattern_archive.exporter.btn.exporting"));
            this.cooldownTicks = 30;
        }, 0xAA5555, 0xFFFF5555));

        this.cancelOverwriteButton = this.addRenderableWidget(new FlatTextButton(owPopupX + 75, owPopupY + 45, 45, 20, Component.translatable("gui.pattern_archive.btn.cancel"), button -> {
            this.isOverwritePopupOpen = false;
            updatePopupVisibility();
            // Enables the button directly, because showOverwritePrompt set the cooldown to -1 and
            // no countdown is running.
            this.exportButton.active = true;
        }));

        // Called once all widgets exist, so the popup widgets start hidden and only the main view
        // is visible.
        updatePopupVisibility();
    }

    /**
     * The selected mode gets a checked-box prefix and the other an empty box. Both buttons are
     * rebuilt after each change, so exactly one shows as checked.
     */
    private Component getModeText(boolean isServerBtn) {
        if (isServerBtn) {
            String prefix = saveToServerMode ? "☑ " : "☐ ";
            return Component.literal(prefix + Component.translatable("gui.pattern_archive.exporter.mode.server").getString());
        } else {
            String prefix = !saveToServerMode ? "☑ " : "☐ ";
            return Component.literal(prefix + Component.translatable("gui.pattern_archive.exporter.mode.local").getString());
        }
    }

    private void updateModeButtonsText() {
        if (localModeBtn != null) localModeBtn.setMessage(getModeText(false));
        if (serverModeBtn != null) serverModeBtn.setMessage(getModeText(true));
    }

    private void updatePopupVisibility() {
        // The main widgets are hidden while either popup is open, so clicks go only to the popup's
        // controls.
        boolean mainVisible = !isPopupOpen && !isOverwritePopupOpen;

        this.exportButton.visible = mainVisible;
        if (localModeBtn != null) localModeBtn.visible = mainVisible;
        if (serverModeBtn != null) serverModeBtn.visible = mainVisible;

        this.nameInputBox.visible = isPopupOpen;
        this.confirmButton.visible = isPopupOpen;
        this.cancelButton.visible = isPopupOpen;
        if (this.publicCheckbox != null) this.publicCheckbox.visible = isPopupOpen;

        this.overwriteButton.visible = isOverwritePopupOpen;
        this.cancelOverwriteButton.visible = isOverwritePopupOpen;

        // Focusing the text box lets typing go straight into the name field as soon as the popup
        // opens.
        if (isPopupOpen) this.setFocused(this.nameInputBox);
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        if (cooldownTicks > 0) {
            cooldownTicks--;
            if (cooldownTicks == 0) {
                this.exportButton.active = true;
                // If the cooldown ends while a popup is open, the button is enabled but keeps its
                // exporting label until something else resets it.
                if (!isOverwritePopupOpen && !isPopupOpen) {
                    this.exportButton.setMessage(Component.translatable("gui.pattern_archive.exporter.btn.export"));
                }
                this.cooldownTicks = -1;
            }
        }
    }

    @Override
    public void render(GuiGraphics guiGraphics, int pMouseX, int pMouseY, float pPartialTick) {
        this.renderBackground(guiGraphics, pMouseX, pMouseY, pPartialTick);
        super.render(guiGraphics, pMouseX, pMouseY, pPartialTick);

        if (isPopupOpen) {
            int popupWidth = 140;
            // This height matches the button offset chosen in init: 95 without the checkbox, 115
            // with it.
            int popupHeight = publicCheckbox != null ? 115 : 95;
            int popupX = this.leftPos + (this.imageWidth - popupWidth) / 2;
            int popupY = this.topPos + 25;

            PopupRenderHelper.renderStandardPopup(guiGraphics, this.width, this.height, popupX, popupY, popupWidth, popupHeight, () -> {
                Component tip = Component.translatable("gui.pattern_archive.exporter.input_tip");
                guiGraphics.drawString(this.font, tip, popupX + popupWidth / 2 - this.font.width(tip) / 2, popupY + 10, 0xFFFFFF, false);

                Component subTip = Component.translatable("gui.pattern_archive.exporter.input_subtip");
                guiGraphics.drawString(this.font, subTip, popupX + popupWidth / 2 - this.font.width(subTip) / 2, popupY + 22, 0xAAAAAA, false);

                // The popup widgets are drawn again inside the callback, after the popup panel is
                // drawn, so they appear over the panel.
                nameInputBox.render(guiGraphics, pMouseX, pMouseY, pPartialTick);
                if (publicCheckbox != null) publicCheckbox.render(guiGraphics, pMouseX, pMouseY, pPartialTick);

                confirmButton.render(guiGraphics, pMouseX, pMouseY, pPartialTick);
                cancelButton.render(guiGraphics, pMouseX, pMouseY, pPartialTick);
            });
        } else if (isOverwritePopupOpen) {
            int owPopupWidth = 140;
            int owPopupHeight = 75;
            int owPopupX = this.leftPos + (this.imageWidth - owPopupWidth) / 2;
            int owPopupY = this.topPos + 35;

            PopupRenderHelper.renderDangerPopup(guiGraphics, this.width, this.height, owPopupX, owPopupY, owPopupWidth, owPopupHeight, () -> {
                Component titleStr = Component.translatable("gui.pattern_archive.exporter.overwrite_title");
                guiGraphics.drawString(this.font, titleStr, owPopupX + owPopupWidth / 2 - this.font.width(titleStr) / 2, owPopupY + 10, 0xFF5555, false);

                String rawName = this.conflictingFileName;
                // Names wider than 130 pixels are cut to 115 pixels and given "...", which leaves
                // room for the dots within the 140-wide box.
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

    @Override protected void renderBg(GuiGraphics guiGraphics, float partialTick, int mouseX, int mouseY) { guiGraphics.blit(TEXTURE, this.leftPos, this.topPos, 0, 0, this.imageWidth, this.imageHeight); }
    /**
     * The title is drawn darker while a popup is open, to match the dimmed background.
     */
    @Override protected void renderLabels(GuiGraphics guiGraphics, int mouseX, int mouseY) { int color = (isPopupOpen || isOverwritePopupOpen) ? 0x202020 : 0x404040; guiGraphics.drawString(this.font, Component.translatable("gui.pattern_archive.exporter.title"), 40, 6, color, false); }

    /**
     * While the name box has focus, the inventory key is consumed so typing it does not close the
     * screen. Other keys go to the box first and reach the screen only if the box ignores them.
     */
    @Override public boolean keyPressed(int keyCode, int scanCode, int modifiers) { if (nameInputBox != null && nameInputBox.isFocused() && nameInputBox.visible) { if (minecraft != null && minecraft.options.keyInventory.matches(keyCode, scanCode)) return true; if (nameInputBox.keyPressed(keyCode, scanCode, modifiers)) return true; } return super.keyPressed(keyCode, scanCode, modifiers); }
}
