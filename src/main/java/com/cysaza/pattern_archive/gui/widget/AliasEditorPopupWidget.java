/*
 * Popup that lists mod ids in a fixed order with one alias text field each, showing seven rows at
 * a time with a scrollbar. Fields are created once, prefilled from the given aliases, and moved
 * vertically on each render to follow the scroll offset. Save collects trimmed non-empty aliases
 * and sends them with the hub position in one packet to the server, then closes. Cancel and Escape
 * close without sending. Clicks, scrolls, keys and typed characters are all consumed here, and
 * keys and characters go first to the focused field.
 */
package com.cysaza.pattern_archive.gui.widget;

import com.cysaza.pattern_archive.network.ModNetwork;
import com.cysaza.pattern_archive.network.packet.routing_hub.C2SSetModAliasesPacket;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;

/**
 * 弹出窗：逐 Mod 别名编辑器（列：modid | 别名输入框）
 */
public class AliasEditorPopupWidget extends AbstractPopupWidget {

    private final BlockPos pos;
    private final List<String> modIds;
    /**
     * Keyed by mod id in list order; the same insertion order carries into the saved alias map.
     */
    private final Map<String, EditBox> editBoxes = new LinkedHashMap<>();

    private int scrollOffset = 0;
    /**
     * The field that receives keys and characters; null when the last left click hit no visible
     * field.
     */
    private EditBox focusedBox = null;

    private final FlatTextButton btnSave;
    private final FlatTextButton btnCancel;

    public AliasEditorPopupWidget(int screenWidth, int screenHeight,
                                   BlockPos pos,
                                   List<String> modIds,
                                   Map<String, String> currentAliases,
                                   Runnable onClose) {
        super(screenWidth, screenHeight, 200, 240,
                Component.m_237115_("gui.pattern_archive.receptacle.alias.title"), onClose);

        this.pos = pos;
        // A private list copy, so the row order and count stay fixed for the popup's life.
        this.modIds = new ArrayList<>(modIds);

        // 创建输入框（逐 Mod 一个，固定列宽）
        int px = this.m_252754_();
        int py = this.m_252907_();
        int colSplit = px + f_93618_ / 2;

        for (String modId : this.modIds) {
            // Only x is final here; y starts at 0 and is set for each visible row in renderInner.
            // Each field accepts up to 32 characters.
            EditBox box = new EditBox(Minecraft.m_91087_().f_91062_,
                    colSplit + 4, 0, f_93618_ / 2 - 12, 16, Component.m_237113_(""));
            box.m_94199_(32);
            box.m_94144_(currentAliases.getOrDefault(modId, ""));
            editBoxes.put(modId, box);
        }

        // 保存按钮
        this.btnSave = new FlatTextButton(px + 80, py + 218, 55, 20,
                Component.m_237115_("gui.pattern_archive.btn.confirm"),
                btn -> {
                    // Blank entries are dropped, so clearing a field leaves that mod out of the
                    // sent map.
                    Map<String, String> result = new LinkedHashMap<>();
                    for (var entry : editBoxes.entrySet()) {
                        String alias = entry.getValue().m_94155_().trim();
                        if (!alias.isEmpty()) {
                            result.put(entry.getKey(), alias);
                        }
                    }
                    ModNetwork.CHANNEL.sendToServer(new C2SSetModAliasesPacket(this.pos, result));
                    this.onClose.run();
                }, 0xAAAAAA, 0x55FF55);

        // 取消按钮
        this.btnCancel = new FlatTextButton(px + 140, py + 218, 50, 20,
                Component.m_237115_("gui.pattern_archive.btn.cancel"),
                btn -> this.onClose.run());
    }

