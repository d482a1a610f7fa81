/*
 * Shows a popup where the user picks mod ids from a per-id count table that the owner pushes in
 * with updateStats, and it edits the owner's selectedModIds set directly. Every render, click and
 * scroll rebuilds the visible list by filtering that table on the search box text. All three
 * therefore share one ordering and the same row and column index math. Row clicks, select-all and
 * clear each reset whether next is active and then run onFilterChanged. The next and cancel
 * buttons hand control back through onNextStep and onClose.
 */
package com.cysaza.pattern_archive.gui.widget;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;

public class FilterPopupWidget extends AbstractPopupWidget {
	private static final int FILTER_LIST_MAX_VISIBLE_ROWS = 5;
	private static final int FILTER_ITEM_ROW_HEIGHT = 12;
	private static final int FILTER_COLS = 2;

	/**
	 * Held by reference and changed in place, so the owner's set reflects each toggle without
	 * anything being returned.
	 */
	private final Set<String> selectedModIds;
	private final Map<String, String> aliasMap;
	private final Runnable onFilterChanged;
	private final Runnable onNextStep;

	/**
	 * Iteration order of this map decides the grid order. updateStats replaces it rather than
	 * merging into it, and it starts empty, so select-all adds nothing until stats arrive.
	 */
	private Map<String, Integer> serverModCounts = new LinkedHashMap<>();
	private int serverPanelFilteredCount = 0;
	private int serverPanelTotalCount = 0;
	/**
	 * Counts rows, not entries. It is clamped on every render and scroll, so a shorter filter
	 * result cannot leave it past the end.
	 */
	private int scrollOffset = 0;

	private final EditBox searchBox;
	private FlatTextButton btnSelectAll;
	private FlatTextButton btnClear;
	private FlatTextButton btnNext;
	private FlatTextButton btnCancel;

	public FilterPopupWidget(int screenWidth, int screenHeight,
							 Set<String> selectedModIds,
							 Map<String, String> aliasMap,
							 Runnable onFilterChanged,
							 Runnable onNextStep,
							 Runnable onClose) {
		super(screenWidth, screenHeight, 180, 160,
				Component.m_237115_("gui.pattern_archive.receptacle.filter.title"), onClose);
		this.selectedModIds = selectedModIds;
		this.aliasMap = aliasMap;
		this.onFilterChanged = onFilterChanged;
		this.onNextStep = onNextStep;

		int px = this.m_252754_();
		int py = this.m_252907_();
		Minecraft mc = Minecraft.m_91087_();
		String searchLabel = Component.m_237115_("gui.pattern_archive.receptacle.filter.search_label").getString();
		int searchLabelW = mc.f_91062_.m_92895_(searchLabel);
		// The box starts just after the measured label and ends 64 px from the right edge, which
		// keeps it clear of select-all at width-52 and clear at width-28.
		this.searchBox = new EditBox(mc.f_91062_, px + 8 + searchLabelW + 2, py + 38, this.f_93618_ - 16 - searchLabelW - 58, 11,
				Component.m_237113_(""));

		this.btnNext = new FlatTextButton(px + this.f_93618_ - 120, py + this.f_93619_ - 26, 55, 20,
				Component.m_237115_("gui.pattern_archive.receptacle.btn.next"),
				btn -> this.onNextStep.run(),
				0xAAAAAA, 0x55FF55);
		// Next starts active only when the owner passes in a non-empty selection.
		this.btnNext.f_93623_ = !this.selectedModIds.isEmpty();

		this.btnSelectAll = new FlatTextButton(px + this.f_93618_ - 52, py + 36, 22, 13,
				Component.m_237115_("gui.pattern_archive.receptacle.filter.select_all"),
				btn -> {
					// Adds every id in the current stats, including ids hidden by the search text.
					this.selectedModIds.addAll(serverModCounts.keySet());
					this.btnNext.f_93623_ = !this.selectedModIds.isEmpty();
					this.onFilterChanged.run();
				});
		this.btnClear = new FlatTextButton(px + this.f_93618_ - 28, py + 36, 22, 13,
				Component.m_237115_("gui.pattern_archive.receptacle.filter.clear"),
				btn -> {
					this.selectedModIds.clear();
					this.btnNext.f_93623_ = false;
					this.onFilterChanged.run();
				});

		this.btnCancel = new FlatTextButton(px + this.f_93618_ - 60, py + this.f_93619_ - 26, 50, 20,
				Component.m_237115_("gui.pattern_archive.btn.cancel"),
				btn -> this.onClose.run());
	}

	/**
	 * modCounts becomes the source of the list, while filtered and total only feed the footer
	 * line.
	 */
	public void updateStats(Map<String, Integer> modCounts, int filtered, int total) {
		this.serverModCounts = modCounts;
		this.serverPanelFilteredCount = filtered;
		this.serverPanelTotalCount = total;
	}

