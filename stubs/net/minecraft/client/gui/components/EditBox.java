// Stand-in for Minecraft's EditBox (host, not rebuilt): a one-line text field with a cursor that takes typing and editing keys while focused, and draws its value as text.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private int cursorPos;
    private boolean bordered = true;
    private int textColor = 0xE0E0E0;
    @Nullable
    private Consumer<String> responder;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    /** The responder hears every change of the value, setValue included. */
    public void setResponder(Consumer<String> responder) {
        this.responder = responder;
    }

    public void setValue(String text) {
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        cursorPos = value.length();
        onValueChange();
    }

    public String getValue() {
        return value;
    }

    public void setMaxLength(int length) {
        maxLength = length;
        if (value.length() > length) {
            value = value.substring(0, length);
            cursorPos = Math.min(cursorPos, length);
            onValueChange();
        }
    }

    public void setBordered(boolean bordered) {
        this.bordered = bordered;
    }

    public void setTextColor(int color) {
        this.textColor = color;
    }

    /** Text past maxLength is cut off. */
    private void insertText(String text) {
        int room = maxLength - value.length();
        if (room <= 0) {
            return;
        }
        String inserted = text.length() > room ? text.substring(0, room) : text;
        value = value.substring(0, cursorPos) + inserted + value.substring(cursorPos);
        cursorPos += inserted.length();
        onValueChange();
    }

    /** Deletes one character before (-1) or after (1) the cursor. */
    private void deleteChar(int direction) {
        int other = offsetCursor(direction);
        if (other == cursorPos) {
            return;
        }
        int from = Math.min(cursorPos, other);
        value = value.substring(0, from) + value.substring(Math.max(cursorPos, other));
        cursorPos = from;
        onValueChange();
    }

    private int offsetCursor(int direction) {
        if ((direction < 0 && cursorPos == 0) || (direction > 0 && cursorPos == value.length())) {
            return cursorPos;
        }
        return value.offsetByCodePoints(cursorPos, direction);
    }

    private void onValueChange() {
        if (responder != null) {
            responder.accept(value);
        }
    }

    private boolean canConsumeInput() {
        return visible && isFocused();
    }

    /** 259 Backspace, 261 Delete, 262 Right, 263 Left, 268 Home, 269 End; other keys are left to the screen. */
    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!canConsumeInput()) {
            return false;
        }
        // Only these keys act here. Minecraft's EditBox also handles selection, the clipboard and
        // Ctrl word jumps.
        switch (keyCode) {
            case 259 -> deleteChar(-1);
            case 261 -> deleteChar(1);
            case 262 -> cursorPos = offsetCursor(1);
            case 263 -> cursorPos = offsetCursor(-1);
            case 268 -> cursorPos = 0;
            case 269 -> cursorPos = value.length();
            default -> {
                return false;
            }
        }
        return true;
    }

    /** Control characters, DEL and the section sign are refused, as in chat. */
    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        if (!canConsumeInput() || codePoint < ' ' || codePoint == 127 || codePoint == '\u00a7') {
            return false;
        }
        insertText(Character.toString(codePoint));
        return true;
    }

    /** A click puts the cursor at the character under the mouse. */
    @Override
    public void onClick(double mouseX, double mouseY) {
        int clickX = (int) Math.floor(mouseX) - getX() - (bordered ? 4 : 0);
        cursorPos = font.plainSubstrByWidth(value, clickX).length();
    }

    /** The value is drawn inside the border (4 px in, centred in height) or at the corner without one. */
    @Override
    protected void renderWidget(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // Only the text is drawn here. Minecraft's EditBox also draws its frame, background and
        // cursor, and scrolls text that is too long.
        if (!value.isEmpty()) {
            guiGraphics.drawString(font, value, getX() + (bordered ? 4 : 0),
                    getY() + (bordered ? (height - 8) / 2 : 0), textColor, true);
        }
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput narrationElementOutput) {}
}
