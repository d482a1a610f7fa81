/*
 * Client-side screen for a pattern routing hub. It shows a 9x6 window of virtual patterns that the
 * server pages in, four category tabs, a search box, and a sidebar that opens popups for
 * whitelist, aliases, per-route grouping and mass deletion. Nearly every action is a payload sent
 * to the server, and results come back through the public receive and open methods. Those methods
 * fill local caches that render reads each frame. A single popupState value decides which layer
 * draws and which input handler runs, and the grouping popups swap the screen geometry to
 * fullscreen and back. Distribution runs filter, then preview, then confirm, then a client-side
 * countdown before the final payload.
 */
package com.cysaza.pattern_archive.client.screen;

import appeng.api.client.AEKeyRendering;
import appeng.api.stacks.GenericStack;

import com.cysaza.pattern_archive.PatternArchive;
import com.cysaza.pattern_archive.api.pattern.IVirtualPattern;
import com.cysaza.pattern_archive.client.screen.widget.AliasEditorPopupWidget;
import com.cysaza.pattern_archive.client.screen.widget.FilterPopupWidget;
import com.cysaza.pattern_archive.client.screen.widget.MassDeletePopupWidget;
import com.cysaza.pattern_archive.client.screen.widget.WhitelistPopupWidget;
import com.cysaza.pattern_archive.common.block.entity.PatternRoutingHubBlockEntity;
import com.cysaza.pattern_archive.common.config.PatternArchiveConfig;
import com.cysaza.pattern_archive.common.item.PatternAddresserItem;
import com.cysaza.pattern_archive.common.menu.PatternRoutingHubMenu;
import com.cysaza.pattern_archive.common.registry.ModComponents;
import com.cysaza.pattern_archive.network.payload.DestroyPatternPayload;
import com.cysaza.pattern_archive.network.payload.DistributePatternPayload;
import com.cysaza.pattern_archive.network.payload.DistributePreviewPayload;
import com.cysaza.pattern_archive.network.payload.DistributePreviewResultPayload;
import com.cysaza.pattern_archive.network.payload.ExtractPatternPayload;
import com.cysaza.pattern_archive.network.payload.FilterStatsResultPayload;
import com.cysaza.pattern_archive.network.payload.InsertPatternPayload;
import com.cysaza.pattern_archive.network.payload.ManageGroupingPayload;
import com.cysaza.pattern_archive.network.payload.ManageWhitelistPayload;
import com.cysaza.pattern_archive.network.payload.PatternRoutingHubStatePayload;
import com.cysaza.pattern_archive.network.payload.RequestFilterStatsPayload;
import com.cysaza.pattern_archive.network.payload.RequestPagePayload;
import com.cysaza.pattern_archive.network.payload.RequestRoutePatternsPayload;
import com.cysaza.pattern_archive.network.payload.ScanModIdsPayload;
import com.cysaza.pattern_archive.network.payload.SyncNetworkRoutingPayload;
import com.cysaza.pattern_archive.util.PinyinSearchHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Main container screen. Most click areas are recomputed in mouseClicked, mouseScrolled and
 * mouseDragged from the same constants the render methods use, so any layout change must be made
 * in both places.
 */
public class PatternRoutingHubScreen extends AbstractContainerScreen<PatternRoutingHubMenu> {
    private static final ResourceLocation TEXTURE =
            ResourceLocation.fromNamespaceAndPath("pattern_archive", "textures/gui/pattern_routing_hub_expanded.png");
    public static String pendingTraceRouteKey = null;

    /**
     * First visible row of the server-side filtered list. It is multiplied by COLUMNS to form the
     * page start index, and reset to 0 whenever the tab or search text changes.
     */
    private int scrollRowOffset = 0;
    private static final int COLUMNS = 9;
    /**
     * With COLUMNS this gives the 54-slot page size (9 x 6) requested from the server and the 162
     * by 108 pixel grid hit area.
     */
    private static final int VISIBLE_ROWS = 6;

    /**
     * Exactly one popup layer is active at a time; NONE means the normal hub view with its slots
     * and sidebar.
     */
    private enum PopupState { NONE, FILTER, PREVIEW, CONFIRM, ALIAS_EDITOR, WHITELIST,
        GROUPING_ROUTE_SELECT, GROUPING_EDITOR, MASS_DELETE }

    private PopupState popupState = PopupState.NONE;
    /**
     * Set when init opens the grouping editor straight from a pending trace route key. Closing the
     * grouping popup then closes the whole screen instead of returning to the hub view.
     */
    private boolean isDirectTraceMode = false;

    /**
     * Tab index 0 to 3. The tooltip keys tie 0 to crafting, 1 to processing, 2 to all and 3 to
     * fix, and tab 3 changes both slot tinting and what a left click does.
     */
    private int currentTab = 0;
    private EditBox searchBox;
    private Button startDistributeBtn;
    /**
     * True while the one-second route sync delay or the distribution countdown is running;
     * containerTick keeps the start button inactive while it is set.
     */
    private boolean isExecutingLocalCountdown = false;

    private IconSidebarPanel sidebarPanel;
    private IconSidebarButton btnSyncRoute;
    private IconSidebarButton btnOpenWhitelist;
    private IconSidebarButton btnOpenAliasEditor;
    private IconSidebarButton btnOpenGrouping;
    private IconSidebarButton btnOpenMassDelete;

    private FilterPopupWidget filterWidget;
    private AliasEditorPopupWidget aliasWidget;
    private WhitelistPopupWidget whitelistWidget;
    private MassDeletePopupWidget massDeleteWidget;

    /**
     * Current page as last sent by the server, with index 0 at the top-left slot; render draws at
     * most 54 entries from it.
     */
    private final List<IVirtualPattern> currentPageData = new ArrayList<>();
    /**
     * Total number of patterns matching tab and search on the server; it is only used to bound
     * scrolling.
     */
    private int serverTotalFiltered = 0;
    /**
     * Per-mod counts and per-route stats from the latest filter stats reply. The filter popup
     * reads the mod counts and the grouping route list reads the route stats.
     */
    private Map<String, Integer> serverModCounts = new LinkedHashMap<>();
    private Map<String, FilterStatsResultPayload.RouteStat> serverRouteCounts = new LinkedHashMap<>();
    private int serverPanelFilteredCount = 0;
    private int serverPanelTotalCount = 0;

    /**
     * Holder for the mod selection so it outlives a single screen instance.
     */
    private static class FilterState {
        final Set<String> selectedModIds = new LinkedHashSet<>();
    }
    /**
     * Static, so the filter selection for each hub position survives closing and reopening the
     * screen within the same client session.
     */
    private static final Map<BlockPos, FilterState> savedFilterStates = new HashMap<>();
    /**
     * Mod ids chosen in the filter popup. The same set object is handed to FilterPopupWidget and
     * later copied into the preview and distribute payloads.
     */
    private final Set<String> selectedModIds = new LinkedHashSet<>();

    private Button btnExecute;
    private Button btnPreviewBack;
    private Button btnConfirmExecute;
    private Button btnConfirmCancel;
    /**
     * Latest preview reply. It is null while a new preview is being fetched, which makes the
     * preview popup show its loading text.
     */
    private DistributePreviewResultPayload lastPreviewResult = null;
    private boolean isPreviewLoading = false;

    /**
     * 0 lists routes by name and 1 lists routes by machine. The value also becomes the "0_" or
     * "1_" prefix of selectedRouteKey.
     */
    private int groupingRouteMode = 1;
    /**
     * Mode-prefixed route key, e.g. mode 1 and route "examplemod:press" give "1_examplemod:press".
     * Empty means no route is chosen and suppresses route pattern requests.
     */
    private String selectedRouteKey = "";
    private String selectedGroupName = "";
    private EditBox groupingSearchBox;
    private String groupingSearchQuery = "";

    /**
     * Scroll offsets, in rows, for the route list, the group list and the two icon pools. The
     * render methods clamp each one against the current content size every frame.
     */
    private int groupingRouteScroll = 0;
    private int groupingGroupListScroll = 0;
    private int groupingCurrentPoolScroll = 0;
    private int groupingUnassignedPoolScroll = 0;

    private List<IVirtualPattern> currentRoutePatterns = new ArrayList<>();
    private Map<String, Set<String>> currentRouteGroups = new LinkedHashMap<>();
    /**
     * Name of the group the server reports as active for the route; an empty string means none.
     */
    private String currentActiveGroup = "";

    /**
     * Route patterns split by membership in the selected group. refreshGroupingRenderCaches
     * rebuilds them, and executeGridClick updates them locally until fresh server data arrives.
     */
    private final List<IVirtualPattern> cachedInGroupList = new ArrayList<>();
    private final List<IVirtualPattern> cachedOutGroupList = new ArrayList<>();

    /**
     * Group being renamed, or null when no rename is in progress; while it is set, the group list
     * has no "create new" row.
     */
    private String renamingGroupName = null;
    private EditBox renameGroupEditBox;

    /**
     * Set during a frame by whichever row or title the mouse is over. It is drawn after the pose
     * is popped so the tooltip sits above the fullscreen popup, and render clears it at the start
     * of every frame.
     */
    private Set<String> hoveredGroupForTooltip = null;

    /**
     * Normal centered geometry, saved before switching to fullscreen for the grouping popups and
     * restored when leaving them.
     */
    private int storedLeftPos;
    private int storedTopPos;
    private int storedImageWidth;
    private int storedImageHeight;
    private boolean isFullscreenPopup = false;