	/**
	 * Matches the lowercased query as a substring of the raw mod id, not of the alias shown in the
	 * label. A blank or whitespace-only query keeps every entry in map order.
	 */
	private List<Map.Entry<String, Integer>> getFilteredEntries() {
		List<Map.Entry<String, Integer>> result = new ArrayList<>();
		String query = this.searchBox.m_94155_().trim().toLowerCase(Locale.ROOT);
		for (Map.Entry<String, Integer> entry : serverModCounts.entrySet()) {
			if (!query.isEmpty()) {
				if (!entry.getKey().toLowerCase(Locale.ROOT).contains(query)) {
					continue;
				}
			}
			result.add(entry);
		}
		return result;
	}

	@Override
	protected void renderInner(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
		int px = this.m_252754_();
		int py = this.m_252907_();
		Minecraft mc = Minecraft.m_91087_();

		g.m_280614_(mc.f_91062_, Component.m_237115_("gui.pattern_archive.receptacle.filter.modid"), px + 8, py + 26, 0xFFFFFF, false);

		String searchLabel = Component.m_237115_("gui.pattern_archive.receptacle.filter.search_label").getString();
		g.m_280056_(mc.f_91062_, searchLabel, px + 8, py + 39, 0xAAAAAA, false);
		this.searchBox.m_88315_(g, mouseX, mouseY, partialTick);
		this.btnSelectAll.m_88315_(g, mouseX, mouseY, partialTick);
		this.btnClear.m_88315_(g, mouseX, mouseY, partialTick);

		int listX = px + 8;
		int listY = py + 53;
		int listW = this.f_93618_ - 16;
		List<Map.Entry<String, Integer>> modEntries = getFilteredEntries();
		// Rows are entries divided by two, rounded up. For example, 11 entries give 6 rows, so
		// with 5 visible rows the offset is clamped to at most 1.
		int modTotalRows = (int) Math.ceil((double) modEntries.size() / FILTER_COLS);
		this.scrollOffset = Math.min(scrollOffset, Math.max(0, modTotalRows - FILTER_LIST_MAX_VISIBLE_ROWS));

		int colW = listW / FILTER_COLS;
		for (int row = 0; row < FILTER_LIST_MAX_VISIBLE_ROWS; row++) {
			for (int col = 0; col < FILTER_COLS; col++) {
				// Entries fill row by row, left column first; with offset 1 the top-left cell
				// shows entry 2.
				int entryIndex = (row + scrollOffset) * FILTER_COLS + col;
				// This break only ends the current row. Every later row also starts past the end
				// and breaks at once.
				if (entryIndex >= modEntries.size()) break;
				Map.Entry<String, Integer> entry = modEntries.get(entryIndex);
				// For example, an id with count 3 and no alias reads as a box glyph, then the id,
				// then " x3".
				String label = (selectedModIds.contains(entry.getKey()) ? "☑ " : "☐ ") + aliasMap.getOrDefault(entry.getKey(), entry.getKey()) + " x" + entry.getValue();
				int itemX = listX + col * colW;
				int itemY = listY + row * FILTER_ITEM_ROW_HEIGHT;
				// A label wider than the column minus 6 px is cut so that the cut text plus "..."
				// fits within that width.
				if (mc.f_91062_.m_92895_(label) > colW - 6) {
					label = mc.f_91062_.m_92834_(label, colW - 6 - mc.f_91062_.m_92895_("...")) + "...";
				}
				// The highlight covers the whole cell, the same area the click handler maps to
				// this entry.
				if (mouseX >= itemX && mouseX < itemX + colW && mouseY >= itemY && mouseY < itemY + FILTER_ITEM_ROW_HEIGHT) {
					g.m_280509_(itemX, itemY, itemX + colW, itemY + FILTER_ITEM_ROW_HEIGHT, 0x33FFFFFF);
				}
				g.m_280056_(mc.f_91062_, label, itemX + 2, itemY + 2, selectedModIds.contains(entry.getKey()) ? 0xFFFFFF : 0x888888, false);
			}
		}

		if (modTotalRows > FILTER_LIST_MAX_VISIBLE_ROWS) {
			int scrollBarX = px + this.f_93618_ - 11;
			int listH = FILTER_LIST_MAX_VISIBLE_ROWS * FILTER_ITEM_ROW_HEIGHT;
			g.m_280509_(scrollBarX, listY, scrollBarX + 3, listY + listH, 0xFF333333);
			// The thumb is sized by visible rows over total rows, with a 6 px minimum. For
			// example, 10 rows give 60 * 5 / 10 = 30 px.
			int thumbH = Math.max(6, listH * FILTER_LIST_MAX_VISIBLE_ROWS / modTotalRows);
			// The thumb moves over the track length minus its own height, in proportion to the
			// offset. This block only runs with more than five rows, so the divisor is already at
			// least 1.
			int thumbY = listY + (listH - thumbH) * scrollOffset / Math.max(1, modTotalRows - FILTER_LIST_MAX_VISIBLE_ROWS);
			g.m_280509_(scrollBarX, thumbY, scrollBarX + 3, thumbY + thumbH, 0xFF888888);
		}

		g.m_280509_(px + 6, py + this.f_93619_ - 42, px + this.f_93618_ - 6, py + this.f_93619_ - 41, 0xFF505050);
		// Shown green when any patterns pass the filter and red when none do.
		g.m_280653_(mc.f_91062_, Component.m_237110_("gui.pattern_archive.receptacle.filter.count", serverPanelFilteredCount, serverPanelTotalCount),
				px + this.f_93618_ / 2, py + this.f_93619_ - 36, serverPanelFilteredCount > 0 ? 0x55FF55 : 0xFF5555);

		this.btnNext.m_88315_(g, mouseX, mouseY, partialTick);
		this.btnCancel.m_88315_(g, mouseX, mouseY, partialTick);
	}

