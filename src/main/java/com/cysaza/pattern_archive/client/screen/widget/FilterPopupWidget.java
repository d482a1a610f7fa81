/*
 * Lets the user pick which mods to include by toggling entries in a scrollable list of mod ids
 * with their counts, laid out in two columns and five rows and narrowed by a search box.
 * selectedModIds and aliasMap are the caller's own collections: toggles, Select All and Clear
 * change the set in place and then run onFilterChanged. updateStats supplies the per-mod counts
 * and the filtered and total figures shown at the bottom. The visible list is rebuilt from those
 * counts and the search text on every render, click and scroll. Next is enabled only while the
 * selection is not empty, and it runs onNextStep.
 */
package com.cysaza.pattern_archive.client.screen.widget;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;

/**
 * 模组过滤弹出层组件。
 * 允许用户按 mod 筛选条目，支持搜索和全选/清空。
 */
public class FilterPopupWidget extends AbstractPopupWidget {

    // ==================== 常量 ====================
    private static final int FILTER_LIST_MAX_VISIBLE_ROWS = 5;
    /**
     * Five rows of 12 pixels give a 60-pixel list from py+53 to py+113.
     */
    private static final int FILTER_ITEM_ROW_HEIGHT = 12;
    private static final int FILTER_COLS = 2;

    // ==================== 状态 ====================
    private final Set<String> selectedModIds;
    /**
     * Display names keyed by mod id; ids with no alias are shown as they are.
     */
    private final Map<String, String> aliasMap;
    private final Runnable onFilterChanged;
    private final Runnable onNextStep;

    /**
     * Replaced as a whole by updateStats, and its iteration order sets the list order; until the
     * first update the list is empty and Select All adds nothing.
     */
    private Map<String, Integer> serverModCounts = new LinkedHashMap<>();
    /**
     * Drawn in the count line, where a value of 0 turns the text to the error colour.
     */
    private int serverPanelFilteredCount = 0;
    private int serverPanelTotalCount = 0;
    /**
     * Counted in two-entry rows, not entries; renderInner clamps it when the search shrinks the
     * list.
     */
    private int scrollOffset = 0;

    // ==================== 子组件 ====================
    private final EditBox searchBox;
    private final FlatTextButton btnSelectAll;
    private final FlatTextButton btnClear;
    private FlatTextButton btnNext;
    private final FlatTextButton btnCancel;

    public FilterPopupWidget(int screenWidth, int screenHeight,
                             Set<String> selectedModIds,
                             Map<String, String> aliasMap,
                             Runnable onFilterChanged,
                             Runnable onNextStep,
                             Runnable onClose) {
        super(screenWidth, screenHeight, 180, 160, Component.translatable("gui.pattern_archive.receptacle.filter.title"), onClose);
        // Held by reference, not copied, so every toggle changes the caller's set directly.
        this.selectedModIds = selectedModIds;
        this.aliasMap = aliasMap;
        this.onFilterChanged = onFilterChanged;
        this.onNextStep = onNextStep;

        int px = getX(), py = getY();
        Minecraft mc = Minecraft.getInstance();
        // 搜索框标签（静态翻译键，构造期可安全求值）
        String searchLabel = Component.translatable("gui.pattern_archive.receptacle.filter.search_label").getString();
        int searchLabelW = mc.font.width(searchLabel);
        // 搜索框（标签后的剩余空间）
        searchBox = new EditBox(mc.font, px + 8 + searchLabelW + 2, py + 38, width - 16 - searchLabelW - 58, 11, Component.empty());
        searchBox.setMaxLength(30);

        btnNext = new FlatTextButton(px + width - 120, py + height - 26, 55, 20, Component.translatable("gui.pattern_archive.receptacle.btn.next"), btn -> {
            this.onNextStep.run();
        }, 0xAAAAAA, 0x55FF55);
        // Starts in step with whatever selection the caller passed in.
        btnNext.active = !this.selectedModIds.isEmpty();

        btnSelectAll = new FlatTextButton(px + width - 52, py + 36, 22, 13, Component.translatable("gui.pattern_archive.receptacle.filter.select_all"), btn -> {
            // Adds every mod in the current stats, including ones hidden by the search, and keeps
            // any existing selections.
            this.selectedModIds.addAll(serverModCounts.keySet());
            btnNext.active = !this.selectedModIds.isEmpty();
            this.onFilterChanged.run();
        });

        btnClear = new FlatTextButton(px + width - 28, py + 36, 22, 13, Component.translatable("gui.pattern_archive.receptacle.filter.clear"), btn -> {
            this.selectedModIds.clear();
            btnNext.active = false;
            this.onFilterChanged.run();
        });

        btnCancel = new FlatTextButton(px + width - 60, py + height - 26, 50, 20, Component.translatable("gui.pattern_archive.btn.cancel"), btn -> {
            this.onClose.run();
        });
    }

