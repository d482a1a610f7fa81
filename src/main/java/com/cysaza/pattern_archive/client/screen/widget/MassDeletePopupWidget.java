/*
 * A warning-coloured confirmation popup, 200 by 150 pixels, lets the player tick any of three
 * deletion categories (crafting, processing, invalid) for the block at a given position and send
 * them to the server as one MassDeletePayload. Control positions are fixed offsets from the
 * popup's top-left corner, read once at construction. The delete button is re-enabled or disabled
 * every frame from the checkbox state, and both buttons finish by running the supplied close
 * callback.
 */
package com.cysaza.pattern_archive.client.screen.widget;

import com.cysaza.pattern_archive.network.payload.MassDeletePayload;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Checkbox;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

public class MassDeletePopupWidget extends AbstractPopupWidget {
    private final Checkbox boxCrafting;
    private final Checkbox boxProcessing;
    private final Checkbox boxInvalid;
    private final BlockPos pos;
    private final FlatTextButton btnExecute;
    private final FlatTextButton btnCancel;

    public MassDeletePopupWidget(int screenWidth, int screenHeight, BlockPos pos, Runnable onClose) {
        super(screenWidth, screenHeight, 200, 150, Component.translatable("gui.pattern_archive.receptacle.mass_delete.title"), onClose);
        this.pos = pos;

        int px = getX();
        int py = getY();
        Font font = Minecraft.getInstance().font;

        this.boxCrafting = Checkbox.builder(Component.translatable("gui.pattern_archive.receptacle.mass_delete.crafting"), font)
                .pos(px + 20, py + 30).selected(false).build();
        this.boxProcessing = Checkbox.builder(Component.translatable("gui.pattern_archive.receptacle.mass_delete.processing"), font)
                .pos(px + 20, py + 55).selected(false).build();
        this.boxInvalid = Checkbox.builder(Component.translatable("gui.pattern_archive.receptacle.mass_delete.invalid"), font)
                .pos(px + 20, py + 80).selected(false).build();

        // Reads the three checkboxes at click time. The packet is sent only when at least one is
        // ticked, but the popup closes in every case, so a click with nothing selected behaves
        // like cancel.
        this.btnExecute = new FlatTextButton(px + 45, py + 120, 50, 20, Component.translatable("gui.pattern_archive.btn.delete"), b -> {
            boolean delC = boxCrafting.selected();
            boolean delP = boxProcessing.selected();
            boolean delI = boxInvalid.selected();
            if (delC || delP || delI) {
                PacketDistributor.sendToServer(new MassDeletePayload(this.pos, delC, delP, delI));
            }
            this.onClose.run();
        }, UITheme.TEXT_ERROR, 0xFFFF0000);
        // Starts disabled because all three checkboxes start unticked. renderInner recomputes this
        // flag each frame, so the state is correct from the first draw on.
        this.btnExecute.active = false;

        this.btnCancel = new FlatTextButton(px + 105, py + 120, 50, 20, Component.translatable("gui.pattern_archive.btn.cancel"), b -> this.onClose.run());
    }

    @Override
    protected void renderInner(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Recomputed before drawing, so the button's look and clickability follow the checkboxes
        // without any change listener.
        this.btnExecute.active = boxCrafting.selected() || boxProcessing.selected() || boxInvalid.selected();

        this.boxCrafting.render(graphics, mouseX, mouseY, partialTick);
        this.boxProcessing.render(graphics, mouseX, mouseY, partialTick);
        this.boxInvalid.render(graphics, mouseX, mouseY, partialTick);
        this.btnExecute.render(graphics, mouseX, mouseY, partialTick);
        this.btnCancel.render(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    protected int getBackgroundColor() { return UITheme.POPUP_BG_WARNING; }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Every path returns true, so clicks never pass through the popup to whatever lies behind
        // it. Non-left buttons are swallowed without reaching any control.
        if (button != 0) return true;
        if (this.boxCrafting.mouseClicked(mouseX, mouseY, button)) return true;
        if (this.boxProcessing.mouseClicked(mouseX, mouseY, button)) return true;
        if (this.boxInvalid.mouseClicked(mouseX, mouseY, button)) return true;
        if (this.btnExecute.mouseClicked(mouseX, mouseY, button)) return true;
        if (this.btnCancel.mouseClicked(mouseX, mouseY, button)) return true;
        return true;
    }
}
