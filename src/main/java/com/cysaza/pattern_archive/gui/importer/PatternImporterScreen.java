/*
 * Client screen for the pattern importer that lists local .nbt archives from the game directory's
 * pattern_archives folder together with server files delivered through receiveServerFileList, lets
 * the player pick one in a popup, and starts an import. Local files are read on
 * PatternArchive.IO_POOL and passed to ClientUploadHelper with the menu's position and the
 * crafting-only flag, while server files are requested by name with C2SDirectImportPacket. Two
 * indexes into displayFiles drive the UI: selectedIndex is the popup highlight and confirmedIndex
 * is the file to import. updateVisibility derives every button's state from the popup flag, the
 * menu's import status and a tick cooldown, and it runs on every tick.
 */
package com.cysaza.pattern_archive.gui.importer;

import com.cysaza.pattern_archive.PatternArchive;
import com.cysaza.pattern_archive.gui.widget.FlatTextButton;
import com.cysaza.pattern_archive.network.ModNetwork;
import com.cysaza.pattern_archive.network.manager.ClientUploadHelper;
import com.cysaza.pattern_archive.network.packet.exporter.C2SDeleteFilePacket;
import com.cysaza.pattern_archive.network.packet.importer.C2SDirectImportPacket;
import com.cysaza.pattern_archive.network.packet.importer.C2SRequestFileListPacket;
import com.cysaza.pattern_archive.network.packet.importer.S2CServerFileListPacket;
import com.cysaza.pattern_archive.util.PatternNbtUtils;
import com.cysaza.pattern_archive.util.PopupRenderHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.player.Inventory;

public class PatternImporterScreen extends AbstractContainerScreen<PatternImporterMenu> {
    private static final ResourceLocation TEXTURE = new ResourceLocation("pattern_archive", "textures/gui/background_176x166.png");

    /**
     * One list row: a local entry holds its File, a server entry has a null localFileRef and takes
     * isServerPublic from the server's file list.
     */
    public static class ArchiveEntry {
        public final String name;
        public final boolean isLocal;
        public final boolean isServerPublic;
        public final File localFileRef;

        // 统计相关字段作为实例成员存在，互不干扰
        public int totalCount = 0;
        public int craftingCount = 0;

        public ArchiveEntry(String name, boolean isLocal, boolean isServerPublic, File localFileRef) {
            this.name = name; this.isLocal = isLocal; this.isServerPublic = isServerPublic; this.localFileRef = localFileRef;
        }
    }

    /**
     * Holds local and server entries in one list, and selectedIndex, confirmedIndex and
     * scrollOffset are all positions in it.
     */
    private final List<ArchiveEntry> displayFiles = new ArrayList<>();
    /**
     * Because this is an instance flag, the folder scan and the file-list request run once per
     * screen even when m_7856_ runs again.
     */
    private boolean isLocalFilesLoaded = false;

    // 设为静态，重新打开界面后状态保留
    private static boolean onlyCraftingState = false;

    /**
     * A value of -1 means nothing is chosen, and every use checks the index against
     * displayFiles.size() because the list can shrink.
     */
    private int confirmedIndex = -1;
    private int selectedIndex = -1;
    /**
     * Starts at -1, is set to 40 on import and counts down once per tick to 0; while it is above
     * 0, updateVisibility locks the main buttons.
     */
    private int cooldownTicks = -1;

    private boolean isPopupOpen = false;
    private Button toggleCraftingBtn, openPopupBtn, importBtn;
    private FlatTextButton deleteBtn, confirmBtn, cancelBtn;

    private int scrollOffset = 0;
    private static final int VISIBLE_ITEMS = 5;
    private static final int ITEM_HEIGHT = 12;
    private int popupWidth = 150, popupHeight = 115;
    private int popupX, popupY;

    public PatternImporterScreen(PatternImporterMenu menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title);
        this.f_97726_ = 176; this.f_97727_ = 166;
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        if (!isLocalFilesLoaded) {
            loadLocalFiles(); isLocalFilesLoaded = true;
            ModNetwork.CHANNEL.sendToServer(new C2SRequestFileListPacket());
        }

        int centerX = this.f_97735_ + this.f_97726_ / 2;
        // Centres the popup in the panel, for example (176 - 150) / 2 = 13 pixels in from the left
        // edge.
        this.popupX = this.f_97735_ + (this.f_97726_ - this.popupWidth) / 2;
        this.popupY = this.f_97736_ + 25;

