/*
 * A 180 by 200 popup shows the owner's name, a scrollable list of whitelisted player names with a
 * remove button on each row, and an input box for adding a name to the block at a given position.
 * The list is only read here: adds and removals are sent to the server as ManageWhitelistPayload,
 * with action code 1 for an add and 2 for a removal. The shown rows therefore change only if the
 * list passed in is changed elsewhere. Row geometry is repeated in renderInner, mouseClicked and
 * mouseScrolled and must be kept in step: the first row is at y + 38, rows are 16 pixels tall,
 * seven are visible, and each has a 30-pixel remove button 40 pixels from the right edge.
 */
package com.cysaza.pattern_archive.client.screen.widget;

import com.cysaza.pattern_archive.network.payload.ManageWhitelistPayload;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.neoforged.neoforge.network.PacketDistributor;

public class WhitelistPopupWidget extends AbstractPopupWidget {
    private final BlockPos pos;
    private final String currentOwnerName;
    private final List<String> whitelistData;

    /**
     * Index of the first visible name. mouseScrolled keeps it between 0 and the list size minus 7.
     */
    private int scrollOffset = 0;
    private EditBox addPlayerBox;
    private FlatTextButton btnAddPlayer;
    private FlatTextButton btnClose;

    public WhitelistPopupWidget(int screenWidth, int screenHeight, BlockPos pos, String owner, List<String> list, Runnable onClose) {
        super(screenWidth, screenHeight, 180, 200, Component.translatable("gui.pattern_archive.receptacle.whitelist.title"), onClose);
        this.pos = pos;
        this.currentOwnerName = owner;
        this.whitelistData = list;
        initControls();
    }

    private void initControls() {
        int px = getX();
        int py = getY();

        this.addPlayerBox = new EditBox(Minecraft.getInstance().font, px + 8, py + 160, 110, 14, Component.empty());
        // Capped at 16 characters, the longest Minecraft player name.
        this.addPlayerBox.setMaxLength(16);

        this.btnAddPlayer = new FlatTextButton(px + 122, py + 158, 50, 18, Component.translatable("gui.pattern_archive.btn.add"), b -> {
            // Surrounding whitespace is trimmed, and blank input sends nothing. The box is cleared
            // only after a send.
            String name = this.addPlayerBox.getValue().trim();
            if (!name.isEmpty()) {
                PacketDistributor.sendToServer(new ManageWhitelistPayload(pos, (byte) 1, name));
                this.addPlayerBox.setValue("");
            }
        });

        this.btnClose = new FlatTextButton(px + 65, py + 180, 50, 16, Component.translatable("gui.pattern_archive.btn.close"), b -> onClose.run());
    }

