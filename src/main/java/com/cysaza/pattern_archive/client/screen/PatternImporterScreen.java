/*
 * Client screen for a pattern importer block: it lists pattern archive files from a local folder
 * and from the server, lets the player pick one in a popup list, and starts an import for the
 * block at the menu's position. init loads local .nbt files once and asks the server for its list,
 * which arrives through receiveServerFileList and is appended to the same displayFiles list. The
 * popup only changes selectedIndex, and only the confirm button copies it into confirmedIndex,
 * which the import button, status line and stats text read. Importing either reads and uploads a
 * local file on the IO pool or sends the file name to the server, after which a 40-tick cooldown
 * and the menu's importing flag keep the main buttons disabled. updateVisibility runs after each
 * state change and again every tick, so widget state follows these fields.
 */
package com.cysaza.pattern_archive.client.screen;

import com.cysaza.pattern_archive.PatternArchive;
import com.cysaza.pattern_archive.client.screen.widget.FlatTextButton;
import com.cysaza.pattern_archive.common.menu.PatternImporterMenu;
import com.cysaza.pattern_archive.network.payload.DeleteFilePayload;
import com.cysaza.pattern_archive.network.payload.DirectImportPayload;
import com.cysaza.pattern_archive.network.payload.RequestFileListPayload;
import com.cysaza.pattern_archive.network.payload.ServerFileListPayload;
import com.cysaza.pattern_archive.network.transfer.ClientUploadHelper;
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
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.neoforge.network.PacketDistributor;

public class PatternImporterScreen extends AbstractContainerScreen<PatternImporterMenu> {

    /**
     * Drawn in renderBg from the image's top-left corner at the 176x166 size set in the
     * constructor.
     */
    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("pattern_archive", "textures/gui/background_176x166.png");
    
    // 🌟 核心数据模型
    public static class ArchiveEntry {
        /**
         * For local entries this is the file's name including the .nbt suffix; for server entries
         * it is the name sent by the server, which the direct import and delete payloads send
         * back.
         */
        public final String name;
        /**
         * True only for entries built by loadLocalFiles; these are imported by reading
         * localFileRef on the client instead of by name on the server.
         */
        public final boolean isLocal;
        /**
         * Only ever true for server entries; it picks the public badge and keeps the delete button
         * hidden.
         */
        public final boolean isServerPublic; // 标识是否属于服务端public目录
        /**
         * Null for server entries; the import and delete handlers both check it before touching
         * the file.
         */
        public final File localFileRef;
        
        /**
         * Shown under the status line. Server entries get them from the payload, local ones only
         * after updateSelectedLocalPatternStats has read the file, so they show 0 until then.
         */
        public int totalCount = 0;
        public int craftingCount = 0;

        public ArchiveEntry(String name, boolean isLocal, boolean isServerPublic, File localFileRef) {
            this.name = name;
            this.isLocal = isLocal;
            this.isServerPublic = isServerPublic;
            this.localFileRef = localFileRef;
        }
    }

    /**
     * Local entries first, then server entries in arrival order; every index field below points
     * into this list, so removing or replacing entries must reset or recheck them.
     */
    private final List<ArchiveEntry> displayFiles = new ArrayList<>();
    /**
     * Guards the one-time folder load and file-list request, since init runs again on the same
     * screen instance whenever it is re-laid out, such as on a window resize.
     */
    private boolean isLocalFilesLoaded = false; 
    /**
     * Static, so the choice survives closing and reopening the screen for the rest of the client
     * session; it decides both what the stats line shows and the flag sent with each import.
     */
    private static boolean onlyCraftingState = false; // 🌟 记住用户上次选择的模式
    
    /**
     * Entry the import button acts on, with -1 meaning none; only the confirm button sets it from
     * selectedIndex, while deletes and a new server list reset it.
     */
    private int confirmedIndex = -1; 
    /**
     * Row highlighted in the popup, set by mouseClicked; cancelling leaves confirmedIndex
     * untouched, so an unconfirmed highlight is discarded.
     */
    private int selectedIndex = -1;  

    private Button toggleCraftingBtn;
    private Button openPopupBtn;
    private Button importBtn;
    private FlatTextButton deleteBtn, confirmBtn, cancelBtn;
    