    /**
     * Uses a 220 by 222 panel; the inventory label sits 94 pixels above the bottom edge, at y 128.
     */
    public PatternRoutingHubScreen(PatternRoutingHubMenu menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title);
        this.imageWidth = 220;
        this.imageHeight = 222;
        this.inventoryLabelY = this.imageHeight - 94;
    }

    /**
     * Replaces the page cache wholesale and then, if a batch fix is waiting for this page,
     * continues it.
     */
    public void receivePageData(List<IVirtualPattern> data, int totalFiltered) {
        this.currentPageData.clear();
        this.currentPageData.addAll(data);
        this.serverTotalFiltered = totalFiltered;

        // Batch fixing proceeds one pattern at a time. The first pattern on the new page still
        // marked pending starts the next fix with the batch flag set, and the method returns. When
        // the page has none left, the player is told the fix is done and fixing is aborted.
        if (ClientFixingManager.waitingForNextBatch) {
            ClientFixingManager.waitingForNextBatch = false;
            for (IVirtualPattern vp : currentPageData) {
                if (vp.isPendingFix()) {
                    // The server index stored in the pattern payload identifies the pattern on the
                    // server, independent of its position on this page.
                    int realIndex = vp.getPayload().getInt("_ServerIndex");
                    ItemStack targetOutput = vp.getPrimaryOutputStack().isEmpty() ? vp.getVisualStack() : vp.getPrimaryOutputStack();
                    ClientFixingManager.startFixing(this.menu.pos, realIndex, targetOutput, vp.getPrimaryOutputGeneric(), true);
                    return;
                }
            }
            if (this.minecraft != null && this.minecraft.player != null) {
                this.minecraft.player.sendSystemMessage(Component.translatable("message.pattern_archive.receptacle.fix_done").withStyle(ChatFormatting.GREEN));
            }
            ClientFixingManager.abortFixing();
        }
    }

    /**
     * Keeps the latest stats even when no popup is open, so openFilterPopup can seed a new widget
     * immediately; only an open filter popup is pushed the new numbers.
     */
    public void receiveFilterStats(Map<String, Integer> mods, Map<String, FilterStatsResultPayload.RouteStat> routes, int filtered, int total) {
        this.serverModCounts = mods;
        this.serverRouteCounts = routes;
        this.serverPanelFilteredCount = filtered;
        this.serverPanelTotalCount = total;
        if (filterWidget != null && popupState == PopupState.FILTER) {
            filterWidget.updateStats(mods, filtered, total);
        }
    }

    /**
     * Replies for another route, or replies arriving after the editor was left, are dropped. If
     * the selected group no longer exists, for example after a delete, the selection is cleared
     * before the caches are rebuilt.
     */
    public void receiveGroupingEditorData(String rk, List<IVirtualPattern> patterns, Map<String, Set<String>> groupMap, String activeGroup) {
        if (popupState == PopupState.GROUPING_EDITOR && this.selectedRouteKey.equals(rk)) {
            this.currentRoutePatterns = patterns;
            this.currentRouteGroups = groupMap;
            this.currentActiveGroup = activeGroup;
            if (!this.currentRouteGroups.containsKey(this.selectedGroupName)) {
                this.selectedGroupName = "";
            }
            refreshGroupingRenderCaches();
        }
    }

    /**
     * Splits currentRoutePatterns into an in-group list and an out-of-group list by matching each
     * pattern's AE key string against the selected group's key set. With no group selected,
     * getOrDefault yields an empty set and every pattern lands in the out list.
     */
    private void refreshGroupingRenderCaches() {
        this.cachedInGroupList.clear();
        this.cachedOutGroupList.clear();
        if (this.currentRouteGroups == null || this.currentRoutePatterns == null) return;

        Set<String> currentGroupItems = this.currentRouteGroups.getOrDefault(this.selectedGroupName, Collections.emptySet());

        for (IVirtualPattern vp : this.currentRoutePatterns) {
            String aeKeyStr = vp.getAEKeyString();
            if (currentGroupItems.contains(aeKeyStr)) {
                this.cachedInGroupList.add(vp);
            } else {
                this.cachedOutGroupList.add(vp);
            }
        }
    }

    /**
     * Does nothing until a route is chosen, so route patterns are only requested once a route key
     * exists.
     */
    public void requestRoutePatternsUpdate() {
        if (!this.selectedRouteKey.isEmpty()) {
            PacketDistributor.sendToServer(new RequestRoutePatternsPayload(this.menu.pos, this.selectedRouteKey));
        }
    }

    /**
     * The page is always refetched; filter stats and route patterns are refetched only when the
     * popup that shows them is open.
     */
    public void forceRefreshCache() {
        requestPageFromServer();
        if (popupState == PopupState.FILTER) requestFilterStatsFromServer();
        if (popupState == PopupState.GROUPING_EDITOR || popupState == PopupState.GROUPING_ROUTE_SELECT) requestRoutePatternsUpdate();
    }

    /**
     * Clears the loading state and enables execute only when the preview counts at least one
     * crafting or processing pattern.
     */
    public void receivePreviewResult(DistributePreviewResultPayload result) {
        this.lastPreviewResult = result;
        this.isPreviewLoading = false;
        if (btnExecute != null) btnExecute.active = result.totalCrafting() > 0 || result.totalProcessing() > 0;
    }

    @Override
    protected void init() {
        // super.init centers the panel from imageWidth and imageHeight. When a resize happens
        // during a fullscreen popup, the saved normal size must be restored first, or the panel
        // would be centered as a full-screen rectangle.
        if (this.isFullscreenPopup) {
            this.imageWidth = this.storedImageWidth;
            this.imageHeight = this.storedImageHeight;
        }
        super.init();

        // These always hold the normal centered geometry at this point; the fullscreen switch
        // further down does not overwrite them.
        this.storedLeftPos = this.leftPos;
        this.storedTopPos = this.topPos;
        this.storedImageWidth = this.imageWidth;
        this.storedImageHeight = this.imageHeight;

        // The block entity's saved tab and search text seed this screen. If the client has no hub
        // block entity at that position, the tab keeps its last value and the search starts empty.
        BlockEntity be = this.minecraft.level.getBlockEntity(this.menu.pos);
        String initialSearch = "";
        if (be instanceof PatternRoutingHubBlockEntity hub) {
            this.currentTab = hub.savedTabIndex;
            initialSearch = hub.savedSearchQuery;
        }

        int searchX = this.leftPos + 98;
        int searchY = this.topPos + 5;
        this.searchBox = new EditBox(this.font, searchX, searchY, 52, 11, Component.translatable("gui.pattern_archive.receptacle.search"));
        this.searchBox.setMaxLength(30);
        this.searchBox.setBordered(true);
        this.searchBox.setTextColor(0xFFFFFF);
        // The value is set before the responder is attached, so restoring the saved query does not
        // trigger a sync or a page request.
        this.searchBox.setValue(initialSearch);

        // Any edit jumps back to the first row, sends the new tab and query to the server, and
        // asks for the first page of results.
        this.searchBox.setResponder(text -> {
            this.scrollRowOffset = 0;
            syncStateToServer();
            requestPageFromServer();
        });
        this.addRenderableWidget(this.searchBox);

        // Not added as a widget. render positions and draws it inside the group list, and
        // keyPressed, charTyped and mouseClicked forward input to it by hand.
        this.renameGroupEditBox = new EditBox(this.font, 0, 0, 100, 14, Component.empty());
        this.renameGroupEditBox.setMaxLength(32);
        this.renameGroupEditBox.setBordered(false);
        this.renameGroupEditBox.setTextColor(0xFFFFAA);

        // Also drawn and fed input manually, only on the route select popup; editing it restarts
        // the route list at its top.
        this.groupingSearchBox = new EditBox(this.font, 0, 0, 80, 11, Component.empty());
        this.groupingSearchBox.setMaxLength(32);
        this.groupingSearchBox.setBordered(true);
        this.groupingSearchBox.setTextColor(0xFFFFFF);
        this.groupingSearchBox.setResponder(val -> {
            this.groupingSearchQuery = val;
            this.groupingRouteScroll = 0;
        });

        int btnSize = 18;
        int spacing = 4;
        int padding = 3;
        int buttonCount = 5;

        // Places the sidebar left of the panel at 18 + 2 * 3 + 2 = 26 pixels left of leftPos, so
        // its 24-pixel width leaves a 2-pixel gap.
        int panelX = this.leftPos - btnSize - (padding * 2) - 2;
        int panelY = this.topPos + 10;

        this.sidebarPanel = new IconSidebarPanel(panelX, panelY, buttonCount, btnSize, spacing, padding);

        // Registered before the sidebar buttons so the panel background is drawn under them, and
        // skipped while any popup is open.
        this.addRenderableOnly((guiGraphics, mouseX, mouseY, partialTick) -> {
            if (popupState == PopupState.NONE && sidebarPanel != null) {
                sidebarPanel.render(guiGraphics, mouseX, mouseY, partialTick);
            }
        });

        int currentBtnX = panelX + padding;
        int currentBtnY = panelY + padding;

        btnSyncRoute = this.addRenderableWidget(new IconSidebarButton(
                currentBtnX, currentBtnY, new ItemStack(Items.COMPASS),
                Component.translatable("gui.pattern_archive.receptacle.btn.sync_route.tooltip"),
                btn -> {
                    // Besides sending the sync request, this sets the local busy flag for one
                    // second so distribution cannot be started right away. The flag is reset
                    // through minecraft.tell so the change happens on the client thread.
                    PacketDistributor.sendToServer(new SyncNetworkRoutingPayload(this.menu.pos));
                    isExecutingLocalCountdown = true;
                    java.util.concurrent.CompletableFuture.runAsync(() -> {
                        try { Thread.sleep(1000); } catch (Exception ignored) {}
                        if (this.minecraft != null) {
                            this.minecraft.tell(() -> isExecutingLocalCountdown = false);
                        }
                    });
                }
        ));
        currentBtnY += btnSize + spacing;

        btnOpenWhitelist = this.addRenderableWidget(new IconSidebarButton(
                currentBtnX, currentBtnY, new ItemStack(Items.WRITABLE_BOOK),
                Component.translatable("gui.pattern_archive.receptacle.whitelist.title"),
                btn -> PacketDistributor.sendToServer(new ManageWhitelistPayload(this.menu.pos, (byte)0, ""))
        ));
        currentBtnY += btnSize + spacing;

        btnOpenAliasEditor = this.addRenderableWidget(new IconSidebarButton(
                currentBtnX, currentBtnY, new ItemStack(Items.NAME_TAG),
                Component.translatable("gui.pattern_archive.receptacle.alias.title"),
                btn -> PacketDistributor.sendToServer(new ScanModIdsPayload(this.menu.pos))
        ));
        currentBtnY += btnSize + spacing;

        btnOpenGrouping = this.addRenderableWidget(new IconSidebarButton(
                currentBtnX, currentBtnY, new ItemStack(Blocks.CHEST),
                Component.translatable("gui.pattern_archive.receptacle.grouping.title"),
                btn -> {
                    // Enters route selection with a clean search, which switches the screen to
                    // fullscreen, and asks for route stats in the current route mode.
                    // receiveFilterStats stores them in serverRouteCounts for the list.
                    this.popupState = PopupState.GROUPING_ROUTE_SELECT;
                    this.groupingRouteScroll = 0;
                    this.groupingSearchQuery = "";
                    this.groupingSearchBox.setValue("");
                    this.updatePopupVisibility();
                    PacketDistributor.sendToServer(new RequestFilterStatsPayload(this.menu.pos, 1, this.groupingRouteMode, Collections.emptyList(), Collections.emptyList()));
                }
        ));
        currentBtnY += btnSize + spacing;

        btnOpenMassDelete = this.addRenderableWidget(new IconSidebarButton(
                currentBtnX, currentBtnY, new ItemStack(Items.BARRIER),
                Component.translatable("gui.pattern_archive.receptacle.btn.mass_delete.tooltip"),
                btn -> {
                    this.popupState = PopupState.MASS_DELETE;
                    this.updatePopupVisibility();

                    // A previous instance is removed first, so only one mass delete widget is
                    // registered at a time. Its close callback drops it and returns to the hub
                    // view.
                    if (massDeleteWidget != null) removeWidget(massDeleteWidget);

                    massDeleteWidget = new MassDeletePopupWidget(this.width, this.height, this.menu.pos, () -> {
                        this.popupState = PopupState.NONE;
                        removeWidget(massDeleteWidget);
                        massDeleteWidget = null;
                        updatePopupVisibility();
                    });
                    this.addRenderableWidget(massDeleteWidget);
                }
        ));

        // Starts the filter, preview, confirm chain. Clicks are ignored while a countdown is
        // running, and containerTick decides whether the button is active at all.
        this.startDistributeBtn = this.addRenderableWidget(Button.builder(Component.translatable("gui.pattern_archive.receptacle.btn.start"), button -> {
            if (!isExecutingLocalCountdown) openFilterPopup();
        }).bounds(this.leftPos + 186, this.topPos + 64, 24, 24).build());
        this.startDistributeBtn.active = false;

        // These offsets repeat the centering in renderPreviewPopup (180 by 220) and
        // renderConfirmPopup (160 by 110), so changing a popup size means changing both places.
        int prePx = this.leftPos + (this.imageWidth - 180) / 2;
        int prePy = this.topPos + (this.imageHeight - 220) / 2;
        this.btnExecute = this.addRenderableWidget(Button.builder(Component.translatable("gui.pattern_archive.receptacle.btn.execute"), btn -> {
            this.popupState = PopupState.CONFIRM;
            this.updatePopupVisibility();
        }).bounds(prePx + 50, prePy + 198, 65, 20).build());
        this.btnPreviewBack = this.addRenderableWidget(Button.builder(Component.translatable("gui.pattern_archive.receptacle.btn.back"), btn -> {
            this.openFilterPopup();
        }).bounds(prePx + 120, prePy + 198, 50, 20).build());

        int cpPx = this.leftPos + (this.imageWidth - 160) / 2;
        int cpPy = this.topPos + (this.imageHeight - 110) / 2;
        // The screen is closed before the countdown starts, and onClose saves the filter selection
        // and tab state. startCountdownAndSend captures the player, position and mod ids it needs
        // before running on another thread.
        this.btnConfirmExecute = this.addRenderableWidget(Button.builder(Component.translatable("gui.pattern_archive.receptacle.btn.execute"), btn -> {
            this.popupState = PopupState.NONE;
            this.isExecutingLocalCountdown = true;
            this.updatePopupVisibility();
            this.onClose();
            startCountdownAndSend();
        }).bounds(cpPx + 15, cpPy + 78, 65, 20).build());
        this.btnConfirmCancel = this.addRenderableWidget(Button.builder(Component.translatable("gui.pattern_archive.btn.cancel"), btn -> {
            this.popupState = PopupState.NONE;
            this.updatePopupVisibility();
        }).bounds(cpPx + 85, cpPy + 78, 55, 20).build());

        // After a resize, the grouping popups are put back into fullscreen geometry directly,
        // since updatePopupVisibility skips the switch when isFullscreenPopup is already true.
        if (popupState == PopupState.GROUPING_ROUTE_SELECT || popupState == PopupState.GROUPING_EDITOR) {
            this.leftPos = 0;
            this.topPos = 0;
            this.imageWidth = this.width;
            this.imageHeight = this.height;
            this.isFullscreenPopup = true;
        } else {
            this.isFullscreenPopup = false;
        }

        // Adds the saved mod selection for this hub into the current set; with no saved state the
        // set is emptied.
        FilterState savedState = savedFilterStates.get(this.menu.pos);
        if (savedState != null) {
            selectedModIds.addAll(savedState.selectedModIds);
        } else {
            selectedModIds.clear();
        }

        updatePopupVisibility();
        // Runs after updatePopupVisibility so the popup state already matches when deciding which
        // extra data to request.
        forceRefreshCache();

        // A pending trace route key opens the grouping editor for that route directly, and the key
        // is consumed so it takes effect only once.
        if (ClientFixingManager.pendingTraceRouteKey != null) {
            this.selectedRouteKey = ClientFixingManager.pendingTraceRouteKey;
            // Route keys carry the grouping mode as a "0_" / "1_" prefix
            this.groupingRouteMode = this.selectedRouteKey.startsWith("0_") ? 0 : 1;

            this.popupState = PopupState.GROUPING_EDITOR;
            this.selectedGroupName = "";

            ClientFixingManager.pendingTraceRouteKey = null;
            this.isDirectTraceMode = true;

            updatePopupVisibility();
            requestRoutePatternsUpdate();
        } else {
            this.isDirectTraceMode = false;
        }
    }

    /**
     * Requests 54 entries starting at the first slot of the top visible row; e.g. scrollRowOffset
     * 3 gives start index 27.
     */
    private void requestPageFromServer() {
        int startIndex = scrollRowOffset * COLUMNS;
        PacketDistributor.sendToServer(new RequestPagePayload(this.menu.pos, currentTab, searchBox.getValue(), startIndex, 54));
    }

    private void requestFilterStatsFromServer() {
        // Stats are requested with mode argument 0 and route mode -1, limited to the currently
        // selected mods.
        PacketDistributor.sendToServer(new RequestFilterStatsPayload(this.menu.pos, 0, -1, new ArrayList<>(selectedModIds), Collections.emptyList()));
    }

    /**
     * Copies rather than shares the set, so later edits in a new screen instance do not change the
     * saved state until it is saved again.
     */
    private void saveFilterState() {
        FilterState state = savedFilterStates.computeIfAbsent(this.menu.pos, k -> new FilterState());
        state.selectedModIds.clear();
        state.selectedModIds.addAll(this.selectedModIds);
    }

    /**
     * Any old filter widget is discarded and a new one is built from the current selection and
     * alias map. It is seeded with the last known stats so counts show before the fresh stats
     * reply arrives.
     */
    private void openFilterPopup() {
        this.popupState = PopupState.FILTER;
        this.updatePopupVisibility();
        if (this.filterWidget != null) this.removeWidget(this.filterWidget);

        this.filterWidget = new FilterPopupWidget(this.width, this.height, this.selectedModIds, this.getAliasMap(),
                this::requestFilterStatsFromServer,
                () -> {
                    // Confirming the filter moves to the preview popup in a loading state and
                    // sends a preview request with the selected mods; receivePreviewResult ends
                    // the loading state.
                    this.isPreviewLoading = true;
                    this.popupState = PopupState.PREVIEW;
                    this.lastPreviewResult = null;
                    this.updatePopupVisibility();
                    if (this.filterWidget != null) {
                        this.removeWidget(this.filterWidget);
                    }
                    this.filterWidget = null;
                    PacketDistributor.sendToServer(new DistributePreviewPayload(this.menu.pos, 0, -1, new ArrayList<>(selectedModIds), Collections.emptyList()));
                },
                () -> {
                    this.popupState = PopupState.NONE;
                    if (this.filterWidget != null) this.removeWidget(this.filterWidget);
                    this.filterWidget = null;
                    this.updatePopupVisibility();
                }
        );
        this.filterWidget.updateStats(serverModCounts, serverPanelFilteredCount, serverPanelTotalCount);
        this.addRenderableWidget(this.filterWidget);
        requestFilterStatsFromServer();
    }

    /**
     * Opens the alias popup with the given mod id list and aliases, replacing any earlier
     * instance.
     */
    public void openAliasEditor(List<String> modIds, Map<String, String> currentAliases) {
        this.popupState = PopupState.ALIAS_EDITOR;
        this.updatePopupVisibility();
        if (this.aliasWidget != null) this.removeWidget(this.aliasWidget);
        this.aliasWidget = new AliasEditorPopupWidget(this.width, this.height, this.menu.pos, modIds, currentAliases, () -> {
            this.popupState = PopupState.NONE;
            this.removeWidget(this.aliasWidget);
            this.aliasWidget = null;
            this.updatePopupVisibility();
        });
        this.addRenderableWidget(this.aliasWidget);
    }

    /**
     * Opens the whitelist popup for the given owner and entries, replacing any earlier instance.
     */
    public void openWhitelistEditor(String owner, List<String> list) {
        this.popupState = PopupState.WHITELIST;
        this.updatePopupVisibility();
        if (this.whitelistWidget != null) this.removeWidget(this.whitelistWidget);
        this.whitelistWidget = new WhitelistPopupWidget(this.width, this.height, this.menu.pos, owner, list, () -> {
            this.popupState = PopupState.NONE;
            this.removeWidget(this.whitelistWidget);
            this.whitelistWidget = null;
            this.updatePopupVisibility();
        });
        this.addRenderableWidget(this.whitelistWidget);
    }

    /**
     * Central switch applied after popupState changes. It toggles fullscreen geometry, shows the
     * hub controls only when there is no popup, and shows the preview and confirm buttons only in
     * their own states. It also tells the menu whether a popup is open.
     */
    private void updatePopupVisibility() {
        boolean isAnyPopup = popupState != PopupState.NONE;
        boolean isPreview = popupState == PopupState.PREVIEW;
        boolean isConfirm = popupState == PopupState.CONFIRM;
        boolean needsFullscreen = popupState == PopupState.GROUPING_ROUTE_SELECT || popupState == PopupState.GROUPING_EDITOR;

        // Geometry is saved and swapped only on a transition, so repeated calls while fullscreen
        // never overwrite the saved normal values with fullscreen ones.
        if (needsFullscreen && !isFullscreenPopup) {
            this.storedLeftPos = this.leftPos;
            this.storedTopPos = this.topPos;
            this.storedImageWidth = this.imageWidth;
            this.storedImageHeight = this.imageHeight;

            this.leftPos = 0;
            this.topPos = 0;
            this.imageWidth = this.width;
            this.imageHeight = this.height;
            this.isFullscreenPopup = true;
        }
        else if (!needsFullscreen && isFullscreenPopup) {
            this.leftPos = this.storedLeftPos;
            this.topPos = this.storedTopPos;
            this.imageWidth = this.storedImageWidth;
            this.imageHeight = this.storedImageHeight;
            this.isFullscreenPopup = false;
        }

        if (startDistributeBtn != null) startDistributeBtn.visible = !isAnyPopup;
        if (searchBox != null) searchBox.visible = !isAnyPopup;
        if (btnSyncRoute != null) btnSyncRoute.visible = !isAnyPopup;
        if (btnOpenAliasEditor != null) btnOpenAliasEditor.visible = !isAnyPopup;
        if (btnOpenWhitelist != null) btnOpenWhitelist.visible = !isAnyPopup;
        if (btnOpenGrouping != null) btnOpenGrouping.visible = !isAnyPopup;
        if (btnOpenMassDelete != null) btnOpenMassDelete.visible = !isAnyPopup;

        if (btnExecute != null) btnExecute.visible = isPreview;
        if (btnPreviewBack != null) btnPreviewBack.visible = isPreview;
        if (btnConfirmExecute != null) btnConfirmExecute.visible = isConfirm;
        if (btnConfirmCancel != null) btnConfirmCancel.visible = isConfirm;

        this.menu.setPopupOpen(isAnyPopup);
    }

    /**
     * Direct trace mode has no hub view to return to, so the whole screen closes.
     */
    private void handleGroupingClose() {
        if (isDirectTraceMode) {
            this.onClose();
        } else {
            popupState = PopupState.NONE;
            updatePopupVisibility();
        }
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        // The start button needs slot 0 to hold a pattern addresser with at least one target
        // machine, with no popup and no running countdown. This is rechecked every tick because
        // the slot contents can change at any time.
        ItemStack tool = this.menu.slots.get(0).getItem();
        boolean hasValidTool = tool.getItem() instanceof PatternAddresserItem && tool.has(ModComponents.TARGET_MACHINES) && !tool.get(ModComponents.TARGET_MACHINES).isEmpty();
        if (startDistributeBtn != null) startDistributeBtn.active = hasValidTool && popupState == PopupState.NONE && !isExecutingLocalCountdown;
    }

    /**
     * Sends the tab and search text to the server; init reads its starting tab and query from the
     * hub block entity.
     */
    private void syncStateToServer() {
        PacketDistributor.sendToServer(new PatternRoutingHubStatePayload(this.menu.pos, this.currentTab, this.searchBox.getValue()));
    }

    /**
     * The selection is saved, and the player, position and mod ids are copied into locals before
     * the async task starts. The task then touches only those and the busy flag, and posts each
     * message and sound back to the client thread.
     */
    private void startCountdownAndSend() {
        saveFilterState();
        LocalPlayer localPlayer = this.minecraft.player;
        if (localPlayer == null) return;
        BlockPos posToSend = this.menu.pos;
        List<String> modIdsToSend = new ArrayList<>(selectedModIds);
        java.util.concurrent.CompletableFuture.runAsync(() -> {
            try {
                boolean muteSound = PatternArchiveConfig.CLIENT.disableCountdownSound.get();
                // Counts 4, 3, 2, 1 at one-second intervals with rising pitch: 0.5 + (5 - i) *
                // 0.25 gives 0.75 for 4 and 1.5 for 1.
                for (int i = 4; i >= 1; i--) {
                    final int currentCount = i;
                    final float pitch = 0.5f + ((5 - i) * 0.25f);
                    if (this.minecraft != null) {
                        this.minecraft.tell(() -> {
                            localPlayer.sendSystemMessage(Component.translatable("message.pattern_archive.receptacle.countdown." + currentCount));
                            if (!muteSound) {
                                localPlayer.playSound(SoundEvents.EXPERIENCE_ORB_PICKUP, 1.0f, pitch);
                            }
                        });
                    }
                    Thread.sleep(1000);
                }
                // After the last second, the zero message is shown, the busy flag is cleared and
                // the distribute payload is sent, all on the client thread.
                if (this.minecraft != null) {
                    this.minecraft.tell(() -> {
                        localPlayer.sendSystemMessage(Component.translatable("message.pattern_archive.receptacle.countdown.0"));
                        isExecutingLocalCountdown = false;
                        PacketDistributor.sendToServer(new DistributePatternPayload(posToSend, 0, -1, modIdsToSend, Collections.emptyList()));
                    });
                }
            } catch (InterruptedException e) {
                isExecutingLocalCountdown = false;
            }
        }, PatternArchive.IO_POOL);
    }

    /**
     * Reads the alias map from the client copy of the hub block entity; returns empty when the
     * level or block entity is unavailable.
     */
    private Map<String, String> getAliasMap() {
        if (this.minecraft == null || this.minecraft.level == null) return Collections.emptyMap();
        BlockEntity be = this.minecraft.level.getBlockEntity(this.menu.pos);
        if (be instanceof PatternRoutingHubBlockEntity hub) return hub.getGroupManager().modAliasesInMemory;
        return Collections.emptyMap();
    }

    /**
     * Tries the id as an item first and then as a block. An id that fails to parse or matches
     * neither yields an empty stack, which callers check to skip drawing the icon.
     */
    private ItemStack getMachineIcon(String id) {
        try {
            ResourceLocation loc = ResourceLocation.parse(id);
            Item item = BuiltInRegistries.ITEM.getOptional(loc).orElse(null);
            if (item != null && item != Items.AIR) return new ItemStack(item);
            Block block = BuiltInRegistries.BLOCK.getOptional(loc).orElse(null);
            if (block != null && block != Blocks.AIR) return new ItemStack(block);
        } catch (Exception ignored) {}
        return ItemStack.EMPTY;
    }

    /**
     * Tries block before item, the reverse of getMachineIcon. If neither exists, the text after
     * the first colon is used, e.g. "examplemod:press" gives "press".
     */
    private String getMachineLocalizedName(String blockId) {
        try {
            ResourceLocation rl = ResourceLocation.parse(blockId);
            Block block = BuiltInRegistries.BLOCK.getOptional(rl).orElse(null);
            if (block != null && block != Blocks.AIR) return new ItemStack(block).getHoverName().getString();
            Item item = BuiltInRegistries.ITEM.getOptional(rl).orElse(null);
            if (item != null && item != Items.AIR) return new ItemStack(item).getHoverName().getString();
        } catch (Exception ignored) {}
        return blockId.contains(":") ? blockId.substring(blockId.indexOf(':') + 1) : blockId;
    }

    /**
     * Priority is a non-empty alias, then the loaded mod's display name, then the raw id; null or
     * empty ids give "unknown".
     */
    private String getModDisplayNameSafe(String modId) {
        if (modId == null || modId.isEmpty()) return "unknown";

        Map<String, String> aliases = getAliasMap();
        if (aliases.containsKey(modId) && !aliases.get(modId).isEmpty()) {
            return aliases.get(modId);
        }

        Optional<? extends net.neoforged.fml.ModContainer> modContainer = ModList.get().getModContainerById(modId);
        if (modContainer.isPresent()) {
            return modContainer.get().getModInfo().getDisplayName();
        }
        return modId;
    }

    /**
     * Draws nothing when everything fits. Thumb height is proportional but at least 6 pixels; e.g.
     * listH 126 with 7 of 20 rows visible gives 126 * 7 / 20 = 44. At the last offset 13 the thumb
     * top is listY + (126 - 44) * 13 / 13 = listY + 82, flush with the bottom.
     */
    private void renderScrollBar(GuiGraphics g, int scrollBarX, int listY, int listH, int totalRows, int maxVisibleRows, int scrollOffset) {
        if (totalRows <= maxVisibleRows) return;
        g.fill(scrollBarX, listY, scrollBarX + 3, listY + listH, 0xFF333333);
        int thumbH = Math.max(6, (listH * maxVisibleRows) / totalRows);
        int thumbY = listY + ((listH - thumbH) * scrollOffset) / Math.max(1, totalRows - maxVisibleRows);
        g.fill(scrollBarX, thumbY, scrollBarX + 3, thumbY + thumbH, 0xFF888888);
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // Cleared first so a tooltip group set in the previous frame does not linger after the
        // mouse leaves.
        this.hoveredGroupForTooltip = null;

        // The grouping popups replace the whole screen. Nothing from super.render is drawn, the
        // content is lifted to z 800, and the machine group tooltip is drawn last, outside that
        // pose.
        if (popupState == PopupState.GROUPING_ROUTE_SELECT || popupState == PopupState.GROUPING_EDITOR) {
            guiGraphics.pose().pushPose();
            guiGraphics.pose().translate(0, 0, 800.0f);

            guiGraphics.fill(0, 0, this.width, this.height, 0xF5080808);

            if (popupState == PopupState.GROUPING_ROUTE_SELECT) {
                renderGroupingRouteSelect(guiGraphics, mouseX, mouseY);
            } else {
                renderGroupingEditor(guiGraphics, mouseX, mouseY);
            }

            guiGraphics.pose().popPose();

            if (this.hoveredGroupForTooltip != null) {
                renderMachineGroupTooltip(guiGraphics, mouseX, mouseY, this.hoveredGroupForTooltip);
            }
            return;
        }

        // Other popups dim the panel and draw the preview or confirm box, then call every
        // renderable directly instead of super.render. Slots and labels stay hidden, while popup
        // widgets and the visible buttons still draw.
        if (popupState != PopupState.NONE) {
            renderBackground(guiGraphics, mouseX, mouseY, partialTick);
            guiGraphics.fill(leftPos, topPos, leftPos + imageWidth, topPos + imageHeight, 0xCC000000);

            if (popupState == PopupState.PREVIEW) {
                renderPreviewPopup(guiGraphics, mouseX, mouseY);
            } else if (popupState == PopupState.CONFIRM) {
                renderConfirmPopup(guiGraphics, mouseX, mouseY);
            }

            for (net.minecraft.client.gui.components.Renderable renderable : this.renderables) {
                renderable.render(guiGraphics, mouseX, mouseY, partialTick);
            }
            return;
        }

        renderBackground(guiGraphics, mouseX, mouseY, partialTick);
        super.render(guiGraphics, mouseX, mouseY, partialTick);

        // Draws the page over the slots. Entry i sits at column i % 9 and row i / 9 with an
        // 18-pixel pitch starting at (8, 18), e.g. entry 10 is at column 1, row 1.
        int hoveredIndex = -1;
        for (int i = 0; i < 54 && i < currentPageData.size(); i++) {
            int col = i % COLUMNS;
            int row = i / COLUMNS;
            int slotX = this.leftPos + 8 + col * 18;
            int slotY = this.topPos + 18 + row * 18;

            IVirtualPattern currentVp = currentPageData.get(i);
            GenericStack genericTarget = currentVp.getPrimaryOutputGeneric();

            if (currentTab == 3) guiGraphics.fill(slotX, slotY, slotX + 16, slotY + 16, 0x40FF0000);
            // Patterns with a generic output are drawn through AE's key rendering. Otherwise the
            // primary output item is used, falling back to the visual stack when it is empty.
            if (genericTarget != null) {
                AEKeyRendering.drawInGui(this.minecraft, guiGraphics, slotX, slotY, genericTarget.what());
            } else {
                ItemStack displayItem = currentVp.getPrimaryOutputStack().isEmpty() ? currentVp.getVisualStack() : currentVp.getPrimaryOutputStack();
                guiGraphics.renderItem(displayItem, slotX, slotY);
            }

            if (mouseX >= slotX && mouseX < slotX + 16 && mouseY >= slotY && mouseY < slotY + 16) {
                hoveredIndex = i;
                renderSlotHighlight(guiGraphics, slotX, slotY, 100);
            }
        }

        // Draws tab icons and hover tooltips; the selected tab is 4 pixels higher and taller,
        // matching the geometry drawTabs and mouseClicked use.
        for (int i = 0; i < 4; i++) {
            int tabX = this.leftPos + 4 + i * 30;
            int tabY = currentTab == i ? this.topPos - 28 : this.topPos - 24;
            int tabH = currentTab == i ? 28 : 24;
            ItemStack icon = i == 0 ? new ItemStack(Blocks.CRAFTING_TABLE) : (i == 1 ? new ItemStack(Blocks.FURNACE) : (i == 2 ? new ItemStack(Items.ENDER_EYE) : new ItemStack(Blocks.BARRIER)));
            guiGraphics.renderFakeItem(icon, tabX + 6, tabY + 6);

            if (mouseX >= tabX && mouseX < tabX + 28 && mouseY >= tabY && mouseY < tabY + tabH) {
                List<Component> tooltip = new ArrayList<>();
                if (i == 0) tooltip.add(Component.translatable("gui.pattern_archive.receptacle.tab.crafting").withStyle(ChatFormatting.AQUA));
                else if (i == 1) tooltip.add(Component.translatable("gui.pattern_archive.receptacle.tab.processing").withStyle(ChatFormatting.GOLD));
                else if (i == 2) tooltip.add(Component.translatable("gui.pattern_archive.receptacle.tab.all").withStyle(ChatFormatting.LIGHT_PURPLE));
                else tooltip.add(Component.translatable("gui.pattern_archive.receptacle.tab.fix").withStyle(ChatFormatting.RED));
                guiGraphics.renderTooltip(this.font, tooltip, Optional.empty(), mouseX, mouseY);
            }
        }

        if (searchBox.isMouseOver(mouseX, mouseY)) {
            List<Component> searchTip = new ArrayList<>();
            searchTip.add(Component.translatable("gui.pattern_archive.receptacle.search_tip.title"));
            searchTip.add(Component.translatable("gui.pattern_archive.receptacle.search_tip.mod").withStyle(ChatFormatting.GRAY));
            guiGraphics.renderComponentTooltip(this.font, searchTip, mouseX, mouseY);
        }

        // The tooltip shows the pattern's visual stack lines plus the delete hint, and on tab 3
        // also the single and batch fix hints that match the click handling.
        if (hoveredIndex != -1) {
            ItemStack hoveredItem = currentPageData.get(hoveredIndex).getVisualStack();
            List<Component> tooltip = new ArrayList<>(hoveredItem.getTooltipLines(Item.TooltipContext.of(this.minecraft.level), this.minecraft.player, TooltipFlag.Default.NORMAL));
            tooltip.add(Component.translatable("tooltip.pattern_archive.receptacle.hint_delete").withStyle(ChatFormatting.RED));
            if (currentTab == 3) {
                tooltip.add(Component.translatable("tooltip.pattern_archive.receptacle.hint_fix_single").withStyle(ChatFormatting.YELLOW));
                tooltip.add(Component.translatable("tooltip.pattern_archive.receptacle.hint_fix_batch").withStyle(ChatFormatting.AQUA));
            }
            guiGraphics.renderComponentTooltip(this.font, tooltip, mouseX, mouseY);
        }

        renderTooltip(guiGraphics, mouseX, mouseY);
    }

    @Override
    protected void renderBg(GuiGraphics guiGraphics, float partialTick, int mouseX, int mouseY) {
        // Unselected tabs are drawn behind the panel texture and the selected one over it, so only
        // the selected tab blends into the panel.
        drawTabs(guiGraphics, false);
        guiGraphics.blit(TEXTURE, this.leftPos, this.topPos, 0, 0, this.imageWidth, this.imageHeight);
        drawTabs(guiGraphics, true);
    }

    /**
     * Builds each tab from filled rectangles with softened corner pixels. The selected tab is 32
     * pixels tall, so it reaches 4 pixels past the panel's top edge and covers it; unselected tabs
     * get a closing bottom border instead.
     */
    private void drawTabs(GuiGraphics guiGraphics, boolean renderSelected) {
        for (int i = 0; i < 4; i++) {
            boolean isSelected = currentTab == i;
            if (isSelected != renderSelected) continue;
            int tabX = this.leftPos + 4 + i * 30;
            int tabY = isSelected ? this.topPos - 28 : this.topPos - 24;
            int tabH = isSelected ? 32 : 24;

            int coreColor = isSelected ? (i == 3 ? 0xFFFFCCCC : 0xFFC6C6C6) : (i == 3 ? 0xFFAAAAAA : 0xFF8B8B8B);
            int softCoreColor = isSelected ? (i == 3 ? 0xFFFF9999 : 0xFFA0A0A0) : (i == 3 ? 0xFF886666 : 0xFF6A6A6A);
            int borderColor = 0xFF000000;
            int softBorderColor = 0xFF353535;

            guiGraphics.fill(tabX + 2, tabY, tabX + 26, tabY + 1, borderColor);
            guiGraphics.fill(tabX + 1, tabY, tabX + 2, tabY + 1, softBorderColor);
            guiGraphics.fill(tabX + 26, tabY, tabX + 27, tabY + 1, softBorderColor);
            guiGraphics.fill(tabX + 1, tabY + 1, tabX + 2, tabY + 2, borderColor);
            guiGraphics.fill(tabX + 26, tabY + 1, tabX + 27, tabY + 2, borderColor);

            guiGraphics.fill(tabX + 2, tabY + 1, tabX + 26, tabY + 2, coreColor);
            guiGraphics.fill(tabX + 2, tabY + 1, tabX + 3, tabY + 2, softCoreColor);
            guiGraphics.fill(tabX + 25, tabY + 1, tabX + 26, tabY + 2, softCoreColor);

            guiGraphics.fill(tabX, tabY + 2, tabX + 1, tabY + tabH, borderColor);
            guiGraphics.fill(tabX + 27, tabY + 2, tabX + 28, tabY + tabH, borderColor);
            guiGraphics.fill(tabX + 1, tabY + 2, tabX + 27, tabY + tabH, coreColor);
            guiGraphics.fill(tabX + 1, tabY + 2, tabX + 2, tabY + 3, softCoreColor);
            guiGraphics.fill(tabX + 26, tabY + 2, tabX + 27, tabY + 3, softCoreColor);

            if (!isSelected) guiGraphics.fill(tabX + 1, tabY + tabH - 1, tabX + 27, tabY + tabH, borderColor);
        }
    }

    @Override
    protected void renderLabels(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        // Title is hidden while a popup is open.
        if (popupState != PopupState.NONE) return;
        guiGraphics.drawString(this.font, Component.translatable("block.pattern_archive.pattern_routing_hub"), 8, 6, 4210752, false);
    }

    /**
     * Tooltip listing a route's compatible machines, each with a scaled icon and localized name.
     * Width is the widest name plus 24, capped at 180. Height is 16 for the header plus 14 per row
     * plus 4, e.g. 3 machines give 62.
     */
    private void renderMachineGroupTooltip(GuiGraphics g, int mx, int my, Set<String> groupIds) {
        if (groupIds == null || groupIds.isEmpty()) return;

        List<ItemStack> icons = new ArrayList<>();
        List<String> names = new ArrayList<>();
        int maxNameWidth = this.font.width(Component.translatable("gui.pattern_archive.receptacle.filter.compatible_machines"));

        for (String id : groupIds) {
            icons.add(getMachineIcon(id));
            String name = getMachineLocalizedName(id);
            names.add(name);
            maxNameWidth = Math.max(maxNameWidth, this.font.width(name));
        }

        int width = Math.min(180, maxNameWidth + 24);
        int rowH = 14;
        int height = 16 + groupIds.size() * rowH + 4;

        // Placed right of and above the cursor. It flips to the left when it would leave the
        // screen, and is pushed up to stay 4 pixels above the bottom edge.
        int x = mx + 12;
        int y = my - 12;
        if (x + width > this.width) x = mx - width - 8;
        if (y + height > this.height) y = this.height - height - 4;

        g.pose().pushPose();
        g.pose().translate(0, 0, 1000);

        g.fillGradient(x - 3, y - 4, x + width + 3, y + height + 4, 0x0, 0xF0100010, 0xF0100010);
        g.fill(x - 3, y - 4, x + width + 3, y - 3, 0x505000FF);
        g.fill(x - 3, y + height + 3, x + width + 3, y + height + 4, 0x505000FF);
        g.fill(x - 3, y - 4, x - 2, y + height + 4, 0x505000FF);
        g.fill(x + width + 2, y - 4, x + width + 3, y + height + 4, 0x505000FF);

        g.drawString(this.font, Component.translatable("gui.pattern_archive.receptacle.filter.compatible_machines").withStyle(ChatFormatting.GOLD), x, y + 2, 0xFFFFFF, false);

        int curY = y + 16;
        for (int i = 0; i < groupIds.size(); i++) {
            ItemStack stack = icons.get(i);
            if (!stack.isEmpty()) {
                g.pose().pushPose();
                g.pose().translate(x, curY - 2, 0);
                g.pose().scale(0.75f, 0.75f, 1.0f);
                g.renderItem(stack, 0, 0);
                g.pose().popPose();
            }
            String n = names.get(i);
            // Names wider than the text area are cut to width - 26 so the appended "..." fits.
            if (this.font.width(n) > width - 18) n = this.font.plainSubstrByWidth(n, width - 26) + "...";
            g.drawString(this.font, n, x + 14, curY, 0xDDDDDD, false);
            curY += rowH;
        }
        g.pose().popPose();
    }

    /**
     * Draws the distribution preview from lastPreviewResult. Only crafting totals and blank needs
     * are shown, and a nonzero shortfall switches the blank line to the shortage text and adds a
     * warning.
     */
    private void renderPreviewPopup(GuiGraphics g, int mx, int my) {
        int pw = 180;
        int ph = 220;
        int px = leftPos + (imageWidth - pw) / 2;
        int py = topPos + (imageHeight - ph) / 2;
        g.fill(px, py, px + pw, py + ph, 0xFF2B2D30);
        g.fill(px, py, px + pw, py + 1, 0xFF505050);
        g.fill(px, py + ph - 1, px + pw, py + ph, 0xFF505050);
        g.fill(px, py, px + 1, py + ph, 0xFF505050);
        g.fill(px + pw - 1, py, px + pw, py + ph, 0xFF505050);

        g.drawCenteredString(this.font, Component.translatable("gui.pattern_archive.receptacle.preview.title.crafting"), px + pw / 2, py + 8, 0xFFFFFF);
        g.fill(px + 6, py + 20, px + pw - 6, py + 21, 0xFF505050);

        if (isPreviewLoading || lastPreviewResult == null) {
            g.drawCenteredString(this.font, Component.translatable("gui.pattern_archive.receptacle.preview.loading"), px + pw / 2, py + ph / 2, 0xAAAAAA);
            return;
        }

        DistributePreviewResultPayload r = lastPreviewResult;
        int lineY = py + 26;
        g.drawString(this.font, Component.translatable("gui.pattern_archive.receptacle.preview.target"), px + 10, lineY, 0xAAAAAA, false);

        // Machine count is the size of the target machine list on the addresser in slot 0, or 0
        // when the component is absent.
        int machineCount = this.menu.slots.get(0).getItem().has(ModComponents.TARGET_MACHINES) ? this.menu.slots.get(0).getItem().get(ModComponents.TARGET_MACHINES).size() : 0;
        g.drawString(this.font, Component.translatable("gui.pattern_archive.receptacle.preview.machines_count", machineCount), px + 110, lineY, 0xFFFFFF, false);

        lineY += 14;
        g.drawString(this.font, Component.translatable("gui.pattern_archive.receptacle.preview.total"), px + 10, lineY, 0xAAAAAA, false);
        g.drawString(this.font, Component.translatable("gui.pattern_archive.receptacle.preview.patterns_count", r.totalCrafting()), px + 110, lineY, 0xFFFFFF, false);

        lineY += 18;
        g.fill(px + 6, lineY, px + pw - 6, lineY + 1, 0xFF505050);
        lineY += 6;

        g.drawString(this.font, Component.translatable("gui.pattern_archive.receptacle.preview.blank_title"), px + 10, lineY, 0xFFFF55, false);
        lineY += 12;
        g.drawString(this.font, Component.translatable("gui.pattern_archive.receptacle.preview.need_blank", r.needBlankCrafting()), px + 10, lineY, 0xAAAAAA, false);

        lineY += 11;
        boolean sufficient = r.shortfall() == 0;
        g.drawString(this.font, sufficient ? Component.translatable("gui.pattern_archive.receptacle.preview.blank_ok", r.aeBlankAvailable()) : Component.translatable("gui.pattern_archive.receptacle.preview.blank_short", r.aeBlankAvailable(), r.shortfall()), px + 14, lineY, sufficient ? 0x55FF55 : 0xFF5555, false);

        lineY += 16;
        if (!sufficient) g.drawCenteredString(this.font, Component.translatable("gui.pattern_archive.receptacle.preview.warn_short"), px + pw / 2, lineY, 0xFFAA00);
    }

    /**
     * Confirmation box; its execute and cancel buttons are created in init at positions derived
     * from the same 160 by 110 size.
     */
    private void renderConfirmPopup(GuiGraphics g, int mx, int my) {
        int pw = 160;
        int ph = 110;
        int px = leftPos + (imageWidth - pw) / 2;
        int py = topPos + (imageHeight - ph) / 2;
        g.fill(px, py, px + pw, py + ph, 0xFF2B2D30);
        g.fill(px, py, px + pw, py + 1, 0xFF505050);
        g.fill(px, py + ph - 1, px + pw, py + ph, 0xFF505050);
        g.fill(px, py, px + 1, py + ph, 0xFF505050);
        g.fill(px + pw - 1, py, px + pw, py + ph, 0xFF505050);

        g.drawCenteredString(this.font, Component.translatable("gui.pattern_archive.receptacle.confirm.title").withStyle(ChatFormatting.GOLD), px + pw / 2, py + 8, 0xFFFFFF);
        g.fill(px + 6, py + 22, px + pw - 6, py + 23, 0xFF505050);

        String modeStr = Component.translatable("gui.pattern_archive.receptacle.filter.crafting_short").getString();
        g.drawString(this.font, Component.translatable("gui.pattern_archive.receptacle.confirm.mode", modeStr), px + 10, py + 30, 0xAAAAAA, false);
        if (lastPreviewResult != null)
            g.drawString(this.font, Component.translatable("gui.pattern_archive.receptacle.confirm.patterns", lastPreviewResult.totalCrafting()), px + 10, py + 44, 0xAAAAAA, false);
        g.drawCenteredString(this.font, Component.translatable("gui.pattern_archive.receptacle.confirm.hint"), px + pw / 2, py + 60, 0x888888);
    }

    /**
     * In mode 0 the route key itself is matched. In mode 1 the machine's localized name is matched
     * first, then each grouped machine id's localized name, stopping at the first hit. An empty or
     * blank query keeps every route in server order.
     */
    private List<Map.Entry<String, FilterStatsResultPayload.RouteStat>> getFilteredGroupingRoutes() {
        List<Map.Entry<String, FilterStatsResultPayload.RouteStat>> filteredRoutes = new ArrayList<>();
        String query = groupingSearchQuery.trim();
        for (Map.Entry<String, FilterStatsResultPayload.RouteStat> entry : serverRouteCounts.entrySet()) {
            boolean matched = false;
            if (query.isEmpty()) {
                matched = true;
            } else {
                if (groupingRouteMode == 0) {
                    matched = PinyinSearchHelper.matches(entry.getKey(), query);
                } else {
                    String displayName = getMachineLocalizedName(entry.getKey());
                    if (PinyinSearchHelper.matches(displayName, query)) {
                        matched = true;
                    } else if (entry.getValue().group != null) {
                        for (String groupId : entry.getValue().group) {
                            String groupName = getMachineLocalizedName(groupId);
                            if (PinyinSearchHelper.matches(groupName, query)) {
                                matched = true;
                                break;
                            }
                        }
                    }
                }
            }
            if (matched) {
                filteredRoutes.add(entry);
            }
        }
        return filteredRoutes;
    }

    /**
     * Centered 320 by 200 box with the mode toggle, search box, close text and a 7-row route list.
     * mouseClicked, mouseScrolled and mouseDragged reproduce these coordinates, e.g. the list
     * starts at height / 2 - 100 + 65.
     */
    private void renderGroupingRouteSelect(GuiGraphics g, int mx, int my) {
        int cx = this.width / 2;
        int cy = this.height / 2;
        int boxW = 320;
        int boxH = 200;
        int px = cx - boxW / 2;
        int py = cy - boxH / 2;

        g.fill(px, py, px + boxW, py + boxH, 0xFF1E1E1E);
        g.fill(px, py, px + boxW, py + 1, 0xFF505050);
        g.fill(px, py + boxH - 1, px + boxW, py + boxH, 0xFF505050);
        g.fill(px, py, px + 1, py + boxH, 0xFF505050);
        g.fill(px + boxW - 1, py, px + boxW, py + boxH, 0xFF505050);

        g.drawCenteredString(this.font, Component.translatable("gui.pattern_archive.receptacle.grouping.header"), cx, py + 10, 0xFFFFFF);
        g.drawString(this.font, Component.translatable("gui.pattern_archive.receptacle.grouping.target_select"), px + 10, py + 30, 0xAAAAAA, false);

        boolean m0Hover = mx >= px + 10 && mx < px + 110 && my >= py + 45 && my < py + 60;
        boolean m1Hover = mx >= px + 120 && mx < px + 220 && my >= py + 45 && my < py + 60;
        g.fill(px + 10, py + 45, px + 110, py + 60, groupingRouteMode == 0 ? 0xFF00AA00 : (m0Hover ? 0xFF444444 : 0xFF222222));
        g.drawCenteredString(this.font, (groupingRouteMode == 0 ? "🔘 " : "⚪ ") + Component.translatable("gui.pattern_archive.receptacle.grouping.by_name").getString(), px + 60, py + 49, 0xFFFFFF);
        g.fill(px + 120, py + 45, px + 220, py + 60, groupingRouteMode == 1 ? 0xFF00AA00 : (m1Hover ? 0xFF444444 : 0xFF222222));
        g.drawCenteredString(this.font, (groupingRouteMode == 1 ? "🔘 " : "⚪ ") + Component.translatable("gui.pattern_archive.receptacle.grouping.by_machine").getString(), px + 170, py + 49, 0xFFFFFF);

        // Re-positioned every frame because the box is centered on the current screen size and the
        // widget is not registered with the screen.
        groupingSearchBox.setX(px + 228);
        groupingSearchBox.setY(py + 46);
        groupingSearchBox.render(g, mx, my, 0);

        if (groupingSearchQuery.isEmpty() && !groupingSearchBox.isFocused()) {
            g.drawString(this.font, Component.translatable("gui.pattern_archive.receptacle.search").getString() + "...", px + 232, py + 48, 0x888888, false);
        }

        String closeText = Component.translatable("gui.pattern_archive.receptacle.grouping.btn.close_x").getString();
        int closeW = this.font.width(closeText);
        int closeX = px + boxW - closeW - 15;
        int closeY = py + 10;
        boolean closeHover = mx >= closeX && mx < closeX + closeW && my >= closeY - 2 && my < closeY + 10;
        g.drawString(this.font, closeText, closeX, closeY, closeHover ? 0xFFFF5555 : 0xAAAAAA, false);

        int listY = py + 65;
        int rowH = 18;
        // Seven rows of 18 pixels make the 126-pixel list area that mouseScrolled and mouseDragged
        // also assume.
        int maxRows = 7;

        List<Map.Entry<String, FilterStatsResultPayload.RouteStat>> filteredList = getFilteredGroupingRoutes();
        int total = filteredList.size();
        // Clamped here because the list length changes with the search and with server replies;
        // e.g. 10 matching routes allow offsets 0 to 3.
        this.groupingRouteScroll = Math.max(0, Math.min(this.groupingRouteScroll, Math.max(0, total - maxRows)));

        int visualIndex = 0;
        int index = 0;

        for (Map.Entry<String, FilterStatsResultPayload.RouteStat> entry : filteredList) {
            if (index >= this.groupingRouteScroll && visualIndex < maxRows) {
                String routeName = entry.getKey();
                int itemY = listY + visualIndex * rowH;
                boolean hover = mx >= px + 10 && mx <= px + boxW - 10 && my >= itemY && my < itemY + rowH;

                if (hover) {
                    g.fill(px + 10, itemY, px + boxW - 10, itemY + rowH, 0xFF333333);

                    // Only machine-mode routes carry a compatible machine set for the tooltip.
                    if (groupingRouteMode == 1 && entry.getValue() != null && entry.getValue().group != null && !entry.getValue().group.isEmpty()) {
                        hoveredGroupForTooltip = entry.getValue().group;
                    }
                }

                String countText = Component.translatable("gui.pattern_archive.receptacle.grouping.contains", entry.getValue().count).getString();
                int countW = this.font.width(countText);

                // In machine mode the row shows an icon, the localized name and a mod badge. The
                // badge is placed from the right, left of the count text, and the name is
                // truncated to end 6 pixels before the badge.
                if (groupingRouteMode == 1) {
                    // The namespace of the route id chooses the mod badge; an unparseable id shows
                    // "unknown".
                    ResourceLocation rl = ResourceLocation.tryParse(routeName);
                    String modId = rl != null ? rl.getNamespace() : "unknown";
                    String modDisplayName = getModDisplayNameSafe(modId);

                    int modBadgeW = this.font.width(modDisplayName) + 6;

                    int badgeX = px + boxW - 15 - countW - 8 - modBadgeW;
                    g.fill(badgeX, itemY + 3, badgeX + modBadgeW, itemY + 14, 0x40FFAA00);
                    g.drawString(this.font, modDisplayName, badgeX + 3, itemY + 5, 0xFFFFAA00, false);

                    ItemStack icon = getMachineIcon(routeName);
                    int iconOffset = 0;
                    if (!icon.isEmpty()) {
                        g.pose().pushPose();
                        g.pose().translate(px + 15, itemY + 1, 0);
                        g.pose().scale(0.75f, 0.75f, 1.0f);
                        g.renderItem(icon, 0, 0);
                        g.pose().popPose();
                        iconOffset = 16;
                    }

                    String machineName = getMachineLocalizedName(routeName);
                    int maxNameW = badgeX - (px + 15 + iconOffset) - 6;
                    if (this.font.width(machineName) > maxNameW) {
                        machineName = this.font.plainSubstrByWidth(machineName, maxNameW - this.font.width("...")) + "...";
                    }
                    g.drawString(this.font, machineName, px + 15 + iconOffset, itemY + 5, 0xFFFFFF, false);
                } else {
                    String displayName = routeName;
                    int maxNameW = (boxW - 35) - countW;
                    if (this.font.width(displayName) > maxNameW) {
                        displayName = this.font.plainSubstrByWidth(displayName, maxNameW - this.font.width("...")) + "...";
                    }
                    g.drawString(this.font, displayName, px + 15, itemY + 5, 0xFFFFFF, false);
                }

                g.drawString(this.font, countText, px + boxW - 15 - countW, itemY + 5, 0xAAAAAA, false);

                visualIndex++;
            }
            index++;
        }

        if (total > maxRows) {
            renderScrollBar(g, px + boxW - 10, listY, maxRows * rowH, total, maxRows, groupingRouteScroll);
        }
    }

    /**
     * Fullscreen editor with a 20-pixel margin, split at 25% and 65% of the width into the group
     * list, the selected group's patterns and the remaining patterns. E.g. a 400-pixel-wide screen
     * gives boxW 360, col1 at 110 and col2 at 254.
     */
    private void renderGroupingEditor(GuiGraphics g, int mx, int my) {
        int px = 20;
        int py = 20;
        int boxW = this.width - 40;
        int boxH = this.height - 40;

        g.fill(px, py, px + boxW, py + boxH, 0xFF141414);
        g.fill(px, py, px + boxW, py + 1, 0xFF505050);
        g.fill(px, py + boxH - 1, px + boxW, py + boxH, 0xFF505050);
        g.fill(px, py, px + 1, py + boxH, 0xFF505050);
        g.fill(px + boxW - 1, py, px + boxW, py + boxH, 0xFF505050);

        // Strips the two-character mode prefix, e.g. "1_examplemod:press" becomes
        // "examplemod:press".
        String rawKey = selectedRouteKey.substring(2);
        Component ctDisplay;
        int iconOffset = 0;
        ItemStack titleIcon = ItemStack.EMPTY;

        if (groupingRouteMode == 1) {
            ResourceLocation rl = ResourceLocation.tryParse(rawKey);
            String modId = rl != null ? rl.getNamespace() : "";
            String modName = getModDisplayNameSafe(modId);
            String machineName = getMachineLocalizedName(rawKey);
            ctDisplay = Component.translatable("gui.pattern_archive.receptacle.grouping.current_target", Component.literal("[" + modName + "] " + machineName).withStyle(ChatFormatting.GOLD));
            titleIcon = getMachineIcon(rawKey);
            if (!titleIcon.isEmpty()) iconOffset = 18;
        } else {
            ctDisplay = Component.translatable("gui.pattern_archive.receptacle.grouping.current_target", rawKey);
        }

        // The title is centered as icon plus text; the 18-pixel icon offset applies only when the
        // route's machine has an icon.
        int titleW = this.font.width(ctDisplay.getString()) + iconOffset;
        int titleX = this.width / 2;
        int titleY = py + 10;
        int startX = titleX - titleW / 2;

        if (!titleIcon.isEmpty()) g.renderItem(titleIcon, startX, titleY - 4);
        g.drawString(this.font, ctDisplay, startX + iconOffset, titleY, 0xFFFFFF, false);

        // Hovering the title in machine mode shows the route's compatible machines, looked up by
        // the unprefixed key in the last route stats.
        if (groupingRouteMode == 1 && mx >= startX && mx <= startX + titleW && my >= titleY - 4 && my <= titleY + 12) {
            if (serverRouteCounts.containsKey(rawKey)) {
                this.hoveredGroupForTooltip = serverRouteCounts.get(rawKey).group;
            }
        }

        String backText = Component.translatable("gui.pattern_archive.receptacle.grouping.btn.back_list").getString();
        int backX = px + 15;
        int backY = py + 10;
        g.drawString(this.font, backText, backX, backY, mx >= backX && mx < backX + this.font.width(backText) && my >= backY - 2 && my < backY + 10 ? 0xFFFFAA : 0xAAAAAA, false);

        String closeText = Component.translatable("gui.pattern_archive.receptacle.grouping.btn.close_x").getString();
        int closeX = px + boxW - this.font.width(closeText) - 15;
        int closeY = py + 10;
        g.drawString(this.font, closeText, closeX, closeY, mx >= closeX && mx < closeX + this.font.width(closeText) && my >= closeY - 2 && my < closeY + 10 ? 0xFFFF5555 : 0xAAAAAA, false);

        int col1 = px + (int)(boxW * 0.25);
        int col2 = px + (int)(boxW * 0.65);

        g.fill(col1, py + 30, col1 + 1, py + boxH, 0xFF353535);
        g.fill(col2, py + 30, col2 + 1, py + boxH, 0xFF353535);

        g.drawCenteredString(this.font, Component.translatable("gui.pattern_archive.receptacle.grouping.my_list"), px + (col1 - px) / 2, py + 35, 0x88FF88);
        Map<String, Set<String>> groupMap = currentRouteGroups != null ? currentRouteGroups : Collections.emptyMap();
        List<String> groupNames = new ArrayList<>(groupMap.keySet());

        // Group rows are 16 pixels apart starting at py + 55; e.g. a screen 300 high gives boxH
        // 260 and (260 - 60) / 16 = 12 rows. The extra row counted when not renaming is the
        // "create new" entry.
        int maxGroupRows = (boxH - 60) / 16;
        int totalGroupListRows = groupNames.size() + (renamingGroupName == null ? 1 : 0);
        this.groupingGroupListScroll = Math.max(0, Math.min(this.groupingGroupListScroll, Math.max(0, totalGroupListRows - maxGroupRows)));

        int gY = py + 55;
        Component delayedTooltip = null;

        // Only groups inside the scrolled window are drawn, and gY advances 16 pixels per row to
        // match the click mapping.
        for (int i = this.groupingGroupListScroll; i < Math.min(groupNames.size(), this.groupingGroupListScroll + maxGroupRows); i++) {
            String gName = groupNames.get(i);
            boolean isSelected = gName.equals(selectedGroupName);
            boolean isActive = gName.equals(currentActiveGroup);

            boolean rowHover = mx >= px + 5 && mx < col1 - 5 && my >= gY - 2 && my < gY + 12;
            int btnRenX = col1 - 38;
            int btnDelX = col1 - 20;
            boolean renHover = rowHover && mx >= btnRenX && mx < btnRenX + 15;
            boolean delHover = rowHover && mx >= btnDelX && mx < btnDelX + 15;

            // Hover highlight is suppressed over the rename and delete buttons so only the button
            // itself lights up.
            int rowBg = isSelected ? 0xFF00AA00 : (rowHover && !renHover && !delHover ? 0xFF333333 : 0x00000000);
            g.fill(px + 5, gY - 2, col1 - 5, gY + 12, rowBg);

            // The group being renamed is replaced in place by the edit box, sized to the column.
            if (renamingGroupName != null && renamingGroupName.equals(gName)) {
                renameGroupEditBox.setX(px + 10);
                renameGroupEditBox.setY(gY - 1);
                renameGroupEditBox.setWidth(col1 - px - 20);
                renameGroupEditBox.render(g, mx, my, 0.0f);
            } else {
                String fullRawName = (isActive ? "★ " : "📁 ") + gName;
                int maxTextWidth = btnRenX - (px + 10) - 4;
                boolean isTruncated = this.font.width(fullRawName) > maxTextWidth;

                String finalDrawStr = isTruncated ? this.font.plainSubstrByWidth(fullRawName, maxTextWidth - this.font.width("...")) + "..." : fullRawName;
                g.drawString(this.font, finalDrawStr, px + 10, gY, isActive ? 0xFFFF55 : 0xFFFFFF, false);

                if (rowHover || isSelected) {
                    g.fill(btnRenX, gY - 1, btnRenX + 15, gY + 11, renHover ? 0xFF555555 : 0xFF222222);
                    g.drawCenteredString(this.font, "✏", btnRenX + 8, gY, renHover ? 0xFFFFFFFF : 0xFFFFAA00);
                    g.fill(btnDelX, gY - 1, btnDelX + 15, gY + 11, delHover ? 0xFFFF5555 : 0xFF222222);
                    g.drawCenteredString(this.font, "🗑", btnDelX + 8, gY, delHover ? 0xFFFFFFFF : 0xFFFF5555);
                }

                // Tooltips are collected now and drawn after the icon grids so the grids do not
                // cover them.
                if (renHover) delayedTooltip = Component.translatable("gui.pattern_archive.receptacle.grouping.btn.rename");
                else if (delHover) delayedTooltip = Component.translatable("gui.pattern_archive.receptacle.grouping.btn.delete");
                else if (rowHover && !renHover && !delHover && isTruncated) delayedTooltip = Component.literal(gName);
            }
            gY += 16;
        }

        // The create entry follows the last group and is drawn only when it still falls inside the
        // visible rows.
        if (renamingGroupName == null && (groupNames.size() - groupingGroupListScroll) < maxGroupRows) {
            g.drawString(this.font, Component.translatable("gui.pattern_archive.receptacle.grouping.create_new"), px + 10, gY + 5, (mx >= px + 10 && mx < col1 - 5 && my >= gY + 3 && my < gY + 15) ? 0xFFFFAA : 0xAAAAAA, false);
        }

        if (totalGroupListRows > maxGroupRows) {
            renderScrollBar(g, col1 - 8, py + 55, maxGroupRows * 16, totalGroupListRows, maxGroupRows, this.groupingGroupListScroll);
        }

        // The pattern columns and the active toggle appear only when the selected group exists in
        // the latest group map; the delayed tooltip is drawn only in this branch.
        if (!selectedGroupName.isEmpty() && groupMap.containsKey(selectedGroupName)) {
            boolean isActiveGroup = selectedGroupName.equals(currentActiveGroup);
            String activeBtnText = isActiveGroup ? Component.translatable("gui.pattern_archive.receptacle.grouping.cancel_v").getString() :
                    Component.translatable("gui.pattern_archive.receptacle.grouping.set_v").getString();

            g.drawString(this.font, Component.translatable("gui.pattern_archive.receptacle.grouping.in_group"), col1 + 10, py + 35, 0x88FFFF, false);

            int btnX = col2 - this.font.width(activeBtnText) - 10;
            int btnY = py + 35;
            g.drawString(this.font, activeBtnText, btnX, btnY, (mx >= btnX && mx < btnX + this.font.width(activeBtnText) && my >= btnY && my < btnY + 10) ? 0xFFFFFF : (isActiveGroup ? 0xFFFF5555 : 0xFF55FF55), false);
            g.drawCenteredString(this.font, Component.translatable("gui.pattern_archive.receptacle.grouping.out_group"), col2 + (px + boxW - col2) / 2, py + 35, 0xAAAAAA);
            // Both grids share the top at py + 55 and a height derived from boxH, each within its
            // own column.
            renderIconGrid(g, mx, my, cachedInGroupList, col1, col2, boxH, py, true);
            renderIconGrid(g, mx, my, cachedOutGroupList, col2, px + boxW, boxH, py, false);

            if (delayedTooltip != null) {
                g.renderTooltip(this.font, delayedTooltip, mx, my);
            }
        } else {
            g.drawCenteredString(this.font, Component.translatable("gui.pattern_archive.receptacle.grouping.select_hint"), col1 + (col2 - col1) / 2, py + 100, 0x555555);
        }
    }

    /**
     * Draws one pattern pool as a grid of 18-pixel cells inside [leftX, rightX) with a 10-pixel
     * inset. E.g. a 144-pixel column gives (144 - 20) / 18 = 6 columns; with boxH 260 there are 11
     * rows, so 66 icons fit.
     */
    private void renderIconGrid(GuiGraphics g, int mx, int my, List<IVirtualPattern> list, int leftX, int rightX, int boxH, int py, boolean isInGroup) {
        int gridCols = (rightX - leftX - 20) / 18;
        int gridRows = (boxH - 60) / 18;
        if (gridCols <= 0 || gridRows <= 0) return;

        int maxItems = gridCols * gridRows;
        // Rounds up, e.g. 20 patterns in 6 columns need (20 + 5) / 6 = 4 rows.
        int totalRows = (list.size() + gridCols - 1) / gridCols;
        int maxScrollRows = Math.max(0, totalRows - gridRows);

        // The stored scroll for this pool is clamped to the current row count, so removing
        // patterns never leaves the grid scrolled past its end.
        if (isInGroup) this.groupingCurrentPoolScroll = Math.max(0, Math.min(this.groupingCurrentPoolScroll, maxScrollRows));
        else this.groupingUnassignedPoolScroll = Math.max(0, Math.min(this.groupingUnassignedPoolScroll, maxScrollRows));

        int currentScroll = isInGroup ? this.groupingCurrentPoolScroll : this.groupingUnassignedPoolScroll;
        int startIndex = currentScroll * gridCols;

        for (int i = 0; i < maxItems; i++) {
            int listIndex = startIndex + i;
            if (listIndex >= list.size()) break;

            IVirtualPattern vp = list.get(listIndex);
            int r = i / gridCols;
            int c = i % gridCols;
            int itemX = leftX + 10 + c * 18;
            int itemY = py + 55 + r * 18;

            GenericStack genericIcon = vp.getPrimaryOutputGeneric();
            if (genericIcon != null) {
                AEKeyRendering.drawInGui(this.minecraft, g, itemX, itemY, genericIcon.what());
            } else {
                ItemStack icon = !vp.getPrimaryOutputStack().isEmpty() ? vp.getPrimaryOutputStack() : vp.getVisualStack();
                g.renderItem(icon, itemX, itemY);
            }

            if (mx >= itemX && mx < itemX + 16 && my >= itemY && my < itemY + 16) {
                // The hover tint differs by pool, marking a click that removes from the group
                // versus one that adds to it.
                int hoverBg = isInGroup ? 0x88FF0000 : 0x8800FF00;
                g.fill(itemX, itemY, itemX + 16, itemY + 16, hoverBg);
                if (genericIcon != null) {
                    g.renderComponentTooltip(this.font, List.of(genericIcon.what().getDisplayName()), mx, my);
                } else {
                    g.renderTooltip(this.font, !vp.getPrimaryOutputStack().isEmpty() ? vp.getPrimaryOutputStack() : vp.getVisualStack(), mx, my);
                }
            }
        }

        if (totalRows > gridRows) {
            renderScrollBar(g, rightX - 6, py + 55, gridRows * 18, totalRows, gridRows, currentScroll);
        }
    }

    /**
     * Sends a rename only for a non-empty name that differs from the old one. It updates the local
     * selected and active names at once so the editor keeps pointing at the group until refreshed
     * data arrives. Any outcome ends rename mode and clears focus.
     */
    private void commitRename() {
        if (renamingGroupName == null) return;
        String newName = renameGroupEditBox.getValue().trim();
        if (!newName.isEmpty() && !newName.equals(renamingGroupName)) {
            // Opcode 1 carries the route key with the old and new group names.
            PacketDistributor.sendToServer(new ManageGroupingPayload(this.menu.pos, (byte)1, selectedRouteKey, renamingGroupName, newName, ""));
            if (renamingGroupName.equals(selectedGroupName)) selectedGroupName = newName;
            if (renamingGroupName.equals(currentActiveGroup)) currentActiveGroup = newName;
            playClickSound();
            requestRoutePatternsUpdate();
        }
        renamingGroupName = null;
        renameGroupEditBox.setFocused(false);
        this.setFocused(null);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Route select consumes every click, so nothing under the fullscreen popup reacts.
        if (popupState == PopupState.GROUPING_ROUTE_SELECT) {
            // A click on the search box focuses it; any other click unfocuses it before further
            // handling.
            if (groupingSearchBox != null && groupingSearchBox.mouseClicked(mouseX, mouseY, button)) {
                groupingSearchBox.setFocused(true);
                this.setFocused(groupingSearchBox);
                return true;
            } else if (groupingSearchBox != null) {
                groupingSearchBox.setFocused(false);
            }

            // Only the left button acts on the route list; other buttons are consumed without
            // effect.
            if (button != 0) return true;

            int boxW = 320;
            int px = width / 2 - boxW / 2;
            // Equals the render's cy - boxH / 2 with boxH 200; these coordinates must stay in step
            // with renderGroupingRouteSelect.
            int py = height / 2 - 100;

            // Switching route mode resets the list scroll and asks the server for route stats in
            // the new mode.
            if (mouseY >= py + 45 && mouseY < py + 60) {
                if (mouseX >= px + 10 && mouseX < px + 110) {
                    this.groupingRouteMode = 0;
                    this.groupingRouteScroll = 0;
                    PacketDistributor.sendToServer(new RequestFilterStatsPayload(this.menu.pos, 1, this.groupingRouteMode, Collections.emptyList(), Collections.emptyList()));
                    playClickSound();
                    return true;
                }
                if (mouseX >= px + 120 && mouseX < px + 220) {
                    this.groupingRouteMode = 1;
                    this.groupingRouteScroll = 0;
                    PacketDistributor.sendToServer(new RequestFilterStatsPayload(this.menu.pos, 1, this.groupingRouteMode, Collections.emptyList(), Collections.emptyList()));
                    playClickSound();
                    return true;
                }
            }

            int closeW = this.font.width(Component.translatable("gui.pattern_archive.receptacle.grouping.btn.close_x").getString());
            if (mouseX >= px + boxW - closeW - 15 && mouseX < px + boxW - 15 && mouseY >= py + 8 && mouseY < py + 20) {
                playClickSound();
                handleGroupingClose();
                return true;
            }

            int listY = py + 65;
            int rowH = 18;
            int maxRows = 7;
            int visualIndex = 0;
            int index = 0;

            // Walks the same filtered list the render used, counting only visible rows, so the
            // clicked row maps to the entry that was drawn there.
            for (Map.Entry<String, FilterStatsResultPayload.RouteStat> entry : getFilteredGroupingRoutes()) {
                if (index >= groupingRouteScroll && visualIndex < maxRows) {
                    if (mouseY >= listY + visualIndex * rowH && mouseY < listY + visualIndex * rowH + rowH && mouseX >= px + 10 && mouseX <= px + boxW - 10) {
                        // The chosen mode becomes the key prefix, and the editor opens with no
                        // group selected while it asks the server for this route's patterns and
                        // groups.
                        this.selectedRouteKey = this.groupingRouteMode + "_" + entry.getKey();
                        this.popupState = PopupState.GROUPING_EDITOR;
                        this.selectedGroupName = "";
                        refreshGroupingRenderCaches();
                        requestRoutePatternsUpdate();
                        playClickSound();
                        return true;
                    }
                    visualIndex++;
                }
                index++;
            }
            return true;
        }

        if (popupState == PopupState.GROUPING_EDITOR) {
            if (button != 0) return true;

            int px = 20;
            int py = 20;
            int boxW = this.width - 40;
            int boxH = this.height - 40;
            int col1 = px + (int) (boxW * 0.25);
            int col2 = px + (int) (boxW * 0.65);

            String backText = Component.translatable("gui.pattern_archive.receptacle.grouping.btn.back_list").getString();
            if (mouseY >= py + 8 && mouseY < py + 20 && mouseX >= px + 15 && mouseX < px + 15 + this.font.width(backText)) {
                // Both grouping popups are fullscreen, so going back needs no geometry change or
                // visibility update.
                this.popupState = PopupState.GROUPING_ROUTE_SELECT;
                playClickSound();
                return true;
            }

            String closeText = Component.translatable("gui.pattern_archive.receptacle.grouping.btn.close_x").getString();
            if (mouseY >= py + 8 && mouseY < py + 20 && mouseX >= px + boxW - this.font.width(closeText) - 15 && mouseX < px + boxW - 15) {
                playClickSound();
                handleGroupingClose();
                return true;
            }

            // While renaming, a click inside the edit box stays with it; a click anywhere else
            // commits the rename and is then handled normally.
            if (this.renamingGroupName != null) {
                if (mouseX >= renameGroupEditBox.getX() && mouseX < renameGroupEditBox.getX() + renameGroupEditBox.getWidth() && mouseY >= renameGroupEditBox.getY() && mouseY < renameGroupEditBox.getY() + renameGroupEditBox.getHeight()) {
                    renameGroupEditBox.mouseClicked(mouseX, mouseY, button);
                    return true;
                } else {
                    commitRename();
                }
            }

            Map<String, Set<String>> groupMap = currentRouteGroups != null ? currentRouteGroups : Collections.emptyMap();

            // Group list column. The row is (mouseY - (py + 55)) / 16 with integer truncation, so
            // clicks between py + 50 and py + 55 also land on row 0.
            if (mouseX >= px + 5 && mouseX < col1 - 5 && mouseY >= py + 50) {
                int clickedVisRow = (int) (mouseY - (py + 55)) / 16;
                int maxGroupRows = (boxH - 60) / 16;
                int actualIndex = this.groupingGroupListScroll + clickedVisRow;
                List<String> groupNames = new ArrayList<>(groupMap.keySet());

                if (clickedVisRow >= 0 && clickedVisRow < maxGroupRows && actualIndex < groupNames.size()) {
                    String clickedGroup = groupNames.get(actualIndex);
                    int btnRenX = col1 - 38, btnDelX = col1 - 20;

                    // The row's right side holds two 15-pixel buttons, delete at col1 - 20 and
                    // rename at col1 - 38. A click left of the rename button selects the group,
                    // and a click between the two buttons does nothing.
                    if (mouseX >= btnDelX && mouseX < btnDelX + 15) {
                        PacketDistributor.sendToServer(new ManageGroupingPayload(this.menu.pos, (byte)2, selectedRouteKey, clickedGroup, "", ""));
                        // Deleting the selected group clears the selection and rebuilds the caches
                        // with no group; deleting any other group keeps the selection.
                        if (this.selectedGroupName.equals(clickedGroup)) { this.selectedGroupName = ""; refreshGroupingRenderCaches(); }
                        playClickSound();
                        requestRoutePatternsUpdate();
                    } else if (mouseX >= btnRenX && mouseX < btnRenX + 15) {
                        this.renamingGroupName = clickedGroup;
                        renameGroupEditBox.setValue(clickedGroup);
                        renameGroupEditBox.setFocused(true);
                        this.setFocused(renameGroupEditBox);
                        playClickSound();
                    } else if (mouseX < btnRenX) {
                        this.selectedGroupName = clickedGroup;
                        refreshGroupingRenderCaches();
                        playClickSound();
                    }
                } else if (clickedVisRow == groupNames.size() - this.groupingGroupListScroll && clickedVisRow < maxGroupRows) {
                    String newName = Component.translatable("gui.pattern_archive.receptacle.grouping.default_name", groupMap.size() + 1).getString();
                    PacketDistributor.sendToServer(new ManageGroupingPayload(this.menu.pos, (byte)0, selectedRouteKey, newName, "", ""));
                    this.selectedGroupName = newName;
                    refreshGroupingRenderCaches();
                    playClickSound();
                    requestRoutePatternsUpdate();
                }
                return true;
            }

            if (!selectedGroupName.isEmpty() && groupMap.containsKey(selectedGroupName)) {
                boolean isActiveGroup = selectedGroupName.equals(currentActiveGroup);
                String activeBtnText = isActiveGroup ? Component.translatable("gui.pattern_archive.receptacle.grouping.cancel_v").getString() : Component.translatable("gui.pattern_archive.receptacle.grouping.set_v").getString();
                int btnX = col2 - this.font.width(activeBtnText) - 10;
                int btnY = py + 35;

                if (mouseX >= btnX && mouseX < btnX + this.font.width(activeBtnText) && mouseY >= btnY && mouseY < btnY + 10) {
                    // Acts as a toggle: for the active group an empty name is sent, clearing the
                    // active group; otherwise the selected group becomes active.
                    String targetGroupToSet = isActiveGroup ? "" : this.selectedGroupName;
                    PacketDistributor.sendToServer(new ManageGroupingPayload(this.menu.pos, (byte)5, selectedRouteKey, targetGroupToSet, "", ""));
                    playClickSound();
                    requestRoutePatternsUpdate();
                    return true;
                }
            }

            // Grid clicks are resolved against the same column bounds renderIconGrid used for each
            // pool.
            if (mouseX >= col1 + 10 && mouseX < col2 - 10) {
                executeGridClick(mouseX, mouseY, col1, col2, true); return true;
            }
            if (mouseX >= col2 + 10 && mouseX < px + boxW - 10) {
                executeGridClick(mouseX, mouseY, col2, px + boxW, false); return true;
            }
            return true;
        }

        // Other popups are widgets, so their clicks go through the normal widget dispatch.
        if (popupState != PopupState.NONE) return super.mouseClicked(mouseX, mouseY, button);

        if (searchBox != null && searchBox.mouseClicked(mouseX, mouseY, button)) {
            this.setFocused(searchBox); searchBox.setFocused(true); return true;
        } else {
            this.setFocused(null);
            if (searchBox != null) searchBox.setFocused(false);
        }

        // Left clicks insert a carried pattern or switch tabs; with an empty hand, clicks on an
        // entry act on it by its server index.
        if (button == 0 || button == 1) {
            ItemStack carried = this.menu.getCarried();
            int gridStartX = this.leftPos + 8;
            int gridStartY = this.topPos + 18;

            // Any left click on the grid while carrying an item asks the server to insert it,
            // regardless of which cell was hit.
            if (!carried.isEmpty() && button == 0) {
                if (mouseX >= gridStartX && mouseX < gridStartX + 162 && mouseY >= gridStartY && mouseY < gridStartY + 108) {
                    PacketDistributor.sendToServer(new InsertPatternPayload(this.menu.pos));
                    return true;
                }
            }

            if (button == 0) {
                for (int i = 0; i < 4; i++) {
                    int tabX = this.leftPos + 4 + i * 30;
                    int tabY = currentTab == i ? this.topPos - 28 : this.topPos - 24;
                    if (mouseX >= tabX && mouseX < tabX + 28 && mouseY >= tabY && mouseY < tabY + (currentTab == i ? 28 : 24)) {
                        // Switching tabs restarts at the top, sends the new tab to the server and
                        // loads its first page; clicking the current tab does nothing.
                        if (currentTab != i) {
                            playClickSound(); currentTab = i; scrollRowOffset = 0; syncStateToServer(); requestPageFromServer();
                        }
                    }
                }
            }

            if (carried.isEmpty() && this.minecraft.level != null) {
                if (mouseX >= gridStartX && mouseX < gridStartX + 162 && mouseY >= gridStartY && mouseY < gridStartY + 108) {
                    // Maps the cursor to a cell on the 18-pixel grid; cells beyond the current
                    // page size, such as the last rows of a short page, are ignored.
                    int col = ((int) mouseX - gridStartX) / 18;
                    int row = ((int) mouseY - gridStartY) / 18;
                    if (col >= 0 && col < COLUMNS && row >= 0 && row < VISIBLE_ROWS) {
                        int visualIndex = row * COLUMNS + col;
                        if (visualIndex < currentPageData.size()) {
                            IVirtualPattern vp = currentPageData.get(visualIndex);
                            int realIndex = vp.getPayload().getInt("_ServerIndex");

                            // Shift plus right click destroys the pattern; this is checked before
                            // the tab-specific left-click actions.
                            if (button == 1 && hasShiftDown()) {
                                playClickSound();
                                PacketDistributor.sendToServer(new DestroyPatternPayload(this.menu.pos, realIndex));
                                return true;
                            }

                            // On tab 3 a left click starts a fix for that pattern. Holding shift
                            // passes true as the batch flag, and receivePageData continues the
                            // batch page by page.
                            if (currentTab == 3 && button == 0) {
                                playClickSound();
                                ItemStack targetOutput = vp.getPrimaryOutputStack().isEmpty() ? vp.getVisualStack() : vp.getPrimaryOutputStack();
                                ClientFixingManager.startFixing(this.menu.pos, realIndex, targetOutput, vp.getPrimaryOutputGeneric(), hasShiftDown());
                                return true;
                            }

                            // On other tabs a left click extracts the pattern, passing whether
                            // shift is held.
                            if (currentTab != 3 && button == 0) {
                                PacketDistributor.sendToServer(new ExtractPatternPayload(this.menu.pos, realIndex, hasShiftDown()));
                                return true;
                            }
                        }
                    }
                }
            }
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    /**
     * Mirrors renderIconGrid geometry to find the clicked pattern, e.g. row 1, column 2 with 6
     * columns and scroll 0 gives index 8. Opcode 4 is sent from the in-group pool and 3 from the
     * out pool, each with the pattern's AE key. The pattern is also moved between the cached lists
     * at once, so the grid updates before the server reply.
     */
    private void executeGridClick(double mx, double my, int leftX, int rightX, boolean isInGroup) {
        int py = 20;
        int boxH = this.height - 40;
        int gridCols = (rightX - leftX - 20) / 18;
        int gridRows = (boxH - 60) / 18;
        if (gridCols <= 0 || gridRows <= 0) return;

        int r = ((int) my - (py + 55)) / 18;
        int c = ((int) mx - (leftX + 10)) / 18;

        if (r >= 0 && r < gridRows && c >= 0 && c < gridCols) {
            int indexOffset = r * gridCols + c;
            int currentScroll = isInGroup ? this.groupingCurrentPoolScroll : this.groupingUnassignedPoolScroll;
            int targetIndex = currentScroll * gridCols + indexOffset;
            List<IVirtualPattern> checkList = isInGroup ? cachedInGroupList : cachedOutGroupList;

            if (targetIndex >= 0 && targetIndex < checkList.size()) {
                String aeKeyStr = checkList.get(targetIndex).getAEKeyString();
                // Patterns without an AE key string cannot be matched against group members, so
                // nothing is sent for them.
                if (!aeKeyStr.isEmpty()) {
                    PacketDistributor.sendToServer(new ManageGroupingPayload(this.menu.pos, (byte)(isInGroup ? 4 : 3), selectedRouteKey, this.selectedGroupName, "", aeKeyStr));
                    // remove returns the moved pattern, which is appended to the end of the other
                    // pool.
                    if (isInGroup) cachedOutGroupList.add(cachedInGroupList.remove(targetIndex));
                    else cachedInGroupList.add(cachedOutGroupList.remove(targetIndex));
                    playClickSound();
                    requestRoutePatternsUpdate();
                }
            }
        }
    }

    private void playClickSound() {
        SimpleSoundInstance sound = SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0F);
        Minecraft.getInstance().getSoundManager().play(sound);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // While a popup is open every key is consumed. The popup widget gets the key first, then
        // the grouping edit boxes; Escape or the inventory key closes or steps back a popup.
        if (popupState != PopupState.NONE) {
            if (popupState == PopupState.FILTER && filterWidget != null && filterWidget.keyPressed(keyCode, scanCode, modifiers)) return true;
            if (popupState == PopupState.ALIAS_EDITOR && aliasWidget != null && aliasWidget.keyPressed(keyCode, scanCode, modifiers)) return true;
            if (popupState == PopupState.WHITELIST && whitelistWidget != null && whitelistWidget.keyPressed(keyCode, scanCode, modifiers)) return true;
            if (popupState == PopupState.MASS_DELETE && massDeleteWidget != null && massDeleteWidget.keyPressed(keyCode, scanCode, modifiers)) return true;

            // The inventory key would close the container screen, so it is swallowed while a
            // grouping text box has focus.
            boolean isInvKey = this.minecraft != null && this.minecraft.options.keyInventory.matches(keyCode, scanCode);

            if (popupState == PopupState.GROUPING_ROUTE_SELECT && groupingSearchBox != null && groupingSearchBox.isFocused()) {
                if (isInvKey) return true;
                if (groupingSearchBox.keyPressed(keyCode, scanCode, modifiers)) return true;
            }

            if (popupState == PopupState.GROUPING_EDITOR && renamingGroupName != null) {
                // GLFW key codes 257 and 335 are Enter and keypad Enter; either one commits the
                // rename.
                if (keyCode == 257 || keyCode == 335) { this.commitRename(); return true; }
                if (isInvKey && renameGroupEditBox != null && renameGroupEditBox.isFocused()) return true;
                if (renameGroupEditBox.keyPressed(keyCode, scanCode, modifiers)) return true;
            }

            boolean isEsc = keyCode == 256;
            if (isEsc || isInvKey) {
                // Closing goes through each widget's own close callback, so the widget is removed
                // and the state reset the same way as with its close button.
                if (popupState == PopupState.MASS_DELETE && massDeleteWidget != null) massDeleteWidget.onClose.run();
                else if (popupState == PopupState.WHITELIST && whitelistWidget != null) whitelistWidget.onClose.run();
                else if (popupState == PopupState.ALIAS_EDITOR && aliasWidget != null) aliasWidget.onClose.run();
                else if (popupState == PopupState.FILTER && filterWidget != null) filterWidget.onClose.run();
                else if (popupState == PopupState.PREVIEW || popupState == PopupState.CONFIRM) {
                    // Escape steps back one stage: confirm goes to preview, and preview opens
                    // the filter popup again with the mods still selected.
                    if (popupState == PopupState.PREVIEW) openFilterPopup();
                    else { popupState = PopupState.PREVIEW; updatePopupVisibility(); }
                } else if (popupState == PopupState.GROUPING_ROUTE_SELECT || popupState == PopupState.GROUPING_EDITOR) {
                    handleGroupingClose();
                }
                return true;
            }
            // Any other key is consumed so hub shortcuts stay inactive under a popup.
            return true;
        }

        if (searchBox != null && searchBox.isFocused()) {
            // With the search box focused, Escape only unfocuses it instead of closing the screen.
            // The inventory key is swallowed so typing its letter does not close the screen
            // either.
            if (keyCode == 256) { searchBox.setFocused(false); this.setFocused(null); return true; }
            if (this.minecraft != null && this.minecraft.options.keyInventory.matches(keyCode, scanCode)) return true;
            if (searchBox.keyPressed(keyCode, scanCode, modifiers)) return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        // Characters go only to the focused grouping text box and are consumed even if it rejects
        // them, so no screen shortcut fires while typing.
        if (popupState == PopupState.GROUPING_ROUTE_SELECT && groupingSearchBox != null && groupingSearchBox.isFocused()) {
            if (groupingSearchBox.charTyped(codePoint, modifiers)) {}
            return true;
        }
        if (popupState == PopupState.GROUPING_EDITOR && renamingGroupName != null) {
            if (renameGroupEditBox.charTyped(codePoint, modifiers)) {}
            return true;
        }
        if (searchBox != null && searchBox.isFocused()) {
            if (searchBox.charTyped(codePoint, modifiers)) return true;
        }
        return super.charTyped(codePoint, modifiers);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Scrolls the route list only while the cursor is over its rows. Only the lower bound is
        // applied here; the upper bound is applied on the next render.
        if (popupState == PopupState.GROUPING_ROUTE_SELECT) {
            int px = width / 2 - 160;
            int listY = height / 2 - 100 + 65;
            // 310 is boxW - 10 for the 320-pixel box, matching the rows' hover width.
            if (mouseX >= px + 10 && mouseX <= px + 310 && mouseY >= listY && mouseY < listY + 7 * 18) {
                groupingRouteScroll = Math.max(0, groupingRouteScroll - (int) Math.signum(scrollY));
            }
            return true;
        }
        // The column under the cursor picks which of the three editor lists scrolls; each is
        // clamped against its length when rendered.
        if (popupState == PopupState.GROUPING_EDITOR) {
            int px = 20;
            int boxW = this.width - 40;
            int col1 = px + (int)(boxW * 0.25);
            int col2 = px + (int)(boxW * 0.65);

            if (mouseX >= px && mouseX < col1) {
                groupingGroupListScroll = Math.max(0, groupingGroupListScroll - (int) Math.signum(scrollY));
            } else if (mouseX >= col1 && mouseX < col2) {
                groupingCurrentPoolScroll = Math.max(0, groupingCurrentPoolScroll - (int) Math.signum(scrollY));
            } else if (mouseX >= col2 && mouseX < px + boxW) {
                groupingUnassignedPoolScroll = Math.max(0, groupingUnassignedPoolScroll - (int) Math.signum(scrollY));
            }
            return true;
        }

        if (popupState != PopupState.NONE) return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);

        // Rows of the full filtered list; e.g. 100 patterns give ceil(100 / 9) = 12 rows and a
        // maximum offset of 6. A new page is requested only when the offset actually changes.
        int maxRows = (int) Math.ceil(serverTotalFiltered / (double) COLUMNS);
        int maxOffset = Math.max(0, maxRows - VISIBLE_ROWS);
        int oldOffset = scrollRowOffset;
        // Negative scrollY (scrolling down) raises the offset by one row.
        scrollRowOffset = Math.max(0, Math.min(scrollRowOffset - (int) Math.signum(scrollY), maxOffset));
        if (oldOffset != scrollRowOffset) requestPageFromServer();
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        // Only left-button drags move scroll bars, and each bar is found by position: the route
        // list bar, the group list bar and the two pool bars.
        if (button != 0) return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);

        if (popupState == PopupState.GROUPING_ROUTE_SELECT) {
            int boxW = 320;
            int px = width / 2 - boxW / 2;
            int listY = height / 2 - 100 + 65;
            int total = getFilteredGroupingRoutes().size();

            // Maps the cursor's position along the 126-pixel track to an offset, e.g. 20 routes
            // and the cursor halfway down give (int) (0.5 * 13) = 6.
            if (mouseX >= px + boxW - 10 && mouseX < px + boxW + 2 && mouseY >= listY && mouseY < listY + 7 * 18) {
                if (total > 7) {
                    float scrollRatio = (float) (mouseY - listY) / (7 * 18.0f);
                    groupingRouteScroll = Math.max(0, Math.min(total - 7, (int) (scrollRatio * (total - 7))));
                }
                return true;
            }
        }

        if (popupState == PopupState.GROUPING_EDITOR) {
            int px = 20;
            int py = 20;
            int boxW = this.width - 40;
            int boxH = this.height - 40;
            int col1 = px + (int)(boxW * 0.25);
            int col2 = px + (int)(boxW * 0.65);

            int groupNamesSize = currentRouteGroups != null ? currentRouteGroups.size() : 0;
            int totalGroupListRows = groupNamesSize + (renamingGroupName == null ? 1 : 0);
            int maxGroupRows = (boxH - 60) / 16;

            // The group list bar sits in the 8 pixels left of col1. The pool bars follow near the
            // right edge of each pool column, where renderIconGrid draws them at rightX - 6.
            if (mouseX >= col1 - 8 && mouseX < col1 && mouseY >= py + 55 && mouseY < py + 55 + maxGroupRows * 16) {
                if (totalGroupListRows > maxGroupRows) {
                    float ratio = (float) (mouseY - (py + 55)) / (maxGroupRows * 16.0f);
                    groupingGroupListScroll = Math.max(0, Math.min(totalGroupListRows - maxGroupRows, (int) (ratio * (totalGroupListRows - maxGroupRows))));
                }
                return true;
            }

            int gridCols1 = (col2 - col1 - 20) / 18;
            int gridRows = (boxH - 60) / 18;

            if (gridCols1 > 0 && gridRows > 0) {
                int inGroupCount = cachedInGroupList.size();
                int totalCurrentRows = (inGroupCount + gridCols1 - 1) / gridCols1;

                if (mouseX >= col2 - 8 && mouseX < col2 + 2 && mouseY >= py + 55 && mouseY < py + 55 + gridRows * 18) {
                    if (totalCurrentRows > gridRows) {
                        float ratio = (float) (mouseY - (py + 55)) / (gridRows * 18.0f);
                        groupingCurrentPoolScroll = Math.max(0, Math.min(totalCurrentRows - gridRows, (int) (ratio * (totalCurrentRows - gridRows))));
                    }
                    return true;
                }
            }

            int gridCols2 = (px + boxW - col2 - 20) / 18;
            if (gridCols2 > 0 && gridRows > 0) {
                int outGroupCount = cachedOutGroupList.size();
                int totalOutRows = (outGroupCount + gridCols2 - 1) / gridCols2;

                if (mouseX >= px + boxW - 8 && mouseX < px + boxW + 2 && mouseY >= py + 55 && mouseY < py + 55 + gridRows * 18) {
                    if (totalOutRows > gridRows) {
                        float ratio = (float) (mouseY - (py + 55)) / (gridRows * 18.0f);
                        groupingUnassignedPoolScroll = Math.max(0, Math.min(totalOutRows - gridRows, (int) (ratio * (totalOutRows - gridRows))));
                    }
                    return true;
                }
            }
        }

        return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public void onClose() {
        // Saves the mod selection for this hub, then sends the tab and search text, before the
        // screen closes.
        saveFilterState();
        syncStateToServer();
        super.onClose();
    }

    /**
     * 18 by 18 sidebar button that draws an item icon with hover and disabled overlays and runs
     * its action on click.
     */
    public static class IconSidebarButton extends AbstractWidget {
        private final ItemStack iconStack;
        private final Consumer<IconSidebarButton> onPressAction;

        public IconSidebarButton(int x, int y, ItemStack iconStack, net.minecraft.network.chat.Component tooltipMessage, Consumer<IconSidebarButton> onPressAction) {
            // The widget message is empty; the text is shown only as a tooltip.
            super(x, y, 18, 18, net.minecraft.network.chat.Component.empty());
            this.iconStack = iconStack;
            this.onPressAction = onPressAction;
            if (tooltipMessage != null) {
                this.setTooltip(net.minecraft.client.gui.components.Tooltip.create(tooltipMessage));
            }
        }
        @Override public void onClick(double mouseX, double mouseY) { if (this.onPressAction != null) this.onPressAction.accept(this); }
        @Override protected void updateWidgetNarration(net.minecraft.client.gui.narration.NarrationElementOutput narrationElementOutput) { this.defaultButtonNarrationText(narrationElementOutput); }
        @Override
        public void renderWidget(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
            guiGraphics.pose().pushPose();
            // Lifted to z 200 so the button's background, icon and overlays draw above the sidebar
            // panel background.
            guiGraphics.pose().translate(0, 0, 200.0f);
            guiGraphics.fill(this.getX(), this.getY(), this.getX() + this.width, this.getY() + this.height, 0xFF1E1E1E);
            if (this.isHoveredOrFocused() && this.active) guiGraphics.fill(this.getX(), this.getY(), this.getX() + this.width, this.getY() + this.height, 0x40FFFFFF);
            if (!iconStack.isEmpty()) guiGraphics.renderFakeItem(iconStack, this.getX() + 1, this.getY() + 1);
            if (!this.active) guiGraphics.fill(this.getX(), this.getY(), this.getX() + this.width, this.getY() + this.height, 0xAA000000);
            guiGraphics.pose().popPose();
        }
        @Override
        public boolean mouseClicked(double mouseX, double mouseY, int button) {
            // Responds to any mouse button, but only when active and visible, so sidebar buttons
            // hidden during popups ignore clicks.
            if (this.active && this.visible && this.clicked(mouseX, mouseY)) {
                playDownSound(Minecraft.getInstance().getSoundManager());
                this.onClick(mouseX, mouseY);
                return true;
            }
            return false;
        }
    }

    /**
     * Background behind the sidebar buttons, sized from button count, size, spacing and padding: 5
     * buttons of 18 with spacing 4 and padding 3 give 24 by 112.
     */
    public static class IconSidebarPanel {
        private final int x, y, width, height;
        public IconSidebarPanel(int x, int y, int buttonCount, int btnSize, int spacing, int padding) {
            this.x = x; this.y = y;
            this.width = btnSize + (padding * 2);
            this.height = (buttonCount * btnSize) + (Math.max(0, buttonCount - 1) * spacing) + (padding * 2);
        }
        public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
            int bgColor = 0xFF2B2D30; int borderColor = 0xFF505050;
            // Two overlapping rectangles, each inset by one pixel on one axis, leave the four
            // corner pixels unfilled, giving a rounded look to both the border and the fill.
            guiGraphics.fill(x + 1, y - 1, x + width - 1, y + height + 1, borderColor);
            guiGraphics.fill(x - 1, y + 1, x + width + 1, y + height - 1, borderColor);
            guiGraphics.fill(x + 1, y, x + width - 1, y + height, bgColor);
            guiGraphics.fill(x, y + 1, x + width, y + height - 1, bgColor);
        }
    }
}
