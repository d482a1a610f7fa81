/*
 * Client screen for the exporter block with three states: the main view (export button plus
 * local/server mode toggles), a name-entry popup, and an overwrite popup. The export button opens
 * the name popup. Confirm builds a safe file name, sends an ExportRequestPacket without overwrite,
 * and stores the name and flags it sent. showOverwritePrompt switches to the overwrite popup,
 * whose overwrite button resends that stored request with overwrite set. The two popup flags drive
 * both updatePopupVisibility and the branches in the render method, and cooldownTicks re-enables
 * the export button 30 ticks after a send. Widgets are created in m_7856_, so showOverwritePrompt
 * and updatePopupVisibility must only run after it.
 */
package com.cysaza.pattern_archive.gui;

import com.cysaza.pattern_archive.config.PatternArchiveConfig;
import com.cysaza.pattern_archive.network.ExportRequestPacket;
import com.cysaza.pattern_archive.network.ModNetwork;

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

public class PatternExporterScreen extends AbstractContainerScreen<PatternExporterMenu>{
    
    private static final ResourceLocation TEXTURE = new ResourceLocation("pattern_archive", "textures/gui/background_176x166.png");
    private Button exportButton;
    /**
     * True while the name-entry popup is shown. The code keeps it and isOverwritePopupOpen from
     * both being true at once.
     */
    private boolean isPopupOpen = false;

    // 名称输入弹窗
    private EditBox nameInputBox;
    private Button confirmButton;
    private Button cancelButton;
    private Checkbox publicCheckbox;

    // 存档目标模式
    private boolean saveToServerMode = false;
    private Button localModeBtn;
    private Button serverModeBtn; 

    // 覆盖检测
    private boolean isOverwritePopupOpen = false;
    private Button overwriteButton;
    private Button cancelOverwriteButton;
    /**
     * Name shown in the overwrite popup, shortened at draw time if it is too wide.
     */
    private String conflictingFileName = "";
    /**
     * The last confirmed request (name, server target, public flag), replayed by the overwrite
     * button. These stay at their defaults until confirm has been pressed once.
     */
    private String lastCustomName = "";
    private boolean lastSaveToServer = false;
    private boolean lastSaveAsPublic = false;

    /**
     * A value of -1 means no cooldown is running; a positive value counts down once per tick in
     * m_181908_.
     */
    private int cooldownTicks = -1;

    public PatternExporterScreen(PatternExporterMenu menu, Inventory playerInventory, Component title){
        super(menu, playerInventory, title);
        this.f_97726_ = 176;
        this.f_97727_ = 166;
    }

    /**
     * Resetting cooldownTicks to -1 stops the tick handler from enabling the export button while
     * the prompt is up. The f_93623_ flag set to false at confirm therefore stays false until the
     * cancel-overwrite button or a new cooldown resets it. exportButton is dereferenced here, so
     * m_7856_ must have run first.
     */
    public void showOverwritePrompt(String conflictingFileName){
        this.isPopupOpen = false; // 关闭名称输入弹窗, 打开覆盖询问弹窗
        this.isOverwritePopupOpen = true;
        this.conflictingFileName = conflictingFileName;
        this.cooldownTicks = -1;
        this.exportButton.m_93666_(Component.m_237115_("gui.pattern_archive.exporter.btn.export"));
        updatePopupVisibility();
    }

