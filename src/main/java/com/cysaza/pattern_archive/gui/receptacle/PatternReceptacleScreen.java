/*
 * Client screen for a pattern receptacle: it shows a server-paged grid of virtual patterns with
 * three tabs and a search box, and runs a distribution flow through filter, preview, confirm and
 * alias-editor popups. Data comes from the server. requestPageFromServer and
 * requestFilterStatsFromServer send requests, and receivePageData, receiveFilterStats,
 * receivePreviewResult and openAliasEditor store the replies that the render methods draw.
 * popupState decides which widget flags updatePopupVisibility sets, which popup body m_88315_
 * draws and how keys, characters, wheel and clicks are routed, so transitions set popupState and
 * then call updatePopupVisibility. Filter choices live in instance fields while the screen is open
 * and are copied into a static map keyed by block position. Executing runs a countdown on
 * PatternArchive.IO_POOL before DistributePatternPacket is sent with the captured filter.
 */
package com.cysaza.pattern_archive.gui.receptacle;

import com.mojang.blaze3d.systems.RenderSystem;
import com.cysaza.pattern_archive.PatternArchive;
import com.cysaza.pattern_archive.block.entity.PatternReceptacleBlockEntity;
import com.cysaza.pattern_archive.config.PatternArchiveConfig;
import com.cysaza.pattern_archive.item.PatternAddresserItem;
import com.cysaza.pattern_archive.network.ModNetwork;
import com.cysaza.pattern_archive.network.packet.receptacle.C2SDistributePreviewPacket;
import com.cysaza.pattern_archive.network.packet.receptacle.C2SInsertPatternPacket;
import com.cysaza.pattern_archive.network.packet.receptacle.C2SRequestFilterStatsPacket;
import com.cysaza.pattern_archive.network.packet.receptacle.C2SRequestPagePacket;
import com.cysaza.pattern_archive.network.packet.receptacle.C2SScanModIdsPacket;
import com.cysaza.pattern_archive.network.packet.receptacle.C2SSetModAliasesPacket;
import com.cysaza.pattern_archive.network.packet.receptacle.DistributePatternPacket;
import com.cysaza.pattern_archive.network.packet.receptacle.ExtractPatternPacket;
import com.cysaza.pattern_archive.network.packet.receptacle.PatternReceptacleStatePacket;
import com.cysaza.pattern_archive.network.packet.receptacle.S2CDistributePreviewResultPacket;
import com.cysaza.pattern_archive.util.VirtualPattern;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.registries.ForgeRegistries;

public class PatternReceptacleScreen extends AbstractContainerScreen<PatternReceptacleMenu> {
    /**
     * Drawn by m_7286_ at the panel origin over the full 220 by 222 area set in the constructor.
     */
    private static final ResourceLocation TEXTURE = new ResourceLocation("pattern_archive", "textures/gui/pattern_receptacle_expanded.png");

    /**
     * Index of the first visible grid row. requestPageFromServer turns it into an entry index, so
     * offset 2 asks for entries from 18 on. It resets to 0 on every tab or search change, and the
     * wheel handler clamps it to the row count implied by serverTotalFiltered.
     */
    private int scrollRowOffset = 0;
    /**
     * COLUMNS times VISIBLE_ROWS, 54, is both the page size asked of the server and the number of
     * cells the render loop walks. The hit tests in m_6375_ repeat 9, 6 and the 18-pixel cell as
     * literals, so those must follow any change here.
     */
    private static final int COLUMNS = 9;
    private static final int VISIBLE_ROWS = 6;
    /**
     * The filter lists show 3 rows by 2 columns of 12-pixel rows, a 36-pixel visible height that
     * renderFilterPopup, renderScrollBar and the wheel and click hit tests all derive from these
     * constants.
     */
    private static final int FILTER_LIST_MAX_VISIBLE_ROWS = 3;
    private static final int FILTER_ITEM_ROW_HEIGHT = 12;
    private static final int FILTER_COLS = 2;

    /**
     * 当前激活的弹窗状态
     */
    private enum PopupState {NONE, FILTER, PREVIEW, CONFIRM, ALIAS_EDITOR}

    /**
     * Checked first by every input handler and by m_88315_. NONE means the main grid is active and
     * every other value is exactly one popup.
     */
    private PopupState popupState = PopupState.NONE;

    /**
     * 0, 1 or 2, one per tab icon. It is seeded from the block entity in m_7856_ and sent with the
     * search text by syncStateToServer.
     */
    private int currentTab = 0;
    private EditBox searchBox;
    private Button startDistributeBtn;
    /**
     * Set when the confirm button starts the countdown and cleared by its final step or on
     * interruption. While it is set, the start button's click does nothing and m_181908_ keeps the
     * button's f_93623_ flag false.
     */
    private boolean isExecutingLocalCountdown = false;

    /**
     * Holds only the entries of the current page as the server sent them. serverTotalFiltered is
     * the server's full match count and is used only to bound scrolling.
     */
    private final List<VirtualPattern> currentPageData = new ArrayList<>();
    private int serverTotalFiltered = 0;

    // 由服务器权威统计结果驱动，按 transferMode/routeMode 过滤后的整体样板统计
    private java.util.Map<String, Integer> serverModCounts = new LinkedHashMap<>();
    private java.util.Map<String, Integer> serverRouteCounts = new LinkedHashMap<>();
    /**
     * Shown in the filter popup's status line as filtered over total. The line is drawn green only
     * when the filtered count is above zero.
     */
    private int serverPanelFilteredCount = 0;
    private int serverPanelTotalCount = 0;


    // ---- 内存级筛选状态（以 BlockPos 为键，关闭屏幕后保留，不写盘）----
    private static class FilterState {
        /**
         * Mirrors the screen's filter fields. saveFilterState overwrites all four, and m_7856_
         * copies them back into a new screen.
         */
        int transferMode = 0;
        int routeMode = -1;
        final Set<String> selectedModIds = new LinkedHashSet<>();
        final Set<String> selectedRouteItems = new LinkedHashSet<>();
    }

    /**
     * Static, so entries outlive each screen instance and are shared by every receptacle screen in
     * this client. There is one entry per block position, created on the first save and never
     * removed here. Nothing in this class writes it to disk.
     */
    private static final Map<BlockPos, FilterState> savedFilterStates = new HashMap<>();

    /**
     * Live filter selection. transferMode 0 goes with the crafting button and 1 with the
     * processing button. routeMode -1 means no route list, 0 the by-name list and 1 the by-machine
     * list. LinkedHashSet keeps the insertion order when the sets are copied into packet lists.
     */
    private final Set<String> selectedModIds = new LinkedHashSet<>();
    private int transferMode = 0;
    private int routeMode = -1;
    private final Set<String> selectedRouteItems = new LinkedHashSet<>();

    /**
     * Applied only on the client by filterEntries at render and click time, and never sent to the
     * server. Typing here does not reset the matching scroll offset, which renderFilterPopup
     * clamps instead.
     */
    private String modSearchQuery = "";
    private String routeSearchQuery = "";
    private int modListScrollOffset = 0;
    private int routeListScrollOffset = 0;

    /**
     * Filter popup widgets, created once in m_7856_ and shown or hidden together by
     * updatePopupVisibility.
     */
    private Button btnModeCrafting, btnModeProcessing, btnRouteName, btnRouteMachine;
    private EditBox modSearchBox, routeSearchBox;
    private Button btnModSelectAll, btnModDeselectAll, btnRouteSelectAll, btnRouteDeselectAll;
    private Button btnNextStep, btnFilterCancel;

    private Button btnExecute, btnPreviewBack;
    /**
     * lastPreviewResult is null between a next-step click and the server's reply, and
     * isPreviewLoading is true in that gap, so renderPreviewPopup shows the loading line instead
     * of old numbers.
     */
    private S2CDistributePreviewResultPacket lastPreviewResult = null;
    private boolean isPreviewLoading = false;

    private Button btnConfirmExecute, btnConfirmCancel;


    /**
     * aliasEditorModIds and aliasEditBoxes are rebuilt together by openAliasEditor in the same
     * order. Rendering walks the boxes and the scrollbar uses the ID count, so both must stay the
     * same size. aliasScrollOffset is the first of at most 7 visible rows.
     */
    private List<String> aliasEditorModIds = new ArrayList<>();
    private final Map<String, String> aliasEditorCurrentValues = new LinkedHashMap<>();
    private final Map<String, EditBox> aliasEditBoxes = new LinkedHashMap<>();
    private int aliasScrollOffset = 0;
    private Button btnAliasSave, btnAliasCancel;

    // 打开别名编辑器的各个界面的按钮
    private Button btnOpenAliasEditor; // 在GUI界面上的按钮