    @Override
    protected void renderInner(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        int px = getX();
        int py = getY();
        var mc = Minecraft.getInstance();

        // Render Owner
        Component ownerLabel = Component.translatable("gui.pattern_archive.receptacle.whitelist.owner_label").append(Component.literal(currentOwnerName).withStyle(ChatFormatting.GOLD));
        graphics.drawString(mc.font, ownerLabel, px + 8, py + 22, UITheme.TEXT_SUB, false);

        // Render List
        int listY = py + 38;
        int visibleRows = 7;
        int itemHeight = 16;

        for (int i = 0; i < visibleRows; i++) {
            // Stops early when fewer than seven names remain past the offset. For example, 9 names
            // at offset 2 fill all seven rows, while 4 names fill four.
            if (scrollOffset + i >= whitelistData.size()) break;
            String targetName = whitelistData.get(scrollOffset + i);
            int itemY = listY + i * itemHeight;

            graphics.drawString(mc.font, targetName, px + 10, itemY + 4, UITheme.TEXT_TITLE, false);

            // Remove Button
            int btnX = px + width - 40;
            // The hover test uses the same rectangle that mouseClicked treats as the remove
            // button.
            boolean hoverRem = mouseX >= btnX && mouseX < btnX + 30 && mouseY >= itemY + 2 && mouseY < itemY + 14;
            graphics.fill(btnX, itemY + 2, btnX + 30, itemY + 14, hoverRem ? 0xFFFF5555 : 0xFFAA0000);

            Component remText = Component.translatable("gui.pattern_archive.receptacle.whitelist.btn_remove");
            graphics.drawCenteredString(mc.font, remText, btnX + 15, itemY + 4, 0xFFFFFF);
        }

        // Scrollbar
        if (whitelistData.size() > visibleRows) {
            int scrollBarX = px + width - 5;
            int listH = visibleRows * itemHeight;
            int totalRows = whitelistData.size();
            graphics.fill(scrollBarX, listY, scrollBarX + 3, listY + listH, 0xFF333333);
            // Thumb height is the visible share of the 112-pixel track, with a minimum of 6. With
            // 10 names it is 112*7/10 = 78, which leaves 34 pixels of travel, and offset 3 of a
            // maximum 3 puts the thumb at listY + 34.
            int thumbH = Math.max(6, (listH * visibleRows) / totalRows);
            int maxScrollY = listY + (listH - thumbH);
            int thumbY = listY + (maxScrollY - listY) * scrollOffset / Math.max(1, totalRows - visibleRows);
            graphics.fill(scrollBarX, thumbY, scrollBarX + 3, thumbY + thumbH, 0xFF888888);
        }

        // Render Input Box
        graphics.drawString(mc.font, Component.translatable("gui.pattern_archive.receptacle.whitelist.input_label"), px + 8, py + height - 52, UITheme.TEXT_SUB, false);

        this.addPlayerBox.render(graphics, mouseX, mouseY, partialTick);
        this.btnAddPlayer.render(graphics, mouseX, mouseY, partialTick);
        this.btnClose.render(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (button != 0) return true;

        // A click inside the edit box focuses it. Any other left click drops its focus before the
        // buttons and rows are tested, so typed keys stop going to the box.
        if (this.addPlayerBox.mouseClicked(mouseX, mouseY, button)) {
            this.addPlayerBox.setFocused(true);
            return true;
        }
        this.addPlayerBox.setFocused(false);

        if (this.btnAddPlayer.mouseClicked(mouseX, mouseY, button)) return true;
        if (this.btnClose.mouseClicked(mouseX, mouseY, button)) return true;

        int px = getX(); int py = getY();
        int visibleRows = 7; int itemHeight = 16;
        for (int i = 0; i < visibleRows; i++) {
            if (scrollOffset + i >= whitelistData.size()) break;
            int btnX = px + width - 40; int listY = py + 38; int currentY = listY + (i * itemHeight);

            // The right bound px + width - 10 equals btnX + 30, matching the drawn button. The
            // name is looked up through scrollOffset, so the click removes the name currently
            // shown in that row.
            if (mouseX >= btnX && mouseX < px + width - 10 && mouseY >= currentY + 2 && mouseY < currentY + 14) {
                String nameToRemove = whitelistData.get(scrollOffset + i);
                PacketDistributor.sendToServer(new ManageWhitelistPayload(pos, (byte) 2, nameToRemove));
                // The click sound is played here because this hit area is drawn directly rather
                // than being a button widget.
                Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0F));
                return true;
            }
        }
        // Returns true even on a miss, so the click never reaches content behind the popup.
        return true;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        int maxScroll = Math.max(0, whitelistData.size() - 7);
        // Moves one row per wheel notch whatever the scroll amount, and wheel up (positive
        // scrollY) lowers the offset. Nothing changes when all names fit.
        if (maxScroll > 0) scrollOffset = Math.max(0, Math.min(scrollOffset - (int)Math.signum(scrollY), maxScroll));
        return true;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Key code 256 is GLFW's Escape key, which closes the popup whether or not the box has
        // focus.
        if (keyCode == 256) { this.onClose.run(); return true; }
        if (addPlayerBox != null && addPlayerBox.isFocused()) {
            // While the box has focus, the inventory key is consumed here so that typing its
            // letter doesn't reach the parent key handling.
            if (Minecraft.getInstance().options.keyInventory.matches(keyCode, scanCode)) return true;
            if (addPlayerBox.keyPressed(keyCode, scanCode, modifiers)) return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    /**
     * Characters go to the edit box only while it has focus. Otherwise they fall through to the
     * parent handler.
     */
    @Override public boolean charTyped(char codePoint, int modifiers) { if (addPlayerBox.isFocused()) { if (addPlayerBox.charTyped(codePoint, modifiers)) return true; } return super.charTyped(codePoint, modifiers); }
}