    @Override
    protected void m_7856_(){
        super.m_7856_();

        int btnWidth = 140;
        int btnHeight = 20;
        int spacing = 5;
        // Horizontal centre of the panel. For example, with f_97735_ = 100 and width 176 it is
        // 188, so each 140-wide button starts at 118.
        int blockCenterX = (this.f_97735_ + this.f_97726_ / 2);
        // Rows advance by 25 (height 20 plus spacing 5): export at +35, local mode at +60, server
        // mode at +85.
        int currentY = this.f_97736_ + 35;

        this.exportButton = this.m_142416_(Button.m_253074_(Component.m_237115_("gui.pattern_archive.exporter.btn.export"), b -> {
            this.isPopupOpen = true;
            updatePopupVisibility();
        }).m_252987_(blockCenterX - btnWidth / 2, currentY, btnWidth, btnHeight).m_253136_());

        currentY += btnHeight + spacing;

        // The config is read once for layout here. updateModeButtonsText reads it again on every
        // mode click.
        boolean serverAllowed = PatternArchiveConfig.SERVER.allowServerUpload.get();
        if(!serverAllowed){
            this.saveToServerMode = false; // 如果服务器不允许上传, 强制切换到本地模式
        }

        this.localModeBtn = this.m_142416_(Button.m_253074_(getModeText(false), b -> {
            this.saveToServerMode = false;
            updateModeButtonsText();
        }).m_252987_(blockCenterX - btnWidth / 2, currentY, btnWidth, btnHeight).m_253136_());

        currentY += btnHeight + spacing;

        this.serverModeBtn = this.m_142416_(Button.m_253074_(getModeText(true), b -> {
            this.saveToServerMode = true;
            updateModeButtonsText();
        }).m_252987_(blockCenterX - btnWidth / 2, currentY, btnWidth, btnHeight).m_253136_());

        // Sets f_93623_ on the server button to false when uploads are off. updateModeButtonsText
        // later overwrites it from the config value.
        if (!serverAllowed) {
            this.serverModeBtn.f_93623_ = false;
        }

        // ==== 输入名称的弹窗 ====
        int popupWidth = 140;
        // The popup is centred in the panel. With width 176 and popup width 140, it starts 18
        // pixels in and ends at 158.
        int popupX = this.f_97735_ + (this.f_97726_ - popupWidth) / 2;
        int popupY = this.f_97736_ + 25;

        // isOp is true only when a player exists and m_20310_(2) returns true. It decides whether
        // the public checkbox exists, and it moves confirm/cancel from popupY+65 down to popupY+85
        // to leave a row for it.
        boolean isOp = this.f_96541_.f_91074_ != null && this.f_96541_.f_91074_.m_20310_(2);
        int btnYOffset = isOp ? 85 : 65;

        // 15 + 110 + 15 fills the 140-wide popup, so the box sits centred.
        this.nameInputBox = new EditBox(this.f_96547_, popupX+15, popupY+38, 110, 20, Component.m_237113_(""));
        this.nameInputBox.m_94199_(30); // 限制输入长度
        this.m_142416_(this.nameInputBox);

        if (isOp) {
            this.publicCheckbox = new Checkbox(popupX + 15, popupY + 63, 110, 20, Component.m_237115_("gui.pattern_archive.exporter.checkbox.public_op"), false, true);
            this.m_142416_(this.publicCheckbox);
        } else {
            // A null checkbox later stands for "not op": confirm treats it as not public, and the
            // render method uses it to pick the shorter popup height.
            this.publicCheckbox = null;
        }

        this.confirmButton = this.m_142416_(Button.m_253074_(Component.m_237115_("gui.pattern_archive.btn.confirm"), b -> {
            // The name is trimmed first, so input of only spaces counts as blank and gets the
            // dated default "PatternArchive_" plus yyyy-MM-dd.
            String customName = this.nameInputBox.m_94155_().trim();
            if (customName.isEmpty()) {
                customName = "PatternArchive_" + new SimpleDateFormat("yyyy-MM-dd").format(new Date());
            } else {
                // Each of \ / : * ? " < > | becomes an underscore, so "a/b:c" is sent as "a_b_c".
                customName = customName.replaceAll("[\\\\/:*?\"<>|]", "_");
            }
            boolean saveAsPublic = (this.publicCheckbox != null && this.publicCheckbox.m_93840_());
            BlockPos pos = this.f_97732_.pos;
            // A public save always goes to the server, whatever mode button was picked.
            boolean saveToServer = saveAsPublic ? true : this.saveToServerMode;

            // 记录现场
            this.lastCustomName = customName;
            this.lastSaveToServer = saveToServer;
            this.lastSaveAsPublic = saveAsPublic;

            // The final false asks for no overwrite. The overwrite button sends the same request
            // with true.
            ModNetwork.CHANNEL.sendToServer(new ExportRequestPacket(pos, saveToServer, customName, saveAsPublic, false));

            this.isPopupOpen = false;
            updatePopupVisibility();

            // Sets the export button's f_93623_ to false, relabels it, and starts a 30-tick
            // cooldown that m_181908_ counts down to restore both.
            this.exportButton.f_93623_ = false;
            this.exportButton.m_93666_(Component.m_237115_("gui.pattern_archive.exporter.btn.exporting"));
            this.cooldownTicks = 30;
        }).m_252987_(popupX + 20, popupY + btnYOffset, 45, 20).m_253136_());

        // Cancel only hides the popup. The typed text stays in the box for the next time it opens.
        this.cancelButton = this.m_142416_(Button.m_253074_(Component.m_237115_("gui.pattern_archive.btn.cancel"), b ->{
            this.isPopupOpen = false;
            updatePopupVisibility();
        }).m_252987_(popupX + 75, popupY + btnYOffset, 45, 20).m_253136_());

        // ==== 询问覆盖的弹窗 ====
        int owPopupWidth = 140;
        int owPopupX = this.f_97735_ + (this.f_97726_ - owPopupWidth) / 2;
        // Same horizontal centring as the name popup, but 10 pixels lower (35 instead of 25).
        int owPopupY = this.f_97736_ + 35;

        this.overwriteButton = this.m_142416_(Button.m_253074_(Component.m_237115_("gui.pattern_archive.btn.overwrite"), b -> {
            // Replays the stored request with overwrite set to true, rather than reading the
            // current name box or mode.
            ModNetwork.CHANNEL.sendToServer(new ExportRequestPacket(this.f_97732_.pos, this.lastSaveToServer, this.lastCustomName, this.lastSaveAsPublic, true));
            
            this.isOverwritePopupOpen = false;
            updatePopupVisibility();
            
            this.exportButton.f_93623_ = false;
            this.exportButton.m_93666_(Component.m_237115_("gui.pattern_archive.exporter.btn.exporting"));
            this.cooldownTicks = 30;
        }).m_252987_(owPopupX + 20, owPopupY + 45, 45, 20).m_253136_());

        this.cancelOverwriteButton = this.m_142416_(Button.m_253074_(Component.m_237115_("gui.pattern_archive.btn.cancel"), b -> {
            this.isOverwritePopupOpen = false;
            updatePopupVisibility();
            // Resets f_93623_ here directly, because showOverwritePrompt cancelled the cooldown
            // that would otherwise have done it.
            this.exportButton.f_93623_ = true;
        }).m_252987_(owPopupX + 75, owPopupY + 45, 45, 20).m_253136_());

        // Applies the current popup flags to the widgets just created, so only the matching set
        // has f_93624_ set.
        updatePopupVisibility();
    }

