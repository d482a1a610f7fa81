// Replacement for AE2's AEKeyRendering: draws a key's icon in a GUI (items as item stacks; fluids draw nothing here).
package appeng.api.client;

import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.AEKey;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;

public final class AEKeyRendering {
    private AEKeyRendering() {
    }

    public static void drawInGui(Minecraft minecraft, GuiGraphics guiGraphics, int x, int y, AEKey what) {
        if (what instanceof AEItemKey itemKey) {
            guiGraphics.renderItem(itemKey.toStack(), x, y);
        }
    }
}
