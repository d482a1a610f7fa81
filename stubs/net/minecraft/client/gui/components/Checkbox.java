// Stand-in for Minecraft's Checkbox (host, not rebuilt): a box and its label that a press ticks or clears; the label is drawn as text.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

public class Checkbox extends AbstractButton {
    private final Font font;
    private boolean selected;

    /** The box is a line plus 8 px square, and the label follows it 4 px on; both take clicks. */
    private Checkbox(int x, int y, Component message, Font font, boolean selected) {
        super(x, y, font.lineHeight + 8 + 4 + font.width(message), font.lineHeight + 8, message);
        this.font = font;
        this.selected = selected;
    }

    public static Builder builder(Component message, Font font) {
        return new Builder(message, font);
    }

    @Override
    public void onPress() {
        selected = !selected;
    }

    public boolean selected() {
        return selected;
    }

    @Override
    protected void renderWidget(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        guiGraphics.drawString(font, getMessage(), getX() + height + 4, getY() + (height - 8) / 2, 0xE0E0E0, true);
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput narrationElementOutput) {}

    public static class Builder {
        private final Component message;
        private final Font font;
        private int x;
        private int y;
        private boolean selected;

        Builder(Component message, Font font) {
            this.message = message;
            this.font = font;
        }

        public Builder pos(int x, int y) {
            this.x = x;
            this.y = y;
            return this;
        }

        public Builder selected(boolean selected) {
            this.selected = selected;
            return this;
        }

        public Checkbox build() {
            return new Checkbox(x, y, message, font, selected);
        }
    }
}