    /**
     * 更新过滤面板统计数据。
     */
    public void updateStats(Map<String, Integer> modCounts, int filtered, int total) {
        // Takes the map as given; renderInner and the click handler read it again on their next
        // call.
        this.serverModCounts = modCounts;
        this.serverPanelFilteredCount = filtered;
        this.serverPanelTotalCount = total;
    }

    // ==================== 辅助 ====================

    /** 返回按搜索词过滤后的模组条目列表 */
    private List<Map.Entry<String, Integer>> getFilteredEntries() {
        List<Map.Entry<String, Integer>> result = new ArrayList<>();
        // Lower-casing with the root locale keeps the case-insensitive match independent of the
        // default locale.
        String query = searchBox.getValue().trim().toLowerCase(java.util.Locale.ROOT);
        for (Map.Entry<String, Integer> entry : serverModCounts.entrySet()) {
            // An empty query keeps every entry; otherwise the match is a substring of the mod id
            // only, so aliases are not searched.
            if (!query.isEmpty() && !entry.getKey().toLowerCase(java.util.Locale.ROOT).contains(query)) continue;
            result.add(entry);
        }
        return result;
    }

    // ==================== 渲染 ====================

    @Override
    protected void renderInner(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        int px = getX(), py = getY();
        Minecraft mc = Minecraft.getInstance();

        g.drawString(mc.font, Component.translatable("gui.pattern_archive.receptacle.filter.modid"), px + 8, py + 26, 0xFFFFFF, false);
        String searchLabel = Component.translatable("gui.pattern_archive.receptacle.filter.search_label").getString();
        g.drawString(mc.font, searchLabel, px + 8, py + 39, UITheme.TEXT_SUB, false);
        searchBox.render(g, mouseX, mouseY, partialTick);
        btnSelectAll.render(g, mouseX, mouseY, partialTick);
        btnClear.render(g, mouseX, mouseY, partialTick);

        // 模组列表（两列紧凑布局）
        int listX = px + 8, listY = py + 53;
        int listW = width - 16;
        List<Map.Entry<String, Integer>> modEntries = getFilteredEntries();
        // Rows are rounded up; for example, 7 entries need 4 rows.
        int modTotalRows = (int) Math.ceil(modEntries.size() / (double) FILTER_COLS);
        // Clamps a stale offset after the list shrinks: with offset 3 and 12 entries (6 rows), the
        // maximum is 1, so the offset becomes 1.
        scrollOffset = Math.min(scrollOffset, Math.max(0, modTotalRows - FILTER_LIST_MAX_VISIBLE_ROWS));
        int colW = listW / FILTER_COLS;

        for (int row = 0; row < FILTER_LIST_MAX_VISIBLE_ROWS; row++) {
            for (int col = 0; col < FILTER_COLS; col++) {
                // Row-major order: row r and column c map to (r + offset) * 2 + c; once an index
                // passes the end, every later cell breaks out as well.
                int entryIndex = (row + scrollOffset) * FILTER_COLS + col;
                if (entryIndex >= modEntries.size()) break;
                Map.Entry<String, Integer> entry = modEntries.get(entryIndex);
                String label = (selectedModIds.contains(entry.getKey()) ? "☑ " : "☐ ") + aliasMap.getOrDefault(entry.getKey(), entry.getKey()) + " x" + entry.getValue();
                int itemX = listX + col * colW, itemY = listY + row * FILTER_ITEM_ROW_HEIGHT;
                // Labels longer than the column width minus 6 are cut and given "...", so they
                // cannot run into the next column.
                if (mc.font.width(label) > colW - 6) label = mc.font.plainSubstrByWidth(label, colW - 6 - mc.font.width("...")) + "...";
                // The hover highlight is computed from the raw mouse position, one column cell at
                // a time.
                if (mouseX >= itemX && mouseX < itemX + colW && mouseY >= itemY && mouseY < itemY + FILTER_ITEM_ROW_HEIGHT) {
                    g.fill(itemX, itemY, itemX + colW, itemY + FILTER_ITEM_ROW_HEIGHT, 0x33FFFFFF);
                }
                g.drawString(mc.font, label, itemX + 2, itemY + 2, selectedModIds.contains(entry.getKey()) ? 0xFFFFFF : 0x888888, false);
            }
        }

        if (modTotalRows > FILTER_LIST_MAX_VISIBLE_ROWS) {
            int scrollBarX = px + width - 11;
            int listH = FILTER_LIST_MAX_VISIBLE_ROWS * FILTER_ITEM_ROW_HEIGHT;
            g.fill(scrollBarX, listY, scrollBarX + 3, listY + listH, 0xFF333333);
            // Example: 9 rows give thumbH = 60*5/9 = 33, and the offset can go up to 4.
            int thumbH = Math.max(6, listH * FILTER_LIST_MAX_VISIBLE_ROWS / modTotalRows);
            int thumbY = listY + (listH - thumbH) * scrollOffset / Math.max(1, modTotalRows - FILTER_LIST_MAX_VISIBLE_ROWS);
            g.fill(scrollBarX, thumbY, scrollBarX + 3, thumbY + thumbH, 0xFF888888);
        }

        g.fill(px + 6, py + height - 42, px + width - 6, py + height - 41, UITheme.BORDER_NORMAL);
        // Green when at least one item passes the filter, red when none does.
        g.drawCenteredString(mc.font, Component.translatable("gui.pattern_archive.receptacle.filter.count", serverPanelFilteredCount, serverPanelTotalCount), px + width / 2, py + height - 36, serverPanelFilteredCount > 0 ? UITheme.TEXT_SUCCESS : UITheme.TEXT_ERROR);

        btnNext.render(g, mouseX, mouseY, partialTick);
        btnCancel.render(g, mouseX, mouseY, partialTick);
    }