    /**
     * Builds a literal label: a ticked or empty box glyph, then the translated text resolved to a
     * string now. For example, with saveToServerMode false the local button reads "☑ …" and the
     * server button "☐ …". The label does not update by itself, so updateModeButtonsText must
     * rebuild it after each mode change.
     */
    private Component getModeText(boolean isServerBtn) {
        if (isServerBtn) {
            return Component.m_237113_((this.saveToServerMode ? "☑ " : "☐ ") + Component.m_237115_("gui.pattern_archive.exporter.mode.server").getString());
        } else {
            return Component.m_237113_((!this.saveToServerMode ? "☑ " : "☐ ") + Component.m_237115_("gui.pattern_archive.exporter.mode.local").getString());
        }
    }

    /**
     * The null checks cover calls before m_7856_ has created the buttons.
     */
    private void updateModeButtonsText() {
        if (this.localModeBtn != null) this.localModeBtn.m_93666_(getModeText(false));
        if (this.serverModeBtn != null) {
            this.serverModeBtn.m_93666_(getModeText(true));
            // 动态锁定/解锁服务端按钮
            boolean serverAllowed = PatternArchiveConfig.SERVER.allowServerUpload.get();
            // Sets the server button's f_93623_ from the current config value on every mode click.
            this.serverModeBtn.f_93623_ = serverAllowed;
        }
    }