    /**
     * Ticks left in the busy period after an import click; set to 40 there and counted down in
     * containerTick, with -1 and 0 both meaning idle.
     */
    private int cooldownTicks = -1;
    private boolean isPopupOpen = false;

    /**
     * Index of the first visible row, kept between 0 and size minus VISIBLE_ITEMS by the scroll
     * and delete handlers.
     */
    private int scrollOffset = 0;
    private static final int VISIBLE_ITEMS = 5; 
    private static final int ITEM_HEIGHT = 12; 

    /**
     * popupX and popupY are recomputed in init to center the box horizontally on the GUI, 25
     * pixels below its top edge.
     */
    private int popupWidth = 150;
    private int popupHeight = 115;
    private int popupX, popupY;

    public PatternImporterScreen(PatternImporterMenu menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title);
        // leftPos and topPos are centered from these sizes by the base class, so they must match
        // the texture.
        this.imageWidth = 176; this.imageHeight = 166;
    }

    @Override
    protected void init() {
        super.init();
        
        // A resize re-runs init, and this check keeps it from re-reading the folder or requesting
        // and appending the server list a second time.
        if (!this.isLocalFilesLoaded) {
            this.loadLocalFiles();
            this.isLocalFilesLoaded = true;
            // The reply is merged in by receiveServerFileList after the local entries already in
            // the list.
            PacketDistributor.sendToServer(new RequestFileListPayload());
        }

        int x = this.leftPos;
        int y = this.topPos;
        int centerX = x + this.imageWidth / 2;

        // With width 176 and popup width 150 this places the popup 13 pixels in from the GUI's
        // left edge; the delete, confirm and cancel buttons are positioned relative to it.
        this.popupX = x + (this.imageWidth - popupWidth) / 2;
        this.popupY = y + 25;

        // 🌟 使用静态变量初始化按钮状态
        String btnStateKey = onlyCraftingState ? 
                "gui.pattern_archive.importer.btn.only_crafting_true" : "gui.pattern_archive.importer.btn.only_crafting_false";
        // Flips the static mode and relabels the button, choosing the key the same way as at init
        // so label and state agree.
        this.toggleCraftingBtn = this.addRenderableWidget(Button.builder(Component.translatable(btnStateKey), btn -> {
            onlyCraftingState = !onlyCraftingState; // 修改静态变量
            String newKey = onlyCraftingState ? 
                "gui.pattern_archive.importer.btn.only_crafting_true" : "gui.pattern_archive.importer.btn.only_crafting_false";
            btn.setMessage(Component.translatable(newKey));
        }).bounds(centerX - 50, y + 20, 100, 20).build());

        // Opens the popup with the confirmed entry pre-highlighted, dropping it to -1 if the list
        // has shrunk since it was confirmed.
        this.openPopupBtn = this.addRenderableWidget(Button.builder(Component.translatable("gui.pattern_archive.importer.btn.select_file"), btn -> {
            this.isPopupOpen = true;
            this.selectedIndex = this.confirmedIndex;
            if (this.selectedIndex >= this.displayFiles.size()) this.selectedIndex = -1;
            this.updateVisibility();
        }).bounds(centerX - 55, y + 45, 110, 20).build());

        this.importBtn = this.addRenderableWidget(Button.builder(Component.translatable("gui.pattern_archive.importer.btn.import"), btn -> {
            if (this.confirmedIndex >= 0 && this.confirmedIndex < this.displayFiles.size()) {
                btn.active = false;
                btn.setMessage(Component.translatable("gui.pattern_archive.importer.btn.importing"));
                // Starts the busy period; updateVisibility keeps the button disabled with the
                // importing label until it reaches 0 and the menu no longer reports an import.
                this.cooldownTicks = 40;
                
                ArchiveEntry entry = this.displayFiles.get(this.confirmedIndex);
                // Mode and position are copied before the async task, so toggling the mode
                // afterwards does not change an import already started.
                boolean currentCraftingState = onlyCraftingState; // 捕获当前模式
                BlockPos currentPos = this.menu.pos;
                
                // Local files are read and uploaded on the IO pool so the render thread does not
                // wait on disk; a read or upload failure is only logged, and the button re-enables
                // once the cooldown ends.
                if (entry.isLocal && entry.localFileRef != null) {
                    // 🌟 本地文件先在客户端反序列化再上传
                    CompletableFuture.runAsync(() -> {
                        try {
                            net.minecraft.nbt.CompoundTag tag = net.minecraft.nbt.NbtIo.readCompressed(entry.localFileRef.toPath(), NbtAccounter.unlimitedHeap());
                            ClientUploadHelper.uploadPatternData(tag, currentPos, currentCraftingState);
                        } catch (Exception e) {
                            PatternArchive.LOGGER.error("本地反序列化上传出现错误", e);
                        }
                    }, PatternArchive.IO_POOL);
                } else {
                    // 服务端文件指令
                    PacketDistributor.sendToServer(new DirectImportPayload(currentPos, entry.name, currentCraftingState));
                }
            }
        }).bounds(centerX - 55, y + 100, 110, 20).build());
        // Widgets are rebuilt on each init, so the enabled state is re-applied here;
        // updateVisibility below also folds in the busy state.
        this.importBtn.active = this.confirmedIndex >= 0;

        this.deleteBtn = this.addRenderableWidget(new FlatTextButton(this.popupX + 10, this.popupY + 85, 40, 20,
                Component.translatable("gui.pattern_archive.btn.delete"), btn -> {
            // Acts on the highlighted row, not the confirmed one; after removal both indices reset
            // because later entries shift down by one.
            if (this.selectedIndex >= 0 && this.selectedIndex < displayFiles.size()) {
                ArchiveEntry e = this.displayFiles.get(this.selectedIndex);
                
                if (e.isLocal && e.localFileRef != null) {
                    // The entry is dropped only if the file existed and was deleted; otherwise
                    // nothing changes and no message is sent.
                    if (e.localFileRef.exists() && e.localFileRef.delete()) {
                        if (this.minecraft != null && this.minecraft.player != null) {
                            this.minecraft.player.sendSystemMessage(Component.translatable("message.pattern_archive.local.deleted", e.name).withStyle(ChatFormatting.YELLOW));
                        }
                        this.displayFiles.remove(this.selectedIndex);
                        this.selectedIndex = -1; this.confirmedIndex = -1; 
                        this.importBtn.active = false;
                        // Clamps the scroll to the shorter list: with 8 entries at offset 3,
                        // deleting one leaves 7 and a maximum offset of 2; with fewer than 5
                        // entries the inner value is negative and the outer max turns it into 0.
                        this.scrollOffset = Math.max(0, Math.min(this.scrollOffset, this.displayFiles.size() - VISIBLE_ITEMS));
                        this.updateVisibility();
                    }
                } else if (!e.isLocal && !e.isServerPublic) {
                    // 防误删机制：只有非公共目录（私有）才能删除
                    PacketDistributor.sendToServer(new DeleteFilePayload(e.name));
                    // Removed from the list right after sending, without waiting for a server
                    // reply. Public server entries fall through both branches, so they cannot be
                    // deleted here.
                    this.displayFiles.remove(this.selectedIndex);
                    this.selectedIndex = -1; this.confirmedIndex = -1;
                    this.importBtn.active = false;
                    this.scrollOffset = Math.max(0, Math.min(this.scrollOffset, this.displayFiles.size() - VISIBLE_ITEMS));
                    this.updateVisibility();
                }
            }
        }, 0xAA5555, 0xFFFF5555));

        this.confirmBtn = this.addRenderableWidget(new FlatTextButton(this.popupX + 60, this.popupY + 85, 40, 20,
                Component.translatable("gui.pattern_archive.btn.confirm"), btn -> {
            // Confirming with nothing highlighted sets -1, and updateVisibility then keeps the
            // import button disabled.
            this.confirmedIndex = this.selectedIndex; 
            this.isPopupOpen = false; 
            if (this.confirmedIndex >= 0) {
                this.importBtn.active = true;
                // Local entries get their counts computed in the background; server entries
                // already carry theirs from the payload.
                this.updateSelectedLocalPatternStats(); 
            }
            this.updateVisibility();
        }, 0xAAAAAA, 0x55FF55));

        // Cancel only closes the popup; the highlight is reset from confirmedIndex the next time
        // the popup opens.
        this.cancelBtn = this.addRenderableWidget(new FlatTextButton(this.popupX + 105, this.popupY + 85, 35, 20,
                Component.translatable("gui.pattern_archive.btn.cancel"),
                btn -> { this.isPopupOpen = false; this.updateVisibility(); }));

        // Applies the popup and busy state to the freshly built widgets before the first frame.
        this.updateVisibility();
    }

    /**
     * Fills the list from the pattern_archives folder in the game directory, taking only names
     * ending in .nbt in the order listFiles returns them. A missing folder or a null listing
     * leaves the list empty. It clears the list first, so it has to run before server entries are
     * added.
     */
    private void loadLocalFiles() {
        this.displayFiles.clear();
        File dir = new File(Minecraft.getInstance().gameDirectory, "pattern_archives");
        if (dir.exists() && dir.isDirectory()) {
            File[] files = dir.listFiles((d, name) -> name.endsWith(".nbt"));
            if (files != null) {
                for (File f : files) {
                    this.displayFiles.add(new ArchiveEntry(f.getName(), true, false, f));
                }
            }
        }
    }

    /**
     * Appends server entries after any local ones; in SERVER_LOCAL mode the local entries are
     * removed first, leaving only server files. The selection is cleared because indices have
     * moved, and the button and delete state catch up on the next containerTick through
     * updateVisibility.
     */
    public void receiveServerFileList(List<ServerFileListPayload.CloudFile> cloudFiles, String serverMode) {
        // 🌟 服务端本地模式下，本地文件由服务端列表取代
        if (serverMode.equals("SERVER_LOCAL")) {
            this.displayFiles.removeIf(e -> e.isLocal); 
        }

        for (ServerFileListPayload.CloudFile cf : cloudFiles) {
            ArchiveEntry newEntry = new ArchiveEntry(cf.fileName(), false, cf.isPublic(), null);
            newEntry.totalCount = cf.totalPatterns();
            newEntry.craftingCount = cf.craftingPatterns();
            this.displayFiles.add(newEntry);
        }
        
        this.confirmedIndex = -1; this.selectedIndex = -1;
        this.importBtn.active = false;
    }

    /**
     * Recounts the confirmed local entry's patterns on the IO pool, writing into the entry's
     * fields, which render reads on later frames. An empty pattern list or a read error leaves the
     * previous counts, so an unreadable file keeps showing 0.
     */
    private void updateSelectedLocalPatternStats() {
        if (this.confirmedIndex < 0 || this.confirmedIndex >= this.displayFiles.size()) return;
        ArchiveEntry entry = this.displayFiles.get(this.confirmedIndex);
        
        if (entry.isLocal && entry.localFileRef != null) {
            CompletableFuture.runAsync(() -> {
                try {
                    net.minecraft.nbt.CompoundTag tag = net.minecraft.nbt.NbtIo.readCompressed(entry.localFileRef.toPath(), NbtAccounter.unlimitedHeap());
                    ListTag list = PatternNbtUtils.extractPatternList(tag);
                    if (!list.isEmpty()) {
                        entry.totalCount = list.size();
                        entry.craftingCount = 0;
                        // Example: 12 patterns of which 5 pass isCraftingPattern give totalCount
                        // 12 and craftingCount 5.
                        for (int i = 0; i < list.size(); i++) {
                            net.minecraft.nbt.CompoundTag st = list.getCompound(i);
                            if (PatternNbtUtils.isCraftingPattern(st)) entry.craftingCount++;
                        }
                    }
                } catch (Exception ignored) {}
            }, PatternArchive.IO_POOL);
        }
    }

    /**
     * Main buttons show only while the popup is closed, and are disabled while the menu reports an
     * import or the cooldown is still running.
     */
    private void updateVisibility() {
        boolean mainVisible = !isPopupOpen;
        
        boolean isBusy = this.menu.isImporting() || this.cooldownTicks > 0;
        this.toggleCraftingBtn.visible = mainVisible;
        this.toggleCraftingBtn.active = !isBusy;

        this.openPopupBtn.visible = mainVisible;
        this.openPopupBtn.active = !isBusy;

        this.importBtn.visible = mainVisible;
        // Needs both an idle state and a confirmed entry, so it stays off after a delete or a new
        // server list.
        this.importBtn.active = !isBusy && this.confirmedIndex >= 0;
        
        if (isBusy) {
            this.importBtn.setMessage(Component.translatable("gui.pattern_archive.importer.btn.importing"));
        } else {
            this.importBtn.setMessage(Component.translatable("gui.pattern_archive.importer.btn.import"));
        }

        this.confirmBtn.visible = isPopupOpen;
        this.cancelBtn.visible = isPopupOpen;

        // Delete shows only for a valid highlighted row that is not public, which covers local
        // files and private server files.
        if (isPopupOpen && this.selectedIndex >= 0 && this.selectedIndex < this.displayFiles.size()) {
            ArchiveEntry cur = this.displayFiles.get(this.selectedIndex);
            // 🌟 公共文件不可删除
            this.deleteBtn.visible = !cur.isServerPublic;
        } else {
            this.deleteBtn.visible = false;
        }
    }

    @Override protected void containerTick() {
        super.containerTick();
        // Calling updateVisibility every tick is what re-enables the buttons once both the
        // cooldown and the menu's import have finished.
        if (this.cooldownTicks > 0) this.cooldownTicks--;
        this.updateVisibility();
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        this.renderBackground(guiGraphics, mouseX, mouseY, partialTick);
        super.render(guiGraphics, mouseX, mouseY, partialTick);

        // Lifted to z 150 so the bar draws over the widgets and slots already painted by
        // super.render.
        if (this.menu.isImporting()) {
            guiGraphics.pose().pushPose();
            guiGraphics.pose().translate(0.0F, 0.0F, 150.0F); 
            renderProgressBar(guiGraphics);
            guiGraphics.pose().popPose();
        }

        if (!isPopupOpen) {
            String displayTxt;
            if (confirmedIndex >= 0 && confirmedIndex < displayFiles.size()) {
                // 🌟 当前待导入
                displayTxt = Component.translatable("gui.pattern_archive.importer.txt.importing", displayFiles.get(confirmedIndex).name).getString();
            } else {
                // 🌟 提示先选择文件
                displayTxt = Component.translatable("gui.pattern_archive.importer.txt.select_first").getString();
            }
            
            // The status line is cut to 160 pixels with room left for the ellipsis, then centered
            // on the GUI.
            int maxWidth = 160;
            if (this.font.width(displayTxt) > maxWidth) {
                int subWidth = this.font.width("...");
                displayTxt = this.font.plainSubstrByWidth(displayTxt, maxWidth - subWidth) + "...";
            }
            guiGraphics.drawString(this.font, displayTxt, this.leftPos + (this.imageWidth - this.font.width(displayTxt)) / 2, this.topPos + 72, 0x404040, false);

            if (confirmedIndex >= 0 && confirmedIndex < displayFiles.size()) {
                ArchiveEntry entry = displayFiles.get(confirmedIndex);
                String statsTxt;
                
                if (onlyCraftingState) {
                    statsTxt = Component.translatable("gui.pattern_archive.importer.txt.stats_crafting", entry.craftingCount).getString();
                } else {
                    // Processing patterns are the non-crafting rest: 12 total and 5 crafting show
                    // 7.
                    int processingCount = entry.totalCount - entry.craftingCount;
                    statsTxt = Component.translatable("gui.pattern_archive.importer.txt.stats_all", 
                            entry.totalCount, entry.craftingCount, processingCount).getString();
                }
                guiGraphics.drawString(this.font, statsTxt, this.leftPos + (this.imageWidth - this.font.width(statsTxt)) / 2, this.topPos + 84, 0x1A6B32, false); 
            }
        }

        // One-element holder so the popup lambda can pass out the hovered full file name; it is
        // drawn after the popup so it lies on top.
        String[] tooltipText = new String[1];

        if (isPopupOpen) {
            PopupRenderHelper.renderStandardPopup(guiGraphics, this.width, this.height, popupX, popupY, popupWidth, popupHeight, () -> {
                // 🌟 本地化弹窗标题
                Component titleStr = Component.translatable("gui.pattern_archive.importer.popup.title");
                guiGraphics.drawString(this.font, titleStr, popupX + (popupWidth - this.font.width(titleStr)) / 2, popupY + 6, 0xFFFFFF, false);

                int listX = popupX + 6;
                int listY = popupY + 20;
                int listWidth = popupWidth - 12; 
                // Five rows of 12 pixels give a 60-pixel list; mouseClicked uses the same geometry
                // to map clicks back to rows.
                int listHeight = VISIBLE_ITEMS * ITEM_HEIGHT; 

                guiGraphics.fill(listX, listY, listX + listWidth, listY + listHeight, 0xFF1E1E1E);

                if (displayFiles.isEmpty()) {
                    Component noFileStr = Component.translatable("gui.pattern_archive.importer.popup.no_files");
                    guiGraphics.drawString(this.font, noFileStr, listX + 4, listY + 5, 0xAA0000, false);
                } else {
                    for (int i = 0; i < VISIBLE_ITEMS; i++) {
                        // Rows are drawn from scrollOffset onward, stopping early when fewer than
                        // five entries remain.
                        int fileIndex = scrollOffset + i;
                        if (fileIndex >= displayFiles.size()) break;
                        
                        ArchiveEntry entry = displayFiles.get(fileIndex);
                        int itemY = listY + i * ITEM_HEIGHT;
                        boolean isHovered = mouseX >= listX && mouseX < listX + listWidth && mouseY >= itemY && mouseY < itemY + ITEM_HEIGHT;

                        // The selection fill takes precedence, so a hovered selected row keeps the
                        // green highlight.
                        if (fileIndex == selectedIndex) guiGraphics.fill(listX + 1, itemY, listX + listWidth - 1, itemY + ITEM_HEIGHT, 0x8062CF73);
                        else if (isHovered) guiGraphics.fill(listX + 1, itemY, listX + listWidth - 1, itemY + ITEM_HEIGHT, 0x40FFFFFF);

                        String badgeStr; int badgeColor;
                        
                        // 🌟 区分三种文件
                        if (entry.isLocal) { 
                            badgeStr = Component.translatable("gui.pattern_archive.importer.badge.local").getString(); 
                            badgeColor = 0x62CF73; // 淡绿 (本地)
                        } 
                        else if (entry.isServerPublic) { 
                            badgeStr = Component.translatable("gui.pattern_archive.importer.badge.public").getString(); 
                            badgeColor = 0xFFAA00; // 黄色 (公共)
                        } 
                        else { 
                            badgeStr = Component.translatable("gui.pattern_archive.importer.badge.cloud").getString(); 
                            badgeColor = 0x55AAFF; // 亮蓝 (私有/云端)
                        }
                        
                        guiGraphics.drawString(this.font, badgeStr, listX + 3, itemY + 2, badgeColor, false);
                        int badgeWidth = this.font.width(badgeStr);
                        
                        String rawName = entry.name;
                        String displayName = rawName;
                        // Space left in the 138-pixel list after padding and the badge; longer
                        // names are shortened and flagged for the full-name tooltip.
                        int maxTextWidth = listWidth - 6 - badgeWidth;
                        boolean isTruncated = false;

                        if (this.font.width(rawName) > maxTextWidth) {
                            int subWidth = this.font.width("...");
                            displayName = this.font.plainSubstrByWidth(rawName, maxTextWidth - subWidth) + "...";
                            isTruncated = true;
                        }
                        guiGraphics.drawString(this.font, displayName, listX + 3 + badgeWidth, itemY + 2, 0xFFFFFF, false);

                        // 🌟 悬浮显示完整文件名
                        if (isHovered && isTruncated) {
                            tooltipText[0] = rawName;
                        }
                    }
                    
                    if (displayFiles.size() > VISIBLE_ITEMS) {
                        // The thumb scales with the visible share and moves with the offset: 10
                        // entries give a 30-pixel thumb and maxScroll 5, and at offset 5 it sits
                        // 30 pixels down. maxScroll is at least 1 here because this runs only with
                        // more than five entries.
                        int scrollBarHeight = (int)(listHeight * ((float)VISIBLE_ITEMS / displayFiles.size()));
                        int maxScroll = Math.max(0, displayFiles.size() - VISIBLE_ITEMS);
                        int scrollBarY = listY + (int)((listHeight - scrollBarHeight) * ((float)scrollOffset / maxScroll));
                        guiGraphics.fill(listX + listWidth - 2, scrollBarY, listX + listWidth, scrollBarY + scrollBarHeight, 0xFF888888);
                    }
                }
                
                // super.render already drew these buttons before the popup was painted, so they
                // are drawn again here to appear above it.
                if (deleteBtn != null && deleteBtn.visible) deleteBtn.render(guiGraphics, mouseX, mouseY, partialTick); 
                if (confirmBtn != null) confirmBtn.render(guiGraphics, mouseX, mouseY, partialTick);
                if (cancelBtn != null) cancelBtn.render(guiGraphics, mouseX, mouseY, partialTick);
            });
        }

        if (tooltipText[0] != null) {
            guiGraphics.pose().pushPose();
            guiGraphics.pose().translate(0.0F, 0.0F, 400.0F);
            guiGraphics.renderTooltip(this.font, Component.literal(tooltipText[0]), mouseX, mouseY);
            guiGraphics.pose().popPose();
        } else {
            // With no file-name tooltip pending, falls back to the usual slot tooltip.
            this.renderTooltip(guiGraphics, mouseX, mouseY);
        }
    }


    /**
     * Draws a black-bordered 140 by 10 bar near the bottom of the GUI, filled by the menu's
     * progress over its total. The total is raised to at least 1 so a zero total never divides by
     * zero, and the ratio is capped at 1: 35 of 70 fills 70 pixels.
     */
    private void renderProgressBar(GuiGraphics g) {
        int barWidth = 140, barHeight = 10;
        int x = this.leftPos + (this.imageWidth - barWidth) / 2;
        int y = this.topPos + 130;
        g.fill(x - 1, y - 1, x + barWidth + 1, y + barHeight + 1, 0xFF000000);
        g.fill(x, y, x + barWidth, y + barHeight, 0xFF222222);
        int cur = this.menu.getProgress();
        int tot = Math.max(1, this.menu.getTotal());
        float ratio = Math.min(1.0F, (float)cur / tot);
        if (ratio > 0.0F) {
            g.fill(x, y, x + (int)(barWidth * ratio), y + barHeight, 0xFF00FFFF);
        }
        String status = cur + " / " + tot;
        g.drawString(this.font, status, x + (barWidth - this.font.width(status)) / 2, y + 1, 0xFFFFFF, true);
        
        Component label = Component.translatable("gui.pattern_archive.importer.progress_label");
        g.drawCenteredString(this.font, label, x + barWidth / 2, y - 10, 0xAAAAAA);
        
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Inside the list area a click picks row scrollOffset + (mouseY - listY) / 12, so at
        // offset 2 a click 30 pixels down selects entry 4. Clicks in the list below the last entry
        // are still consumed; clicks elsewhere go to the base class, which delivers them to the
        // popup buttons.
        if (isPopupOpen) {
            int listX = popupX + 6; 
            int listY = popupY + 20;
            int listWidth = this.popupWidth - 12;
            int listHeight = VISIBLE_ITEMS * ITEM_HEIGHT;
            
            if (mouseX >= listX && mouseX < listX + listWidth && mouseY >= listY && mouseY < listY + listHeight) {
                int clickedIndex = this.scrollOffset + (int)((mouseY - listY) / ITEM_HEIGHT);
                if (clickedIndex < this.displayFiles.size()) {
                    this.selectedIndex = clickedIndex;
                    net.minecraft.client.resources.sounds.SimpleSoundInstance sound = 
                        net.minecraft.client.resources.sounds.SimpleSoundInstance.forUI(net.minecraft.sounds.SoundEvents.UI_BUTTON_CLICK, 1.0F);
                    Minecraft.getInstance().getSoundManager().play(sound);
                    this.updateVisibility();
                }
                return true;
            }
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (isPopupOpen) {
            // Each wheel event moves one row whatever its size, and positive scrollY lowers the
            // offset; while the popup is open the event is consumed even when nothing scrolls.
            int maxOffset = Math.max(0, displayFiles.size() - VISIBLE_ITEMS);
            if (maxOffset > 0) {
                this.scrollOffset -= (int) Math.signum(scrollY);
                this.scrollOffset = Math.max(0, Math.min(this.scrollOffset, maxOffset));
            }
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override protected void renderBg(GuiGraphics guiGraphics, float partialTick, int mouseX, int mouseY) {
        guiGraphics.blit(TEXTURE, this.leftPos, this.topPos, 0, 0, this.imageWidth, this.imageHeight);
    }
    
    @Override protected void renderLabels(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        // The title is drawn darker while the popup is open.
        int color = this.isPopupOpen ? 0x202020 : 0x404040;
        guiGraphics.drawString(this.font, Component.translatable("gui.pattern_archive.importer.title"), 20, 6, color, false);
    }
}
