/*
 * Client screen for a pattern routing hub. It shows a server-paged 9 by 6 grid of stored patterns
 * under four tabs, with modal popups over it: mod filter, distribution preview, confirm, alias
 * editor, whitelist, mass delete, and a two-step fullscreen grouping editor. popupState decides
 * which layer draws and which gets input. Data comes from the server through the public receive
 * and open methods, and user actions go back as packets on ModNetwork.CHANNEL, after which the
 * screen usually asks for fresh data. The grouping editor changes its local lists at once and then
 * requests the route again to pick up the server's result. Mod selections persist per block
 * position in a static map, and the tab and search text are sent to the server when they change
 * and when the screen closes.
 */
package com.cysaza.pattern_archive.gui.routing_hub;

import appeng.api.client.AEKeyRendering;
import appeng.api.stacks.GenericStack;

import com.cysaza.pattern_archive.PatternArchive;
import com.cysaza.pattern_archive.block.entity.PatternRoutingHubBlockEntity;
import com.cysaza.pattern_archive.client.gui.ClientFixingManager;
import com.cysaza.pattern_archive.config.PatternArchiveConfig;
import com.cysaza.pattern_archive.gui.widget.AliasEditorPopupWidget;
import com.cysaza.pattern_archive.gui.widget.FilterPopupWidget;
import com.cysaza.pattern_archive.gui.widget.IconSidebarButton;
import com.cysaza.pattern_archive.gui.widget.IconSidebarPanel;
import com.cysaza.pattern_archive.gui.widget.MassDeletePopupWidget;
import com.cysaza.pattern_archive.gui.widget.WhitelistPopupWidget;
import com.cysaza.pattern_archive.item.PatternAddresserItem;
import com.cysaza.pattern_archive.network.ModNetwork;
import com.cysaza.pattern_archive.network.packet.routing_hub.C2SDestroyPatternPacket;
import com.cysaza.pattern_archive.network.packet.routing_hub.C2SDistributePreviewPacket;
import com.cysaza.pattern_archive.network.packet.routing_hub.C2SInsertPatternPacket;
import com.cysaza.pattern_archive.network.packet.routing_hub.C2SManageGroupingPacket;
import com.cysaza.pattern_archive.network.packet.routing_hub.C2SManageWhitelistPacket;
import com.cysaza.pattern_archive.network.packet.routing_hub.C2SRequestFilterStatsPacket;
import com.cysaza.pattern_archive.network.packet.routing_hub.C2SRequestPagePacket;
import com.cysaza.pattern_archive.network.packet.routing_hub.C2SRequestRoutePatternsPacket;
import com.cysaza.pattern_archive.network.packet.routing_hub.C2SScanModIdsPacket;
import com.cysaza.pattern_archive.network.packet.routing_hub.C2SSyncNetworkRoutingPacket;
import com.cysaza.pattern_archive.network.packet.routing_hub.DistributePatternPacket;
import com.cysaza.pattern_archive.network.packet.routing_hub.ExtractPatternPacket;
import com.cysaza.pattern_archive.network.packet.routing_hub.PatternRoutingHubStatePacket;
import com.cysaza.pattern_archive.network.packet.routing_hub.S2CDistributePreviewResultPacket;
import com.cysaza.pattern_archive.network.packet.routing_hub.S2CFilterStatsResultPacket;
import com.cysaza.pattern_archive.util.PinyinSearchHelper;
import com.cysaza.pattern_archive.util.VirtualPattern;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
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
import net.minecraftforge.fml.ModContainer;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Layout numbers below assume the 220 by 222 panel; the two grouping popups temporarily replace
 * that panel rectangle with the whole window and restore it when they close.
 */
public class PatternRoutingHubScreen extends AbstractContainerScreen<PatternRoutingHubMenu> {
    private static final ResourceLocation TEXTURE = new ResourceLocation("pattern_archive", "textures/gui/pattern_routing_hub_expanded.png");
    public static String pendingTraceRouteKey = null;

    /**
     * Index of the first visible grid row. Page requests start at scrollRowOffset * COLUMNS, so an
     * offset of 2 asks for entries from index 18 onward.
     */
    private int scrollRowOffset = 0;
    private static final int COLUMNS = 9;
    /**
     * With COLUMNS this gives the 54 slots per page that requestPageFromServer asks for and that
     * the render and click code index into.
     */
    private static final int VISIBLE_ROWS = 6;

    /**
     * Which modal layer is up. NONE is the only state in which the pattern grid, tabs and sidebar
     * draw and react to clicks, and the two GROUPING states are the only ones that switch the
     * panel to fullscreen.
     */
    private enum PopupState { NONE, FILTER, PREVIEW, CONFIRM, ALIAS_EDITOR, WHITELIST, GROUPING_ROUTE_SELECT, GROUPING_EDITOR, MASS_DELETE }

    private PopupState popupState = PopupState.NONE;
    /**
     * Set when the screen opened straight into a route's grouping editor from
     * ClientFixingManager.pendingTraceRouteKey; closing the grouping popup then closes the whole
     * screen instead of returning to the grid.
     */
    private boolean isDirectTraceMode = false;
    /**
     * Selected tab, 0 to 3. Tab 3 tints every slot red and turns a left click into a fix request
     * instead of an extraction.
     */
    private int currentTab = 0;
    private EditBox searchBox;

    private Button startDistributeBtn;
    /**
     * True while the distribution countdown or the one-second cooldown after a route sync is
     * running; the start button's click handler and the tick update both check it.
     */
    private boolean isExecutingLocalCountdown = false;

    private IconSidebarPanel sidebarPanel;
    private IconSidebarButton btnSyncRoute, btnOpenWhitelist, btnOpenAliasEditor, btnOpenGrouping;
    private IconSidebarButton btnOpenMassDelete;
    private MassDeletePopupWidget massDeleteWidget;
    private WhitelistPopupWidget whitelistWidget;
    private AliasEditorPopupWidget aliasWidget;
    private FilterPopupWidget filterWidget;
    /**
     * Patterns of the current page in the server's order; grid slot i shows entry i, and clicks
     * use the same index to find the pattern.
     */
    private final List<VirtualPattern> currentPageData = new ArrayList<>();
    /**
     * Number of matching patterns across all pages; it is used only to bound wheel scrolling of
     * the grid.
     */
    private int serverTotalFiltered = 0;
    /**
     * Latest filter statistics. They are kept while the filter popup is closed, so a newly opened
     * popup can show them before its own request is answered. serverRouteCounts also feeds the
     * grouping route list and the machine-group tooltips.
     */
    private Map<String, Integer> serverModCounts = new LinkedHashMap<>();
    private Map<String, S2CFilterStatsResultPacket.RouteStat> serverRouteCounts = new LinkedHashMap<>();
    private int serverPanelFilteredCount = 0;
    private int serverPanelTotalCount = 0;

    /**
     * Snapshot of one hub's chosen mod ids.
     */
    private static class FilterState {
        final Set<String> selectedModIds = new LinkedHashSet<>();
    }
    /**
     * Static and keyed by hub position, so the chosen mods survive closing and reopening the
     * screen for the same hub. saveFilterState writes it and the layout method reads it.
     */
    private static final Map<BlockPos, FilterState> savedFilterStates = new HashMap<>();

    /**
     * Live mod selection. The same set object is given to the filter widget, and the preview and
     * final distribution packets each get a new list built from it.
     */
    private final Set<String> selectedModIds = new LinkedHashSet<>();

    private Button btnExecute, btnPreviewBack, btnConfirmExecute, btnConfirmCancel;
    /**
     * Last preview answer from the server. Null while a request is outstanding, and the preview
     * popup then shows its loading text.
     */
    private S2CDistributePreviewResultPacket lastPreviewResult = null;
    private boolean isPreviewLoading = false;

    /**
     * Route grouping mode. Modes 0 and 2 list routes by their raw key; mode 1 lists machine routes
     * with an icon, a mod badge and a localized name. The same digit starts selectedRouteKey.
     */
    private int groupingRouteMode = 1;
    /**
     * The mode digit, an underscore, then the route key, for example "1_" followed by a machine
     * id. The editor takes substring(2) to get the raw key back.
     */
    private String selectedRouteKey = "";
    /**
     * Group chosen in the editor's left column. Empty means none, and then every route pattern
     * goes to the outside list.
     */
    private String selectedGroupName = "";
    private EditBox groupingSearchBox;
    private String groupingSearchQuery = "";

    /**
     * Scroll offsets counted in rows. The wheel handlers clamp them only at zero, and the render
     * methods clamp the upper end on every frame.
     */
    private int groupingRouteScroll = 0;
    private int groupingGroupListScroll = 0;
    private int groupingCurrentPoolScroll = 0;
    private int groupingUnassignedPoolScroll = 0;

    /**
     * Latest route data from receiveGroupingEditorData: all patterns of the route, a map from
     * group name to the AE key strings in that group, and the route's active group.
     */
    private List<VirtualPattern> currentRoutePatterns = new ArrayList<>();
    private Map<String, Set<String>> currentRouteGroups = new LinkedHashMap<>();
    private String currentActiveGroup = "";
    /**
     * The route's patterns split by membership in selectedGroupName. refreshGroupingRenderCaches
     * rebuilds both lists, and executeGridClick also moves entries between them before the server
     * answers.
     */
    private final List<VirtualPattern> cachedInGroupList = new ArrayList<>();
    private final List<VirtualPattern> cachedOutGroupList = new ArrayList<>();
    /**
     * Group being renamed, or null. While it is set, the group list hides its create-new row and
     * key presses go to renameGroupEditBox.
     */
    private String renamingGroupName = null;
    private EditBox renameGroupEditBox;

    /**
     * Machine ids to list in the hover tooltip. Cleared at the start of every frame, filled by the
     * grouping renderers, and drawn after their pose has been popped.
     */
    private Set<String> hoveredGroupForTooltip = null;

    /**
     * Normal panel rectangle, saved while the grouping popups use the whole window.
     */
    private int storedLeftPos, storedTopPos, storedImageWidth, storedImageHeight;
    /**
     * True while the panel rectangle covers the whole window; it prevents saving the fullscreen
     * size as the normal one.
     */
    private boolean isFullscreenPopup = false;