        String btnStateKey = onlyCraftingState ? "gui.pattern_archive.importer.btn.only_crafting_true" : "gui.pattern_archive.importer.btn.only_crafting_false";

        // The toggle flips the static flag and relabels itself; the import button reads the flag
        // only at click time.
        this.toggleCraftingBtn = this.m_142416_(Button.m_253074_(Component.m_237115_(btnStateKey), btn -> {
            onlyCraftingState = !onlyCraftingState;
            String newKey = onlyCraftingState ? "gui.pattern_archive.importer.btn.only_crafting_true" : "gui.pattern_archive.importer.btn.only_crafting_false";
            btn.m_93666_(Component.m_237115_(newKey));
        }).m_252987_(centerX - 50, this.f_97736_ + 20, 100, 20).m_253136_());

        this.openPopupBtn = this.m_142416_(Button.m_253074_(Component.m_237115_("gui.pattern_archive.importer.btn.select_file"), btn -> {
            // Opens with the confirmed file highlighted, and resets the highlight to -1 if the
            // list has since shrunk below that index.
            this.isPopupOpen = true; this.selectedIndex = this.confirmedIndex;
            if (this.selectedIndex >= displayFiles.size()) this.selectedIndex = -1;
            updateVisibility();
        }).m_252987_(centerX - 55, this.f_97736_ + 45, 110, 20).m_253136_());

        this.importBtn = this.m_142416_(Button.m_253074_(Component.m_237115_("gui.pattern_archive.importer.btn.import"), btn -> {
            if (confirmedIndex >= 0 && confirmedIndex < displayFiles.size()) {
                // The button is switched off at once and a 40-tick cooldown starts, so repeated
                // clicks cannot send a second import before the menu's import flag takes over the
                // lock in updateVisibility.
                btn.f_93623_ = false;
                btn.m_93666_(Component.m_237115_("gui.pattern_archive.importer.btn.importing"));
                this.cooldownTicks = 40;

                ArchiveEntry entry = displayFiles.get(confirmedIndex);
                // 将当前的过滤状态捕获到局部变量，供异步任务使用
                boolean currentCraftingState = onlyCraftingState;
                // The position is captured here as well, so the async task does not read the menu
                // later.
                BlockPos currentPos = this.f_97732_.pos;

                // The local file is read on IO_POOL rather than the client thread; a failure is
                // only printed, and the button stays locked until the cooldown ends.
                if (entry.isLocal && entry.localFileRef != null) {
                    CompletableFuture.runAsync(() -> {
                        try {
                            CompoundTag tag = NbtIo.m_128937_(entry.localFileRef);
                            // 传递当前 GUI 的过滤状态
                            ClientUploadHelper.uploadPatternData(tag, currentPos, currentCraftingState);
                        } catch (Exception e) { e.printStackTrace(); }
                    }, PatternArchive.IO_POOL);
                } else {
                    // Server entries are imported by name only, so the server resolves the file
                    // itself.
                    ModNetwork.CHANNEL.sendToServer(new C2SDirectImportPacket(currentPos, entry.name, currentCraftingState));
                }
            }
        }).m_252987_(centerX - 55, this.f_97736_ + 100, 110, 20).m_253136_());
        // Set right after creation, though the updateVisibility call at the end of init recomputes
        // it anyway.
        this.importBtn.f_93623_ = (confirmedIndex >= 0);

        // Deletion depends on the entry type: a local file is removed from the list only if
        // File.delete succeeds, a private server file is removed as soon as the delete packet is
        // sent without waiting for a reply, and public server entries are left alone.
        this.deleteBtn = this.m_142416_(new FlatTextButton(this.popupX + 10, this.popupY + 85, 40, 20, Component.m_237115_("gui.pattern_archive.btn.delete"), btn -> {
            if (selectedIndex >= 0 && selectedIndex < displayFiles.size()) {
                ArchiveEntry entry = displayFiles.get(selectedIndex);
                if (entry.isLocal && entry.localFileRef != null) {
                    if (entry.localFileRef.exists() && entry.localFileRef.delete()) {
                        if (this.f_96541_ != null && this.f_96541_.f_91074_ != null) {
                            this.f_96541_.f_91074_.m_213846_(Component.m_237110_("message.pattern_archive.local.deleted", entry.name).m_130940_(ChatFormatting.YELLOW));
                        }
                        displayFiles.remove(selectedIndex); selectedIndex = -1; confirmedIndex = -1; importBtn.f_93623_ = false;
                        // Clamps the scroll position to the shorter list, for example 8 files at
                        // offset 3 become 7 files with a maximum of 2, so the offset drops to 2;
                        // with 5 files or fewer the negative bound is lifted to 0.
                        scrollOffset = Math.max(0, Math.min(scrollOffset, displayFiles.size() - VISIBLE_ITEMS)); updateVisibility();
                    }
                } else if (!entry.isLocal && !entry.isServerPublic) {
                    ModNetwork.CHANNEL.sendToServer(new C2SDeleteFilePacket(entry.name));
                    displayFiles.remove(selectedIndex); selectedIndex = -1; confirmedIndex = -1; importBtn.f_93623_ = false;
                    scrollOffset = Math.max(0, Math.min(scrollOffset, displayFiles.size() - VISIBLE_ITEMS)); updateVisibility();
                }
            }
        }, 0xAA5555, 0xFFFF5555));