    @Override
    protected void renderInner(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        int px = this.m_252754_();
        int py = this.m_252907_();
        var mc = Minecraft.m_91087_();

        // 列标题
        graphics.m_280614_(mc.f_91062_, Component.m_237115_("gui.pattern_archive.receptacle.alias.col_modid"),
                px + 8, py + 20, 0xAAAAAA, false);

        int colSplit = px + f_93618_ / 2;
        graphics.m_280614_(mc.f_91062_, Component.m_237115_("gui.pattern_archive.receptacle.alias.col_alias"),
                colSplit + 6, py + 20, 0xAAAAAA, false);

        // 水平分割线（在标题区域下方）
        graphics.m_280509_(px + 6, py + 28, px + f_93618_ - 6, py + 29, 0xFF505050);

        // 可见区域 modid 列表（双列：modid | 编辑框）
        int listY = py + 30;
        int visibleRows = 7;
        int rowH = 22;

        for (int i = 0; i < visibleRows; i++) {
            // Row i shows the mod at scrollOffset + i; the loop stops early when the list runs
            // out.
            int actualIndex = scrollOffset + i;
            if (actualIndex >= modIds.size()) break;

            String modId = modIds.get(actualIndex);
            EditBox box = editBoxes.get(modId);
            int rowY = listY + i * rowH;

            // 交替行背景
            if (i % 2 == 0) {
                graphics.m_280509_(px + 2, rowY, px + f_93618_ - 2, rowY + rowH, 0x22FFFFFF);
            }

            // modid 文本（截取以适应列宽）
            String displayModId = modId;
            // Names wider than 86 pixels (half of 200, minus 14) are cut to 86 minus the width of
            // the ellipsis, and the ellipsis is then appended.
            if (mc.f_91062_.m_92895_(displayModId) > f_93618_ / 2 - 14) {
                displayModId = mc.f_91062_.m_92834_(displayModId, f_93618_ / 2 - 14 - mc.f_91062_.m_92895_("...")) + "...";
            }
            graphics.m_280056_(mc.f_91062_, displayModId, px + 8, rowY + 4, 0xFFFFFF, false);

            // 编辑框背景（填满列宽）
            graphics.m_280509_(colSplit + 2, rowY + 1, px + f_93618_ - 8, rowY + rowH - 1, 0xFF1E1E1E);
            // Only visible fields are moved and drawn; hidden fields keep their last y.
            box.m_253211_(rowY + 3);
            box.m_88315_(graphics, mouseX, mouseY, partialTick);
        }

        // 滚动条
        if (modIds.size() > visibleRows) {
            int scrollBarX = px + f_93618_ - 5;
            int listH = visibleRows * rowH;
            int totalRows = modIds.size();
            graphics.m_280509_(scrollBarX, listY, scrollBarX + 3, listY + listH, 0xFF333333);
            // The thumb height is proportional to the visible rows, with a minimum of 6: with 14
            // mods it is 154 * 7 / 14 = 77, and at offset 7 of a maximum 7 the thumb sits 77 below
            // the top of the list.
            int thumbH = Math.max(6, listH * visibleRows / totalRows);
            int thumbY = listY + (listH - thumbH) * scrollOffset / Math.max(1, totalRows - visibleRows);
            graphics.m_280509_(scrollBarX, thumbY, scrollBarX + 3, thumbY + thumbH, 0xFF888888);
        }

        // 底部分隔与提示
        graphics.m_280509_(px + 6, py + f_93619_ - 42, px + f_93618_ - 6, py + f_93619_ - 41, 0xFF505050);

        graphics.m_280653_(mc.f_91062_,
                Component.m_237115_("gui.pattern_archive.receptacle.alias.hint"),
                px + f_93618_ / 2, py + f_93619_ - 36, 0x888888);

        // 按钮
        btnSave.m_88315_(graphics, mouseX, mouseY, partialTick);
        btnCancel.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Non-left buttons are swallowed without any effect.
        if (button != 0) return true;

        // 检查按钮
        if (btnSave.m_6375_(mouseX, mouseY, button)) return true;
        if (btnCancel.m_6375_(mouseX, mouseY, button)) return true;

        // 检查编辑框并更新焦点
        boolean anyFocused = false;
        // Only the seven visible fields are tested: a hit gives that field focus and clears focus
        // on the previous one, and a miss unfocuses the field.
        for (int i = 0; i < 7; i++) {
            int actualIndex = scrollOffset + i;
            if (actualIndex >= modIds.size()) break;
            EditBox box = editBoxes.get(modIds.get(actualIndex));
            if (box.m_6375_(mouseX, mouseY, button)) {
                if (focusedBox != null && focusedBox != box) focusedBox.m_93692_(false);
                focusedBox = box;
                box.m_93692_(true);
                anyFocused = true;
            } else {
                box.m_93692_(false);
            }
        }

        // A click on no field clears focus on every field, hidden ones included.
        if (!anyFocused) {
            focusedBox = null;
            for (EditBox box : editBoxes.values()) box.m_93692_(false);
        }

        // Returning true keeps clicks from reaching widgets underneath.
        return true;
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        int maxScroll = Math.max(0, modIds.size() - 7);
        if (maxScroll > 0) {
            // One row moves per wheel event, whatever the size of delta. A positive delta scrolls
            // up, and the offset stays between 0 and size minus 7.
            scrollOffset = Math.max(0, Math.min(scrollOffset - (int) Math.signum(delta), maxScroll));
        }
        return true;
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (keyCode == 256) { // ESC
            this.onClose.run();
            return true;
        }
        // 如果编辑框有焦点，优先让编辑框处理
        if (focusedBox != null && focusedBox.m_93696_()) {
            if (focusedBox.m_7933_(keyCode, scanCode, modifiers)) return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean m_5534_(char codePoint, int modifiers) {
        if (focusedBox != null && focusedBox.m_93696_()) {
            if (focusedBox.m_5534_(codePoint, modifiers)) return true;
        }
        return super.m_5534_(codePoint, modifiers);
    }
}