    /**
     * Sets the panel to 220 by 222. f_97731_ is computed after f_97727_ is assigned, so it becomes
     * 222 - 94 = 128.
     */
    public PatternReceptacleScreen(PatternReceptacleMenu menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title);
        this.f_97726_ = 220;
        this.f_97727_ = 222;
        this.f_97731_ = this.f_97727_ - 94;
    }

    /**
     * Replaces the page wholesale rather than merging, so whichever reply arrives last is shown.
     * The total drives the wheel bounds in m_6050_.
     */
    public void receivePageData(List<VirtualPattern> data, int totalFiltered) {
        this.currentPageData.clear();
        this.currentPageData.addAll(data);
        this.serverTotalFiltered = totalFiltered;
    }

    /**
     * 接收服务器权威统计，并自动修剪无效路由选项
     */
    public void receiveFilterStats(java.util.Map<String, Integer> modCounts,
                                   java.util.Map<String, Integer> routeCounts,
                                   int panelFilteredCount,
                                   int panelTotalCount) {
        // The maps are stored as given and read by both list renderers and the select-all buttons.
        // Pruning runs only in processing mode with a route list chosen: selected route keys the
        // server no longer counts are removed. updatePopupVisibility then reruns so the next-step
        // button's flag reflects an emptied selection. Mod selections are never pruned here.
        this.serverModCounts = modCounts;
        this.serverRouteCounts = routeCounts;
        this.serverPanelFilteredCount = panelFilteredCount;
        this.serverPanelTotalCount = panelTotalCount;

        if (transferMode == 1 && routeMode != -1) {
            boolean changed = selectedRouteItems.removeIf(item -> !routeCounts.containsKey(item));
            if (changed) updatePopupVisibility();
        }
    }


    /**
     * Always re-requests the current page. Filter stats are requested only while the filter popup
     * is open, because openFilterPopup requests them itself when it opens.
     */
    public void forceRefreshCache() {
        requestPageFromServer();
        if (popupState == PopupState.FILTER) {
            requestFilterStatsFromServer();
        }
    }

    /** 接收服务端预览验证结果，更新预览界面 */
    public void receivePreviewResult(S2CDistributePreviewResultPacket result) {
        this.lastPreviewResult = result;
        this.isPreviewLoading = false;
        // The result carries its own transferMode, which picks the crafting or processing total.
        // The execute button's f_93623_ flag follows whether that total is positive, so mode 1
        // with totalProcessing 0 sets it false.
        int transferableCount = result.transferMode == 0 ? result.totalCrafting : result.totalProcessing;
        if (btnExecute != null) {
            btnExecute.f_93623_ = transferableCount > 0;
        }
    }

    /**
     * Builds every widget once, popup widgets included, placing popup buttons from the same
     * centered rectangles the popup renderers recompute. It then restores the filter state and
     * requests data. The restore must come before updateModeButtons, updateRouteButtons and
     * updatePopupVisibility, because they read transferMode, routeMode and the selections to set
     * labels and flags.
     */
    @Override
    protected void m_7856_() {
        super.m_7856_();

        // Tab and search text come from the block entity at the menu's pos in the client level. If
        // that is not a PatternReceptacleBlockEntity, the tab stays 0 and the search starts empty.
        BlockEntity be = this.f_96541_.f_91073_.m_7702_(this.f_97732_.pos);
        String initialSearch = "";
        if (be instanceof PatternReceptacleBlockEntity receptacle) {
            this.currentTab = receptacle.savedTabIndex;
            initialSearch = receptacle.savedSearchQuery;
        }

        // ---- 搜索框 ----
        int searchX = this.f_97735_ + 98;
        int searchY = this.f_97736_ + 5;
        this.searchBox = new EditBox(this.f_96547_, searchX, searchY, 52, 11,
            Component.m_237115_("gui.pattern_archive.receptacle.search"));
        this.searchBox.m_94199_(30);
        this.searchBox.m_94182_(true);
        this.searchBox.m_94202_(0xFFFFFF);
        this.searchBox.m_94144_(initialSearch);
        // Each text change returns to the first row and sends two packets: the state packet with
        // the new text and tab, and a page request starting at entry 0.
        this.searchBox.m_94151_(text -> {
            this.scrollRowOffset = 0;
            syncStateToServer();
            requestPageFromServer();
        });
        this.m_142416_(this.searchBox);

        // The click is ignored during a countdown. Otherwise openFilterPopup resets both list
        // scroll offsets, switches to the filter popup and requests fresh stats.
        this.startDistributeBtn = this.m_142416_(Button.m_253074_(
            Component.m_237115_("gui.pattern_archive.receptacle.btn.start"),
            button -> {
                if (isExecutingLocalCountdown) return;
                // 打开筛选弹窗
                openFilterPopup();
            }
        ).m_252987_(this.f_97735_ + 186, this.f_97736_ + 64, 24, 24).m_253136_());

        // ---- 初始禁用，待 tick 中检测到有效工具后启用 ----
        this.startDistributeBtn.f_93623_ = false;

        // 按钮：要安置到右侧面板中的。
        this.btnOpenAliasEditor = this.m_142416_(Button.m_253074_(
            Component.m_237115_("gui.pattern_archive.receptacle.btn.alias"),
            btn -> {
                // 先请求服务端扫描模组 ID，收到回包后再打开编辑器
                ModNetwork.CHANNEL.sendToServer(
                    new C2SScanModIdsPacket(this.f_97732_.pos)
                );
            }
        ).m_252987_(this.f_97735_ + 185, this.f_97736_ + 93, 24, 24).m_253136_());

        // Filter popup rectangle of 180 by 260, centered on the panel. With the 220 by 222 panel,
        // px is origin + 20 and py is origin + (222 - 260) / 2 = origin - 19, so the popup reaches
        // 19 pixels above the panel. renderFilterPopup, m_6050_ and m_6375_ recompute the same
        // values, so all must change together.
        int pw = 180, ph = 260;
        int px = this.f_97735_ + (this.f_97726_ - pw) / 2;
        int py = this.f_97736_ + (this.f_97727_ - ph) / 2;

        // 注意：搜索标签 "搜索" 需要动态计算宽度，以便让它在中英文双语下都不会出现位置重叠问题
        String searchLabel = Component.m_237115_("gui.pattern_archive.receptacle.filter.search_label").getString();
        int searchLabelW = this.f_96547_.m_92895_(searchLabel);
        // Width left for each list search box after the label, a 2-pixel gap and 56 reserved
        // pixels: 180 - 16 - labelW - 2 - 56. For example, a 24-pixel label leaves 82.
        int searchBoxW = pw - 16 - searchLabelW - 2 - 56; // 56：右侧留出给 [全选][清空] 的空间

        // 模式按钮（均分宽度）
        this.btnModeCrafting = this.m_142416_(Button.m_253074_(
            Component.m_237115_("gui.pattern_archive.receptacle.mode.crafting"),
            btn -> {
                // Switching to crafting drops the route mode and selected routes, because routes
                // apply only to processing. The processing button below leaves route state as it
                // was.
                transferMode = 0;
                selectedRouteItems.clear();
                routeMode = -1;
                onFilterChanged();
            }
        ).m_252987_(px + 6, py + 26, 80, 16).m_253136_());

        this.btnModeProcessing = this.m_142416_(Button.m_253074_(
            Component.m_237115_("gui.pattern_archive.receptacle.mode.processing"),
            btn -> {
                transferMode = 1;
                onFilterChanged();
            }
        ).m_252987_(px + 94, py + 26, 80, 16).m_253136_());

        // 路由方式按钮（均分宽度，仅加工可用）
        this.btnRouteName = this.m_142416_(Button.m_253074_(
            Component.m_237115_("gui.pattern_archive.receptacle.route.by_name"),
            btn -> {
                // Clicking the active route button again returns routeMode to -1. Either way, the
                // selected route items and their scroll are cleared, so no keys chosen under the
                // previous route mode stay selected.
                routeMode = routeMode == 0 ? -1 : 0;
                selectedRouteItems.clear();
                routeListScrollOffset = 0;
                onFilterChanged();
            }
        ).m_252987_(px + 6, py + 58, 80, 14).m_253136_());

        this.btnRouteMachine = this.m_142416_(Button.m_253074_(
            Component.m_237115_("gui.pattern_archive.receptacle.route.by_machine"),
            btn -> {
                routeMode = routeMode == 1 ? -1 : 1;
                selectedRouteItems.clear();
                routeListScrollOffset = 0;
                onFilterChanged();
            }
        ).m_252987_(px + 94, py + 58, 80, 14).m_253136_());

        // 模组搜索框（使用动态 labelWidth）
        this.modSearchBox = new EditBox(this.f_96547_, px + 8 + searchLabelW + 2, py + 104, searchBoxW, 11,
            Component.m_237113_(""));
        this.modSearchBox.m_94199_(30);
        // Only stores the query. Filtering happens in filterEntries during rendering and clicking,
        // so typing sends no packets.
        this.modSearchBox.m_94151_(text -> {
            modSearchQuery = text;
        });
        this.m_142416_(this.modSearchBox);

        // 模组列表 [全选][清空] 按钮
        this.btnModSelectAll = this.m_142416_(Button.m_253074_(
            Component.m_237115_("gui.pattern_archive.receptacle.filter.select_all"),
            btn -> {
                // Selects every key in the latest server counts regardless of the search text, so
                // entries hidden by the search are selected too. The direct flag update here is
                // recomputed right after by updatePopupVisibility inside onFilterChanged.
                selectedModIds.addAll(serverModCounts.keySet());
                if (btnNextStep != null) btnNextStep.f_93623_ = !selectedModIds.isEmpty();
            onFilterChanged();
            }
        ).m_252987_(px + pw - 52, py + 102, 22, 13).m_253136_());

        this.btnModDeselectAll = this.m_142416_(Button.m_253074_(
            Component.m_237115_("gui.pattern_archive.receptacle.filter.deselect"),
            btn -> {
                selectedModIds.clear();
                onFilterChanged();
            }
        ).m_252987_(px + pw - 28, py + 102, 22, 13).m_253136_());

        // 路由列表搜索框
        this.routeSearchBox = new EditBox(this.f_96547_, px + 8 + searchLabelW + 2, py + 176, searchBoxW, 11,
            Component.m_237113_(""));
        this.routeSearchBox.m_94199_(30);
        this.routeSearchBox.m_94151_(text -> {
            routeSearchQuery = text;
        });
        this.m_142416_(this.routeSearchBox);

        this.btnRouteSelectAll = this.m_142416_(Button.m_253074_(
            Component.m_237115_("gui.pattern_archive.receptacle.filter.select_all"),
            btn -> {
                // Like the mod select-all, this takes every key in serverRouteCounts whatever
                // routeSearchQuery hides.
                selectedRouteItems.addAll(serverRouteCounts.keySet());
                onFilterChanged();
            }
        ).m_252987_(px + pw - 52, py + 174, 22, 13).m_253136_());

        this.btnRouteDeselectAll = this.m_142416_(Button.m_253074_(
            Component.m_237115_("gui.pattern_archive.receptacle.filter.deselect"),
            btn -> {
                selectedRouteItems.clear();
                onFilterChanged();
            }
        ).m_252987_(px + pw - 28, py + 174, 22, 13).m_253136_());

        // 底部按钮
        this.btnNextStep = this.m_142416_(Button.m_253074_(
            Component.m_237115_("gui.pattern_archive.receptacle.btn.next"),
            btn -> {
                // 加载预览，切换到PREVIEW阶段
                isPreviewLoading = true;
                // Clears the earlier preview before sending, so renderPreviewPopup shows the
                // loading line until receivePreviewResult arrives. The selections are copied into
                // new lists, so later toggles do not change the lists handed to the packet.
                popupState = PopupState.PREVIEW;
                lastPreviewResult = null;
                updatePopupVisibility();
                ModNetwork.CHANNEL.sendToServer(new C2SDistributePreviewPacket(
                    this.f_97732_.pos,
                    transferMode,
                    routeMode,
                    new ArrayList<>(selectedModIds),
                    new ArrayList<>(selectedRouteItems)
                ));
            }
        ).m_252987_(px + pw - 120, py + ph - 22, 55, 20).m_253136_());

        this.btnFilterCancel = this.m_142416_(Button.m_253074_(
            Component.m_237115_("gui.pattern_archive.btn.cancel"),
            btn -> {
                popupState = PopupState.NONE;
                updatePopupVisibility();
            }
        ).m_252987_(px + pw - 60, py + ph - 22, 50, 20).m_253136_());

        // 预览界面按钮
        int previewPw = 180, previewPh = 220;
        // Preview rectangle of 180 by 220, centered the same way renderPreviewPopup computes it.
        // py works out to origin + 1.
        int previewPx = this.f_97735_ + (this.f_97726_ - previewPw) / 2;
        int previewPy = this.f_97736_ + (this.f_97727_ - previewPh) / 2;

        // Only moves on to the confirm popup. Nothing is sent until the confirm popup's execute
        // button runs.
        this.btnExecute = this.m_142416_(Button.m_253074_(
            Component.m_237115_("gui.pattern_archive.receptacle.btn.execute"),
            btn -> {
                // 进入确认弹窗
                popupState = PopupState.CONFIRM;
                updatePopupVisibility();
            }
        ).m_252987_(previewPx + previewPw - 130, previewPy + previewPh - 22, 65, 20).m_253136_());

        this.btnPreviewBack = this.m_142416_(Button.m_253074_(
            Component.m_237115_("gui.pattern_archive.receptacle.btn.back"),
            btn -> {
                popupState = PopupState.FILTER;
                updatePopupVisibility();
            }
        ).m_252987_(previewPx + previewPw - 60, previewPy + previewPh - 22, 50, 20).m_253136_());

        // 确认弹窗按钮
        int confirmPw = 160, confirmPh = 110;
        // Confirm rectangle of 160 by 110, giving px = origin + 30 and py = origin + 56, which
        // renderConfirmPopup recomputes.
        int confirmPx = this.f_97735_ + (this.f_97726_ - confirmPw) / 2;
        int confirmPy = this.f_97736_ + (this.f_97727_ - confirmPh) / 2;
        this.btnConfirmExecute = this.m_142416_(Button.m_253074_(
            Component.m_237115_("gui.pattern_archive.receptacle.btn.execute"),
            btn -> {
                // Order matters here. The countdown flag is set before the widget flags are
                // refreshed. Then m_7379_ saves the filter state and sends the tab and search
                // text, and only after that does startCountdownAndSend copy the selections for the
                // delayed packet.
                popupState = PopupState.NONE;
                isExecutingLocalCountdown = true;
                updatePopupVisibility();
                this.m_7379_();
                startCountdownAndSend();
            }
        ).m_252987_(confirmPx + 15, confirmPy + 78, 65, 20).m_253136_());

        this.btnConfirmCancel = this.m_142416_(Button.m_253074_(
            Component.m_237115_("gui.pattern_archive.btn.cancel"),
            btn -> {
                popupState = PopupState.NONE;
                updatePopupVisibility();
            }
        ).m_252987_(confirmPx + 85, confirmPy + 78, 55, 20).m_253136_());

        // 别名编辑器按钮
        int aePw = 200, aePh = 240;
        // Alias editor rectangle of 200 by 240: px is origin + 10 and py is origin - 9.
        // openAliasEditor and renderAliasEditorPopup repeat these numbers.
        int aePx = this.f_97735_ + (this.f_97726_ - aePw) / 2;
        int aePy = this.f_97736_ + (this.f_97727_ - aePh) / 2;

        this.btnAliasSave = this.m_142416_(Button.m_253074_(
            Component.m_237115_("gui.pattern_archive.btn.confirm"),
            btn -> {
                // Blank or whitespace-only entries are left out, so the packet carries only the
                // non-blank aliases, in the mod ID order openAliasEditor used.
                Map<String, String> result = new LinkedHashMap<>();
                for (var entry : aliasEditBoxes.entrySet()) {
                    String alias = entry.getValue().m_94155_().trim();
                    if (!alias.isEmpty()) result.put(entry.getKey(), alias);
                }
                ModNetwork.CHANNEL.sendToServer(
                    new C2SSetModAliasesPacket(this.f_97732_.pos, result)
                );
                popupState = PopupState.NONE;
                updatePopupVisibility();
            }).m_252987_(aePx + aePw - 120, aePy + aePh - 22, 55, 20).m_253136_()
        );

        this.btnAliasCancel = this.m_142416_(Button.m_253074_(
            Component.m_237115_("gui.pattern_archive.btn.cancel"),
            btn -> {
                popupState = PopupState.NONE;
                updatePopupVisibility();
            }
        ).m_252987_(aePx + aePw - 60, aePy + aePh - 22, 50, 20).m_253136_());

        // 弹窗状态恢复逻辑（从 savedFilterStates 恢复上次筛选选择）
        FilterState savedState = savedFilterStates.get(this.f_97732_.pos);
        // addAll merges the saved sets into the current ones rather than replacing them. With no
        // saved entry for this position, the defaults are reapplied and the sets are emptied.
        if (savedState != null) {
            transferMode = savedState.transferMode;
            routeMode = savedState.routeMode;
            selectedModIds.addAll(savedState.selectedModIds);
            selectedRouteItems.addAll(savedState.selectedRouteItems);
        } else {
            transferMode = 0;
            routeMode = -1;
            selectedModIds.clear();
            selectedRouteItems.clear();
        }
        // These run after the restore because they read the restored fields. forceRefreshCache
        // then requests the first page, and requests stats only if the filter popup happens to be
        // open.
        updateModeButtons();
        updateRouteButtons();
        updatePopupVisibility();
        forceRefreshCache();
    }

    private void requestPageFromServer() {
        // Converts rows to entries: offset 2 gives start 18 with limit 54. The query is read from
        // searchBox, so it must already exist when this is called.
        int startIndex = scrollRowOffset * COLUMNS;
        int limit = VISIBLE_ROWS * COLUMNS;
        ModNetwork.CHANNEL.sendToServer(
            new C2SRequestPagePacket(this.f_97732_.pos, currentTab, searchBox.m_94155_(), startIndex, limit)
        );
    }

    private void requestFilterStatsFromServer() {
        // Sends the whole current selection each time, not a change set. The reply is handled by
        // receiveFilterStats.
        ModNetwork.CHANNEL.sendToServer(
            new C2SRequestFilterStatsPacket(
                this.f_97732_.pos,
                transferMode,
                routeMode,
                new ArrayList<>(selectedModIds),
                new ArrayList<>(selectedRouteItems)
            )
        );
    }

    /**
     * Shared follow-up for every filter edit. updatePopupVisibility runs after updateRouteButtons
     * and overwrites the route buttons' f_93623_ flags with its own rule, which also requires the
     * filter popup to be open. Each call sends one stats request, so every toggle costs a packet.
     */
    private void onFilterChanged() {
        updateModeButtons();
        updateRouteButtons();
        updatePopupVisibility();
        requestFilterStatsFromServer();
    }

    /** 将当前筛选状态保存到内存 Map */
    private void saveFilterState() {
        // Copies the elements into the per-position entry rather than storing the screen's sets,
        // so edits made after a save don't reach the saved state until the next save.
        FilterState state = savedFilterStates.computeIfAbsent(this.f_97732_.pos, k -> new FilterState());
        state.transferMode = transferMode;
        state.routeMode = routeMode;
        state.selectedModIds.clear();
        state.selectedModIds.addAll(selectedModIds);
        state.selectedRouteItems.clear();
        state.selectedRouteItems.addAll(selectedRouteItems);
    }

    private void openFilterPopup() {
        // Both list offsets restart at the top each time the popup opens. The selections
        // themselves are kept.
        modListScrollOffset = 0;
        routeListScrollOffset = 0;
        popupState = PopupState.FILTER;
        onFilterChanged();
    }

    public void openAliasEditor(List<String> modIds, Map<String, String> currentAliases) {
        // Rebuilds the editor from scratch. Old boxes are passed to m_169411_ before the map is
        // cleared, so none of them remain among the screen's widgets. Then one box is created per
        // mod ID, pre-filled with its current alias or left empty.
        this.aliasEditorModIds = new ArrayList<>(modIds);
        this.aliasEditorCurrentValues.clear();
        this.aliasEditorCurrentValues.putAll(currentAliases);
        this.aliasScrollOffset = 0;

        for (EditBox box : aliasEditBoxes.values()) this.m_169411_(box);
        aliasEditBoxes.clear();

        int aePw = 200, aePh = 240;
        int aePx = this.f_97735_ + (this.f_97726_ - aePw) / 2;
        int aePy = this.f_97736_ + (this.f_97727_ - aePh) / 2;
        int listY = aePy + 30;
        int rowH = 22;
        // 布局：左侧名称（约 50%）+ 右侧输入框（其余），中间留出一条分隔区
        int colSplit = aePx + aePw / 2; // 分割点

        // Row i starts at listY + i * 22, so rows after the seventh begin below the list area, but
        // renderAliasEditorPopup moves each visible box to its scrolled row every frame. Each box
        // starts with m_94194_(false) until updatePopupVisibility passes true for the rows in the
        // window.
        for (int i = 0; i < modIds.size(); i++) {
            String modId = modIds.get(i);
            // 输入框：从分割点到右边缘，留 4px 内边距
            EditBox box = new EditBox(this.f_96547_,
                colSplit + 4, listY + i * rowH,
                aePw / 2 - 12, 16,
                Component.m_237113_(""));
            box.m_94199_(32);
            box.m_94144_(currentAliases.getOrDefault(modId, ""));
            box.m_94194_(false);
            this.m_142416_(box);
            aliasEditBoxes.put(modId, box);
        }
        popupState = PopupState.ALIAS_EDITOR;
        updatePopupVisibility();
    }

    /** 更新模式按钮的"勾选"文字 */
    private void updateModeButtons() {
        // Labels are rebuilt from their translation keys on every call with a checked or empty box
        // prefix. The null checks let this run before the buttons exist.
        if (btnModeCrafting != null) {
            btnModeCrafting.m_93666_(Component.m_237113_(
                (transferMode == 0 ? "☑ " : "☐ ") + Component.m_237115_("gui.pattern_archive.receptacle.mode.crafting").getString()
            ));
        }
        if (btnModeProcessing != null) {
            btnModeProcessing.m_93666_(Component.m_237113_(
                (transferMode == 1 ? "☑ " : "☐ ") + Component.m_237115_("gui.pattern_archive.receptacle.mode.processing").getString()
            ));
        }
    }

    /** 更新路由方式按钮（仅加工模式可用） */
    private void updateRouteButtons() {
        // routeSearchBox's m_94186_ flag is set only here, from processing mode plus a chosen
        // route. The route select-all and clear flags set here are overwritten by
        // updatePopupVisibility whenever onFilterChanged runs both.
        boolean routeEnabled = transferMode == 1;
        if (btnRouteName != null) {
            btnRouteName.f_93623_ = routeEnabled;
            btnRouteName.m_93666_(Component.m_237113_(
                (routeMode == 0 ? "☑ " : "☐ ") + Component.m_237115_("gui.pattern_archive.receptacle.route.by_name").getString()
            ));
        }
        if (btnRouteMachine != null) {
            btnRouteMachine.f_93623_ = routeEnabled;
            btnRouteMachine.m_93666_(Component.m_237113_(
                (routeMode == 1 ? "☑ " : "☐ ") + Component.m_237115_("gui.pattern_archive.receptacle.route.by_machine").getString()
            ));
        }
        boolean listEnabled = routeEnabled && routeMode != -1;
        if (routeSearchBox != null) routeSearchBox.m_94186_(listEnabled);
        if (btnRouteSelectAll != null) btnRouteSelectAll.f_93623_ = listEnabled;
        if (btnRouteDeselectAll != null) btnRouteDeselectAll.f_93623_ = listEnabled;
    }

    /** 切换主界面/弹窗状态，一次性管理所有组件的可见性 */
    private void updatePopupVisibility() {
        // Recomputes every widget flag from popupState and the filter fields, so calling it after
        // any change brings all widgets in line. It is the only method that sets f_93624_ on these
        // widgets.
        boolean isAnyPopup = popupState != PopupState.NONE;
        boolean isFilter = popupState == PopupState.FILTER;
        boolean isPreview = popupState == PopupState.PREVIEW;
        boolean isConfirm = popupState == PopupState.CONFIRM;
        boolean isAliasEditor = popupState == PopupState.ALIAS_EDITOR;
        boolean routeEnabled = isFilter && transferMode == 1;
        boolean routeListVisible = routeEnabled && routeMode != -1;

        // 主界面元素（别名按钮也归入此类）
        if (startDistributeBtn != null) startDistributeBtn.f_93624_ = !isAnyPopup;
        if (searchBox != null) searchBox.f_93624_ = !isAnyPopup;
        if (btnOpenAliasEditor != null) btnOpenAliasEditor.f_93624_ = !isAnyPopup;

        // 筛选弹窗按钮
        if (btnModeCrafting != null) btnModeCrafting.f_93624_ = isFilter;
        if (btnModeProcessing != null) btnModeProcessing.f_93624_ = isFilter;
        if (btnRouteName != null) {
            btnRouteName.f_93624_ = isFilter;
            btnRouteName.f_93623_ = routeEnabled;
        }
        if (btnRouteMachine != null) {
            btnRouteMachine.f_93624_ = isFilter;
            btnRouteMachine.f_93623_ = routeEnabled;
        }
        if (modSearchBox != null) modSearchBox.f_93624_ = isFilter;
        if (btnModSelectAll != null) btnModSelectAll.f_93624_ = isFilter;
        if (btnModDeselectAll != null) btnModDeselectAll.f_93624_ = isFilter;
        if (routeSearchBox != null) routeSearchBox.f_93624_ = routeListVisible;
        if (btnRouteSelectAll != null) {
            btnRouteSelectAll.f_93624_ = routeListVisible;
            btnRouteSelectAll.f_93623_ = routeListVisible;
        }
        if (btnRouteDeselectAll != null) {
            btnRouteDeselectAll.f_93624_ = routeListVisible;
            btnRouteDeselectAll.f_93623_ = routeListVisible;
        }

        // "下一步" 按钮可用性鉴定
        if (btnNextStep != null) {
            // Crafting needs at least one selected mod. Processing also needs a route mode and at
            // least one route item, so processing with two mods but routeMode -1 leaves the flag
            // false.
            btnNextStep.f_93624_ = isFilter;
            if (transferMode == 0) {
                btnNextStep.f_93623_ = isFilter && !selectedModIds.isEmpty();
            } else {
                btnNextStep.f_93623_ = isFilter && !selectedModIds.isEmpty() && routeMode != -1 && !selectedRouteItems.isEmpty();
            }
        }
        if (btnFilterCancel != null) btnFilterCancel.f_93624_ = isFilter;
        if (btnExecute != null) {
            btnExecute.f_93624_ = isPreview;
        }
        if (btnPreviewBack != null) btnPreviewBack.f_93624_ = isPreview;

        // 确认弹窗
        if (btnConfirmExecute != null) btnConfirmExecute.f_93624_ = isConfirm;
        if (btnConfirmCancel != null) btnConfirmCancel.f_93624_ = isConfirm;

        // 别名编辑器
        if (btnAliasSave != null) btnAliasSave.f_93624_ = isAliasEditor;
        if (btnAliasCancel != null) btnAliasCancel.f_93624_ = isAliasEditor;
        int i = 0;
        for (var entry : aliasEditBoxes.entrySet()) {
            // Only rows inside the 7-row window pass true; offset 3 covers indexes 3 to 9. This is
            // why the wheel handler calls this method after moving aliasScrollOffset.
            boolean rowVisible = isAliasEditor && i >= aliasScrollOffset && i < aliasScrollOffset + 7;
            entry.getValue().m_94194_(rowVisible);
            i++;
        }

        // 同步弹窗状态到菜单
        this.f_97732_.setPopupOpen(isAnyPopup);
    }

    /**
     * Runs the tool check on every call. The start button's f_93623_ flag is true only when slot 0
     * holds a PatternAddresserItem with a tag whose TargetMachines list passes the type check and
     * is non-empty, no popup is open and no countdown is running.
     */
    @Override
    protected void m_181908_() {
        super.m_181908_();

        // 从 Menu 的 Slot(0) 中检查工具状态
        ItemStack tool = this.f_97732_.f_38839_.get(0).m_7993_();
        boolean hasValidTool = false;
        if (tool.m_41720_() instanceof PatternAddresserItem && tool.m_41782_()) {
            CompoundTag tag = tool.m_41783_();
            if (tag.m_128425_("TargetMachines", 9)) {
                ListTag list = tag.m_128437_("TargetMachines", 10);
                hasValidTool = !list.isEmpty();
            }
        }
        if (this.startDistributeBtn != null) {
            this.startDistributeBtn.f_93623_ = hasValidTool && popupState == PopupState.NONE && !isExecutingLocalCountdown;
        }
    }

    /**
     * Sends the tab index and search text. m_7856_ starts from the block entity's savedTabIndex
     * and savedSearchQuery.
     */
    private void syncStateToServer() {
        ModNetwork.CHANNEL.sendToServer(
            new PatternReceptacleStatePacket(this.f_97732_.pos, currentTab, searchBox.m_94155_())
        );
    }

    /**
     * Saves the filter state, then schedules a countdown on PatternArchive.IO_POOL. For i = 4 down
     * to 1 it posts a message and, unless the client config mutes it, a sound at pitch 0.5 + (5 -
     * i) * 0.25, giving 0.75, 1.0, 1.25 and 1.5, then sleeps one second. After the fourth sleep,
     * the final step posts the zero message, clears the countdown flag and sends
     * DistributePatternPacket.
     */
    private void startCountdownAndSend() {
        // 保存筛选状态到内存，跨次开关界面有效
        saveFilterState();

        LocalPlayer localPlayer = this.f_96541_.f_91074_;
        // With no local player, nothing is scheduled and no packet is sent.
        if (localPlayer == null) return;

        // 在异步开始前捕获变量，避免线程竞争
        int modeToSend = transferMode;
        int routeModeToSend = routeMode;
        BlockPos posToSend = this.f_97732_.pos;
        List<String> modIdsToSend = new ArrayList<>(selectedModIds);
        List<String> routeItemsToSend = new ArrayList<>(selectedRouteItems);

        // Messages, sounds and the final send are handed to f_96541_.m_6937_, and only the
        // sleeping runs on the pool thread. currentCount and pitch are copied into per-iteration
        // locals so each lambda keeps its own step's values.
        CompletableFuture.runAsync(() -> {
            try {
                // The mute setting is read once, so changing it during the countdown does not
                // affect the remaining steps.
                boolean muteSound = PatternArchiveConfig.CLIENT.disableCountdownSound.get();
                for (int i = 4; i >= 1; i--) {
                    int currentCount = i;
                    float pitch = 0.5F + ((5 - i) * 0.25F);
                    this.f_96541_.m_6937_(() -> {
                        localPlayer.m_213846_(Component.m_237115_("message.pattern_archive.receptacle.countdown." + currentCount));
                        if (!muteSound) {
                            localPlayer.m_5496_(SoundEvents.f_11871_, 1.0F, pitch);
                        }
                    });
                    Thread.sleep(1000);
                }
                this.f_96541_.m_6937_(() -> {
                    localPlayer.m_213846_(Component.m_237115_("message.pattern_archive.receptacle.countdown.0"));
                    isExecutingLocalCountdown = false;
                    // 发送时携带筛选参数
                    ModNetwork.CHANNEL.sendToServer(new DistributePatternPacket(
                        posToSend, modeToSend, routeModeToSend, modIdsToSend, routeItemsToSend
                    ));
                });
            } catch (InterruptedException e) {
                // On interruption the flag is cleared from the pool thread and no distribute
                // packet is sent.
                PatternArchive.LOGGER.error("样板本地读秒任务意外终止", e);
                isExecutingLocalCountdown = false;
            }
        }, PatternArchive.IO_POOL);
    }

    /**
     * Returns the block entity's modAliasesInMemory map itself, not a copy. It returns an empty
     * map when there is no level or the block entity at pos is not a receptacle. renderFilterList
     * only reads from it.
     */
    private Map<String, String> getAliasMap() {
        if (this.f_96541_.f_91073_ == null) return Collections.emptyMap();
        BlockEntity be = this.f_96541_.f_91073_.m_7702_(this.f_97732_.pos);
        if (be instanceof PatternReceptacleBlockEntity receptacle) {
            return receptacle.modAliasesInMemory;
        }
        return Collections.emptyMap();
    }

    /**
     * 获取机器方块的本地化名称
     */
    private String getMachineLocalizedName(String blockId) {
        // Looks the ID up in the Forge block registry and uses the block's item stack name. If
        // there is no block or anything throws, the fallback is the part after the first colon, so
        // "mymod:press" becomes "press", and an ID without a colon is returned unchanged.
        try {
            ResourceLocation rl = new ResourceLocation(blockId);
            Block block =
                ForgeRegistries.BLOCKS.getValue(rl);
            if (block != null) {
                ItemStack stack = new ItemStack(block);
                return stack.m_41786_().getString();
            }
        } catch (Exception ignored) {
        }
        return blockId.contains(":") ? blockId.substring(blockId.indexOf(':') + 1) : blockId;
    }

    /**
     * 根据搜索词过滤列表条目，返回保留顺序的条目数组
     */
    private List<Map.Entry<String, Integer>> filterEntries(Map<String, Integer> counts, String query) {
        // Case-insensitive substring match under Locale.ROOT that keeps the map's iteration order,
        // and an empty query keeps every entry. Render and click code call this with the same map
        // and query, which keeps a clicked index pointing at the drawn entry.
        List<Map.Entry<String, Integer>> result = new ArrayList<>();
        for (Map.Entry<String, Integer> entry : counts.entrySet()) {
            if (!query.isEmpty() && !entry.getKey().toLowerCase(Locale.ROOT).contains(query.toLowerCase(Locale.ROOT))) {
                continue;
            }
            result.add(entry);
        }
        return result;
    }

    /**
     * 渲染一个双列、3行虚拟滚动列表（模组/路由分区均复用）
     *
     * @param g            GuiGraphics
     * @param mx           鼠标 X
     * @param my           鼠标 Y
     * @param entries      已过滤的条目列表
     * @param listX        列表左上 X
     * @param listY        列表左上 Y
     * @param listW        列表总宽度
     * @param scrollOffset 当前滚动行偏移
     * @param selectedSet  当前选中集合
     * @param shortenId    是否对机器 ID 做本地化转换（路由按机器时为 true）
     * @param aliasMap     模组别名映射表（仅模组分区传入，路由分区传空表）
     */
    private void renderFilterList(GuiGraphics g, int mx, int my,
                                  List<Map.Entry<String, Integer>> entries,
                                  int listX, int listY, int listW,
                                  int scrollOffset,
                                  Set<String> selectedSet,
                                  boolean shortenId,
                                  Map<String, String> aliasMap) {
        // Each cell shows entry (row + scrollOffset) * 2 + col, so visible row 1 at offset 2,
        // column 1 is entry 7. The break stops at the first index past the end, and every later
        // cell fails the same test. Names prefer the alias, then the localized block name for
        // by-machine keys containing a colon, then the raw key.
        int colW = listW / FILTER_COLS;
        for (int row = 0; row < FILTER_LIST_MAX_VISIBLE_ROWS; row++) {
            int globalRow = row + scrollOffset;
            for (int col = 0; col < FILTER_COLS; col++) {
                int entryIndex = globalRow * FILTER_COLS + col;
                if (entryIndex >= entries.size()) break;

                Map.Entry<String, Integer> entry = entries.get(entryIndex);
                String key = entry.getKey();

                // 显示名称处理
                String displayKey;
                if (aliasMap.containsKey(key)) {
                    displayKey = aliasMap.get(key);
                } else if (shortenId && key.contains(":")) {
                    displayKey = getMachineLocalizedName(key);
                } else {
                    displayKey = key;
                }

                // 复选框 + 名称 + 数量
                boolean selected = selectedSet.contains(key);
                String prefix = selected ? "☑ " : "☐ ";
                // The label is the box prefix, the name and " x" with the count. In the 164-pixel
                // list each column is 82 wide, so labels wider than 76 are cut to 76 minus the
                // width of "..." and get "..." appended.
                String label = prefix + displayKey + " x" + entry.getValue();

                int itemX = listX + col * colW;
                int itemY = listY + row * FILTER_ITEM_ROW_HEIGHT;

                // 截断过长标签
                int maxLabelW = colW - 6;
                if (this.f_96547_.m_92895_(label) > maxLabelW) {
                    label = this.f_96547_.m_92834_(label, maxLabelW - this.f_96547_.m_92895_("...")) + "...";
                }

                // 悬停高亮背景
                boolean hovering = mx >= itemX && mx < itemX + colW &&
                    my >= itemY && my < itemY + FILTER_ITEM_ROW_HEIGHT;
                if (hovering) {
                    g.m_280509_(itemX, itemY, itemX + colW, itemY + FILTER_ITEM_ROW_HEIGHT, 0x33FFFFFF);
                }
                // 文字渲染
                g.m_280056_(this.f_96547_, label, itemX + 2, itemY + 2, selected ? 0xFFFFFF : 0x888888, false);
            }
        }
    }

    /**
     * 渲染竖向滚动条
     *
     * @param g            GuiGraphics
     * @param listX        列表左上 X
     * @param listY        列表左上 Y
     * @param listW        列表总宽度
     * @param listH        列表可见高度（像素）
     * @param totalRows    列表总行数
     * @param scrollOffset 当前行偏移
     */
    private void renderScrollBar(GuiGraphics g, int listX, int listY, int listW, int listH, int totalRows, int scrollOffset) {
        // Drawn only when there are more than 3 rows. The thumb scales with the visible share but
        // is at least 6 pixels. For example, 10 rows in a 36-pixel list give 36 * 3 / 10 = 10, and
        // at the last offset 7 the thumb sits at listY + (36 - 10) * 7 / 7 = listY + 26.
        if (totalRows <= FILTER_LIST_MAX_VISIBLE_ROWS) return;
        int scrollBarX = listX + listW - 3;
        g.m_280509_(scrollBarX, listY, scrollBarX + 3, listY + listH, 0xFF333333);
        // 按比例计算捻片高度，最小 6px，避免太细找不到
        int thumbH = Math.max(6, listH * FILTER_LIST_MAX_VISIBLE_ROWS / totalRows);
        int maxScroll = totalRows - FILTER_LIST_MAX_VISIBLE_ROWS;
        int thumbY = listY + (listH - thumbH) * scrollOffset / Math.max(1, maxScroll);
        g.m_280509_(scrollBarX, thumbY, scrollBarX + 3, thumbY + thumbH, 0xFF888888);
    }

    /**
     * With a popup open, it calls m_280273_, darkens the panel, draws the popup body and then
     * every registered widget, and returns without calling super, so no slots or labels appear.
     * Otherwise super draws the panel first, then the virtual grid, tab icons and tooltips go on
     * top, with the item tooltip last.
     */
    @Override
    public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // ---------------- 弹窗模式：彻底阻断底层渲染，仅绘制弹窗和按钮 ----------------
        if (popupState != PopupState.NONE) {
            this.m_280273_(guiGraphics);
            guiGraphics.m_280509_(f_97735_, f_97736_, f_97735_ + f_97726_, f_97736_ + f_97727_, 0xCC000000);
            if (popupState == PopupState.FILTER) {
                renderFilterPopup(guiGraphics, mouseX, mouseY);
            } else if (popupState == PopupState.PREVIEW) {
                renderPreviewPopup(guiGraphics, mouseX, mouseY);
            } else if (popupState == PopupState.CONFIRM) {
                renderConfirmPopup(guiGraphics, mouseX, mouseY);
            } else if (popupState == PopupState.ALIAS_EDITOR) {
                renderAliasEditorPopup(guiGraphics, mouseX, mouseY);
            }
            // Every registered widget is drawn after the popup body so buttons and boxes sit on
            // top of it. Which of them belong to the current popup depends on the flags
            // updatePopupVisibility set.
            for (Renderable renderable : this.f_169369_) {
                renderable.m_88315_(guiGraphics, mouseX, mouseY, partialTick);
            }
            return;
        }

        // ---------------- 主菜单模式：渲染列表和底层组件 ----------------
        this.m_280273_(guiGraphics);
        super.m_88315_(guiGraphics, mouseX, mouseY, partialTick);
        int hoveredIndex = -1;

        // Cell i sits at column i % 9 and row i / 9, 18 pixels apart from origin + (8, 18), so
        // cell 10 is column 1, row 1.
        for (int i = 0; i < VISIBLE_ROWS * COLUMNS; i++) {
            if (i >= currentPageData.size()) {
                break;
            }

            int col = i % COLUMNS;
            int row = i / COLUMNS;
            int slotX = this.f_97735_ + 8 + col * 18;
            int slotY = this.f_97736_ + 18 + row * 18;

            VirtualPattern currentVp = currentPageData.get(i);
            ItemStack patternItem = currentVp.getVisualStack();
            guiGraphics.m_280480_(patternItem, slotX, slotY);

            int count = currentVp.getCount();
            // Counts are shown minus one. A count of 1 or less shows a yellow "0", 2 shows
            // nothing, 3 shows "2", 1,500 shows "1k" and 2,500,001 shows "2m".
            if (count <= 1) {
                guiGraphics.m_280302_(this.f_96547_, patternItem, slotX, slotY, "");
                String text0 = "0";
                int textWidth = this.f_96547_.m_92895_(text0);
                guiGraphics.m_280056_(this.f_96547_, text0, slotX + 19 - 2 - textWidth, slotY + 6 + 3, 0xFFFF55, true);
                RenderSystem.enableDepthTest();
            } else {
                int displayCount = count - 1;
                String countStr;
                if (displayCount >= 1000000) countStr = (displayCount / 1000000) + "m";
                else if (displayCount >= 1000) countStr = (displayCount / 1000) + "k";
                else countStr = displayCount > 1 ? String.valueOf(displayCount) : "";
                guiGraphics.m_280302_(this.f_96547_, patternItem, slotX, slotY, countStr);
            }

            if (mouseX >= slotX && mouseX < slotX + 16 && mouseY >= slotY && mouseY < slotY + 16) {
                hoveredIndex = i;
                AbstractContainerScreen.m_280359_(guiGraphics, slotX, slotY, 100);
            }
        }

        // Icons and hover areas use x = origin + 4 + i * 30. The selected tab sits 4 pixels higher
        // with a 28-pixel hover height, the same area the click test in m_6375_ uses.
        for (int i = 0; i < 3; i++) {
            int tabX = this.f_97735_ + 4 + i * 30;
            int tabY = (currentTab == i) ? this.f_97736_ - 28 : this.f_97736_ - 24;
            int tabH = (currentTab == i) ? 28 : 24;
            ItemStack icon = ItemStack.f_41583_;
            if (i == 0) icon = new ItemStack(Blocks.f_50091_);
            else if (i == 1) icon = new ItemStack(Blocks.f_50094_);
            else icon = new ItemStack(Items.f_42545_);

            guiGraphics.m_280203_(icon, tabX + 6, tabY + 6);
            if (mouseX >= tabX && mouseX < tabX + 28) {
                if (mouseY >= tabY && mouseY < tabY + tabH) {
                    List<Component> tooltip = new ArrayList<>();
                    if (i == 0)
                        tooltip.add(Component.m_237115_("gui.pattern_archive.receptacle.tab.crafting").m_130940_(ChatFormatting.AQUA));
                    else if (i == 1)
                        tooltip.add(Component.m_237115_("gui.pattern_archive.receptacle.tab.processing").m_130940_(ChatFormatting.GOLD));
                    else
                        tooltip.add(Component.m_237115_("gui.pattern_archive.receptacle.tab.all").m_130940_(ChatFormatting.LIGHT_PURPLE));
                    guiGraphics.m_280677_(this.f_96547_, tooltip, Optional.empty(), mouseX, mouseY);
                }
            }
        }

        if (searchBox.m_5953_(mouseX, mouseY)) {
            List<Component> searchTip = new ArrayList<>();
            searchTip.add(Component.m_237115_("gui.pattern_archive.receptacle.search_tip.title"));
            searchTip.add(Component.m_237115_("gui.pattern_archive.receptacle.search_tip.mod").m_130940_(ChatFormatting.GRAY));
            guiGraphics.m_280666_(this.f_96547_, searchTip, mouseX, mouseY);
        }

        // Drawn after the tab and search tooltips so the item tooltip ends up above them.
        if (hoveredIndex != -1) {
            ItemStack hoveredItem = currentPageData.get(hoveredIndex).getVisualStack();
            guiGraphics.m_280153_(this.f_96547_, hoveredItem, mouseX, mouseY);
        }
        this.m_280072_(guiGraphics, mouseX, mouseY);
    }

    /**
     * Draws unselected tabs, then the panel texture over them, then the selected tab. The selected
     * tab is 32 pixels tall from origin - 28, so its bottom 4 pixels cover the texture's top edge.
     */
    protected void m_7286_(GuiGraphics guiGraphics, float partialTick, int mouseX, int mouseY) {
        drawTabs(guiGraphics, false);
        guiGraphics.m_280218_(TEXTURE, this.f_97735_, this.f_97736_, 0, 0, this.f_97726_, this.f_97727_);
        drawTabs(guiGraphics, true);
    }

    /**
     * Each pass draws only the tabs whose selection matches renderSelected, so every tab is drawn
     * once per frame. Only unselected tabs get the bottom border line.
     */
    private void drawTabs(GuiGraphics guiGraphics, boolean renderSelected) {
        for (int i = 0; i < 3; i++) {
            boolean isSelected = currentTab == i;
            if (isSelected == renderSelected) {
                int tabX = this.f_97735_ + 4 + i * 30;
                int tabY = isSelected ? this.f_97736_ - 28 : this.f_97736_ - 24;
                int tabH = isSelected ? 32 : 24;
                int coreColor = isSelected ? 0xFFC6C6C6 : 0xFF8B8B8B;
                int softCoreColor = isSelected ? 0xFFA0A0A0 : 0xFF6A6A6A;
                int borderColor = 0xFF000000;
                int softBorderColor = 0xFF353535;
                // Top Row
                guiGraphics.m_280509_(tabX + 2, tabY, tabX + 26, tabY + 1, borderColor);
                guiGraphics.m_280509_(tabX + 1, tabY, tabX + 2, tabY + 1, softBorderColor);
                guiGraphics.m_280509_(tabX + 26, tabY, tabX + 27, tabY + 1, softBorderColor);
                // Top-Mid Row
                guiGraphics.m_280509_(tabX + 1, tabY + 1, tabX + 2, tabY + 2, borderColor);
                guiGraphics.m_280509_(tabX + 26, tabY + 1, tabX + 27, tabY + 2, borderColor);
                guiGraphics.m_280509_(tabX + 2, tabY + 1, tabX + 26, tabY + 2, coreColor);
                guiGraphics.m_280509_(tabX + 2, tabY + 1, tabX + 3, tabY + 2, softCoreColor);
                guiGraphics.m_280509_(tabX + 25, tabY + 1, tabX + 26, tabY + 2, softCoreColor);
                // Sides
                guiGraphics.m_280509_(tabX, tabY + 2, tabX + 1, tabY + tabH, borderColor);
                guiGraphics.m_280509_(tabX + 27, tabY + 2, tabX + 28, tabY + tabH, borderColor);
                guiGraphics.m_280509_(tabX + 1, tabY + 2, tabX + 27, tabY + tabH, coreColor);
                guiGraphics.m_280509_(tabX + 1, tabY + 2, tabX + 2, tabY + 3, softCoreColor);
                guiGraphics.m_280509_(tabX + 26, tabY + 2, tabX + 27, tabY + 3, softCoreColor);
                // Bottom Row (unselected only)
                if (!isSelected) {
                    guiGraphics.m_280509_(tabX + 1, tabY + tabH - 1, tabX + 27, tabY + tabH, borderColor);
                }
            }
        }
    }

    /**
     * Draws the block title at (8, 6) on the main screen only.
     */
    protected void m_280003_(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        if (popupState != PopupState.NONE) return; // 弹窗时不渲染标签
        guiGraphics.m_280614_(this.f_96547_,
            Component.m_237115_("block.pattern_archive.pattern_receptacle"),
            8, 6, 0x404040, false);
    }

    // ================= 弹窗渲染 =================

    private void renderFilterPopup(GuiGraphics g, int mx, int my) {
        // Recomputes the 180 by 260 rectangle from m_7856_ and draws fixed sections below py: mode
        // at 18, route at 50, mod list at 119, route list at 192 and the status line at ph - 36.
        // The list y values must match the wheel and click handlers in m_6050_ and m_6375_.
        int pw = 180, ph = 260;
        int px = this.f_97735_ + (this.f_97726_ - pw) / 2;
        int py = this.f_97736_ + (this.f_97727_ - ph) / 2;

        // 弹窗背景
        g.m_280509_(px, py, px + pw, py + ph, 0xFF2B2D30);
        g.m_280509_(px, py, px + pw, py + 1, 0xFF505050);
        g.m_280509_(px, py + ph - 1, px + pw, py + ph, 0xFF505050);
        g.m_280509_(px, py, px + 1, py + ph, 0xFF505050);
        g.m_280509_(px + pw - 1, py, px + pw, py + ph, 0xFF505050);

        // 标题
        g.m_280653_(this.f_96547_, Component.m_237115_("gui.pattern_archive.receptacle.filter.title"),
            px + pw / 2, py + 8, 0xFFFFFF);

        // 传输方式区
        g.m_280614_(this.f_96547_, Component.m_237115_("gui.pattern_archive.receptacle.filter.mode"),
            px + 8, py + 18, 0xAAAAAA, false);

        g.m_280509_(px + 6, py + 46, px + pw - 6, py + 47, 0xFF505050);

        // 路由方式区
        boolean routeEnabled = transferMode == 1;
        int routeLabelColor = routeEnabled ? 0xAAAAAA : 0x555555;
        g.m_280614_(this.f_96547_, Component.m_237115_("gui.pattern_archive.receptacle.route.label"),
            px + 8, py + 50, routeLabelColor, false);

        if (!routeEnabled) {
            g.m_280614_(this.f_96547_, Component.m_237115_("gui.pattern_archive.receptacle.route.unavailable"),
                px + 8, py + 76, 0x555555, false);
        } else if (routeMode == -1) {
            g.m_280614_(this.f_96547_, Component.m_237115_("gui.pattern_archive.receptacle.route.not_selected"),
                px + 8, py + 76, 0x777777, false);
        }

        g.m_280509_(px + 6, py + 86, px + pw - 6, py + 87, 0xFF505050);

        // 模组区
        g.m_280614_(this.f_96547_, Component.m_237115_("gui.pattern_archive.receptacle.filter.modid"),
            px + 8, py + 92, 0xFFFFFF, false);
        String searchLabel = Component.m_237115_("gui.pattern_archive.receptacle.filter.search_label").getString();
        g.m_280056_(this.f_96547_, searchLabel, px + 8, py + 105, 0xAAAAAA, false);
        {
            int listX = px + 8;
            int listY = py + 119;
            int listW = pw - 16;
            int visibleH = FILTER_LIST_MAX_VISIBLE_ROWS * FILTER_ITEM_ROW_HEIGHT;
            Map<String, String> aliasMap = getAliasMap();
            List<Map.Entry<String, Integer>> modEntries = filterEntries(serverModCounts, modSearchQuery);
            // The wheel handler only stops at zero, so the clamp below sets the upper bound every
            // frame: 9 entries make 5 rows and a maximum offset of 2. It also pulls the offset
            // back when a search shrinks the list.
            int modTotalRows = (int) Math.ceil((double) modEntries.size() / FILTER_COLS);
            // 钳位滚动偏移
            modListScrollOffset = Math.min(modListScrollOffset, Math.max(0, modTotalRows - FILTER_LIST_MAX_VISIBLE_ROWS));
            renderFilterList(g, mx, my, modEntries, listX, listY, listW, modListScrollOffset, selectedModIds, false, aliasMap);
            renderScrollBar(g, listX, listY, listW, visibleH, modTotalRows, modListScrollOffset);
        }

        g.m_280509_(px + 6, py + 158, px + pw - 6, py + 159, 0xFF505050);

        // 路由列表布区
        String routeListTitle;
        int routeTitleColor;
        // The title text and color come from the same three-way state as the route buttons:
        // unavailable outside processing, then by name, by machine or not chosen yet.
        if (!routeEnabled) {
            routeListTitle = Component.m_237115_("gui.pattern_archive.receptacle.route.section_unavailable").getString();
            routeTitleColor = 0x555555;
        } else if (routeMode == 0) {
            routeListTitle = Component.m_237115_("gui.pattern_archive.receptacle.filter.provider").getString();
            routeTitleColor = 0xFFFFFF;
        } else if (routeMode == 1) {
            routeListTitle = Component.m_237115_("gui.pattern_archive.receptacle.filter.machine").getString();
            routeTitleColor = 0xFFFFFF;
        } else {
            routeListTitle = Component.m_237115_("gui.pattern_archive.receptacle.route.section_hint").getString();
            routeTitleColor = 0x777777;
        }
        g.m_280056_(this.f_96547_, routeListTitle, px + 8, py + 164, routeTitleColor, false);

        // 路由列表及搜索框
        if (routeEnabled && routeMode != -1) {
            // 渲染路由搜索标签
            g.m_280056_(this.f_96547_, searchLabel, px + 8, py + 177, 0xAAAAAA, false);

            // Same layout as the mod list, 73 pixels lower. No alias map is passed, and only
            // by-machine keys are localized.
            int listX = px + 8;
            int listY = py + 192;
            int listW = pw - 16;
            int visibleH = FILTER_LIST_MAX_VISIBLE_ROWS * FILTER_ITEM_ROW_HEIGHT;
            List<Map.Entry<String, Integer>> routeEntries = filterEntries(serverRouteCounts, routeSearchQuery);
            int routeTotalRows = (int) Math.ceil((double) routeEntries.size() / FILTER_COLS);
            routeListScrollOffset = Math.min(routeListScrollOffset, Math.max(0, routeTotalRows - FILTER_LIST_MAX_VISIBLE_ROWS));
            boolean shortenId = (routeMode == 1);
            renderFilterList(g, mx, my, routeEntries, listX, listY, listW, routeListScrollOffset, selectedRouteItems, shortenId, Collections.emptyMap());
            renderScrollBar(g, listX, listY, listW, visibleH, routeTotalRows, routeListScrollOffset);
        } else if (routeEnabled) {
            g.m_280614_(this.f_96547_, Component.m_237115_("gui.pattern_archive.receptacle.route.not_selected"),
                px + 8, py + 178, 0x555555, false);
        } else {
            g.m_280614_(this.f_96547_, Component.m_237115_("gui.pattern_archive.receptacle.route.unavailable"),
                px + 8, py + 178, 0x555555, false);
        }

        // 网络信息与状态区
        g.m_280509_(px + 6, py + ph - 42, px + pw - 6, py + ph - 41, 0xFF505050);
        // Counts come from the last receiveFilterStats call, so they lag behind a toggle until the
        // server answers.
        g.m_280653_(this.f_96547_,
            Component.m_237110_("gui.pattern_archive.receptacle.filter.count", serverPanelFilteredCount, serverPanelTotalCount),
            px + pw / 2, py + ph - 36,
            (serverPanelFilteredCount > 0) ? 0x55FF55 : 0xFF5555);
    }

    /**
     * Shows a loading line until a result arrives. After that it draws the target machine count,
     * the total, the processing match breakdown and the blank pattern summary, each block moving
     * lineY down. Totals are picked by the screen's transferMode, the same mode sent with the
     * preview request.
     */
    private void renderPreviewPopup(GuiGraphics g, int mx, int my) {
        int pw = 180, ph = 220;
        int px = this.f_97735_ + (this.f_97726_ - pw) / 2;
        int py = this.f_97736_ + (this.f_97727_ - ph) / 2;

        g.m_280509_(px, py, px + pw, py + ph, 0xFF2B2D30);
        g.m_280509_(px, py, px + pw, py + 1, 0xFF505050);
        g.m_280509_(px, py + ph - 1, px + pw, py + ph, 0xFF505050);
        g.m_280509_(px, py, px + 1, py + ph, 0xFF505050);
        g.m_280509_(px + pw - 1, py, px + pw, py + ph, 0xFF505050);

        String titleKey = transferMode == 1
            ? "gui.pattern_archive.receptacle.preview.title.processing"
            : "gui.pattern_archive.receptacle.preview.title.crafting";
        g.m_280653_(this.f_96547_, Component.m_237115_(titleKey), px + pw / 2, py + 8, 0xFFFFFF);

        g.m_280509_(px + 6, py + 20, px + pw - 6, py + 21, 0xFF505050);

        // Either flag alone keeps the loading line, so a result only shows once
        // receivePreviewResult has both stored it and cleared the loading flag.
        if (isPreviewLoading || lastPreviewResult == null) {
            // 加载中状态
            g.m_280653_(this.f_96547_,
                Component.m_237115_("gui.pattern_archive.receptacle.preview.loading"),
                px + pw / 2, py + ph / 2, 0xAAAAAA);
            return;
        }

        S2CDistributePreviewResultPacket r = lastPreviewResult;
        // The machine count below is read from TargetCount on the slot 0 stack's tag and is 0 when
        // the stack has no tag or the key is absent.
        int lineY = py + 26;

        // 目标
        g.m_280614_(this.f_96547_,
            Component.m_237115_("gui.pattern_archive.receptacle.preview.target"),
            px + 10, lineY, 0xAAAAAA, false);
        // 从工具的 TargetCount 标签读取机器台数
        int machineCount = (this.f_97732_.f_38839_.get(0).m_7993_().m_41782_()
                && this.f_97732_.f_38839_.get(0).m_7993_().m_41783_().m_128441_("TargetCount"))
            ? this.f_97732_.f_38839_.get(0).m_7993_().m_41783_().m_128451_("TargetCount") : 0;
        g.m_280056_(this.f_96547_,
            machineCount + " 台", px + 110, lineY, 0xFFFFFF, false);
        lineY += 14;

        // 输出总数
        int total = transferMode == 0 ? r.totalCrafting : r.totalProcessing;
        g.m_280614_(this.f_96547_,
            Component.m_237115_("gui.pattern_archive.receptacle.preview.total"),
            px + 10, lineY, 0xAAAAAA, false);
        // The hard-coded unit suffix differs by mode, matching the confirm popup's patterns and
        // patterns_kinds keys.
        String totalText = transferMode == 0 ? (total + " 个") : (total + " 种");
        g.m_280056_(this.f_96547_, totalText, px + 110, lineY, 0xFFFFFF, false);
        lineY += 18;

        // 加工配对
        if (transferMode == 1) {
            g.m_280509_(px + 6, lineY, px + pw - 6, lineY + 1, 0xFF505050);
            lineY += 6;
            g.m_280614_(this.f_96547_,
                Component.m_237115_("gui.pattern_archive.receptacle.preview.match"),
                px + 10, lineY, 0xFFFF55, false);
            lineY += 12;
            g.m_280614_(this.f_96547_,
                Component.m_237110_("gui.pattern_archive.receptacle.preview.by_name", r.matchedByName),
                px + 14, lineY, r.matchedByName > 0 ? 0x55FF55 : 0x888888, false);
            lineY += 11;
            g.m_280614_(this.f_96547_,
                Component.m_237110_("gui.pattern_archive.receptacle.preview.by_id", r.matchedById),
                px + 14, lineY, r.matchedById > 0 ? 0x55FF55 : 0x888888, false);
            lineY += 11;
            g.m_280614_(this.f_96547_,
                Component.m_237110_("gui.pattern_archive.receptacle.preview.skipped", r.skipped),
                px + 14, lineY, r.skipped > 0 ? 0x888888 : 0x55FF55, false);
            lineY += 18;
        }

        // 空白样板
        g.m_280509_(px + 6, lineY, px + pw - 6, lineY + 1, 0xFF505050);
        lineY += 6;
        g.m_280614_(this.f_96547_,
            Component.m_237115_("gui.pattern_archive.receptacle.preview.blank_title"),
            px + 10, lineY, 0xFFFF55, false);
        lineY += 12;

        if (transferMode == 0) {
            int needBlank = r.needBlankCrafting;
            // hasEntity is the total minus needBlankCrafting, so 40 and 15 give 25.
            int hasEntity = total - needBlank;
            g.m_280614_(this.f_96547_,
                Component.m_237110_("gui.pattern_archive.receptacle.preview.has_entity", hasEntity),
                px + 14, lineY, 0xAAAAAA, false);
            lineY += 11;
            g.m_280614_(this.f_96547_,
                Component.m_237110_("gui.pattern_archive.receptacle.preview.need_blank", needBlank),
                px + 14, lineY, needBlank > 0 ? 0xFFAA00 : 0xAAAAAA, false);
            lineY += 11;

            // Sufficiency depends only on shortfall being zero. The short message shows both the
            // available count and the shortfall, and a centered warning is added beneath it.
            boolean sufficient = r.shortfall == 0;
            int aeColor = sufficient ? 0x55FF55 : 0xFF5555;
            String aeText = sufficient
                ? Component.m_237110_("gui.pattern_archive.receptacle.preview.blank_ok", r.aeBlankAvailable).getString()
                : Component.m_237110_("gui.pattern_archive.receptacle.preview.blank_short", r.aeBlankAvailable, r.shortfall).getString();
            g.m_280056_(this.f_96547_, aeText, px + 14, lineY, aeColor, false);
            lineY += 16;

            if (!sufficient) {
                g.m_280653_(this.f_96547_,
                    Component.m_237115_("gui.pattern_archive.receptacle.preview.warn_short"),
                    px + pw / 2, lineY, 0xFFAA00);
            }
        } else {
            g.m_280614_(this.f_96547_,
                Component.m_237115_("gui.pattern_archive.receptacle.preview.processing_blank_hint"),
                px + 14, lineY, 0x888888, false);
        }
    }

    /**
     * Summarizes the chosen mode and, when a preview result exists, that result's total for the
     * screen's mode. Without a result, only the mode and hint lines appear.
     */
    private void renderConfirmPopup(GuiGraphics g, int mx, int my) {
        int pw = 160, ph = 110;
        int px = this.f_97735_ + (this.f_97726_ - pw) / 2;
        int py = this.f_97736_ + (this.f_97727_ - ph) / 2;

        g.m_280509_(px, py, px + pw, py + ph, 0xFF2B2D30);
        g.m_280509_(px, py, px + pw, py + 1, 0xFF505050);
        g.m_280509_(px, py + ph - 1, px + pw, py + ph, 0xFF505050);
        g.m_280509_(px, py, px + 1, py + ph, 0xFF505050);
        g.m_280509_(px + pw - 1, py, px + pw, py + ph, 0xFF505050);

        g.m_280653_(this.f_96547_,
            Component.m_237115_("gui.pattern_archive.receptacle.confirm.title").m_130940_(ChatFormatting.GOLD),
            px + pw / 2, py + 8, 0xFFFFFF);
        g.m_280509_(px + 6, py + 22, px + pw - 6, py + 23, 0xFF505050);

        // 摘要
        String modeStr = transferMode == 0
            ? Component.m_237115_("gui.pattern_archive.receptacle.mode.crafting").getString()
            : Component.m_237115_("gui.pattern_archive.receptacle.mode.processing").getString();

        g.m_280614_(this.f_96547_,
            Component.m_237110_("gui.pattern_archive.receptacle.confirm.mode", modeStr),
            px + 10, py + 30, 0xAAAAAA, false);

        // The total uses the key for pattern counts in mode 0 and the key for kinds in mode 1,
        // mirroring the preview popup.
        if (this.lastPreviewResult != null) {
            int total = transferMode == 0 ? this.lastPreviewResult.totalCrafting : this.lastPreviewResult.totalProcessing;
            String patternsKey = transferMode == 0
                ? "gui.pattern_archive.receptacle.confirm.patterns"
                : "gui.pattern_archive.receptacle.confirm.patterns_kinds";
            g.m_280614_(this.f_96547_,
                Component.m_237110_(patternsKey, total),
                px + 10, py + 44, 0xAAAAAA, false);
        }

        g.m_280653_(this.f_96547_,
            Component.m_237115_("gui.pattern_archive.receptacle.confirm.hint"),
            px + pw / 2, py + 60, 0x888888);

        // 注意：按钮 btnConfirmExecute / btnConfirmCancel 由外层 m_88315_ 统一渲染
    }

    /**
     * Draws one striped row per box inside the 7-row window and moves each box to its row every
     * frame with m_252865_ and m_253211_, so scrolling needs no rebuild. Rows outside the window
     * are skipped but still counted, so i stays the full list index.
     */
    private void renderAliasEditorPopup(GuiGraphics g, int mx, int my) {
        int aePw = 200, aePh = 240;
        int aePx = this.f_97735_ + (this.f_97726_ - aePw) / 2;
        int aePy = this.f_97736_ + (this.f_97727_ - aePh) / 2;

        g.m_280509_(aePx, aePy, aePx + aePw, aePy + aePh, 0xFF2B2D30);
        g.m_280509_(aePx, aePy, aePx + aePw, aePy + 1, 0xFF505050);
        g.m_280509_(aePx, aePy + aePh - 1, aePx + aePw, aePy + aePh, 0xFF505050);
        g.m_280509_(aePx, aePy, aePx + 1, aePy + aePh, 0xFF505050);
        g.m_280509_(aePx + aePw - 1, aePy, aePx + aePw, aePy + aePh, 0xFF505050);

        g.m_280653_(this.f_96547_,
            Component.m_237115_("gui.pattern_archive.receptacle.alias.title"),
            aePx + aePw / 2, aePy + 8, 0xFFFFFF);

        g.m_280614_(this.f_96547_, Component.m_237115_("gui.pattern_archive.receptacle.alias.col_modid"),
            aePx + 8, aePy + 20, 0xAAAAAA, false);
        g.m_280614_(this.f_96547_, Component.m_237115_("gui.pattern_archive.receptacle.alias.col_alias"),
            aePx + aePw / 2 + 6, aePy + 20, 0xAAAAAA, false);
        g.m_280509_(aePx + 6, aePy + 28, aePx + aePw - 6, aePy + 29, 0xFF505050);

        int listY = aePy + 30;
        int rowH = 22;
        int colSplit = aePx + aePw / 2; // 分割点必须与 openAliasEditor 中一致
        int maxVisible = 7;

        int i = 0;
        for (var entry : aliasEditBoxes.entrySet()) {
            if (i < aliasScrollOffset || i >= aliasScrollOffset + maxVisible) {
                i++;
                continue;
            }
            int visRow = i - aliasScrollOffset;
            int rowY = listY + visRow * rowH;

            // 隔行浅色半透明背景，提高阅读性
            if (visRow % 2 == 0) {
                g.m_280509_(aePx + 2, rowY, aePx + aePw - 2, rowY + rowH, 0x22FFFFFF);
            }

            // 左侧：ModId
            String modId = entry.getKey();
            // IDs wider than 86 pixels are cut and end in "..." so they stay left of the split.
            int maxModW = aePw / 2 - 14;
            if (this.f_96547_.m_92895_(modId) > maxModW) {
                modId = this.f_96547_.m_92834_(modId, maxModW - this.f_96547_.m_92895_("...")) + "...";
            }
            g.m_280056_(this.f_96547_, modId, aePx + 8, rowY + 4, 0xFFFFFF, false);

            // 右侧：别名输入框的深色底
            g.m_280509_(colSplit + 2, rowY + 1, aePx + aePw - 8, rowY + rowH - 1, 0xFF1E1E1E);

            // 重新定位并渲染 EditBox
            entry.getValue().m_252865_(colSplit + 4);
            entry.getValue().m_253211_(rowY + 3);
            entry.getValue().m_88315_(g, mx, my, 0);

            i++;
        }

        // 滚动条
        if (aliasEditorModIds.size() > maxVisible) {
            // With 10 IDs, the 154-pixel track gets a thumb of 154 * 7 / 10 = 107 pixels, and at
            // the last offset 3 it sits (154 - 107) * 3 / 3 = 47 pixels down.
            int scrollBarX = aePx + aePw - 5;
            g.m_280509_(scrollBarX, listY, scrollBarX + 3, listY + maxVisible * rowH, 0xFF333333);
            int thumbH = Math.max(6, maxVisible * rowH * maxVisible / aliasEditorModIds.size());
            int thumbY = listY + (maxVisible * rowH - thumbH) * aliasScrollOffset / Math.max(1, aliasEditorModIds.size() - maxVisible);
            g.m_280509_(scrollBarX, thumbY, scrollBarX + 3, thumbY + thumbH, 0xFF888888);
        }

        g.m_280509_(aePx + 6, aePy + aePh - 42, aePx + aePw - 6, aePy + aePh - 41, 0xFF505050);
        g.m_280653_(this.f_96547_,
            Component.m_237115_("gui.pattern_archive.receptacle.alias.hint"),
            aePx + aePw / 2, aePy + aePh - 36, 0x888888);
    }

    // ================= 事件拦截 =================

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // 别名编辑器模式
        if (popupState == PopupState.ALIAS_EDITOR) {
            // The alias editor consumes every key. Key code 256 on a focused visible box only
            // drops its focus. Pressed with no box focused, it closes the editor without sending
            // anything. Other keys go to the focused box first.
            for (var box : aliasEditBoxes.values()) {
                if (box.f_93624_ && box.m_93696_()) {
                    if (keyCode == 256) {
                        box.m_93692_(false);
                        this.m_7522_(null);
                        return true;
                    }
                    if (box.m_7933_(keyCode, scanCode, modifiers)) return true;
                }
            }
            if (keyCode == 256) {
                popupState = PopupState.NONE;
                updatePopupVisibility();
            }
            return true;
        }
        // FILTER 弹窗：ESC 关闭弹窗
        if (popupState == PopupState.FILTER) {
            // The filter popup follows the same pattern with its two search boxes: 256 unfocuses a
            // focused box first and closes the popup only when neither is focused, keeping the
            // selections. Every key is consumed so none reach super.
            EditBox focused = (modSearchBox != null && modSearchBox.m_93696_()) ? modSearchBox
                : (routeSearchBox != null && routeSearchBox.m_93696_()) ? routeSearchBox : null;
            if (focused != null) {
                if (keyCode == 256) {
                    focused.m_93692_(false);
                    this.m_7522_(null);
                    return true;
                }
                if (focused.m_7933_(keyCode, scanCode, modifiers)) return true;
            }
            if (keyCode == 256) {
                popupState = PopupState.NONE;
                updatePopupVisibility();
                return true;
            }
            return true;
        }
        // PREVIEW / CONFIRM：拦截所有按键，ESC 返回上一步
        if (popupState == PopupState.PREVIEW || popupState == PopupState.CONFIRM) {
            // Key 256 steps back one level, from confirm to preview and from preview to filter.
            // lastPreviewResult is kept, so going back from confirm shows the same numbers without
            // a new request.
            if (keyCode == 256) {
                popupState = popupState == PopupState.CONFIRM ? PopupState.PREVIEW : PopupState.FILTER;
                updatePopupVisibility();
            }
            return true;
        }
        // 主界面：搜索框
        if (this.searchBox != null && this.searchBox.m_93696_()) {
            // On the main screen a focused search box gets the key first. A key matching f_92092_
            // through m_90832_ is also swallowed, so it never reaches super while typing.
            if (keyCode == 256) {
                this.searchBox.m_93692_(false);
                this.m_7522_(null);
                return true;
            }
            if (this.searchBox.m_7933_(keyCode, scanCode, modifiers)) return true;
            if (this.f_96541_.f_91066_.f_92092_.m_90832_(keyCode, scanCode)) return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    /**
     * Characters are routed like keys. The alias editor and filter popup consume all of them after
     * offering them to the focused box, and only the main screen falls through to super.
     */
    @Override
    public boolean m_5534_(char codePoint, int modifiers) {
        // 别名编辑器聚焦了对应别名输入框时，做优先监听字符
        if (popupState == PopupState.ALIAS_EDITOR) {
            for (var box : aliasEditBoxes.values()) {
                if (box.f_93624_ && box.m_93696_()) {
                    if (box.m_5534_(codePoint, modifiers)) return true;
                }
            }
            return true;
        }
        if (popupState == PopupState.FILTER) {
            if (modSearchBox != null && modSearchBox.m_93696_()) {
                if (modSearchBox.m_5534_(codePoint, modifiers)) return true;
            }
            if (routeSearchBox != null && routeSearchBox.m_93696_()) {
                if (routeSearchBox.m_5534_(codePoint, modifiers)) return true;
            }
            return true;  // 筛选弹窗阻断其余字符输入
        }
        if (this.searchBox != null && this.searchBox.m_93696_()) {
            if (this.searchBox.m_5534_(codePoint, modifiers)) return true;
        }
        return super.m_5534_(codePoint, modifiers);
    }

    /**
     * Wheel input is reduced to its sign, so each event moves one row. The alias list scrolls only
     * with more than 7 IDs; 10 IDs allow offsets 0 to 3, and the row flags are refreshed after
     * each move.
     */
    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        // 别名编辑器：列表滚动
        if (popupState == PopupState.ALIAS_EDITOR) {
            int maxScroll = Math.max(0, aliasEditorModIds.size() - 7);
            if (maxScroll > 0) {
                aliasScrollOffset -= (int) Math.signum(delta);
                aliasScrollOffset = Math.max(0, Math.min(aliasScrollOffset, maxScroll));
                updatePopupVisibility();
            }
            return true;
        }
        if (popupState == PopupState.FILTER) {
            int pw = 180, ph = 260;
            int px = this.f_97735_ + (this.f_97726_ - pw) / 2;
            int py = this.f_97736_ + (this.f_97727_ - ph) / 2;
            // The filter list regions repeat renderFilterPopup's coordinates. Offsets are floored
            // at zero here and capped by the next render, and any wheel event in this popup is
            // consumed.
            int listX = px + 8;
            int listW = pw - 16;
            int visibleH = FILTER_LIST_MAX_VISIBLE_ROWS * FILTER_ITEM_ROW_HEIGHT;
            // 模组列表区滚动
            if (mouseX >= listX && mouseX < listX + listW &&
                mouseY >= py + 119 && mouseY < py + 119 + visibleH) {
                modListScrollOffset = Math.max(0, modListScrollOffset - (int) Math.signum(delta));
                return true;
            }
            // 路由列表区滚动
            if (transferMode == 1 && routeMode != -1) {
                if (mouseX >= listX && mouseX < listX + listW &&
                    mouseY >= py + 192 && mouseY < py + 192 + visibleH) {
                    routeListScrollOffset = Math.max(0, routeListScrollOffset - (int) Math.signum(delta));
                    return true;
                }
            }
            return true;
        }
        if (popupState != PopupState.NONE) return true;
        // On the main grid, 100 matching entries give 12 rows and a maximum offset of 6. A page is
        // requested only when the clamped offset actually moved, and the event still goes on to
        // super.
        int maxRows = (int) Math.ceil((double) serverTotalFiltered / COLUMNS);
        int maxOffset = Math.max(0, maxRows - VISIBLE_ROWS);
        int oldOffset = scrollRowOffset;
        scrollRowOffset -= (int) Math.signum(delta);
        scrollRowOffset = Math.max(0, Math.min(scrollRowOffset, maxOffset));
        if (oldOffset != scrollRowOffset) {
            requestPageFromServer();
        }
        return super.m_6050_(mouseX, mouseY, delta);
    }

    /**
     * Clicks are dispatched by popupState. In the alias editor, the first visible box that accepts
     * the click takes focus and the others lose it, and a click elsewhere clears all focus. The
     * event is still passed to super so the editor's buttons receive it.
     */
    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // 别名编辑器
        if (popupState == PopupState.ALIAS_EDITOR) {
            boolean anyFocused = false;
            for (var entry : aliasEditBoxes.entrySet()) {
                EditBox box = entry.getValue();
                if (box.f_93624_ && box.m_6375_(mouseX, mouseY, button)) {
                    this.m_7522_(box);
                    box.m_93692_(true);
                    for (var other : aliasEditBoxes.values()) if (other != box) other.m_93692_(false);
                    anyFocused = true;
                    break;
                }
            }
            if (!anyFocused) {
                for (var box : aliasEditBoxes.values()) box.m_93692_(false);
                this.m_7522_(null);
            }
            return super.m_6375_(mouseX, mouseY, button);
        }
        if (popupState == PopupState.FILTER) {
            // 搜索框点击
            if (modSearchBox != null && modSearchBox.m_6375_(mouseX, mouseY, button)) {
                this.m_7522_(modSearchBox);
                modSearchBox.m_93692_(true);
                if (routeSearchBox != null) routeSearchBox.m_93692_(false);
                return true;
            }
            if (routeSearchBox != null && routeSearchBox.f_93624_
                && routeSearchBox.m_6375_(mouseX, mouseY, button)) {
                this.m_7522_(routeSearchBox);
                routeSearchBox.m_93692_(true);
                if (modSearchBox != null) modSearchBox.m_93692_(false);
                return true;
            }
            // 点击模组列表区切换勾选
            if (button == 0 && this.f_96541_.f_91073_ != null) {
                // List clicks need button 0 and a level. Row and column come from integer division
                // by 12 and 82. A click 30 pixels below the list top and 90 right of its left edge
                // is row 2, column 1, so at offset 1 it toggles entry (2 + 1) * 2 + 1 = 7.
                int pw = 180, px = this.f_97735_ + (this.f_97726_ - pw) / 2;
                int py = this.f_97736_ + (this.f_97727_ - 260) / 2;
                int listX = px + 8;
                int listW = pw - 16;
                int colW = listW / FILTER_COLS;
                int visibleH = FILTER_LIST_MAX_VISIBLE_ROWS * FILTER_ITEM_ROW_HEIGHT;
                // 模组列表点击
                if (mouseX >= listX && mouseX < listX + listW &&
                    mouseY >= py + 119 && mouseY < py + 119 + visibleH) {
                    int row = (int) (mouseY - (py + 119)) / FILTER_ITEM_ROW_HEIGHT;
                    int col = (int) (mouseX - listX) / colW;
                    int entryIndex = (row + modListScrollOffset) * FILTER_COLS + col;
                    List<Map.Entry<String, Integer>> modEntries = filterEntries(serverModCounts, modSearchQuery);
                    // The index is checked against the same filtered list that was drawn. A click
                    // on an empty cell inside the list area is still consumed, with no change.
                    if (entryIndex >= 0 && entryIndex < modEntries.size()) {
                        String key = modEntries.get(entryIndex).getKey();
                        if (selectedModIds.contains(key)) selectedModIds.remove(key);
                        else selectedModIds.add(key);
                        playClickSound();
                        if (btnNextStep != null) btnNextStep.f_93623_ = !selectedModIds.isEmpty();
                        onFilterChanged();
                    }
                    return true;
                }
                // 路由列表点击
                if (transferMode == 1 && routeMode != -1 &&
                    mouseX >= listX && mouseX < listX + listW &&
                    mouseY >= py + 192 && mouseY < py + 192 + visibleH) {
                    // Route toggles use the same arithmetic 73 pixels lower and exist only while a
                    // route list is showing.
                    int row = (int) (mouseY - (py + 192)) / FILTER_ITEM_ROW_HEIGHT;
                    int col = (int) (mouseX - listX) / colW;
                    int entryIndex = (row + routeListScrollOffset) * FILTER_COLS + col;
                    List<Map.Entry<String, Integer>> routeEntries = filterEntries(serverRouteCounts, routeSearchQuery);
                    if (entryIndex >= 0 && entryIndex < routeEntries.size()) {
                        String key = routeEntries.get(entryIndex).getKey();
                        if (selectedRouteItems.contains(key)) selectedRouteItems.remove(key);
                        else selectedRouteItems.add(key);
                        playClickSound();
                        onFilterChanged();
                    }
                    return true;
                }
            }
            return super.m_6375_(mouseX, mouseY, button);
        }
        // Preview and confirm clicks go straight to super, which is how their buttons receive
        // them.
        if (popupState != PopupState.NONE) return super.m_6375_(mouseX, mouseY, button);

        // 主界面
        if (this.searchBox != null && this.searchBox.m_6375_(mouseX, mouseY, button)) {
            this.m_7522_(this.searchBox);
            this.searchBox.m_93692_(true);
            return true;
        }
        // Any main-screen click that misses the search box clears its focus before grid and tab
        // handling.
        this.m_7522_(null);
        if (this.searchBox != null) this.searchBox.m_93692_(false);

        if (button == 0) {
            // With a carried stack, a left click anywhere in the 162 by 108 grid area sends an
            // insert request and stops there.
            ItemStack carried = this.f_97732_.m_142621_();

            if (!carried.m_41619_()) {
                int gridStartX = this.f_97735_ + 8, gridStartY = this.f_97736_ + 18;
                if (mouseX >= gridStartX && mouseX < gridStartX + 18 * 9
                    && mouseY >= gridStartY && mouseY < gridStartY + 18 * 6) {
                    ModNetwork.CHANNEL.sendToServer(new C2SInsertPatternPacket(this.f_97732_.pos));
                    return true;
                }
            }

            // The tab loop does not return, so the click continues to the extract check. The tab
            // areas lie above the grid, so the row test there rejects them.
            for (int i = 0; i < 3; i++) {
                int tabX = this.f_97735_ + 4 + i * 30;
                int tabY = (currentTab == i) ? this.f_97736_ - 28 : this.f_97736_ - 24;
                int tabH = (currentTab == i) ? 28 : 24;
                if (mouseX >= tabX && mouseX < tabX + 28 && mouseY >= tabY && mouseY < tabY + tabH) {
                    if (currentTab != i) {
                        playClickSound();
                        currentTab = i;
                        scrollRowOffset = 0;
                        syncStateToServer();
                        requestPageFromServer();
                    }
                }
            }

            if (carried.m_41619_()) {
                if (this.f_96541_.f_91073_ != null) {
                    // Integer division turns the cursor into an 18-pixel cell. A click 20 px right
                    // of the grid origin gives col 1. A click left of the origin rounds down
                    // below zero, so the range check below rejects col -1 and lower.
                    int col = (int) Math.floor((mouseX - (this.f_97735_ + 8)) / 18.0);
                    int row = (int) Math.floor((mouseY - (this.f_97736_ + 18)) / 18.0);
                    if (col >= 0 && col < 9 && row >= 0 && row < 6) {
                        int visualIndex = row * 9 + col;
                        if (visualIndex < currentPageData.size()) {
                            // The packet carries the entry's _ServerIndex from its payload rather
                            // than the cell index, so the page offset need not be added. The
                            // result of m_96638_ is sent as the quick-move flag.
                            VirtualPattern vp = currentPageData.get(visualIndex);
                            int realIndex = vp.getPayload().m_128451_("_ServerIndex");
                            boolean isQuickMove = m_96638_();
                            ModNetwork.CHANNEL.sendToServer(new ExtractPatternPacket(this.f_97732_.pos, realIndex, isQuickMove));
                            return true;
                        }
                    }
                }
            }
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    /**
     * Played locally through the sound manager; no packet is sent.
     */
    private void playClickSound() {
        SimpleSoundInstance sound = SimpleSoundInstance.m_263171_(SoundEvents.f_12490_, 1.0F);
        Minecraft.m_91087_().m_91106_().m_120367_(sound);
    }

    /**
     * Saves the filter selection to the static map and sends the tab and search text before super
     * runs. The confirm button also calls this just before starting the countdown.
     */
    @Override
    public void m_7379_() {
        // 关闭前收口：保存筛选状态到内存，关闭后可以保留样板的筛选内容。
        saveFilterState();
        syncStateToServer();
        super.m_7379_();
    }
}