        this.confirmBtn = this.m_142416_(new FlatTextButton(this.popupX + 60, this.popupY + 85, 40, 20, Component.m_237115_("gui.pattern_archive.btn.confirm"), btn -> {
            // Confirm copies the highlight even when it is -1, and it only turns on the import
            // button and refreshes local stats when a row was actually chosen.
            this.confirmedIndex = this.selectedIndex; this.isPopupOpen = false;
            if (this.confirmedIndex >= 0) {
                this.importBtn.f_93623_ = true;
                updateSelectedLocalPatternStats();
            }
            updateVisibility();
        }, 0xAAAAAA, 0x55FF55));

        // Cancel closes the popup and leaves confirmedIndex unchanged.
        this.cancelBtn = this.m_142416_(new FlatTextButton(this.popupX + 105, this.popupY + 85, 35, 20, Component.m_237115_("gui.pattern_archive.btn.cancel"), btn -> {
            this.isPopupOpen = false; updateVisibility();
        }));
        updateVisibility();
    }

    private void loadLocalFiles() {
        // Clears the list first, then adds only names ending in .nbt; a null result from listFiles
        // adds nothing.
        displayFiles.clear(); File dir = new File(Minecraft.m_91087_().f_91069_, "pattern_archives");
        if (dir.exists() && dir.isDirectory()) {
            File[] files = dir.listFiles((d, name) -> name.endsWith(".nbt"));
            if (files != null) for (File f : files) displayFiles.add(new ArchiveEntry(f.getName(), true, false, f));
        }
    }

    /**
     * In SERVER_LOCAL mode the local entries are dropped so only server files remain; otherwise
     * the server files are appended after the local ones.
     */
    public void receiveServerFileList(List<S2CServerFileListPacket.CloudFile> cloudFiles, String serverMode) {
        if (serverMode.equals("SERVER_LOCAL")) displayFiles.removeIf(entry -> entry.isLocal);
        for (S2CServerFileListPacket.CloudFile cf : cloudFiles) {
            ArchiveEntry newEntry = new ArchiveEntry(cf.fileName, false, cf.isPublic, null);
            newEntry.totalCount = cf.totalPatterns; newEntry.craftingCount = cf.craftingPatterns;
            displayFiles.add(newEntry);
        }
        // Both indexes are reset because entries may have shifted position, so the player must
        // pick again.
        confirmedIndex = -1; selectedIndex = -1; importBtn.f_93623_ = false;
    }

    /**
     * Does nothing for server entries or out-of-range indexes, since their counts came from the
     * server.
     */
    private void updateSelectedLocalPatternStats() {
        if (confirmedIndex < 0 || confirmedIndex >= displayFiles.size()) return;
        ArchiveEntry entry = displayFiles.get(confirmedIndex);
        if (!entry.isLocal || entry.localFileRef == null) return;

        // The counts are written on the IO pool while the render method reads them, so the stats
        // line updates once parsing finishes; any exception is swallowed and the old counts stay.
        CompletableFuture.runAsync(() -> {
            try {
                CompoundTag tag = NbtIo.m_128937_(entry.localFileRef);
                ListTag list = PatternNbtUtils.extractPatternList(tag);
                // craftingCount is reset before counting, so confirming the same file twice does
                // not double the count.
                entry.totalCount = list.size(); entry.craftingCount = 0;
                for (int i = 0; i < list.size(); i++) {
                    if (PatternNbtUtils.isCraftingPattern(list.m_128728_(i))) entry.craftingCount++;
                }
            } catch (Exception e) {}
        }, PatternArchive.IO_POOL);
    }

    /**
     * Re-derives widget state from the current flags; it is called from ticks and from every
     * action that changes the selection or the popup.
     */
    private void updateVisibility() {
        boolean mainVisible = !isPopupOpen;
        // 导入中或冷却中时锁定主界面按钮
        boolean isBusy = this.f_97732_.isImporting() || this.cooldownTicks > 0;

        this.toggleCraftingBtn.f_93624_ = mainVisible; this.toggleCraftingBtn.f_93623_ = !isBusy;
        this.openPopupBtn.f_93624_ = mainVisible; this.openPopupBtn.f_93623_ = !isBusy;

        // Import is active only when nothing is busy and a file has been confirmed.
        this.importBtn.f_93624_ = mainVisible; this.importBtn.f_93623_ = !isBusy && confirmedIndex >= 0;

        // While busy the label reads importing and otherwise reads import, which undoes the label
        // set by the click handler once the cooldown and the import end.
        if (isBusy) importBtn.m_93666_(Component.m_237115_("gui.pattern_archive.importer.btn.importing"));
        else importBtn.m_93666_(Component.m_237115_("gui.pattern_archive.importer.btn.import"));

        this.confirmBtn.f_93624_ = isPopupOpen; this.cancelBtn.f_93624_ = isPopupOpen;

        if (isPopupOpen && selectedIndex >= 0 && selectedIndex < displayFiles.size()) {
            ArchiveEntry cur = displayFiles.get(selectedIndex);
            // The delete button shows only inside the popup with a non-public row selected, which
            // covers both local files and private server files.
            this.deleteBtn.f_93624_ = !cur.isServerPublic;
        } else { this.deleteBtn.f_93624_ = false; }
    }

    @Override
    protected void m_181908_() {
        super.m_181908_();
        // The counter stops at 0, and the initial -1 never counts down.
        if (this.cooldownTicks > 0) this.cooldownTicks--;
        updateVisibility();
    }

    @Override
    public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(guiGraphics);
        super.m_88315_(guiGraphics, mouseX, mouseY, partialTick);

        // The progress bar is drawn 150 units higher on z so it sits above the widgets.
        if (this.f_97732_.isImporting()) {
            guiGraphics.m_280168_().m_85836_();
            guiGraphics.m_280168_().m_252880_(0.0F, 0.0F, 150.0F);
            renderProgressBar(guiGraphics);
            guiGraphics.m_280168_().m_85849_();
        }

        if (!isPopupOpen) {
            String displayTxt;
            if (confirmedIndex >= 0 && confirmedIndex < displayFiles.size())
                displayTxt = Component.m_237110_("gui.pattern_archive.importer.txt.importing", displayFiles.get(confirmedIndex).name).getString();
            else displayTxt = Component.m_237115_("gui.pattern_archive.importer.txt.select_first").getString();

            int maxWidth = 160;
            // Text wider than 160 pixels is cut to 160 minus the width of "..." and then the
            // ellipsis is appended.
            if (f_96547_.m_92895_(displayTxt) > maxWidth) {
                String ellipsis = "...";
                displayTxt = f_96547_.m_92834_(displayTxt, maxWidth - f_96547_.m_92895_(ellipsis)) + ellipsis;
            }
            guiGraphics.m_280056_(this.f_96547_, displayTxt, this.f_97735_ + (this.f_97726_ - this.f_96547_.m_92895_(displayTxt)) / 2, this.f_97736_ + 72, 0x404040, false);

            if (confirmedIndex >= 0 && confirmedIndex < displayFiles.size()) {
                ArchiveEntry entry = displayFiles.get(confirmedIndex);
                String statsTxt;
                if (onlyCraftingState) statsTxt = Component.m_237110_("gui.pattern_archive.importer.txt.stats_crafting", entry.craftingCount).getString();
                else { int processingCount = entry.totalCount - entry.craftingCount; statsTxt = Component.m_237110_("gui.pattern_archive.importer.txt.stats_all", entry.totalCount, entry.craftingCount, processingCount).getString(); }
                guiGraphics.m_280056_(this.f_96547_, statsTxt, this.f_97735_ + (this.f_97726_ - this.f_96547_.m_92895_(statsTxt)) / 2, this.f_97736_ + 84, 0x1A6B32, false);
            }
        }

        // A one-element array lets the popup lambda hand the tooltip text back out.
        final String[] tooltipText = {null};
        if (this.isPopupOpen) {
            // The popup body is drawn inside the helper's callback, and the three popup buttons
            // are drawn there explicitly so they appear on top of the popup background.
            PopupRenderHelper.renderStandardPopup(guiGraphics, this.f_96543_, this.f_96544_, popupX, popupY, popupWidth, popupHeight, () -> {
                Component titleStr = Component.m_237115_("gui.pattern_archive.importer.popup.title");
                guiGraphics.m_280614_(this.f_96547_, titleStr, popupX + (popupWidth - this.f_96547_.m_92852_(titleStr)) / 2, popupY + 6, 0xFFFFFF, false);
                int listX = popupX + 6; int listY = popupY + 20; int listWidth = popupWidth - 12; int listHeight = VISIBLE_ITEMS * ITEM_HEIGHT;
                guiGraphics.m_280509_(listX, listY, listX + listWidth, listY + listHeight, 0xFF1E1E1E);

                if (!displayFiles.isEmpty()) {
                    for (int i = 0; i < VISIBLE_ITEMS; i++) {
                        // The visible rows map to scrollOffset + i, and the loop stops early at
                        // the end of the list.
                        int fileIndex = scrollOffset + i; if (fileIndex >= displayFiles.size()) break;
                        ArchiveEntry entry = displayFiles.get(fileIndex); int itemY = listY + i * ITEM_HEIGHT;
                        boolean isHovered = mouseX >= listX && mouseX < listX + listWidth && mouseY >= itemY && mouseY < itemY + ITEM_HEIGHT;
                        if (fileIndex == selectedIndex) guiGraphics.m_280509_(listX + 1, itemY, listX + listWidth - 1, itemY + ITEM_HEIGHT, 0x8062CF73);
                        else if (isHovered) guiGraphics.m_280509_(listX + 1, itemY, listX + listWidth - 1, itemY + ITEM_HEIGHT, 0x40FFFFFF);
                        String badgeStr; int badgeColor;
                        if (entry.isLocal) { badgeStr = Component.m_237115_("gui.pattern_archive.importer.badge.local").getString(); badgeColor = 0x62CF73; }
                        else if (entry.isServerPublic) { badgeStr = Component.m_237115_("gui.pattern_archive.importer.badge.public").getString(); badgeColor = 0xFFAA00; }
                        else { badgeStr = Component.m_237115_("gui.pattern_archive.importer.badge.cloud").getString(); badgeColor = 0x55AAFF; }
                        guiGraphics.m_280056_(this.f_96547_, badgeStr, listX + 3, itemY + 2, badgeColor, false);
                        int badgeWidth = this.f_96547_.m_92895_(badgeStr); String rawName = entry.name;
                        // Name space is the list width minus 6 pixels of padding and the badge
                        // width; only truncated names get a hover tooltip.
                        String displayName = rawName; int maxTextWidth = listWidth - 6 - badgeWidth; boolean isTruncated = false;
                        if (this.f_96547_.m_92895_(rawName) > maxTextWidth) {
                            String ellipsis = "...";
                            displayName = this.f_96547_.m_92834_(rawName, maxTextWidth - this.f_96547_.m_92895_(ellipsis)) + ellipsis;
                            isTruncated = true;
                        }
                        guiGraphics.m_280056_(this.f_96547_, displayName, listX + 3 + badgeWidth, itemY + 2, 0xFFFFFF, false);
                        if (isHovered && isTruncated) tooltipText[0] = rawName;
                    }
                    if (displayFiles.size() > VISIBLE_ITEMS) {
                        // The bar is sized to the visible share, for example 10 files in a
                        // 60-pixel list give a 30-pixel bar, and at offset 5 (the maximum) it sits
                        // 30 pixels down. This block runs only when there are more than 5 files,
                        // so maxScroll is at least 1.
                        int scrollBarHeight = (int) (listHeight * ((float) VISIBLE_ITEMS / displayFiles.size()));
                        int maxScroll = Math.max(0, displayFiles.size() - VISIBLE_ITEMS);
                        int scrollBarY = listY + (int) ((listHeight - scrollBarHeight) * ((float) scrollOffset / maxScroll));
                        guiGraphics.m_280509_(listX + listWidth - 2, scrollBarY, listX + listWidth, scrollBarY + scrollBarHeight, 0xFF888888);
                    }
                } else {
                    Component noFileStr = Component.m_237115_("gui.pattern_archive.importer.popup.no_files");
                    guiGraphics.m_280614_(this.f_96547_, noFileStr, listX + 4, listY + 5, 0xAA0000, false);
                }
                if (this.deleteBtn != null && this.deleteBtn.f_93624_) this.deleteBtn.m_88315_(guiGraphics, mouseX, mouseY, partialTick);
                if (this.confirmBtn != null) this.confirmBtn.m_88315_(guiGraphics, mouseX, mouseY, partialTick);
                if (this.cancelBtn != null) this.cancelBtn.m_88315_(guiGraphics, mouseX, mouseY, partialTick);
            });
        }
        // A truncated row name wins over the regular m_280072_ tooltip and is drawn at z 400 to
        // stay above the popup.
        if (tooltipText[0] != null) {
            guiGraphics.m_280168_().m_85836_(); guiGraphics.m_280168_().m_252880_(0.0F, 0.0F, 400.0F);
            guiGraphics.m_280557_(this.f_96547_, Component.m_237113_(tooltipText[0]), mouseX, mouseY);
            guiGraphics.m_280168_().m_85849_();
        } else {
            this.m_280072_(guiGraphics, mouseX, mouseY);
        }
    }

    private void renderProgressBar(GuiGraphics g) {
        // tot is at least 1 to avoid dividing by zero, and the ratio is capped at 1, for example
        // 30 of 120 fills 0.25 × 140 = 35 pixels.
        int barWidth = 140; int barHeight = 10; int x = this.f_97735_ + (this.f_97726_ - barWidth) / 2; int y = this.f_97736_ + 130;
        g.m_280509_(x - 1, y - 1, x + barWidth + 1, y + barHeight + 1, 0xFF000000); g.m_280509_(x, y, x + barWidth, y + barHeight, 0xFF222222);
        int cur = this.f_97732_.getProgress(); int tot = Math.max(1, this.f_97732_.getTotal()); float ratio = Math.min(1.0f,
                (float)cur / tot);
        if (ratio > 0) g.m_280509_(x, y, x + (int)(barWidth * ratio), y + barHeight, 0xFF00FFFF);
        String status = cur + " / " + tot; g.m_280056_(this.f_96547_, status, x + (barWidth - this.f_96547_.m_92895_(status)) / 2, y + 1, 0xFFFFFF, true);
        Component label = Component.m_237115_("gui.pattern_archive.importer.progress_label");
        g.m_280653_(this.f_96547_, label, x + barWidth / 2, y - 10, 0xAAAAAA);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Clicks inside the list area are always consumed, and clicks elsewhere fall through to
        // super so the popup buttons still respond.
        if (isPopupOpen) {
            int listX = popupX + 6; int listY = popupY + 20; int listWidth = popupWidth - 12; int listHeight = VISIBLE_ITEMS * ITEM_HEIGHT;
            if (mouseX >= listX && mouseX < listX + listWidth && mouseY >= listY && mouseY < listY + listHeight) {
                // The row comes from the pixel offset, for example 17 pixels below listY gives 17
                // / 12 = 1, that is scrollOffset + 1; clicks on empty rows past the end change
                // nothing.
                int clickedIndex = scrollOffset + (int) (mouseY - listY) / ITEM_HEIGHT;
                if (clickedIndex < displayFiles.size()) {
                    selectedIndex = clickedIndex;
                    SimpleSoundInstance sound = SimpleSoundInstance.m_263171_(SoundEvents.f_12490_, 1.0F);
                    Minecraft.m_91087_().m_91106_().m_120367_(sound);
                    updateVisibility();
                }
                return true;
            }
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        if (isPopupOpen) {
            // Each wheel event moves exactly one row whatever its magnitude, with a positive delta
            // scrolling up, and the event is consumed while the popup is open even when nothing
            // can scroll.
            int maxOffset = Math.max(0, displayFiles.size() - VISIBLE_ITEMS);
            if (maxOffset > 0) { scrollOffset -= (int) Math.signum(delta); scrollOffset = Math.max(0, Math.min(scrollOffset, maxOffset)); }
            return true;
        }
        return super.m_6050_(mouseX, mouseY, delta);
    }

    @Override
    protected void m_7286_(GuiGraphics guiGraphics, float partialTick, int mouseX, int mouseY) {
        guiGraphics.m_280218_(TEXTURE, this.f_97735_, this.f_97736_, 0, 0, this.f_97726_, this.f_97727_);
    }

    @Override
    protected void m_280003_(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        // The title is drawn darker while the popup covers the panel.
        int color = isPopupOpen ? 0x202020 : 0x404040;
        guiGraphics.m_280614_(this.f_96547_, Component.m_237115_("gui.pattern_archive.importer.title"), 20, 6, color, false);
    }
}