    /**
     * Sets f_93624_ on three widget groups: main buttons only when neither popup is open,
     * name-popup widgets while isPopupOpen, overwrite buttons while isOverwritePopupOpen. The
     * name-popup and overwrite widgets are dereferenced without null checks.
     */
    private void updatePopupVisibility(){
        boolean mainVisible = !this.isPopupOpen && !this.isOverwritePopupOpen;

        this.exportButton.f_93624_ = mainVisible;
        if(this.localModeBtn != null) this.localModeBtn.f_93624_ = mainVisible;
        if(this.serverModeBtn != null) this.serverModeBtn.f_93624_ = mainVisible;

        this.nameInputBox.f_93624_ = this.isPopupOpen;
        this.confirmButton.f_93624_ = this.isPopupOpen;
        this.cancelButton.f_93624_ = this.isPopupOpen;
        if(this.publicCheckbox != null) this.publicCheckbox.f_93624_ = this.isPopupOpen;

        this.overwriteButton.f_93624_ = this.isOverwritePopupOpen;
        this.cancelOverwriteButton.f_93624_ = this.isOverwritePopupOpen;

        if(this.isPopupOpen){
            // Focus moves to the name box on opening, so the key handler below routes typing to it
            // straight away.
            this.m_7522_(this.nameInputBox);
        }
    }