    public PatternRoutingHubScreen(PatternRoutingHubMenu menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title);
        // The panel is 220 wide and 222 tall. The third value is placed 94 above the bottom edge,
        // at 128.
        this.f_97726_ = 220;
        this.f_97727_ = 222;
        this.f_97731_ = this.f_97727_ - 94;
    }

    /**
     * Replaces the page contents and total, then continues a batch fix. If ClientFixingManager is
     * waiting for the next batch, the first pattern on this page still pending a fix goes to
     * startFixing with the batch flag set to true. A page with no pending pattern ends the batch
     * with a done message and abortFixing.
     */
    public void receivePageData(List<VirtualPattern> data, int totalFiltered) {
        this.currentPageData.clear();
        this.currentPageData.addAll(data);
        this.serverTotalFiltered = totalFiltered;
        // The flag is cleared before the search, so a page that arrives later without a new
        // request does not start another fix.
        if (ClientFixingManager.waitingForNextBatch) {
            ClientFixingManager.waitingForNextBatch = false;
            for (VirtualPattern vp : currentPageData) {
                if (vp.isPendingFix()) {
                    // Each pattern carries its storage position under _ServerIndex. That index,
                    // not the slot number, identifies the pattern in the fix, extract and destroy
                    // packets.
                    int realIndex = vp.getPayload().m_128451_("_ServerIndex");
                    ItemStack targetOutput = extractOutputForFixing(vp);
                    ClientFixingManager.startFixing(this.f_97732_.pos, realIndex, targetOutput, vp.getPrimaryOutputGeneric(), true);
                    // Only the first pending pattern on the page is started per call.
                    return;
                }
            }
            // Without a player only the chat message is skipped; the batch is still aborted.
            if (this.f_96541_.f_91074_ != null)
                this.f_96541_.f_91074_.m_213846_(Component.m_237115_("message.pattern_archive.receptacle.fix_done").m_130940_(ChatFormatting.GREEN));
            ClientFixingManager.abortFixing();
        }
    }

    public void receiveFilterStats(Map<String, Integer> mods, Map<String, S2CFilterStatsResultPacket.RouteStat> routes, int filtered, int total) {
        this.serverModCounts = mods; this.serverRouteCounts = routes;
        this.serverPanelFilteredCount = filtered; this.serverPanelTotalCount = total;
        // The widget is updated only while the filter popup is open; otherwise the values wait in
        // the fields until openFilterPopup pushes them in.
        if (this.filterWidget != null && this.popupState == PopupState.FILTER) filterWidget.updateStats(mods, filtered, total);
    }

    public void receiveGroupingEditorData(String rk, List<VirtualPattern> patterns, Map<String, Set<String>> groupMap, String activeGroup) {
        // Data for another route, or arriving after the editor has closed, is ignored, so a slow
        // reply cannot overwrite the editor of a newer selection.
        if (this.popupState == PopupState.GROUPING_EDITOR && this.selectedRouteKey.equals(rk)) {
            this.currentRoutePatterns = patterns;
            this.currentRouteGroups = groupMap;
            this.currentActiveGroup = activeGroup;

            // If the selected group no longer exists, for example after a delete or a rename, the
            // selection is cleared and the centre column shows the select hint instead.
            if (!this.currentRouteGroups.containsKey(this.selectedGroupName)) {
                this.selectedGroupName = "";
            }
            refreshGroupingRenderCaches();
        }
    }

    /**
     * Sorts each pattern of currentRoutePatterns into the in-group or outside list, depending on
     * whether its AE key string is in the selected group's set. With no selection the empty
     * default set puts all patterns outside. Both lists keep the route's pattern order.
     */
    private void refreshGroupingRenderCaches() {
        this.cachedInGroupList.clear(); this.cachedOutGroupList.clear();
        // Both lists are already cleared here, so missing data leaves both grids empty rather than
        // showing stale entries.
        if (currentRouteGroups == null || currentRoutePatterns == null) return;
        Set<String> currentGroupItems = currentRouteGroups.getOrDefault(selectedGroupName, Collections.emptySet());
        for (VirtualPattern vp : currentRoutePatterns) {
            String aeKeyStr = vp.getAEKeyString();
            if (currentGroupItems.contains(aeKeyStr)) cachedInGroupList.add(vp);
            else cachedOutGroupList.add(vp);
        }
    }

    public void requestRoutePatternsUpdate() {
        // Does nothing until a route has been picked; the answer comes back through
        // receiveGroupingEditorData.
        if (!selectedRouteKey.isEmpty()) ModNetwork.CHANNEL.sendToServer(new C2SRequestRoutePatternsPacket(this.f_97732_.pos, selectedRouteKey));
    }

    /**
     * Requests again whatever the current view shows: always the grid page, plus the filter
     * statistics or the route patterns when those popups are up.
     */
    public void forceRefreshCache() {
        requestPageFromServer();
        if (popupState == PopupState.FILTER) requestFilterStatsFromServer();
        if (popupState == PopupState.GROUPING_EDITOR || popupState == PopupState.GROUPING_ROUTE_SELECT) requestRoutePatternsUpdate();
    }

    public void receivePreviewResult(S2CDistributePreviewResultPacket result) {
        this.lastPreviewResult = result; this.isPreviewLoading = false;
        // The execute button stays inactive when the preview found nothing to craft, which keeps a
        // zero-pattern run from reaching the confirm step.
        if (btnExecute != null) btnExecute.f_93623_ = (result.totalCrafting > 0);
    }

    @Override
    protected void m_7856_() {
        if (this.isFullscreenPopup) {
            this.f_97726_ = this.storedImageWidth;
            this.f_97727_ = this.storedImageHeight;
        }
        super.m_7856_();
        // The resulting normal rectangle is stored now, before the fullscreen switch further down
        // can overwrite the fields.
        this.storedLeftPos = this.f_97735_; this.storedTopPos = this.f_97736_;
        this.storedImageWidth = this.f_97726_; this.storedImageHeight = this.f_97727_;

        // Tab and search text come from the client copy of the hub block entity, so reopening
        // shows what syncStateToServer last stored.
        BlockEntity be = this.f_96541_.f_91073_.m_7702_(this.f_97732_.pos);
        String initialSearch = "";
        if (be instanceof PatternRoutingHubBlockEntity hub) {
            this.currentTab = hub.savedTabIndex; initialSearch = hub.savedSearchQuery;
        }

        // The search box sits 98 right of and 5 below the panel origin, in the title row.
        int searchX = this.f_97735_ + 98; int searchY = this.f_97736_ + 5;
        this.searchBox = new EditBox(this.f_96547_, searchX, searchY, 52, 11, Component.m_237115_("gui.pattern_archive.receptacle.search"));
        this.searchBox.m_94199_(30); this.searchBox.m_94182_(true); this.searchBox.m_94202_(0xFFFFFF); this.searchBox.m_94144_(initialSearch);
        // Any change to the search text scrolls back to the first row, stores the query on the
        // server and requests a new page.
        this.searchBox.m_94151_(text -> { this.scrollRowOffset = 0; syncStateToServer(); requestPageFromServer(); });
        this.m_142416_(this.searchBox);

        // The rename box is not added as a child. The grouping renderer positions and draws it,
        // and the key, char and click handlers pass input to it themselves.
        this.renameGroupEditBox = new EditBox(this.f_96547_, 0, 0, 100, 14, Component.m_237113_(""));
        this.renameGroupEditBox.m_94199_(32); this.renameGroupEditBox.m_94182_(false); this.renameGroupEditBox.m_94202_(0xFFFFAA);

        // Also drawn and fed by hand. Typing changes the route filter, and the route list scrolls
        // back to the top.
        this.groupingSearchBox = new EditBox(this.f_96547_, 0, 0, 80, 11, Component.m_237113_(""));
        this.groupingSearchBox.m_94199_(32); this.groupingSearchBox.m_94182_(true); this.groupingSearchBox.m_94202_(0xFFFFFF);
        this.groupingSearchBox.m_94151_(text -> { this.groupingSearchQuery = text; this.groupingRouteScroll = 0; });

        // The sidebar sits left of the panel. With 18-pixel buttons and padding 3, panelX is 18 +
        // 6 + 2 = 26 pixels left of the panel edge.
        int btnSize = 18, spacing = 4, padding = 3, buttonCount = 5;
        int panelX = this.f_97735_ - btnSize - padding * 2 - 2;
        int panelY = this.f_97736_ + 10;
        this.sidebarPanel = new IconSidebarPanel(panelX, panelY, buttonCount, btnSize, spacing, padding);

        // The sidebar background is registered as a renderable that draws only while no popup is
        // open.
        this.m_169394_((guiGraphics, mouseX, mouseY, partialTick) -> {
            if (this.popupState == PopupState.NONE && sidebarPanel != null) {
                sidebarPanel.m_88315_(guiGraphics, mouseX, mouseY, partialTick);
            }
        });

        int currentBtnX = panelX + padding;
        int currentBtnY = panelY + padding;

        // Sends a routing sync and blocks the start button for about one second. The reset is sent
        // back to the client through m_6937_ from the async task.
        btnSyncRoute = this.m_142416_(new IconSidebarButton(currentBtnX, currentBtnY, new ItemStack(Items.f_42522_), Component.m_237115_("gui.pattern_archive.receptacle.btn.sync_route.tooltip"), btn -> {
            ModNetwork.CHANNEL.sendToServer(new C2SSyncNetworkRoutingPacket(this.f_97732_.pos));
            this.isExecutingLocalCountdown = true;
            CompletableFuture.runAsync(() -> {
                try { Thread.sleep(1000); } catch (Exception ignored) {}
                this.f_96541_.m_6937_(() -> this.isExecutingLocalCountdown = false);
            });
        }));
        currentBtnY += btnSize + spacing;

        // The whitelist and alias buttons only send a request. Their popups open when the server
        // answers through openWhitelistEditor and openAliasEditor.
        btnOpenWhitelist = this.m_142416_(new IconSidebarButton(currentBtnX, currentBtnY, new ItemStack(Items.f_42614_), Component.m_237115_("gui.pattern_archive.receptacle.whitelist.title"), btn -> {
            ModNetwork.CHANNEL.sendToServer(new C2SManageWhitelistPacket(this.f_97732_.pos, (byte) 0, ""));
        }));
        currentBtnY += btnSize + spacing;

        btnOpenAliasEditor = this.m_142416_(new IconSidebarButton(currentBtnX, currentBtnY, new ItemStack(Items.f_42656_), Component.m_237115_("gui.pattern_archive.receptacle.alias.title"), btn -> {
            ModNetwork.CHANNEL.sendToServer(new C2SScanModIdsPacket(this.f_97732_.pos));
        }));
        currentBtnY += btnSize + spacing;

        // Opens the route list at once and asks for route statistics in the current mode. The list
        // fills in when receiveFilterStats stores serverRouteCounts.
        btnOpenGrouping = this.m_142416_(new IconSidebarButton(currentBtnX, currentBtnY, new ItemStack(Items.f_42009_), Component.m_237115_("gui.pattern_archive.receptacle.grouping.title"), btn -> {
            this.popupState = PopupState.GROUPING_ROUTE_SELECT;
            this.groupingRouteScroll = 0; this.groupingSearchQuery = ""; this.groupingSearchBox.m_94144_(""); updatePopupVisibility();
            ModNetwork.CHANNEL.sendToServer(new C2SRequestFilterStatsPacket(this.f_97732_.pos, 1, this.groupingRouteMode, Collections.emptyList(), Collections.emptyList()));
        }));

        currentBtnY += btnSize + spacing;

        // A new widget is built on each click. Its close callback removes it and brings the grid
        // back.
        btnOpenMassDelete = this.m_142416_(new IconSidebarButton(currentBtnX, currentBtnY, new ItemStack(Items.f_42127_), Component.m_237115_("gui.pattern_archive.receptacle.btn.mass_delete.tooltip"), btn -> {
            this.popupState = PopupState.MASS_DELETE;
            updatePopupVisibility();
            this.massDeleteWidget = new MassDeletePopupWidget(this.f_96543_, this.f_96544_, this.f_97732_.pos, () -> {
                this.popupState = PopupState.NONE;
                this.m_169411_(this.massDeleteWidget);
                this.massDeleteWidget = null;
                updatePopupVisibility();
            });
            this.m_142416_(this.massDeleteWidget);
        }));

        // Ignored during a countdown, and starts inactive. The tick update turns it on only when a
        // valid addresser is in the menu's first slot.
        this.startDistributeBtn = this.m_142416_(Button.m_253074_(Component.m_237115_("gui.pattern_archive.receptacle.btn.start"), button -> {
            if (!isExecutingLocalCountdown) openFilterPopup();
        }).m_252987_(this.f_97735_ + 186, this.f_97736_ + 64, 24, 24).m_253136_());
        this.startDistributeBtn.f_93623_ = false;

        // These buttons are placed against the centred 180 by 220 preview and 160 by 110 confirm
        // boxes. The sizes must match renderPreviewPopup and renderConfirmPopup, or the buttons
        // drift off the boxes.
        int prePx = this.f_97735_ + (this.f_97726_ - 180) / 2; int prePy = this.f_97736_ + (this.f_97727_ - 220) / 2;
        this.btnExecute = this.m_142416_(Button.m_253074_(Component.m_237115_("gui.pattern_archive.receptacle.btn.execute"), btn -> { this.popupState = PopupState.CONFIRM; updatePopupVisibility(); }).m_252987_(prePx + 50, prePy + 198, 65, 20).m_253136_());
        this.btnPreviewBack = this.m_142416_(Button.m_253074_(Component.m_237115_("gui.pattern_archive.receptacle.btn.back"), btn -> openFilterPopup()).m_252987_(prePx + 120, prePy + 198, 50, 20).m_253136_());

        int cpPx = this.f_97735_ + (this.f_97726_ - 160) / 2; int cpPy = this.f_97736_ + (this.f_97727_ - 110) / 2;
        // Closes the popup, marks the countdown as running and calls this class's m_7379_
        // override, which saves the filter and syncs state. Only then does the countdown that
        // sends the distribution begin.
        this.btnConfirmExecute = this.m_142416_(Button.m_253074_(Component.m_237115_("gui.pattern_archive.receptacle.btn.execute"), btn -> { this.popupState = PopupState.NONE; this.isExecutingLocalCountdown = true; updatePopupVisibility(); this.m_7379_(); startCountdownAndSend(); }).m_252987_(cpPx + 15, cpPy + 78, 65, 20).m_253136_());
        this.btnConfirmCancel = this.m_142416_(Button.m_253074_(Component.m_237115_("gui.pattern_archive.btn.cancel"), btn -> { this.popupState = PopupState.NONE; updatePopupVisibility(); }).m_252987_(cpPx + 85, cpPy + 78, 55, 20).m_253136_());

        // If layout runs while a grouping popup is up, the panel must be stretched over the window
        // again.
        if (this.popupState == PopupState.GROUPING_ROUTE_SELECT || this.popupState == PopupState.GROUPING_EDITOR) {
            this.f_97735_ = 0; this.f_97736_ = 0; this.f_97726_ = this.f_96543_; this.f_97727_ = this.f_96544_; this.isFullscreenPopup = true;
        } else this.isFullscreenPopup = false;

        // Loads this hub's saved mod selection; a hub with no saved state starts with none
        // selected.
        FilterState savedState = savedFilterStates.get(this.f_97732_.pos);
        if (savedState != null) this.selectedModIds.addAll(savedState.selectedModIds);
        else this.selectedModIds.clear();

        updatePopupVisibility();
        // Starts every request for the current view: the grid page and, depending on the popup,
        // statistics or route patterns.
        forceRefreshCache();

        // When another part of the client asked for a route trace, the screen opens straight into
        // that route's grouping editor. The mode is read from the key prefix: "2_" gives mode 2,
        // "0_" gives mode 0 and anything else gives mode 1.
        if (ClientFixingManager.pendingTraceRouteKey != null) {
            this.selectedRouteKey = ClientFixingManager.pendingTraceRouteKey;

            if (this.selectedRouteKey.startsWith("2_")) {
                this.groupingRouteMode = 2;
            } else if (this.selectedRouteKey.startsWith("0_")) {
                this.groupingRouteMode = 0;
            } else {
                this.groupingRouteMode = 1;
            }

            this.popupState = PopupState.GROUPING_EDITOR;
            this.selectedGroupName = "";
            // The key is cleared after use, so the next opening shows the normal grid.
            ClientFixingManager.pendingTraceRouteKey = null;
            // 标记为直通车模式
            this.isDirectTraceMode = true;
            updatePopupVisibility();
            requestRoutePatternsUpdate();
        } else {
            this.isDirectTraceMode = false;
        }
    }

    private void requestPageFromServer() {
        // The page request always asks for 54 entries. For example, row offset 3 gives start index
        // 27.
        int startIndex = scrollRowOffset * COLUMNS;
        ModNetwork.CHANNEL.sendToServer(new C2SRequestPagePacket(this.f_97732_.pos, this.currentTab, this.searchBox.m_94155_(), startIndex, 54));
    }

    private void requestFilterStatsFromServer() {
        // Asks for statistics for the selected mods, with the same 0 and -1 arguments that the
        // preview and distribution packets use.
        ModNetwork.CHANNEL.sendToServer(new C2SRequestFilterStatsPacket(this.f_97732_.pos, 0, -1, new ArrayList<>(selectedModIds), Collections.emptyList()));
    }

    private void saveFilterState() {
        // Creates the hub's entry on first save and then copies the live selection into it.
        FilterState state = savedFilterStates.computeIfAbsent(this.f_97732_.pos, k -> new FilterState());
        state.selectedModIds.clear(); state.selectedModIds.addAll(selectedModIds);
    }

    /**
     * Opens the mod filter and removes any earlier filter widget first. The first callback
     * requests statistics again. The second switches to the preview popup, drops the widget and
     * asks the server for a preview of the selected mods. The third returns to the grid.
     * Statistics already held are shown at once, and a new request follows.
     */
    private void openFilterPopup() {
        this.popupState = PopupState.FILTER; updatePopupVisibility();
        if (this.filterWidget != null) this.m_169411_(this.filterWidget);
        this.filterWidget = new FilterPopupWidget(this.f_96543_, this.f_96544_, this.selectedModIds, getAliasMap(), () -> requestFilterStatsFromServer(), () -> {
            this.isPreviewLoading = true; this.popupState = PopupState.PREVIEW; this.lastPreviewResult = null; updatePopupVisibility();
            if (this.filterWidget != null) this.m_169411_(this.filterWidget);
            this.filterWidget = null;
            ModNetwork.CHANNEL.sendToServer(new C2SDistributePreviewPacket(this.f_97732_.pos, 0, -1, new ArrayList<>(selectedModIds), Collections.emptyList()));
        }, () -> { this.popupState = PopupState.NONE; if (this.filterWidget != null) this.m_169411_(this.filterWidget); this.filterWidget = null; updatePopupVisibility(); });
        this.filterWidget.updateStats(this.serverModCounts, this.serverPanelFilteredCount, this.serverPanelTotalCount);
        this.m_142416_(this.filterWidget); requestFilterStatsFromServer();
    }

    /**
     * Opened in answer to the alias button's scan request. Any earlier alias widget is removed
     * before the new one is added.
     */
    public void openAliasEditor(List<String> modIds, Map<String, String> currentAliases) {
        this.popupState = PopupState.ALIAS_EDITOR; updatePopupVisibility();
        if (this.aliasWidget != null) this.m_169411_(this.aliasWidget);
        this.aliasWidget = new AliasEditorPopupWidget(this.f_96543_, this.f_96544_, this.f_97732_.pos, modIds, currentAliases, () -> {
            this.popupState = PopupState.NONE; this.m_169411_(this.aliasWidget); this.aliasWidget = null; updatePopupVisibility();
        });
        this.m_142416_(this.aliasWidget);
    }

    /**
     * Opened in answer to the whitelist request, with the owner and list sent by the server.
     */
    public void openWhitelistEditor(String owner, List<String> list) {
        this.popupState = PopupState.WHITELIST; updatePopupVisibility();
        if (this.whitelistWidget != null) this.m_169411_(this.whitelistWidget);
        this.whitelistWidget = new WhitelistPopupWidget(this.f_96543_, this.f_96544_, this.f_97732_.pos, owner, list, () -> {
            this.popupState = PopupState.NONE; this.m_169411_(this.whitelistWidget); this.whitelistWidget = null; updatePopupVisibility();
        });
        this.m_142416_(this.whitelistWidget);
    }

    /**
     * Makes the widgets match popupState. The grid controls show only with no popup, the preview
     * buttons only in PREVIEW, and the confirm buttons only in CONFIRM. The panel moves between
     * its normal and fullscreen rectangles.
     */
    private void updatePopupVisibility() {
        boolean isAnyPopup = (this.popupState != PopupState.NONE);
        boolean isPreview = (this.popupState == PopupState.PREVIEW);
        boolean isConfirm = (this.popupState == PopupState.CONFIRM);

        boolean needsFullscreen = (this.popupState == PopupState.GROUPING_ROUTE_SELECT || this.popupState == PopupState.GROUPING_EDITOR);
        // The normal rectangle is saved only on the way into fullscreen, so moving between the two
        // grouping states does not overwrite it with the window size.
        if (needsFullscreen && !this.isFullscreenPopup) {
            this.storedLeftPos = this.f_97735_; this.storedTopPos = this.f_97736_; this.storedImageWidth = this.f_97726_; this.storedImageHeight = this.f_97727_;
            this.f_97735_ = 0; this.f_97736_ = 0; this.f_97726_ = this.f_96543_; this.f_97727_ = this.f_96544_; this.isFullscreenPopup = true;
        } else if (!needsFullscreen && this.isFullscreenPopup) {
            this.f_97735_ = this.storedLeftPos; this.f_97736_ = this.storedTopPos; this.f_97726_ = this.storedImageWidth; this.f_97727_ = this.storedImageHeight; this.isFullscreenPopup = false;
        }

        if (startDistributeBtn != null) startDistributeBtn.f_93624_ = !isAnyPopup;
        if (searchBox != null) searchBox.f_93624_ = !isAnyPopup;

        if (btnSyncRoute != null) btnSyncRoute.f_93624_ = !isAnyPopup;
        if (btnOpenAliasEditor != null) btnOpenAliasEditor.f_93624_ = !isAnyPopup;
        if (btnOpenWhitelist != null) btnOpenWhitelist.f_93624_ = !isAnyPopup;
        if (btnOpenGrouping != null) btnOpenGrouping.f_93624_ = !isAnyPopup;
        if (btnOpenMassDelete != null) btnOpenMassDelete.f_93624_ = !isAnyPopup;

        if (btnExecute != null) btnExecute.f_93624_ = isPreview;
        if (btnPreviewBack != null) btnPreviewBack.f_93624_ = isPreview;
        if (btnConfirmExecute != null) btnConfirmExecute.f_93624_ = isConfirm;
        if (btnConfirmCancel != null) btnConfirmCancel.f_93624_ = isConfirm;

        // The menu is told whether a popup is up.
        this.f_97732_.setPopupOpen(isAnyPopup);
    }

    private void handleGroupingClose() {
        // A direct trace closes the whole screen; a grouping popup opened from the sidebar returns
        // to the grid instead.
        if (isDirectTraceMode) {
            // 如果是冲着追踪机器来的，关上它，并直接退回游戏
            this.m_7379_();
        } else {
            // 正常的内部关闭
            this.popupState = PopupState.NONE;
            updatePopupVisibility();
        }
    }

    @Override
    protected void m_181908_() {
        super.m_181908_();
        ItemStack tool = this.f_97732_.f_38839_.get(0).m_7993_();
        // NBT type 9 is a list and 10 a compound. A list of any other element type fails the first
        // check.
        boolean hasValidTool = tool.m_41720_() instanceof PatternAddresserItem && tool.m_41782_() && tool.m_41783_().m_128425_("TargetMachines", 9) && !tool.m_41783_().m_128437_("TargetMachines", 10).isEmpty();
        if (startDistributeBtn != null) startDistributeBtn.f_93623_ = hasValidTool && popupState == PopupState.NONE && !isExecutingLocalCountdown;
    }

    /**
     * Stores the tab and search text on the hub, so the layout method can restore them on the next
     * opening.
     */
    private void syncStateToServer() { ModNetwork.CHANNEL.sendToServer(new PatternRoutingHubStatePacket(this.f_97732_.pos, this.currentTab, this.searchBox.m_94155_())); }

    /**
     * Saves the filter, then counts down from 4 on a pool thread and sends the distribution at
     * zero. Each chat line and sound is passed back to the client through m_6937_ instead of
     * running on the pool thread. Without a local player nothing is sent.
     */
    private void startCountdownAndSend() {
        saveFilterState(); LocalPlayer localPlayer = this.f_96541_.f_91074_; if (localPlayer == null) return;
        // The position and a copy of the selection are taken now, so later changes cannot alter
        // what is sent.
        BlockPos posToSend = this.f_97732_.pos; List<String> modIdsToSend = new ArrayList<>(selectedModIds);
        CompletableFuture.runAsync(() -> {
            try {
                boolean muteSound = PatternArchiveConfig.CLIENT.disableCountdownSound.get();
                for (int i = 4; i >= 1; i--) {
                    // The pitch rises with each step: 0.75 at 4, 1.0 at 3, 1.25 at 2 and 1.5 at 1.
                    final int currentCount = i; final float pitch = 0.5f + ((5 - i) * 0.25f);
                    this.f_96541_.m_6937_(() -> {
                        localPlayer.m_213846_(Component.m_237115_("message.pattern_archive.receptacle.countdown." + currentCount));
                        if (!muteSound) localPlayer.m_5496_(SoundEvents.f_11871_, 1.0f, pitch);
                    });
                    Thread.sleep(1000);
                }
                // The final step shows the zero message, clears the countdown flag and sends the
                // distribution with the captured mods.
                this.f_96541_.m_6937_(() -> {
                    localPlayer.m_213846_(Component.m_237115_("message.pattern_archive.receptacle.countdown.0"));
                    this.isExecutingLocalCountdown = false;
                    ModNetwork.CHANNEL.sendToServer(new DistributePatternPacket(posToSend, 0, -1, modIdsToSend, Collections.emptyList()));
                });
            } catch (InterruptedException e) { this.isExecutingLocalCountdown = false; }
        }, PatternArchive.IO_POOL);
    }

    /**
     * Reads the mod aliases from the client copy of the hub. Without a level or a hub block entity
     * at the position, the result is an empty map.
     */
    private Map<String, String> getAliasMap() {
        if (this.f_96541_.f_91073_ == null) return Collections.emptyMap();
        BlockEntity be = this.f_96541_.f_91073_.m_7702_(this.f_97732_.pos);
        if (be instanceof PatternRoutingHubBlockEntity hub) return hub.getGroupManager().modAliasesInMemory;
        return Collections.emptyMap();
    }

    /**
     * Finds an icon for an id from the item registry first, then the block registry, skipping the
     * Items.f_41852_ and Blocks.f_50016_ results. A malformed id throws and ends in the empty
     * stack.
     */
    private ItemStack getMachineIcon(String id) {
        try {
            Item item = ForgeRegistries.ITEMS.getValue(new ResourceLocation(id));
            if (item != null && item != Items.f_41852_) return new ItemStack(item);
            Block block = ForgeRegistries.BLOCKS.getValue(new ResourceLocation(id));
            if (block != null && block != Blocks.f_50016_) return new ItemStack(block);
        } catch (Exception ignored) {}
        return ItemStack.f_41583_;
    }

    /**
     * Localized name from the block first, then the item. If neither applies, the part after the
     * colon is used, so "modid:press" falls back to "press".
     */
    private String getMachineLocalizedName(String blockId) {
        try {
            ResourceLocation rl = new ResourceLocation(blockId);
            Block block = ForgeRegistries.BLOCKS.getValue(rl);
            if (block != null) return new ItemStack(block).m_41786_().getString();
            Item item = ForgeRegistries.ITEMS.getValue(rl);
            if (item != null && item != Items.f_41852_) return new ItemStack(item).m_41786_().getString();
        } catch (Exception ignored) {}
        return blockId.contains(":") ? blockId.substring(blockId.indexOf(':') + 1) : blockId;
    }

    /**
     * Prefers a non-empty alias, then the mod's display name from the mod list, then the raw id.
     * Null or empty gives "unknown".
     */
    private String getModDisplayNameSafe(String modId) {
        if (modId == null || modId.isEmpty()) return "unknown";
        Map<String, String> aliases = getAliasMap();
        if (aliases.containsKey(modId) && !aliases.get(modId).isEmpty()) return aliases.get(modId);
        Optional<? extends ModContainer> modContainer = ModList.get().getModContainerById(modId);
        if (modContainer.isPresent()) return modContainer.get().getModInfo().getDisplayName();
        return modId;
    }

    /**
     * Draws a 3-pixel track and thumb only when the rows overflow. Example: 20 rows, 6 visible,
     * 108 pixels gives a thumb of max(6, 108*6/20) = 32. At offset 7 of 14 it sits (108-32)*7/14 =
     * 38 pixels down.
     */
    private void renderScrollBar(GuiGraphics g, int scrollBarX, int listY, int listH, int totalRows, int maxVisibleRows, int scrollOffset) {
        if (totalRows <= maxVisibleRows) return;
        g.m_280509_(scrollBarX, listY, scrollBarX + 3, listY + listH, 0xFF333333);
        int thumbH = Math.max(6, listH * maxVisibleRows / totalRows);
        // The max(1, ...) guard keeps the division safe; the early return already excludes that
        // case.
        int thumbY = listY + (listH - thumbH) * scrollOffset / Math.max(1, totalRows - maxVisibleRows);
        g.m_280509_(scrollBarX, thumbY, scrollBarX + 3, thumbY + thumbH, 0xFF888888);
    }

    @Override
    public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // Cleared every frame so the machine tooltip shows only while the renderers still detect a
        // hover.
        this.hoveredGroupForTooltip = null;

        if (this.popupState == PopupState.GROUPING_ROUTE_SELECT || this.popupState == PopupState.GROUPING_EDITOR) {
            guiGraphics.m_280168_().m_85836_();
            // Pushed forward in depth so the fullscreen grouping layer covers anything already
            // drawn.
            guiGraphics.m_280168_().m_252880_(0, 0, 800.0F);
            guiGraphics.m_280509_(0, 0, this.f_96543_, this.f_96544_, 0xF5080808);

            if (popupState == PopupState.GROUPING_ROUTE_SELECT) renderGroupingRouteSelect(guiGraphics, mouseX, mouseY);
            else renderGroupingEditor(guiGraphics, mouseX, mouseY);

            guiGraphics.m_280168_().m_85849_();
            // Drawn after the pose is popped; the tooltip pushes its own higher depth.
            if (hoveredGroupForTooltip != null) renderMachineGroupTooltip(guiGraphics, mouseX, mouseY, hoveredGroupForTooltip);
            return;
        }

        if (popupState != PopupState.NONE) {
            this.m_280273_(guiGraphics);
            guiGraphics.m_280509_(this.f_97735_, this.f_97736_, this.f_97735_ + this.f_97726_, this.f_97736_ + this.f_97727_, 0xCC000000);
            if (popupState == PopupState.PREVIEW) renderPreviewPopup(guiGraphics, mouseX, mouseY);
            else if (popupState == PopupState.CONFIRM) renderConfirmPopup(guiGraphics, mouseX, mouseY);
            // The superclass render is skipped here so slots and labels do not show through, and
            // the child widgets are drawn by hand over the dimmed panel.
            for (Renderable renderable : this.f_169369_) renderable.m_88315_(guiGraphics, mouseX, mouseY, partialTick);
            return;
        }

        this.m_280273_(guiGraphics);
        super.m_88315_(guiGraphics, mouseX, mouseY, partialTick);

        int hoveredIndex = -1;
        // Bounded by both the 54 slots and the page size, so a short last page leaves trailing
        // slots empty.
        for (int i = 0; i < 54 && i < currentPageData.size(); i++) {
            int col = i % COLUMNS; int row = i / COLUMNS;
            int slotX = this.f_97735_ + 8 + col * 18; int slotY = this.f_97736_ + 18 + row * 18;
            VirtualPattern currentVp = currentPageData.get(i); ItemStack patternItem = currentVp.getVisualStack();
            GenericStack genericTarget = currentVp.getPrimaryOutputGeneric();
            // Tab 3 tints every slot red to mark the fix view.
            if (currentTab == 3) guiGraphics.m_280509_(slotX, slotY, slotX + 16, slotY + 16, 0x40FF0000);
            // An AE key output is drawn through AE's renderer. Otherwise the output item is shown,
            // or the pattern's own stack when the output is empty.
            if (genericTarget != null) AEKeyRendering.drawInGui(this.f_96541_, guiGraphics, slotX, slotY, genericTarget.what());
            else {
                ItemStack outputItem = currentVp.getPrimaryOutputStack();
                ItemStack displayItem = outputItem.m_41619_() ? patternItem : outputItem;
                guiGraphics.m_280480_(displayItem, slotX, slotY);
            }
            // The hovered slot is remembered so its tooltip is drawn last, above the tab icons.
            if (mouseX >= slotX && mouseX < slotX + 16 && mouseY >= slotY && mouseY < slotY + 16) { hoveredIndex = i; m_280359_(guiGraphics, slotX, slotY, 100); }
        }

        for (int i = 0; i < 4; i++) {
            // The selected tab is raised 4 pixels and is 4 taller. Tabs are 30 apart, so tab 2
            // starts 64 right of the panel edge.
            int tabX = this.f_97735_ + 4 + i * 30; int tabY = currentTab == i ? this.f_97736_ - 28 : this.f_97736_ - 24;
            int tabH = currentTab == i ? 28 : 24;
            ItemStack icon = i == 0 ? new ItemStack(Blocks.f_50091_) : (i == 1 ? new ItemStack(Blocks.f_50094_) : (i == 2 ? new ItemStack(Items.f_42545_) : new ItemStack(Items.f_42127_)));
            guiGraphics.m_280203_(icon, tabX + 6, tabY + 6);
            if (mouseX >= tabX && mouseX < tabX + 28 && mouseY >= tabY && mouseY < tabY + tabH) {
                List<Component> tooltip = new ArrayList<>();
                if (i == 0) tooltip.add(Component.m_237115_("gui.pattern_archive.receptacle.tab.crafting").m_130940_(ChatFormatting.AQUA));
                else if (i == 1) tooltip.add(Component.m_237115_("gui.pattern_archive.receptacle.tab.processing").m_130940_(ChatFormatting.GOLD));
                else if (i == 2) tooltip.add(Component.m_237115_("gui.pattern_archive.receptacle.tab.all").m_130940_(ChatFormatting.LIGHT_PURPLE));
                else tooltip.add(Component.m_237115_("gui.pattern_archive.receptacle.tab.fix").m_130940_(ChatFormatting.RED));
                guiGraphics.m_280677_(this.f_96547_, tooltip, Optional.empty(), mouseX, mouseY);
            }
        }

        // The search help appears whenever the mouse is over the box.
        if (searchBox.m_5953_(mouseX, mouseY)) {
            List<Component> searchTip = new ArrayList<>();
            searchTip.add(Component.m_237115_("gui.pattern_archive.receptacle.search_tip.title"));
            searchTip.add(Component.m_237115_("gui.pattern_archive.receptacle.search_tip.mod").m_130940_(ChatFormatting.GRAY));
            guiGraphics.m_280666_(this.f_96547_, searchTip, mouseX, mouseY);
        }

        if (hoveredIndex != -1) {
            ItemStack hoveredItem = currentPageData.get(hoveredIndex).getVisualStack();
            List<Component> tooltip = new ArrayList<>();
            // The item's tooltip uses the advanced flag when the client option checked here is on.
            // Hints for deleting and, on tab 3, for fixing are added below it.
            tooltip.addAll(hoveredItem.m_41651_(this.f_96541_.f_91074_, this.f_96541_.f_91066_.f_92125_ ? TooltipFlag.Default.f_256730_ : TooltipFlag.Default.f_256752_));
            tooltip.add(Component.m_237115_("tooltip.pattern_archive.receptacle.hint_delete").m_130940_(ChatFormatting.RED));
            if (currentTab == 3) {
                tooltip.add(Component.m_237115_("tooltip.pattern_archive.receptacle.hint_fix_single").m_130940_(ChatFormatting.YELLOW));
                tooltip.add(Component.m_237115_("tooltip.pattern_archive.receptacle.hint_fix_batch").m_130940_(ChatFormatting.AQUA));
            }
            guiGraphics.m_280666_(this.f_96547_, tooltip, mouseX, mouseY);
        }
        this.m_280072_(guiGraphics, mouseX, mouseY);
    }

    @Override
    protected void m_7286_(GuiGraphics guiGraphics, float partialTick, int mouseX, int mouseY) {
        // Unselected tabs are drawn before the panel texture and the selected one after it, so
        // only the selected tab overlaps the panel's top edge.
        drawTabs(guiGraphics, false);
        guiGraphics.m_280218_(TEXTURE, this.f_97735_, this.f_97736_, 0, 0, this.f_97726_, this.f_97727_);
        drawTabs(guiGraphics, true);
    }

    private void drawTabs(GuiGraphics guiGraphics, boolean renderSelected) {
        for (int i = 0; i < 4; i++) {
            boolean isSelected = (currentTab == i);
            if (isSelected != renderSelected) continue;
            // The selected tab is drawn 32 tall, but click and hover tests use 28, so the extra
            // height only covers the panel border.
            int tabX = this.f_97735_ + 4 + i * 30; int tabY = isSelected ? this.f_97736_ - 28 : this.f_97736_ - 24; int tabH = isSelected ? 32 : 24;
            // Tab 3 uses a reddish palette in both states.
            int coreColor = isSelected ? (i == 3 ? 0xFFFFCCCC : 0xFFC6C6C6) : (i == 3 ? 0xFFAAAAAA : 0xFF8B8B8B);
            int softCoreColor = isSelected ? (i == 3 ? 0xFFFF9999 : 0xFFA0A0A0) : (i == 3 ? 0xFF886666 : 0xFF6A6A6A);
            int borderColor = 0xFF000000; int softBorderColor = 0xFF353535;
            guiGraphics.m_280509_(tabX + 2, tabY, tabX + 26, tabY + 1, borderColor); guiGraphics.m_280509_(tabX + 1, tabY, tabX + 2, tabY + 1, softBorderColor); guiGraphics.m_280509_(tabX + 26, tabY, tabX + 27, tabY + 1, softBorderColor);
            guiGraphics.m_280509_(tabX + 1, tabY + 1, tabX + 2, tabY + 2, borderColor); guiGraphics.m_280509_(tabX + 26, tabY + 1, tabX + 27, tabY + 2, borderColor); guiGraphics.m_280509_(tabX + 2, tabY + 1, tabX + 26, tabY + 2, coreColor); guiGraphics.m_280509_(tabX + 2, tabY + 1, tabX + 3, tabY + 2, softCoreColor); guiGraphics.m_280509_(tabX + 25, tabY + 1, tabX + 26, tabY + 2, softCoreColor);
            guiGraphics.m_280509_(tabX, tabY + 2, tabX + 1, tabY + tabH, borderColor); guiGraphics.m_280509_(tabX + 27, tabY + 2, tabX + 28, tabY + tabH, borderColor); guiGraphics.m_280509_(tabX + 1, tabY + 2, tabX + 27, tabY + tabH, coreColor); guiGraphics.m_280509_(tabX + 1, tabY + 2, tabX + 2, tabY + 3, softCoreColor); guiGraphics.m_280509_(tabX + 26, tabY + 2, tabX + 27, tabY + 3, softCoreColor);
            // Only unselected tabs get a closing bottom border; the selected tab stays open toward
            // the panel.
            if (!isSelected) guiGraphics.m_280509_(tabX + 1, tabY + tabH - 1, tabX + 27, tabY + tabH, borderColor);
        }
    }

    @Override
    protected void m_280003_(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        // Labels are hidden while any popup is up, so they do not show over the dimmed panel.
        if (this.popupState != PopupState.NONE) return;
        guiGraphics.m_280614_(this.f_96547_, Component.m_237115_("block.pattern_archive.pattern_routing_hub"), 8, 6, 0x404040, false);
    }

    /**
     * Lists the machines that share a route. Each row has a scaled icon and a trimmed name. The
     * box flips left of the cursor when it would leave the window.
     */
    private void renderMachineGroupTooltip(GuiGraphics g, int mx, int my, Set<String> groupIds) {
        if (groupIds == null || groupIds.isEmpty()) return;
        List<ItemStack> icons = new ArrayList<>(); List<String> names = new ArrayList<>();
        int maxNameWidth = this.f_96547_.m_92895_(Component.m_237115_("gui.pattern_archive.receptacle.filter.compatible_machines").getString());
        for (String id : groupIds) {
            icons.add(getMachineIcon(id));
            String name = getMachineLocalizedName(id);
            names.add(name);
            maxNameWidth = Math.max(maxNameWidth, this.f_96547_.m_92895_(name));
        }

        // Width is the widest text plus 24, capped at 180. Height is 16 for the header, 14 per
        // machine and 4 of padding, so five machines give 90.
        int width = Math.min(180, maxNameWidth + 24); int rowH = 14; int height = 16 + (groupIds.size() * rowH) + 4;
        // At the bottom the box is moved up to stay 4 pixels inside the window.
        int x = mx + 12; int y = my - 12; if (x + width > this.f_96543_) x = mx - width - 8; if (y + height > this.f_96544_) y = this.f_96544_ - height - 4;
        g.m_280168_().m_85836_(); g.m_280168_().m_252880_(0, 0, 1000.0F);
        g.m_280120_(x - 3, y - 4, x + width + 3, y + height + 4, 0, 0xF0100010, 0xF0100010);
        g.m_280509_(x - 3, y - 4, x + width + 3, y - 3, 0x505000FF); g.m_280509_(x - 3, y + height + 3, x + width + 3, y + height + 4, 0x505000FF); g.m_280509_(x - 3, y - 4, x - 2, y + height + 4, 0x505000FF); g.m_280509_(x + width + 2, y - 4, x + width + 3, y + height + 4, 0x505000FF);
        g.m_280614_(this.f_96547_, Component.m_237115_("gui.pattern_archive.receptacle.filter.compatible_machines").m_130940_(ChatFormatting.GOLD), x, y + 2, 0xFFFFFF, false);

        int curY = y + 16;
        for (int i = 0; i < groupIds.size(); i++) {
            ItemStack stack = icons.get(i);
            if (!stack.m_41619_()) { g.m_280168_().m_85836_(); g.m_280168_().m_252880_(x, curY - 2, 0); g.m_280168_().m_85841_(0.75f, 0.75f, 1.0f); g.m_280480_(stack, 0, 0); g.m_280168_().m_85849_(); }
            String n = names.get(i);
            // Names wider than the row are cut 8 pixels shorter than the test width to leave room
            // for the ellipsis.
            if (this.f_96547_.m_92895_(n) > width - 18) n = this.f_96547_.m_92834_(n, width - 26) + "...";
            g.m_280056_(this.f_96547_, n, x + 14, curY, 0xDDDDDD, false);
            curY += rowH;
        }
        g.m_280168_().m_85849_();
    }

    /**
     * Preview box: target machine count, total patterns, blank patterns needed and AE stock. It
     * shows a loading line until a result arrives.
     */
    private void renderPreviewPopup(GuiGraphics g, int mx, int my) {
        int pw = 180, ph = 220; int px = this.f_97735_ + (this.f_97726_ - pw) / 2; int py = this.f_97736_ + (this.f_97727_ - ph) / 2;
        g.m_280509_(px, py, px + pw, py + ph, 0xFF2B2D30); g.m_280509_(px, py, px + pw, py + 1, 0xFF505050); g.m_280509_(px, py + ph - 1, px + pw, py + ph, 0xFF505050); g.m_280509_(px, py, px + 1, py + ph, 0xFF505050); g.m_280509_(px + pw - 1, py, px + pw, py + ph, 0xFF505050);

        String titleKey = "gui.pattern_archive.receptacle.preview.title.crafting";
        g.m_280653_(this.f_96547_, Component.m_237115_(titleKey), px + pw / 2, py + 8, 0xFFFFFF);
        g.m_280509_(px + 6, py + 20, px + pw - 6, py + 21, 0xFF505050);

        if (isPreviewLoading || lastPreviewResult == null) { g.m_280653_(this.f_96547_, Component.m_237115_("gui.pattern_archive.receptacle.preview.loading"), px + pw / 2, py + ph / 2, 0xAAAAAA); return; }
        S2CDistributePreviewResultPacket r = lastPreviewResult; int lineY = py + 26;

        g.m_280614_(this.f_96547_, Component.m_237115_("gui.pattern_archive.receptacle.preview.target"), px + 10, lineY, 0xAAAAAA, false);
        // The machine count comes from the TargetCount tag of the addresser in the menu's first
        // slot, and is 0 without a tag.
        int machineCount = this.f_97732_.f_38839_.get(0).m_7993_().m_41782_() && this.f_97732_.f_38839_.get(0).m_7993_().m_41783_().m_128441_("TargetCount") ? this.f_97732_.f_38839_.get(0).m_7993_().m_41783_().m_128451_("TargetCount") : 0;
        g.m_280056_(this.f_96547_, machineCount + " 台", px + 110, lineY, 0xFFFFFF, false); lineY += 14;

        int total = r.totalCrafting;
        g.m_280614_(this.f_96547_, Component.m_237115_("gui.pattern_archive.receptacle.preview.total"), px + 10, lineY, 0xAAAAAA, false);
        g.m_280056_(this.f_96547_, total + " 个", px + 110, lineY, 0xFFFFFF, false); lineY += 18;

        g.m_280509_(px + 6, lineY, px + pw - 6, lineY + 1, 0xFF505050); lineY += 6;
        g.m_280614_(this.f_96547_, Component.m_237115_("gui.pattern_archive.receptacle.preview.blank_title"), px + 10, lineY, 0xFFFF55, false); lineY += 12;

        int needBlank = r.needBlankCrafting;
        g.m_280056_(this.f_96547_, Component.m_237110_("gui.pattern_archive.receptacle.preview.need_blank", needBlank).getString(), px + 10, lineY, 0xAAAAAA, false); lineY += 11;

        // A zero shortfall shows AE's available blanks in green; otherwise the shortfall shows in
        // red with an extra warning line.
        boolean sufficient = (r.shortfall == 0);
        g.m_280056_(this.f_96547_, sufficient ? Component.m_237110_("gui.pattern_archive.receptacle.preview.blank_ok", r.aeBlankAvailable).getString() : Component.m_237110_("gui.pattern_archive.receptacle.preview.blank_short", r.aeBlankAvailable, r.shortfall).getString(), px + 14, lineY, sufficient ? 0x55FF55 : 0xFF5555, false); lineY += 16;
        if (!sufficient) g.m_280653_(this.f_96547_, Component.m_237115_("gui.pattern_archive.receptacle.preview.warn_short"), px + pw / 2, lineY, 0xFFAA00);
    }

    /**
     * Confirmation box with the mode and, once a preview exists, the pattern total. Its buttons
     * were placed in the layout method.
     */
    private void renderConfirmPopup(GuiGraphics g, int mx, int my) {
        int pw = 160, ph = 110; int px = this.f_97735_ + (this.f_97726_ - pw) / 2; int py = this.f_97736_ + (this.f_97727_ - ph) / 2;
        g.m_280509_(px, py, px + pw, py + ph, 0xFF2B2D30); g.m_280509_(px, py, px + pw, py + 1, 0xFF505050); g.m_280509_(px, py + ph - 1, px + pw, py + ph, 0xFF505050); g.m_280509_(px, py, px + 1, py + ph, 0xFF505050); g.m_280509_(px + pw - 1, py, px + pw, py + ph, 0xFF505050);
        g.m_280653_(this.f_96547_, Component.m_237115_("gui.pattern_archive.receptacle.confirm.title").m_130940_(ChatFormatting.GOLD), px + pw / 2, py + 8, 0xFFFFFF);
        g.m_280509_(px + 6, py + 22, px + pw - 6, py + 23, 0xFF505050);
        String modeStr = Component.m_237115_("gui.pattern_archive.receptacle.filter.crafting_short").getString();
        g.m_280614_(this.f_96547_, Component.m_237110_("gui.pattern_archive.receptacle.confirm.mode", modeStr), px + 10, py + 30, 0xAAAAAA, false);
        if (lastPreviewResult != null) { int total = lastPreviewResult.totalCrafting; g.m_280614_(this.f_96547_, Component.m_237110_("gui.pattern_archive.receptacle.confirm.patterns", total), px + 10, py + 44, 0xAAAAAA, false); }
        g.m_280653_(this.f_96547_, Component.m_237115_("gui.pattern_archive.receptacle.confirm.hint"), px + pw / 2, py + 60, 0x888888);
    }

    /**
     * Filters serverRouteCounts by the grouping search text. An empty query keeps every route.
     * Modes 0 and 2 match the raw key. Mode 1 matches the localized machine name or the name of
     * any machine in the route's group.
     */
    private List<Map.Entry<String, S2CFilterStatsResultPacket.RouteStat>> getFilteredGroupingRoutes() {
        List<Map.Entry<String, S2CFilterStatsResultPacket.RouteStat>> filteredRoutes = new ArrayList<>();
        String query = groupingSearchQuery.trim();
        for (Map.Entry<String, S2CFilterStatsResultPacket.RouteStat> entry : serverRouteCounts.entrySet()) {
            boolean matched = false;
            if (query.isEmpty()) {
                matched = true;
            } else {
                if (groupingRouteMode == 0 || groupingRouteMode == 2) {
                    // 按名称(0)或多方块(2)时，直接匹配原始代号
                    matched = PinyinSearchHelper.matches(entry.getKey(), query);
                } else {
                    // 机器路由匹配本地化名字，包括同组机器
                    String mainName = getMachineLocalizedName(entry.getKey());
                    if (PinyinSearchHelper.matches(mainName, query)) {
                        matched = true;
                    } else if (entry.getValue().group != null) {
                        for (String groupId : entry.getValue().group) {
                            String groupName = getMachineLocalizedName(groupId);
                            if (PinyinSearchHelper.matches(groupName, query)) { matched = true; break; }
                        }
                    }
                }
            }
            if (matched) filteredRoutes.add(entry);
        }
        return filteredRoutes;
    }

    /**
     * Draws the route chooser: three mode buttons, the route list, the search box along the bottom
     * and a text close button.
     */
    private void renderGroupingRouteSelect(GuiGraphics g, int mx, int my) {
        // The 320 by 200 box is centred in the window. The wheel, drag and click handlers
        // recompute the same box, so these numbers must change together.
        int cx = this.f_96543_ / 2; int cy = this.f_96544_ / 2; int boxW = 320, boxH = 200; int px = cx - boxW / 2; int py = cy - boxH / 2;
        g.m_280509_(px, py, px + boxW, py + boxH, 0xFF1E1E1E);
        g.m_280509_(px, py, px + boxW, py + 1, 0xFF505050); g.m_280509_(px, py + boxH - 1, px + boxW, py + boxH, 0xFF505050); g.m_280509_(px, py, px + 1, py + boxH, 0xFF505050); g.m_280509_(px + boxW - 1, py, px + boxW, py + boxH, 0xFF505050);

        g.m_280653_(this.f_96547_, Component.m_237115_("gui.pattern_archive.receptacle.grouping.header"), cx, py + 10, 0xFFFFFF);
        g.m_280614_(this.f_96547_, Component.m_237115_("gui.pattern_archive.receptacle.grouping.target_select"), px + 10, py + 30, 0xAAAAAA, false);

        // Three 96-wide buttons 3 apart; the click handler uses the same positions.
        int btnW = 96;
        int gap = 3;

        int b0X = px + 10;
        boolean m0Hover = mx >= b0X && mx < b0X + btnW && my >= py + 45 && my < py + 60;
        g.m_280509_(b0X, py + 45, b0X + btnW, py + 60, groupingRouteMode == 0 ? 0xFF00AA00 : (m0Hover ? 0xFF444444 : 0xFF222222));
        g.m_280137_(this.f_96547_, (groupingRouteMode == 0 ? "🔘 " : "⚪ ") + Component.m_237115_("gui.pattern_archive.receptacle.grouping.by_name").getString(), b0X + btnW / 2, py + 49, 0xFFFFFF);

        int b1X = b0X + btnW + gap;
        boolean m1Hover = mx >= b1X && mx < b1X + btnW && my >= py + 45 && my < py + 60;
        g.m_280509_(b1X, py + 45, b1X + btnW, py + 60, groupingRouteMode == 1 ? 0xFF00AA00 : (m1Hover ? 0xFF444444 : 0xFF222222));
        g.m_280137_(this.f_96547_, (groupingRouteMode == 1 ? "🔘 " : "⚪ ") + Component.m_237115_("gui.pattern_archive.receptacle.grouping.by_machine").getString(), b1X + btnW / 2, py + 49, 0xFFFFFF);

        int b2X = b1X + btnW + gap;
        boolean m2Hover = mx >= b2X && mx < b2X + btnW && my >= py + 45 && my < py + 60;
        g.m_280509_(b2X, py + 45, b2X + btnW, py + 60, groupingRouteMode == 2 ? 0xFF00AA00 : (m2Hover ? 0xFF444444 : 0xFF222222));
        g.m_280137_(this.f_96547_, (groupingRouteMode == 2 ? "🔘 " : "⚪ ") + Component.m_237115_("gui.pattern_archive.receptacle.grouping.by_multiblock").getString(), b2X + btnW / 2, py + 49, 0xFFFFFF);

        // The search box is placed and drawn each frame, since it is not a child widget.
        groupingSearchBox.m_252865_(px + 10);
        groupingSearchBox.m_253211_(py + boxH - 18);
        groupingSearchBox.m_93674_(boxW - 20);
        groupingSearchBox.m_88315_(g, mx, my, 0);
        // Placeholder text shows only while the box is empty and unfocused.
        if (groupingSearchQuery.isEmpty() && !groupingSearchBox.m_93696_()) {
            g.m_280056_(this.f_96547_, Component.m_237115_("gui.pattern_archive.receptacle.search").getString() + "...", px + 14, py + boxH - 16, 0x888888, false);
        }

        // 文字关闭按钮
        String closeText = Component.m_237115_("gui.pattern_archive.receptacle.grouping.btn.close_x").getString();
        int closeW = this.f_96547_.m_92895_(closeText);
        int closeX = px + boxW - closeW - 15; int closeY = py + 10;
        boolean closeHover = mx >= closeX && mx < closeX + closeW && my >= closeY - 2 && my < closeY + 10;
        g.m_280056_(this.f_96547_, closeText, closeX, closeY, closeHover ? 0xFFFF5555 : 0xAAAAAA, false);

        // Six rows of 18 give the 108-pixel list height that the wheel and drag handlers test
        // against.
        int listY = py + 65; int rowH = 18; int maxRows = 6;
        List<Map.Entry<String, S2CFilterStatsResultPacket.RouteStat>> filteredList = getFilteredGroupingRoutes();
        // The scroll offset is clamped here, so shrinking the filtered list cannot leave it beyond
        // the end.
        int total = filteredList.size(); groupingRouteScroll = Math.max(0, Math.min(groupingRouteScroll, Math.max(0, total - maxRows)));

        int visualIndex = 0; int index = 0;
        for (Map.Entry<String, S2CFilterStatsResultPacket.RouteStat> entry : filteredList) {
            if (index >= groupingRouteScroll && visualIndex < maxRows) {
                String routeName = entry.getKey(); int itemY = listY + (visualIndex * rowH);

                if (mx >= px + 10 && mx <= px + boxW - 10 && my >= itemY && my < itemY + rowH) {
                    g.m_280509_(px + 10, itemY, px + boxW - 10, itemY + rowH, 0xFF333333);
                    // In machine mode, hovering a row that has a machine group sets the tooltip.
                    if (groupingRouteMode == 1 && entry.getValue() != null && entry.getValue().group != null && !entry.getValue().group.isEmpty()) {
                        this.hoveredGroupForTooltip = entry.getValue().group;
                    }
                }

                String countText = Component.m_237110_("gui.pattern_archive.receptacle.grouping.contains", entry.getValue().count).getString();
                int countW = this.f_96547_.m_92895_(countText);

                if (groupingRouteMode == 1) {
                    // Keys that do not parse give null and are shown under "unknown".
                    ResourceLocation rl = ResourceLocation.m_135820_(routeName);
                    String modId = rl != null ? rl.m_135827_() : "unknown";
                    String modDisplayName = getModDisplayNameSafe(modId);
                    int modBadgeW = this.f_96547_.m_92895_(modDisplayName) + 6;
                    // The badge sits right-aligned before the count text, and the machine name
                    // gets the space left between the icon and the badge.
                    int badgeX = px + boxW - 15 - countW - 8 - modBadgeW;
                    g.m_280509_(badgeX, itemY + 3, badgeX + modBadgeW, itemY + 14, 0x40FFAA00);
                    g.m_280056_(this.f_96547_, modDisplayName, badgeX + 3, itemY + 5, 0xFFFFAA00, false);

                    ItemStack icon = getMachineIcon(routeName); int iconOffset = 0;
                    if (!icon.m_41619_()) { g.m_280168_().m_85836_(); g.m_280168_().m_252880_(px + 15, itemY + 1, 0); g.m_280168_().m_85841_(0.75f, 0.75f, 1.0f); g.m_280480_(icon, 0, 0); g.m_280168_().m_85849_(); iconOffset = 16; }
                    String machineName = getMachineLocalizedName(routeName); int maxNameW = badgeX - (px + 15 + iconOffset) - 6;
                    if (this.f_96547_.m_92895_(machineName) > maxNameW) machineName = this.f_96547_.m_92834_(machineName, maxNameW - this.f_96547_.m_92895_("...")) + "...";
                    g.m_280056_(this.f_96547_, machineName, px + 15 + iconOffset, itemY + 5, 0xFFFFFF, false);
                } else {
                    String displayName = routeName; int maxNameW = boxW - 35 - countW;
                    if (this.f_96547_.m_92895_(displayName) > maxNameW) displayName = this.f_96547_.m_92834_(displayName, maxNameW - this.f_96547_.m_92895_("...")) + "...";
                    g.m_280056_(this.f_96547_, displayName, px + 15, itemY + 5, 0xFFFFFF, false);
                }
                g.m_280056_(this.f_96547_, countText, px + boxW - 15 - countW, itemY + 5, 0xAAAAAA, false);
                visualIndex++;
            }
            index++;
        }
        // The scroll bar sits in the 10-pixel strip at the right edge; the drag handler tests the
        // same strip.
        if (total > maxRows) renderScrollBar(g, px + boxW - 10, listY, maxRows * rowH, total, maxRows, groupingRouteScroll);
    }

    /**
     * Draws the route's editor with a 20-pixel margin: group list on the left, in-group patterns
     * in the middle and outside patterns on the right. The title shows the route and, in machine
     * mode, its icon and mod.
     */
    private void renderGroupingEditor(GuiGraphics g, int mx, int my) {
        int px = 20; int py = 20; int boxW = this.f_96543_ - 40, boxH = this.f_96544_ - 40;

        g.m_280509_(px, py, px + boxW, py + boxH, 0xFF141414);
        g.m_280509_(px, py, px + boxW, py + 1, 0xFF505050); g.m_280509_(px, py + boxH - 1, px + boxW, py + boxH, 0xFF505050); g.m_280509_(px, py, px + 1, py + boxH, 0xFF505050); g.m_280509_(px + boxW - 1, py, px + boxW, py + boxH, 0xFF505050);

        // Takes the digit and underscore off the key.
        String rawKey = selectedRouteKey.substring(2);

        int iconOffset = 0;
        ItemStack titleIcon = ItemStack.f_41583_;
        Component ctDisplay;

        if (groupingRouteMode == 1) {
            ResourceLocation rl = ResourceLocation.m_135820_(rawKey);
            String modId = rl != null ? rl.m_135827_() : "";
            String modName = getModDisplayNameSafe(modId);
            String machineName = getMachineLocalizedName(rawKey);

            ctDisplay = Component.m_237110_("gui.pattern_archive.receptacle.grouping.current_target", Component.m_237113_("[" + modName + "] " + machineName).m_130940_(ChatFormatting.GOLD));
            titleIcon = getMachineIcon(rawKey);
            if (!titleIcon.m_41619_()) iconOffset = 18;
        } else {
            ctDisplay = Component.m_237110_("gui.pattern_archive.receptacle.grouping.current_target", rawKey);
        }

        int titleW = this.f_96547_.m_92895_(ctDisplay.getString()) + iconOffset;
        int titleX = this.f_96543_ / 2; int titleY = py + 10;
        int startX = titleX - titleW / 2;

        if (!titleIcon.m_41619_()) g.m_280480_(titleIcon, startX, titleY - 4);
        g.m_280614_(this.f_96547_, ctDisplay, startX + iconOffset, titleY, 0xFFFFFF, false);

        // Hovering the title in machine mode shows the route's machine group, if route statistics
        // hold an entry for it.
        if (groupingRouteMode == 1 && mx >= startX && mx <= startX + titleW && my >= titleY - 4 && my <= titleY + 12) {
            if (serverRouteCounts.containsKey(rawKey)) this.hoveredGroupForTooltip = serverRouteCounts.get(rawKey).group;
        }

        String backText = Component.m_237115_("gui.pattern_archive.receptacle.grouping.btn.back_list").getString();
        int backX = px + 15; int backY = py + 10;
        g.m_280056_(this.f_96547_, backText, backX, backY, mx >= backX && mx < backX + this.f_96547_.m_92895_(backText) && my >= backY - 2 && my < backY + 10 ? 0xFFFFAA : 0xAAAAAA, false);

        String closeText = Component.m_237115_("gui.pattern_archive.receptacle.grouping.btn.close_x").getString();
        int closeX = px + boxW - this.f_96547_.m_92895_(closeText) - 15;
        int closeY = py + 10;
        g.m_280056_(this.f_96547_, closeText, closeX, closeY, mx >= closeX && mx < closeX + this.f_96547_.m_92895_(closeText) && my >= closeY - 2 && my < closeY + 10 ? 0xFFFF5555 : 0xAAAAAA, false);

        // Columns split at 25% and 65% of the box. With boxW 400: col1 = 120 and col2 = 280.
        int col1 = px + (int)(boxW * 0.25); int col2 = px + (int)(boxW * 0.65);
        g.m_280509_(col1, py + 30, col1 + 1, py + boxH, 0xFF353535); g.m_280509_(col2, py + 30, col2 + 1, py + boxH, 0xFF353535);

        g.m_280653_(this.f_96547_, Component.m_237115_("gui.pattern_archive.receptacle.grouping.my_list"), px + (col1 - px) / 2, py + 35, 0x88FF88);

        Map<String, Set<String>> groupMap = currentRouteGroups != null ? currentRouteGroups : Collections.emptyMap(); List<String> groupNames = new ArrayList<>(groupMap.keySet());
        // One row more than the group count for the create-new entry, except while renaming.
        // Example: a 200-tall box gives (200-60)/16 = 8 rows.
        int maxGroupRows = (boxH - 60) / 16; int totalGroupListRows = groupNames.size() + (renamingGroupName == null ? 1 : 0);
        // Clamps the wheel-driven offset to the rows that exist.
        groupingGroupListScroll = Math.max(0, Math.min(groupingGroupListScroll, Math.max(0, totalGroupListRows - maxGroupRows)));

        int gY = py + 55; Component delayedTooltip = null;
        for (int i = groupingGroupListScroll; i < Math.min(groupNames.size(), groupingGroupListScroll + maxGroupRows); i++) {
            String gName = groupNames.get(i); boolean isSelected = gName.equals(selectedGroupName); boolean isActive = gName.equals(currentActiveGroup);

            boolean rowHover = mx >= px + 5 && mx < col1 - 5 && my >= gY - 2 && my < gY + 12;
            // The rename and delete buttons sit 38 and 20 pixels left of the first divider. The
            // click handler uses the same offsets.
            int btnRenX = col1 - 38; int btnDelX = col1 - 20;
            boolean renHover = rowHover && mx >= btnRenX && mx < btnRenX + 15;
            boolean delHover = rowHover && mx >= btnDelX && mx < btnDelX + 15;

            // The row is highlighted only when the mouse is not over its buttons; the selected row
            // is green.
            g.m_280509_(px + 5, gY - 2, col1 - 5, gY + 12, isSelected ? 0xFF00AA00 : ((rowHover && !renHover && !delHover) ? 0xFF333333 : 0));

            // The row being renamed shows the edit box in place of its label.
            if (renamingGroupName != null && renamingGroupName.equals(gName)) {
                renameGroupEditBox.m_252865_(px + 10); renameGroupEditBox.m_253211_(gY - 1);
                renameGroupEditBox.m_93674_(col1 - px - 20); renameGroupEditBox.m_88315_(g, mx, my, 0);
            } else {
                // The active group gets a star prefix and yellow text.
                String fullRawName = (isActive ? "★ " : "📁 ") + gName;
                int maxTextWidth = btnRenX - (px + 10) - 4;
                boolean isTruncated = this.f_96547_.m_92895_(fullRawName) > maxTextWidth;
                g.m_280056_(this.f_96547_, isTruncated ? this.f_96547_.m_92834_(fullRawName, maxTextWidth - this.f_96547_.m_92895_("...")) + "..." : fullRawName, px + 10, gY, isActive ? 0xFFFF55 : 0xFFFFFF, false);

                if (rowHover || isSelected) {
                    g.m_280509_(btnRenX, gY - 1, btnRenX + 15, gY + 11, renHover ? 0xFF555555 : 0xFF222222); g.m_280137_(this.f_96547_, "✏", btnRenX + 8, gY, renHover ? 0xFFFFFFFF : 0xFFFFAA00);
                    g.m_280509_(btnDelX, gY - 1, btnDelX + 15, gY + 11, delHover ? 0xFFFF5555 : 0xFF222222); g.m_280137_(this.f_96547_, "🗑", btnDelX + 8, gY, delHover ? 0xFFFFFFFF : 0xFFFF5555);
                }
                // Tooltips are collected here and drawn after the grids so they appear above the
                // icons.
                if (renHover) delayedTooltip = Component.m_237115_("gui.pattern_archive.receptacle.grouping.btn.rename");
                else if (delHover) delayedTooltip = Component.m_237115_("gui.pattern_archive.receptacle.grouping.btn.delete");
                else if (rowHover && !renHover && !delHover && isTruncated) delayedTooltip = Component.m_237113_(gName);
            }
            gY += 16;
        }
        // The create-new entry appears only when the list has room for it after the current
        // scroll.
        if (renamingGroupName == null && groupNames.size() - groupingGroupListScroll < maxGroupRows) g.m_280614_(this.f_96547_, Component.m_237115_("gui.pattern_archive.receptacle.grouping.create_new"), px + 10, gY + 5, mx >= px + 10 && mx < col1 - 5 && my >= gY + 3 && my < gY + 15 ? 0xFFFFAA : 0xAAAAAA, false);
        if (totalGroupListRows > maxGroupRows) renderScrollBar(g, col1 - 8, py + 55, maxGroupRows * 16, totalGroupListRows, maxGroupRows, groupingGroupListScroll);

        // The grids and the set or cancel toggle appear only for a selected group that still
        // exists in the route.
        if (!selectedGroupName.isEmpty() && groupMap.containsKey(selectedGroupName)) {
            boolean isActiveGroup = selectedGroupName.equals(currentActiveGroup);
            String activeBtnText = isActiveGroup ? Component.m_237115_("gui.pattern_archive.receptacle.grouping.cancel_v").getString() : Component.m_237115_("gui.pattern_archive.receptacle.grouping.set_v").getString();

            g.m_280614_(this.f_96547_, Component.m_237115_("gui.pattern_archive.receptacle.grouping.in_group"), col1 + 10, py + 35, 0x88FFFF, false);
            int btnX = col2 - this.f_96547_.m_92895_(activeBtnText) - 10;
            int btnY = py + 35;
            g.m_280056_(this.f_96547_, activeBtnText, btnX, btnY, mx >= btnX && mx < btnX + this.f_96547_.m_92895_(activeBtnText) && my >= btnY && my < btnY + 10 ? 0xFFFFFF : (isActiveGroup ? 0xFFFF5555 : 0xFF55FF55), false);

            g.m_280653_(this.f_96547_, Component.m_237115_("gui.pattern_archive.receptacle.grouping.out_group"), col2 + (px + boxW - col2) / 2, py + 35, 0xAAAAAA);

            // The middle grid takes clicks that move patterns out of the group; the right one
            // takes clicks that add them.
            renderIconGrid(g, mx, my, cachedInGroupList, col1, col2, boxH, py, true);
            renderIconGrid(g, mx, my, cachedOutGroupList, col2, px + boxW, boxH, py, false);

            if (delayedTooltip != null) g.m_280557_(this.f_96547_, delayedTooltip, mx, my);
        } else g.m_280653_(this.f_96547_, Component.m_237115_("gui.pattern_archive.receptacle.grouping.select_hint"), col1 + (col2 - col1) / 2, py + 100, 0x555555);
    }

    /**
     * Draws one scrollable icon grid between two x positions. Example: 160 pixels wide gives
     * (160-20)/18 = 7 columns. A column or box too small for one cell draws nothing.
     */
    private void renderIconGrid(GuiGraphics g, int mx, int my, List<VirtualPattern> list, int leftX, int rightX, int boxH, int py, boolean isInGroup) {
        int gridCols = (rightX - leftX - 20) / 18; int gridRows = (boxH - 60) / 18; if (gridCols <= 0 || gridRows <= 0) return;

        int maxItems = gridCols * gridRows; int totalRows = (list.size() + gridCols - 1) / gridCols; int maxScrollRows = Math.max(0, totalRows - gridRows);

        // Clamps the scroll offset of the grid being drawn.
        if (isInGroup) groupingCurrentPoolScroll = Math.max(0, Math.min(groupingCurrentPoolScroll, maxScrollRows));
        else groupingUnassignedPoolScroll = Math.max(0, Math.min(groupingUnassignedPoolScroll, maxScrollRows));

        int currentScroll = isInGroup ? groupingCurrentPoolScroll : groupingUnassignedPoolScroll; int startIndex = currentScroll * gridCols;

        // Draws at most one screen of cells, starting at the scrolled row.
        for (int i = 0; i < maxItems; i++) {
            if (startIndex + i >= list.size()) break;
            VirtualPattern vp = list.get(startIndex + i); int r = i / gridCols; int c = i % gridCols;
            int itemX = leftX + 10 + c * 18; int itemY = py + 55 + r * 18;

            GenericStack genericIcon = vp.getPrimaryOutputGeneric();
            if (genericIcon != null) {
                AEKeyRendering.drawInGui(this.f_96541_, g, itemX, itemY, genericIcon.what());
            } else {
                ItemStack icon = vp.getPrimaryOutputStack();
                if (icon.m_41619_()) icon = vp.getVisualStack();
                g.m_280480_(icon, itemX, itemY);
            }

            if (mx >= itemX && mx < itemX + 16 && my >= itemY && my < itemY + 16) {
                // Hover tint hints at the result of a click: red removes from the group, green
                // adds to it.
                g.m_280509_(itemX, itemY, itemX + 16, itemY + 16, isInGroup ? 0x88FF0000 : 0x8800FF00);
                if (genericIcon != null) { List<Component> tooltip = new ArrayList<>(); tooltip.add(genericIcon.what().getDisplayName()); g.m_280666_(this.f_96547_, tooltip, mx, my); }
                else { ItemStack icon = vp.getPrimaryOutputStack(); if (icon.m_41619_()) icon = vp.getVisualStack(); g.m_280153_(this.f_96547_, icon, mx, my); }
            }
        }
        // The bar uses the 6 pixels at the grid's right edge; the drag handler tests around the
        // same position.
        if (totalRows > gridRows) renderScrollBar(g, rightX - 6, py + 55, gridRows * 18, totalRows, gridRows, currentScroll);
    }

    /**
     * Finds the item to fix toward from the synced payload's "tag". "out" may be a list, of which
     * the first entry is used, or a single compound. An unknown id or no tag falls back to the
     * pattern's visual stack.
     */
    private ItemStack extractOutputForFixing(VirtualPattern vp) {
        ItemStack targetOutput = ItemStack.f_41583_;
        if (vp.getPayloadForSync().m_128425_("tag", 10)) {
            CompoundTag tag = vp.getPayloadForSync().m_128469_("tag");
            if (tag.m_128425_("out", 9)) {
                CompoundTag cOut = tag.m_128437_("out", 10).m_128728_(0);
                try { Item it = ForgeRegistries.ITEMS.getValue(new ResourceLocation(cOut.m_128461_("id"))); if (it != null && it != Items.f_41852_) targetOutput = new ItemStack(it); } catch (Exception ignored) {}
            } else if (tag.m_128425_("out", 10)) {
                try { Item it = ForgeRegistries.ITEMS.getValue(new ResourceLocation(tag.m_128469_("out").m_128461_("id"))); if (it != null && it != Items.f_41852_) targetOutput = new ItemStack(it); } catch (Exception ignored) {}
            }
        }
        return targetOutput.m_41619_() ? vp.getVisualStack() : targetOutput;
    }

    /**
     * Sends the new name if it is non-empty and different. The local selected and active names
     * follow it at once so the editor stays on the same group until the server's data returns. The
     * box is always closed and unfocused at the end.
     */
    private void commitRename() {
        if (renamingGroupName == null) return;
        String newName = renameGroupEditBox.m_94155_().trim();
        if (!newName.isEmpty() && !newName.equals(renamingGroupName)) {
            BlockEntity be = this.f_96541_.f_91073_.m_7702_(this.f_97732_.pos);
            if (be instanceof PatternRoutingHubBlockEntity hub) {
                // Operation 1 carries the old and new names.
                ModNetwork.CHANNEL.sendToServer(new C2SManageGroupingPacket(hub.m_58899_(), (byte) 1, selectedRouteKey, renamingGroupName, newName, ""));
                if (renamingGroupName.equals(selectedGroupName)) selectedGroupName = newName;
                if (renamingGroupName.equals(currentActiveGroup)) currentActiveGroup = newName;
                playClickSound(); requestRoutePatternsUpdate();
            }
        }
        renamingGroupName = null; renameGroupEditBox.m_93692_(false); this.m_7522_(null);
    }

    /**
     * While a popup is up, Escape (256) or the inventory key, when no edit box has focus, steps
     * back one level. The input is otherwise offered to the open popup's widget or edit box, and
     * every key is consumed.
     */
    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (popupState != PopupState.NONE) {
            boolean isEsc = (keyCode == 256);
            boolean isInvKey = this.f_96541_ != null && this.f_96541_.f_91066_.f_92092_.m_90832_(keyCode, scanCode);
            // Typing check: the inventory key must reach a focused edit box as text.
            boolean isTyping = (this.m_7222_() instanceof EditBox eb && eb.m_93696_());

            if (isEsc || (isInvKey && !isTyping)) {
                if (popupState == PopupState.MASS_DELETE && massDeleteWidget != null) {
                    massDeleteWidget.onClose.run();
                }
                else if (popupState == PopupState.WHITELIST && whitelistWidget != null) whitelistWidget.onClose.run();
                else if (popupState == PopupState.ALIAS_EDITOR && aliasWidget != null) aliasWidget.onClose.run();
                else if (popupState == PopupState.FILTER && filterWidget != null) filterWidget.onClose.run();
                else if (popupState == PopupState.PREVIEW || popupState == PopupState.CONFIRM) { if (popupState == PopupState.CONFIRM) { popupState = PopupState.PREVIEW; updatePopupVisibility(); } else openFilterPopup(); }
                else if (popupState == PopupState.GROUPING_ROUTE_SELECT || popupState == PopupState.GROUPING_EDITOR) handleGroupingClose();

                return true;
            }

            if (popupState == PopupState.FILTER && filterWidget != null) {
                if (filterWidget.m_7933_(keyCode, scanCode, modifiers)) return true;
            }
            else if (popupState == PopupState.ALIAS_EDITOR && aliasWidget != null) {
                if (aliasWidget.m_7933_(keyCode, scanCode, modifiers)) return true;
            }
            else if (popupState == PopupState.WHITELIST && whitelistWidget != null) {
                if (whitelistWidget.m_7933_(keyCode, scanCode, modifiers)) return true;
            }
            else if (popupState == PopupState.MASS_DELETE && massDeleteWidget != null) {
                if (massDeleteWidget.m_7933_(keyCode, scanCode, modifiers)) return true;
            }
            else if (popupState == PopupState.GROUPING_ROUTE_SELECT && groupingSearchBox != null && groupingSearchBox.m_93696_()) {
                if (groupingSearchBox.m_7933_(keyCode, scanCode, modifiers)) return true;
            }
            else if (popupState == PopupState.GROUPING_EDITOR && renamingGroupName != null) {
                // Enter or keypad Enter (257 or 335) finishes the rename.
                if (keyCode == 257 || keyCode == 335) { commitRename(); return true; }
                if (renameGroupEditBox.m_7933_(keyCode, scanCode, modifiers)) return true;
            }
            // Any other key is consumed so hotkeys do not act on the grid under the popup.
            return true;
        }

        if (searchBox != null && searchBox.m_93696_()) {
            // Escape only unfocuses the search box instead of closing the screen.
            if (keyCode == 256) { searchBox.m_93692_(false); this.m_7522_(null); return true; }
            if (searchBox.m_7933_(keyCode, scanCode, modifiers)) return true;
            // The inventory key is consumed while searching, so typing its letter does not close
            // the screen.
            if (this.f_96541_ != null && this.f_96541_.f_91066_.f_92092_.m_90832_(keyCode, scanCode)) return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean m_5534_(char codePoint, int modifiers) {
        // Typed characters go to whichever grouping box has input. They are consumed even when the
        // box rejects them.
        if (popupState == PopupState.GROUPING_ROUTE_SELECT && groupingSearchBox != null && groupingSearchBox.m_93696_()) {
            if (groupingSearchBox.m_5534_(codePoint, modifiers)) return true;
            return true;
        }
        if (popupState == PopupState.GROUPING_EDITOR && renamingGroupName != null) {
            if (renameGroupEditBox.m_5534_(codePoint, modifiers)) return true;
            return true;
        }
        if (searchBox != null && searchBox.m_93696_()) {
            if (searchBox.m_5534_(codePoint, modifiers)) return true;
        }
        return super.m_5534_(codePoint, modifiers);
    }

    /**
     * The grouping views scroll the list under the mouse, and the other popups consume the wheel.
     * The grid moves one row per notch, and a new page is requested only when the offset changes.
     */
    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        if (popupState == PopupState.GROUPING_ROUTE_SELECT) {
            // Same box geometry as renderGroupingRouteSelect: 320 wide, list starting 65 below the
            // box top and 108 tall.
            int px = this.f_96543_ / 2 - 160; int listY = this.f_96544_ / 2 - 100 + 65;
            if (mouseX >= px + 10 && mouseX <= px + 310 && mouseY >= listY && mouseY < listY + 108) groupingRouteScroll = Math.max(0, groupingRouteScroll - (int) Math.signum(delta));
            return true;
        }
        if (popupState == PopupState.GROUPING_EDITOR) {
            int px = 20; int boxW = this.f_96543_ - 40; int col1 = px + (int)(boxW * 0.25); int col2 = px + (int)(boxW * 0.65);
            if (mouseX >= px && mouseX < col1) groupingGroupListScroll = Math.max(0, groupingGroupListScroll - (int) Math.signum(delta));
            else if (mouseX >= col1 && mouseX < col2) groupingCurrentPoolScroll = Math.max(0, groupingCurrentPoolScroll - (int) Math.signum(delta));
            else if (mouseX >= col2 && mouseX < px + boxW) groupingUnassignedPoolScroll = Math.max(0, groupingUnassignedPoolScroll - (int) Math.signum(delta));
            return true;
        }

        if (popupState != PopupState.NONE) return true;

        // The highest offset leaves six rows visible. Example: 100 patterns make ceil(100/9) = 12
        // rows, so the offset stops at 6.
        int maxRows = (int) Math.ceil(serverTotalFiltered / (double) COLUMNS); int maxOffset = Math.max(0, maxRows - VISIBLE_ROWS);
        int oldOffset = scrollRowOffset; scrollRowOffset = Math.max(0, Math.min(scrollRowOffset - (int) Math.signum(delta), maxOffset));
        if (oldOffset != scrollRowOffset) requestPageFromServer();
        return super.m_6050_(mouseX, mouseY, delta);
    }

    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (button != 0) return super.m_7979_(mouseX, mouseY, button, dragX, dragY);

        if (popupState == PopupState.GROUPING_ROUTE_SELECT) {
            int boxW = 320; int px = this.f_96543_ / 2 - boxW / 2;
            int listY = this.f_96544_ / 2 - 100 + 65; int total = getFilteredGroupingRoutes().size();
            if (mouseX >= px + boxW - 10 && mouseX < px + boxW + 2 && mouseY >= listY && mouseY < listY + 108) {
                // Example: dragging halfway down a 108-pixel list of 20 routes gives 0.5 * 14 =
                // offset 7.
                if (total > 6) { float scrollRatio = (float)(mouseY - listY) / 108f; groupingRouteScroll = Math.max(0, Math.min(total - 6, (int)(scrollRatio * (total - 6)))); }
                return true;
            }
        }

        if (popupState == PopupState.GROUPING_EDITOR) {
            int px = 20; int py = 20; int boxW = this.f_96543_ - 40, boxH = this.f_96544_ - 40;
            int col1 = px + (int)(boxW * 0.25); int col2 = px + (int)(boxW * 0.65);

            int groupNamesSize = currentRouteGroups != null ? currentRouteGroups.size() : 0; int totalGroupListRows = groupNamesSize + (renamingGroupName == null ? 1 : 0);
            int maxGroupRows = (boxH - 60) / 16;

            // Group list bar: 8 pixels wide, ending at the first divider.
            if (mouseX >= col1 - 8 && mouseX < col1 && mouseY >= py + 55 && mouseY < py + 55 + maxGroupRows * 16) {
                if (totalGroupListRows > maxGroupRows) { float ratio = (float)(mouseY - (py + 55)) / (maxGroupRows * 16f); groupingGroupListScroll = Math.max(0, Math.min(totalGroupListRows - maxGroupRows, (int)(ratio * (totalGroupListRows - maxGroupRows)))); }
                return true;
            }

            int gridCols1 = (col2 - col1 - 20) / 18; int gridRows = (boxH - 60) / 18;
            if (gridCols1 > 0 && gridRows > 0) {
                int inGroupCount = cachedInGroupList.size(); int totalCurrentRows = (inGroupCount + gridCols1 - 1) / gridCols1;
                // In-group grid bar, around the second divider.
                if (mouseX >= col2 - 8 && mouseX < col2 + 2 && mouseY >= py + 55 && mouseY < py + 55 + gridRows * 18) {
                    if (totalCurrentRows > gridRows) { float ratio = (float)(mouseY - (py + 55)) / (gridRows * 18f); groupingCurrentPoolScroll = Math.max(0, Math.min(totalCurrentRows - gridRows, (int)(ratio * (totalCurrentRows - gridRows)))); }
                    return true;
                }
            }

            int gridCols2 = (px + boxW - col2 - 20) / 18;
            if (gridCols2 > 0 && gridRows > 0) {
                int outGroupCount = cachedOutGroupList.size(); int totalOutRows = (outGroupCount + gridCols2 - 1) / gridCols2;
                // Outside grid bar, at the box's right edge.
                if (mouseX >= px + boxW - 8 && mouseX < px + boxW + 2 && mouseY >= py + 55 && mouseY < py + 55 + gridRows * 18) {
                    if (totalOutRows > gridRows) { float ratio = (float)(mouseY - (py + 55)) / (gridRows * 18f); groupingUnassignedPoolScroll = Math.max(0, Math.min(totalOutRows - gridRows, (int)(ratio * (totalOutRows - gridRows)))); }
                    return true;
                }
            }
        }
        return super.m_7979_(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (popupState == PopupState.GROUPING_ROUTE_SELECT) {

            if (groupingSearchBox != null) {
                // A click in the search box focuses it; a click elsewhere drops its focus but is
                // still handled below.
                if (groupingSearchBox.m_6375_(mouseX, mouseY, button)) {
                    groupingSearchBox.m_93692_(true);
                    this.m_7522_(groupingSearchBox);
                    return true;
                } else {
                    groupingSearchBox.m_93692_(false);
                }
            }

            // Only the left button acts in the route chooser; other buttons are consumed.
            if (button != 0) return true;
            int boxW = 320; int px = this.f_96543_ / 2 - boxW / 2; int py = this.f_96544_ / 2 - 100;

            // The mode buttons switch the route list and request statistics for the new mode.
            if (mouseY >= py + 45 && mouseY < py + 60) {
                int btnW = 96;
                int gap = 3;

                int b0X = px + 10;
                int b1X = b0X + btnW + gap;
                int b2X = b1X + btnW + gap;

                if (mouseX >= b0X && mouseX < b0X + btnW) {
                    groupingRouteMode = 0; groupingRouteScroll = 0;
                    ModNetwork.CHANNEL.sendToServer(new C2SRequestFilterStatsPacket(this.f_97732_.pos, 1, groupingRouteMode, Collections.emptyList(), Collections.emptyList()));
                    playClickSound(); return true;
                }
                if (mouseX >= b1X && mouseX < b1X + btnW) {
                    groupingRouteMode = 1; groupingRouteScroll = 0;
                    ModNetwork.CHANNEL.sendToServer(new C2SRequestFilterStatsPacket(this.f_97732_.pos, 1, groupingRouteMode, Collections.emptyList(), Collections.emptyList()));
                    playClickSound(); return true;
                }
                if (mouseX >= b2X && mouseX < b2X + btnW) {
                    groupingRouteMode = 2; groupingRouteScroll = 0;
                    ModNetwork.CHANNEL.sendToServer(new C2SRequestFilterStatsPacket(this.f_97732_.pos, 1, groupingRouteMode, Collections.emptyList(), Collections.emptyList()));
                    playClickSound(); return true;
                }
            }

            // 选择路由界面的关闭点击
            String closeText = Component.m_237115_("gui.pattern_archive.receptacle.grouping.btn.close_x").getString();
            int closeW = this.f_96547_.m_92895_(closeText);
            // The close hit area matches the close text drawn by renderGroupingRouteSelect.
            if (mouseX >= px + boxW - closeW - 15 && mouseX < px + boxW - 15 && mouseY >= py + 8 && mouseY < py + 20) { playClickSound(); handleGroupingClose(); return true; }

            // Walks the filtered list the same way the renderer does, so the row hit matches the
            // row drawn.
            int listY = py + 65; int visualIndex = 0; int index = 0;
            for (Map.Entry<String, S2CFilterStatsResultPacket.RouteStat> entry : getFilteredGroupingRoutes()) {
                if (index >= groupingRouteScroll && visualIndex < 6) {
                    if (mouseY >= listY + (visualIndex * 18) && mouseY < listY + (visualIndex * 18) + 18 && mouseX >= px + 10 && mouseX <= px + boxW - 10) {
                        // The mode digit goes in front of the key; the editor later strips it.
                        selectedRouteKey = groupingRouteMode + "_" + entry.getKey();
                        this.popupState = PopupState.GROUPING_EDITOR;
                        this.selectedGroupName = "";
                        refreshGroupingRenderCaches(); requestRoutePatternsUpdate(); playClickSound(); return true;
                    }
                    visualIndex++;
                }
                index++;
            }
            return true;
        }

        if (popupState == PopupState.GROUPING_EDITOR) {
            if (button != 0) return true;
            int px = 20; int py = 20; int boxW = this.f_96543_ - 40; int boxH = this.f_96544_ - 40;
            int col1 = px + (int)(boxW * 0.25); int col2 = px + (int)(boxW * 0.65);

            // 返回路由列表
            String backText = Component.m_237115_("gui.pattern_archive.receptacle.grouping.btn.back_list").getString();
            // Returns to the route list; both states are fullscreen, so the panel size stays the
            // same.
            if (mouseY >= py + 8 && mouseY < py + 20 && mouseX >= px + 15 && mouseX < px + 15 + this.f_96547_.m_92895_(backText)) {
                this.popupState = PopupState.GROUPING_ROUTE_SELECT; playClickSound(); return true;
            }

            String closeText = Component.m_237115_("gui.pattern_archive.receptacle.grouping.btn.close_x").getString();
            if (mouseY >= py + 8 && mouseY < py + 20 && mouseX >= px + boxW - this.f_96547_.m_92895_(closeText) - 15 && mouseX < px + boxW - 15) { playClickSound(); handleGroupingClose(); return true; }

            // The group operations need the hub block entity on the client; without it clicks are
            // consumed and do nothing.
            BlockEntity be = this.f_96541_.f_91073_.m_7702_(this.f_97732_.pos); if (!(be instanceof PatternRoutingHubBlockEntity hub)) return true;
            // While renaming, a click inside the box goes to it; a click anywhere else first saves
            // the rename and is then handled normally.
            if (renamingGroupName != null) { if (mouseX >= renameGroupEditBox.m_252754_() && mouseX < renameGroupEditBox.m_252754_() + renameGroupEditBox.m_5711_() && mouseY >= renameGroupEditBox.m_252907_() && mouseY < renameGroupEditBox.m_252907_() + renameGroupEditBox.m_93694_()) { renameGroupEditBox.m_6375_(mouseX, mouseY, button); return true; } commitRename(); }

            Map<String, Set<String>> groupMap = currentRouteGroups != null ? currentRouteGroups : Collections.emptyMap();

            // Group list column. Rows are 16 tall from 55 below the box top, so a click 40 pixels
            // below that start, with scroll 0, hits index 2.
            if (mouseX >= px + 5 && mouseX < col1 - 5 && mouseY >= py + 50) {
                int clickedVisRow = (int)(mouseY - (py + 55)) / 16; int maxGroupRows = (boxH - 60) / 16; int actualIndex = groupingGroupListScroll + clickedVisRow; List<String> groupNames = new ArrayList<>(groupMap.keySet());

                if (clickedVisRow >= 0 && clickedVisRow < maxGroupRows && actualIndex < groupNames.size()) {
                    String clickedGroup = groupNames.get(actualIndex);
                    int btnRenX = col1 - 38; int btnDelX = col1 - 20;
                    // Delete is sent as operation 2. If the deleted group was selected, the
                    // selection and grids are cleared now.
                    if (mouseX >= btnDelX && mouseX < btnDelX + 15) {
                        ModNetwork.CHANNEL.sendToServer(new C2SManageGroupingPacket(hub.m_58899_(), (byte) 2, selectedRouteKey, clickedGroup, "", ""));
                        if (selectedGroupName.equals(clickedGroup)) { selectedGroupName = ""; refreshGroupingRenderCaches(); }
                        playClickSound(); requestRoutePatternsUpdate(); return true;
                    }
                    // The rename button starts an inline rename with the current name filled in
                    // and focused.
                    if (mouseX >= btnRenX && mouseX < btnRenX + 15) { renamingGroupName = clickedGroup; renameGroupEditBox.m_94144_(clickedGroup); renameGroupEditBox.m_93692_(true); this.m_7522_(renameGroupEditBox); playClickSound(); return true; }
                    // A click left of the buttons selects the group; a click between the two
                    // buttons does nothing.
                    if (mouseX < btnRenX) { selectedGroupName = clickedGroup; refreshGroupingRenderCaches(); playClickSound(); }
                } else if (clickedVisRow == (groupNames.size() - groupingGroupListScroll) && clickedVisRow < maxGroupRows) {
                    // The default name is numbered by the current count, so a route with 3 groups
                    // creates number 4. It is selected before the server confirms it.
                    String newName = Component.m_237110_("gui.pattern_archive.receptacle.grouping.default_name", groupMap.size() + 1).getString();
                    ModNetwork.CHANNEL.sendToServer(new C2SManageGroupingPacket(hub.m_58899_(), (byte) 0, selectedRouteKey, newName, "", ""));
                    selectedGroupName = newName; refreshGroupingRenderCaches(); playClickSound(); requestRoutePatternsUpdate();
                }
                return true;
            }

            // The toggle sends operation 5 with the selected name to make it active, or with an
            // empty name to clear the active group.
            if (!selectedGroupName.isEmpty() && groupMap.containsKey(selectedGroupName)) {
                boolean isActiveGroup = selectedGroupName.equals(currentActiveGroup);
                String activeBtnText = isActiveGroup ? Component.m_237115_("gui.pattern_archive.receptacle.grouping.cancel_v").getString() : Component.m_237115_("gui.pattern_archive.receptacle.grouping.set_v").getString();
                int btnX = col2 - this.f_96547_.m_92895_(activeBtnText) - 10;

                if (mouseX >= btnX && mouseX < btnX + this.f_96547_.m_92895_(activeBtnText) && mouseY >= py + 35 && mouseY < py + 45) {
                    // 取消时传空字符串，设定时传所选分组名
                    String targetGroupToSet = isActiveGroup ? "" : selectedGroupName;
                    ModNetwork.CHANNEL.sendToServer(new C2SManageGroupingPacket(hub.m_58899_(), (byte) 5, selectedRouteKey, targetGroupToSet, "", ""));
                    playClickSound(); requestRoutePatternsUpdate(); return true;
                }
            }

            // Clicks in either grid go to executeGridClick with the column bounds used for
            // drawing.
            if (mouseX >= col1 + 10 && mouseX < col2 - 10) { executeGridClick(mouseX, mouseY, col1, col2, true); return true; }
            if (mouseX >= col2 + 10 && mouseX < px + boxW - 10) { executeGridClick(mouseX, mouseY, col2, px + boxW, false); return true; }
            return true;
        }

        // Other popups take clicks through the superclass, which reaches their widgets.
        if (popupState != PopupState.NONE) return super.m_6375_(mouseX, mouseY, button);

        if (searchBox != null && searchBox.m_6375_(mouseX, mouseY, button)) { this.m_7522_(searchBox); searchBox.m_93692_(true); return true; } else { this.m_7522_(null); if (searchBox != null) searchBox.m_93692_(false); }
        if (button == 0 || button == 1) {
            ItemStack carried = this.f_97732_.m_142621_();
            int gridStartX = this.f_97735_ + 8; int gridStartY = this.f_97736_ + 18;
            // A left click on the grid while carrying something sends an insert request instead of
            // a slot click.
            if (!carried.m_41619_() && button == 0) {
                if (mouseX >= gridStartX && mouseX < gridStartX + 162 && mouseY >= gridStartY && mouseY < gridStartY + 108) { ModNetwork.CHANNEL.sendToServer(new C2SInsertPatternPacket(this.f_97732_.pos)); return true; }
            }
            if (button == 0) {
                for (int i = 0; i < 4; i++) {
                    int tabX = this.f_97735_ + 4 + i * 30; int tabY = currentTab == i ? this.f_97736_ - 28 : this.f_97736_ - 24;
                    // Selecting another tab resets scrolling, stores the tab on the server and
                    // requests its first page.
                    if (mouseX >= tabX && mouseX < tabX + 28 && mouseY >= tabY && mouseY < tabY + (currentTab == i ? 28 : 24)) { if (currentTab != i) { playClickSound(); currentTab = i; scrollRowOffset = 0; syncStateToServer(); requestPageFromServer(); } }
                }
            }
            if (carried.m_41619_() && this.f_96541_.f_91073_ != null) {
                if (mouseX >= gridStartX && mouseX < gridStartX + 162 && mouseY >= gridStartY && mouseY < gridStartY + 108) {
                    // The grid covers 162 by 108 pixels, 18 per cell. Example: 40 pixels right of
                    // the grid start is column 2.
                    int col = ((int)mouseX - gridStartX) / 18; int row = ((int)mouseY - gridStartY) / 18; if (col < 0 || col >= COLUMNS || row < 0 || row >= VISIBLE_ROWS) return super.m_6375_(mouseX, mouseY, button);
                    int visualIndex = row * COLUMNS + col;
                    if (visualIndex < currentPageData.size()) {
                        VirtualPattern vp = currentPageData.get(visualIndex); int realIndex = vp.getPayload().m_128451_("_ServerIndex");
                        // Shift with the right button destroys the pattern.
                        if (button == 1 && m_96638_()) { playClickSound(); ModNetwork.CHANNEL.sendToServer(new C2SDestroyPatternPacket(this.f_97732_.pos, realIndex)); return true; }
                        else if (currentTab == 3 && button == 0) {
                            // On the fix tab a left click starts a fix; holding shift sets
                            // startFixing's last argument.
                            playClickSound(); ItemStack targetOutput = extractOutputForFixing(vp); ClientFixingManager.startFixing(this.f_97732_.pos, realIndex, targetOutput, vp.getPrimaryOutputGeneric(), m_96638_()); return true;
                        } else if (currentTab != 3 && button == 0) { ModNetwork.CHANNEL.sendToServer(new ExtractPatternPacket(this.f_97732_.pos, realIndex, m_96638_())); return true; }
                    }
                }
            }
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    /**
     * Translates a grid click into a cell using the same 18-pixel layout as renderIconGrid. It
     * sends operation 4 for a pattern in the group and 3 for one outside it, together with the
     * pattern's AE key string, and moves the entry between the two local lists at once. Patterns
     * without a key are ignored.
     */
    private void executeGridClick(double mx, double my, int leftX, int rightX, boolean isInGroup) {
        int py = 20; int boxH = this.f_96544_ - 40; int gridCols = (rightX - leftX - 20) / 18; int gridRows = (boxH - 60) / 18;
        if (gridCols <= 0 || gridRows <= 0) return;
        // Example: 30 pixels into the rows and 40 into the columns gives row 1, column 2.
        int r = ((int)my - (py + 55)) / 18; int c = ((int)mx - (leftX + 10)) / 18;
        if (r >= 0 && r < gridRows && c >= 0 && c < gridCols) {
            int indexOffset = r * gridCols + c; int currentScroll = isInGroup ? groupingCurrentPoolScroll : groupingUnassignedPoolScroll; int targetIndex = currentScroll * gridCols + indexOffset;
            List<VirtualPattern> checkList = isInGroup ? cachedInGroupList : cachedOutGroupList;
            if (targetIndex >= 0 && targetIndex < checkList.size()) {
                String aeKeyStr = checkList.get(targetIndex).getAEKeyString();
                if (!aeKeyStr.isEmpty()) {
                    ModNetwork.CHANNEL.sendToServer(new C2SManageGroupingPacket(this.f_97732_.pos, (byte) (isInGroup ? 4 : 3), selectedRouteKey, selectedGroupName, "", aeKeyStr));
                    // The local move makes the click visible at once; the requested route data
                    // then rebuilds both lists.
                    if (isInGroup) { cachedOutGroupList.add(cachedInGroupList.remove(targetIndex)); } else { cachedInGroupList.add(cachedOutGroupList.remove(targetIndex)); }
                    playClickSound(); requestRoutePatternsUpdate();
                }
            }
        }
    }

    /**
     * Plays the UI click sound at pitch 1.0.
     */
    private void playClickSound() { SimpleSoundInstance sound = SimpleSoundInstance.m_263171_(SoundEvents.f_12490_, 1.0f); Minecraft.m_91087_().m_91106_().m_120367_(sound); }

    @Override
    public void m_7379_() { saveFilterState(); syncStateToServer(); super.m_7379_(); }
}
