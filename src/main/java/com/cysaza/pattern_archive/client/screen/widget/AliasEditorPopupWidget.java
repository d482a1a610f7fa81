/*
 * Lets the user set one alias per mod id in a list that shows seven rows at a time and scrolls
 * through the rest. One EditBox per mod id is built in the constructor and kept for the life of
 * the popup; renderInner moves each visible box to its row's y on every frame according to
 * scrollOffset. Clicks, scrolling, key presses and typed characters go to the visible boxes and
 * the two buttons, and focusedBox decides which box receives keyboard input. Confirm sends the
 * collected aliases for this block position to the server and then runs onClose.
 */
package com.cysaza.pattern_archive.client.screen.widget;

import com.cysaza.pattern_archive.network.payload.SetModAliasesPayload;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * 模组别名编辑器弹窗组件。
 * 以内联弹窗形式展示传入的 mod ID 列表，允许为每个 mod 设置别名。
 * 保存后通过网络包 {@link SetModAliasesPayload} 发送至服务端。
 */
public class AliasEditorPopupWidget extends AbstractPopupWidget {

    private final BlockPos pos;
    private final List<String> modIds;
    /**
     * LinkedHashMap keeps the list order, so the saved map follows it too; a mod id listed twice
     * maps to a single box, which is shown on both rows.
     */
    private final Map<String, EditBox> editBoxes = new LinkedHashMap<>();
    /**
     * Index of the first visible row, kept between 0 and size minus 7 by mouseScrolled.
     */
    private int scrollOffset = 0;
    /**
     * Box that receives keys and characters; set to null when a left click hits none of the
     * visible boxes.
     */
    private EditBox focusedBox = null;
    private final FlatTextButton btnSave;
    private final FlatTextButton btnCancel;

    public AliasEditorPopupWidget(int screenWidth, int screenHeight,
                                   BlockPos pos,
                                   List<String> modIds,
                                   Map<String, String> currentAliases,
                                   Runnable onClose) {
        super(screenWidth, screenHeight, 200, 240, Component.translatable("gui.pattern_archive.receptacle.alias.title"), onClose);
        this.pos = pos;
        // The list is copied, so later changes to the caller's list do not shift the rows.
        this.modIds = new ArrayList<>(modIds);

        int px = getX(), py = getY();
        int colSplit = px + 100;

        for (String modId : this.modIds) {
            EditBox box = new EditBox(Minecraft.getInstance().font,
                    colSplit + 4, 0, 88, 16, Component.empty());
            box.setMaxLength(32);
            // Mods that have no alias yet start with an empty box.
            box.setValue(currentAliases.getOrDefault(modId, ""));
            editBoxes.put(modId, box);
        }

        btnSave = new FlatTextButton(px + 80, py + 218, 55, 20,
                Component.translatable("gui.pattern_archive.btn.confirm"), btn -> {
            Map<String, String> result = new LinkedHashMap<>();
            for (Map.Entry<String, EditBox> entry : editBoxes.entrySet()) {
                // Values are trimmed, and blank ones are left out, so a box that is cleared or
                // holds only spaces sends no alias for that mod.
                String alias = entry.getValue().getValue().trim();
                if (!alias.isEmpty()) {
                    result.put(entry.getKey(), alias);
                }
            }
            PacketDistributor.sendToServer(
                    new SetModAliasesPayload(this.pos, result));
            this.onClose.run();
        },
                0xAAAAAA, 0x55FF55);
        btnCancel = new FlatTextButton(px + 140, py + 218, 50, 20,
                Component.translatable("gui.pattern_archive.btn.cancel"), btn -> this.onClose.run());
    }