	@Override
	public boolean m_6375_(double mouseX, double mouseY, int button) {
		// Clicks with other buttons are reported as handled, so they do not reach anything behind
		// the popup.
		if (button != 0) return true;

		// Clicking the box focuses it, and any other left click unfocuses it before the buttons
		// and list are checked.
		if (this.searchBox.m_6375_(mouseX, mouseY, button)) {
			this.searchBox.m_93692_(true);
			return true;
		} else {
			this.searchBox.m_93692_(false);
		}

		if (this.btnSelectAll.m_6375_(mouseX, mouseY, button)) return true;
		if (this.btnClear.m_6375_(mouseX, mouseY, button)) return true;
		if (this.btnNext.m_6375_(mouseX, mouseY, button)) return true;
		if (this.btnCancel.m_6375_(mouseX, mouseY, button)) return true;

		int px = this.m_252754_();
		int py = this.m_252907_();

		int listX = px + 8;
		int listY = py + 53;
		int listW = this.f_93618_ - 16;
		int colW = listW / FILTER_COLS;

		int visibleH = FILTER_LIST_MAX_VISIBLE_ROWS * FILTER_ITEM_ROW_HEIGHT;
		// The hit area spans the full list width and five rows even where no entry is drawn; the
		// index check below ignores clicks on empty cells.
		if (mouseX >= listX && mouseX < listX + listW && mouseY >= listY && mouseY < listY + visibleH) {
			// Map the click position in the two-column grid to an entry index
			int rowInList = (int) (mouseY - listY) / FILTER_ITEM_ROW_HEIGHT;
			int colInList = (int) (mouseX - listX) / colW;
			// Uses the offset from the last render. For example, the second row's right column
			// with offset 1 gives (1 + 1) * 2 + 1 = 5.
			int entryIndex = (rowInList + scrollOffset) * FILTER_COLS + colInList;

			List<Map.Entry<String, Integer>> modEntries = getFilteredEntries();
			if (entryIndex >= 0 && entryIndex < modEntries.size()) {
				String key = modEntries.get(entryIndex).getKey();
				// The sound, the next-button update and the listener only run when an existing
				// entry was hit.
				if (selectedModIds.contains(key)) selectedModIds.remove(key);
				else selectedModIds.add(key);

				Minecraft.m_91087_().m_91106_().m_120367_(SimpleSoundInstance.m_263171_(SoundEvents.f_12490_, 1.0F));
				this.btnNext.f_93623_ = !selectedModIds.isEmpty();
				this.onFilterChanged.run();
			}
			return true;
		}

		// All remaining left clicks are also reported as handled.
		return true;
	}

	/**
	 * Each wheel event moves one row against the sign of delta, so a positive delta moves toward
	 * the top. Nothing moves while the filtered list fits in five rows.
	 */
	public boolean m_6050_(double mouseX, double mouseY, double delta) {
		List<Map.Entry<String, Integer>> modEntries = getFilteredEntries();
		int modTotalRows = (int) Math.ceil((double) modEntries.size() / FILTER_COLS);
		int maxOffset = Math.max(0, modTotalRows - FILTER_LIST_MAX_VISIBLE_ROWS);
		if (maxOffset > 0) {
			scrollOffset = Math.max(0, Math.min(scrollOffset - (int) Math.signum(delta), maxOffset));
		}
		return true;
	}

	@Override
	public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
		// Key code 256 closes the popup even while the search box has focus.
		if (keyCode == 256) {
			this.onClose.run();
			return true;
		}
		// While the box is focused it gets every other key and its result is returned, so the base
		// class never sees those keys.
		if (this.searchBox.m_93696_()) {
			return this.searchBox.m_7933_(keyCode, scanCode, modifiers);
		}
		return super.m_7933_(keyCode, scanCode, modifiers);
	}

	@Override
	public boolean m_5534_(char codePoint, int modifiers) {
		// Characters reach the search box only while it is focused; the next render refilters the
		// list from its new text.
		if (this.searchBox.m_93696_()) {
			return this.searchBox.m_5534_(codePoint, modifiers);
		}
		return super.m_5534_(codePoint, modifiers);
	}
}