    // ==================== 交互 ====================

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (button != 0) return true;

        // The search box is checked first, and any click that misses it removes its focus before
        // buttons or the list are tested.
        if (searchBox.mouseClicked(mouseX, mouseY, button)) { searchBox.setFocused(true); return true; }
        else searchBox.setFocused(false);

        if (btnSelectAll.mouseClicked(mouseX, mouseY, button)) return true;
        if (btnClear.mouseClicked(mouseX, mouseY, button)) return true;
        if (btnNext.mouseClicked(mouseX, mouseY, button)) return true;
        if (btnCancel.mouseClicked(mouseX, mouseY, button)) return true;

        int px = getX(), py = getY();
        int listX = px + 8, listY = py + 53;
        int listW = width - 16; int colW = listW / FILTER_COLS;
        int visibleH = FILTER_LIST_MAX_VISIBLE_ROWS * FILTER_ITEM_ROW_HEIGHT;

        if (mouseX >= listX && mouseX < listX + listW && mouseY >= listY && mouseY < listY + visibleH) {
            // Inverts the render layout: with colW 82 and offset 0, a click 20 pixels below listY
            // and 90 pixels right of listX gives row 1 and column 1, so index 3.
            int entryIndex = ((int) (mouseY - listY) / FILTER_ITEM_ROW_HEIGHT + scrollOffset) * FILTER_COLS + (int) (mouseX - listX) / colW;
            List<Map.Entry<String, Integer>> modEntries = getFilteredEntries();
            // Clicks on empty cells past the last entry change nothing but are still consumed.
            if (entryIndex >= 0 && entryIndex < modEntries.size()) {
                String key = modEntries.get(entryIndex).getKey();
                if (selectedModIds.contains(key)) selectedModIds.remove(key);
                else selectedModIds.add(key);
                Minecraft.getInstance().getSoundManager().play(net.minecraft.client.resources.sounds.SimpleSoundInstance.forUI(net.minecraft.sounds.SoundEvents.UI_BUTTON_CLICK, 1.0f));
                btnNext.active = !selectedModIds.isEmpty();
                onFilterChanged.run();
            }
            return true;
        }
        // Every click returns true, including ones outside the panel.
        return true; // consume click
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        int modTotalRows = (int) Math.ceil(getFilteredEntries().size() / (double) FILTER_COLS);
        int maxOffset = Math.max(0, modTotalRows - FILTER_LIST_MAX_VISIBLE_ROWS);
        // One row per scroll event, and scrolling up lowers the offset; the limit is recomputed
        // from the current search results.
        if (maxOffset > 0) scrollOffset = Math.max(0, Math.min(scrollOffset - (int) Math.signum(scrollY), maxOffset));
        return true;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (keyCode == 256) { // ESC
            onClose.run();
            return true;
        }
        // 搜索框获得焦点时，按键只交给搜索框处理
        if (searchBox != null && searchBox.isFocused()) {
            if (Minecraft.getInstance().options.keyInventory.matches(keyCode, scanCode)) return true;
            // The search box's result is returned directly, so keys it does not handle do not
            // reach the superclass while it has focus.
            return searchBox.keyPressed(keyCode, scanCode, modifiers);
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        // 搜索框获得焦点时，字符只交给搜索框处理
        if (searchBox.isFocused()) return searchBox.charTyped(codePoint, modifiers);
        return super.charTyped(codePoint, modifiers);
    }
}