    @Override
    protected void renderInner(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        int px = getX(), py = getY();
        Minecraft mc = Minecraft.getInstance();

        int headerY = py + 20;
        g.drawString(mc.font, Component.translatable("gui.pattern_archive.receptacle.alias.col_modid"), px + 8, headerY, UITheme.TEXT_SUB, false);
        g.drawString(mc.font, Component.translatable("gui.pattern_archive.receptacle.alias.col_alias"), px + 106, headerY, UITheme.TEXT_SUB, false);

        g.fill(px + 6, py + 28, px + width - 6, py + 29, UITheme.BORDER_NORMAL);

        int listY = py + 30;
        int visibleRows = 7;
        int rowH = 22;

        int colSplit = px + 100;

        // Example: with 10 mods and scrollOffset 3, the loop shows indices 3 to 9 and stops when
        // it reaches index 10.
        for (int i = 0; i < visibleRows; i++) {
            int actualIndex = scrollOffset + i;
            if (actualIndex >= modIds.size()) break;
            String modId = modIds.get(actualIndex);
            EditBox box = editBoxes.get(modId);
            int rowY = listY + i * rowH;
            // Stripes depend on the screen row, not the list index, so the stripe pattern stays in
            // place while the list scrolls.
            if (i % 2 == 0) {
                g.fill(px + 2, rowY, px + width - 2, rowY + rowH, 0x22FFFFFF);
            }

            String displayModId = modId;
            // Limit is half the panel width minus 14, which is 86 pixels; longer ids are cut short
            // enough to leave room for the appended "...".
            if (mc.font.width(displayModId) > width / 2 - 14) {
                displayModId = mc.font.plainSubstrByWidth(displayModId, width / 2 - 14 - mc.font.width("...")) + "...";
            }
            g.drawString(mc.font, displayModId, px + 8, rowY + 4, 0xFFFFFF, false);

            g.fill(colSplit + 2, rowY + 1, px + width - 8, rowY + 21, 0xFF1E1E1E);

            // Only boxes on visible rows are moved; hidden boxes keep their old y but are neither
            // drawn nor hit-tested in mouseClicked.
            box.setY(rowY + 3);
            box.render(g, mouseX, mouseY, partialTick);
        }

        if (modIds.size() > visibleRows) {
            int scrollBarX = px + width - 5;
            int listH = visibleRows * rowH;
            int totalRows = modIds.size();
            g.fill(scrollBarX, listY, scrollBarX + 3, listY + listH, 0xFF333333);
            // Example: 14 mods give listH 154 and thumbH 154*7/14 = 77; at the maximum offset of
            // 7, thumbY = listY + 77*7/7 = listY + 77, touching the track's bottom.
            int thumbH = Math.max(6, listH * visibleRows / totalRows);
            int thumbY = listY + (listH - thumbH) * scrollOffset / Math.max(1, totalRows - visibleRows);
            g.fill(scrollBarX, thumbY, scrollBarX + 3, thumbY + thumbH, 0xFF888888);
        }

        g.fill(px + 6, py + height - 42, px + width - 6, py + height - 41, UITheme.BORDER_NORMAL);
        g.drawCenteredString(mc.font, Component.translatable("gui.pattern_archive.receptacle.alias.hint"), px + width / 2, py + height - 36, 0x888888);

        btnSave.render(g, mouseX, mouseY, partialTick);
        btnCancel.render(g, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Right and middle clicks are consumed without any effect.
        if (button != 0) return true;

        if (btnSave.mouseClicked(mouseX, mouseY, button)) return true;
        if (btnCancel.mouseClicked(mouseX, mouseY, button)) return true;

        boolean anyFocused = false;
        // The 7 must match visibleRows in renderInner, otherwise clicks would be tested against
        // boxes that are not drawn.
        for (int i = 0; i < 7; i++) {
            int actualIndex = scrollOffset + i;
            if (actualIndex >= modIds.size()) break;
            EditBox box = editBoxes.get(modIds.get(actualIndex));
            if (box.mouseClicked(mouseX, mouseY, button)) {
                if (focusedBox != null && focusedBox != box) {
                    focusedBox.setFocused(false);
                }
                focusedBox = box;
                box.setFocused(true);
                anyFocused = true;
            } else {
                // Every visible box that was not hit loses focus.
                box.setFocused(false);
            }
        }
        // A click that misses every visible box also unfocuses the hidden ones and clears
        // focusedBox, leaving keys to the superclass.
        if (!anyFocused) {
            focusedBox = null;
            for (EditBox box : editBoxes.values()) {
                box.setFocused(false);
            }
        }
        return true;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        int maxScroll = Math.max(0, modIds.size() - 7);
        if (maxScroll > 0) {
            // Moves exactly one row per scroll event whatever its size; a positive scrollY scrolls
            // up by lowering the offset, clamped to 0..maxScroll.
            scrollOffset = Math.max(0, Math.min(scrollOffset - (int) Math.signum(scrollY), maxScroll));
        }
        return true;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // 256 is the GLFW key code for Escape; it closes the popup even while a box is being
        // edited.
        if (keyCode == 256) { // ESC
            onClose.run();
            return true;
        }
        if (focusedBox != null && focusedBox.isFocused()) {
            // The inventory key is consumed here before reaching the box's keyPressed or the
            // superclass; its character still arrives through charTyped.
            if (Minecraft.getInstance().options.keyInventory.matches(keyCode, scanCode)) return true;
            if (focusedBox.keyPressed(keyCode, scanCode, modifiers)) return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        if (focusedBox != null && focusedBox.isFocused()) {
            if (focusedBox.charTyped(codePoint, modifiers)) return true;
        }
        return super.charTyped(codePoint, modifiers);
    }
}