    @Override
    protected void m_181908_(){
        super.m_181908_();
        // Counts 30 down to 0 over 30 ticks, then sets the export button's f_93623_ to true and
        // sets the counter to -1 so this runs once. At -1 nothing happens.
        if(cooldownTicks > 0){
            cooldownTicks--;
            if(cooldownTicks == 0){
                this.exportButton.f_93623_ = true;
                // The label is left alone while a popup is open. showOverwritePrompt sets it
                // itself.
                if(!isOverwritePopupOpen && !isPopupOpen) this.exportButton.m_93666_(Component.m_237115_("gui.pattern_archive.exporter.btn.export"));; 
                cooldownTicks = -1;
            }
        }
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers){
        // While the name box has focus, keys other than Escape go to it and do not close the screen.
        if(this.isPopupOpen && keyCode != 256 && this.nameInputBox.m_93696_()){
            this.nameInputBox.m_7933_(keyCode, scanCode, modifiers);
            // Returning true consumes the key so the default handler never sees it.
            return true;
        }
        // Escape, and any key while the popup is closed or the box lacks focus, goes to the
        // default handling.
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    public void m_88315_(GuiGraphics guiGraphics, int pMouseX, int pMouseY, float pPartialTick){
        this.m_280273_(guiGraphics);
        super.m_88315_(guiGraphics, pMouseX, pMouseY, pPartialTick);

        if(this.isPopupOpen) {
            // A half-transparent black fill (alpha 0x80) over the whole panel dims the main view
            // behind the popup.
            guiGraphics.m_280509_(this.f_97735_, this.f_97736_, this.f_97735_ + this.f_97726_, this.f_97736_ + this.f_97727_, 0x80000000);

            boolean isOp = (this.publicCheckbox != null);
            int popupWidth = 140;
            // The extra 20 pixels hold the checkbox row and match the 20-pixel shift in
            // btnYOffset. That leaves 10 pixels below the buttons in both cases (65+20 within 95,
            // 85+20 within 115).
            int popupHeight = isOp ? 115 : 95;
            int popupX = this.f_97735_ + (this.f_97726_ - popupWidth) / 2;
            int popupY = this.f_97736_ + 25;

            // The second fill is inset by one pixel, leaving a one-pixel light border around a
            // dark interior.
            guiGraphics.m_280509_(popupX, popupY, popupX + popupWidth, popupY + popupHeight, 0xFFC6C6C6);
            guiGraphics.m_280509_(popupX + 1, popupY + 1, popupX + popupWidth - 1, popupY + popupHeight - 1, 0xFF3A3A3A);

            Component tip = Component.m_237115_("gui.pattern_archive.exporter.input_tip");
            // The text is centred by subtracting half its width from the popup's centre x.
            guiGraphics.m_280614_(this.f_96547_, tip, popupX + popupWidth / 2 - this.f_96547_.m_92852_(tip) / 2, popupY + 10, 0xFFFFFF, false);

            Component subTip = Component.m_237115_("gui.pattern_archive.exporter.input_subtip");
            guiGraphics.m_280614_(this.f_96547_, subTip, popupX + popupWidth / 2 - this.f_96547_.m_92852_(subTip) / 2, popupY + 22, 0xAAAAAA, false);

            // The name box, checkbox and buttons are drawn again after the overlay so they appear on
            // top of it.
            this.nameInputBox.m_88315_(guiGraphics, pMouseX, pMouseY, pPartialTick);
            this.confirmButton.m_88315_(guiGraphics, pMouseX, pMouseY, pPartialTick);
            this.cancelButton.m_88315_(guiGraphics, pMouseX, pMouseY, pPartialTick);

            if(this.publicCheckbox != null){
                this.publicCheckbox.m_88315_(guiGraphics, pMouseX, pMouseY, pPartialTick);;
            }
        } else if(this.isOverwritePopupOpen) {
            // A darker overlay than the name popup (alpha 0xAA) for the overwrite warning.
            guiGraphics.m_280509_(this.f_97735_, this.f_97736_, this.f_97735_ + this.f_97726_, this.f_97736_ + this.f_97727_, 0xAA000000);

            int owPopupWidth = 140;
            int owPopupHeight = 75;
            int owPopupX = this.f_97735_ + (this.f_97726_ - owPopupWidth) / 2;
            int owPopupY = this.f_97736_ + 35;
            
            guiGraphics.m_280509_(owPopupX, owPopupY, owPopupX + owPopupWidth, owPopupY + owPopupHeight, 0xFF7A2020);
            guiGraphics.m_280509_(owPopupX + 1, owPopupY + 1, owPopupX + owPopupWidth - 1, owPopupY + owPopupHeight - 1, 0xFF3A3A3A);

            Component titleStr = Component.m_237115_("gui.pattern_archive.exporter.overwrite_title");
            guiGraphics.m_280614_(this.f_96547_, titleStr, owPopupX + owPopupWidth / 2 - this.f_96547_.m_92852_(titleStr) / 2, owPopupY + 10, 0xFF5555, false);

            String rawName = this.conflictingFileName;
            // Names wider than 130 pixels are cut to 115 pixels plus "...", so the shortened text
            // stays inside the 140-wide popup.
            if (this.f_96547_.m_92895_(rawName) > owPopupWidth - 10) {
                rawName = this.f_96547_.m_92834_(rawName, owPopupWidth - 25) + "...";
            }
            guiGraphics.m_280056_(this.f_96547_, rawName, owPopupX + owPopupWidth / 2 - this.f_96547_.m_92895_(rawName) / 2, owPopupY + 25, 0xFFAA00, false);

            this.overwriteButton.m_88315_(guiGraphics, pMouseX, pMouseY, pPartialTick);
            this.cancelOverwriteButton.m_88315_(guiGraphics, pMouseX, pMouseY, pPartialTick);
        }

        // Runs after both popup branches, so whatever it draws lands on top of the overlays.
        this.m_280072_(guiGraphics, pMouseX, pMouseY);
    }

    @Override
    protected void m_7286_(GuiGraphics guiGraphics, float partialTick, int mouseX, int mouseY){
        // The texture region is the same 176x166 size set in the constructor.
        guiGraphics.m_280218_(TEXTURE, this.f_97735_, this.f_97736_, 0, 0, this.f_97726_, this.f_97727_);
    }

    @Override
    protected void m_280003_(GuiGraphics guiGraphics, int mouseX, int mouseY){
        // The title uses a darker grey while either popup is open.
        int color = (this.isPopupOpen || this.isOverwritePopupOpen) ? 0x202020 : 0x404040;
        guiGraphics.m_280614_(this.f_96547_, Component.m_237115_("gui.pattern_archive.exporter.title"), 40, 6, color, false);
    }
}
