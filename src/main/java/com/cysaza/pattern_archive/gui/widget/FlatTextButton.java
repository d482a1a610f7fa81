/*
 * Draws a button as bare centred text with no background. The text is grey while the f_93623_ flag
 * is false, and otherwise uses the hover or normal colour. A one-pixel underline in the same
 * colour appears while the button is hovered and the flag is set. The short constructor supplies
 * default grey and pale yellow colours.
 */
package com.cysaza.pattern_archive.gui.widget;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

public class FlatTextButton extends Button {
	private final int normalColor;
	private final int hoverColor;

	public FlatTextButton(int x, int y, int width, int height, Component message, Button.OnPress onPress) {
		this(x, y, width, height, message, onPress, 0xAAAAAA, 0xFFFFAA);
	}

	public FlatTextButton(int x, int y, int width, int height, Component message, Button.OnPress onPress, int normalColor, int hoverColor) {
		super(x, y, width, height, message, onPress, f_252438_);
		this.normalColor = normalColor;
		this.hoverColor = hoverColor;
	}

	public void m_87963_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
		boolean hovered = this.m_198029_();
		int color = !this.f_93623_ ? 0x555555 : (hovered ? hoverColor : normalColor);

		Minecraft mc = Minecraft.m_91087_();
		guiGraphics.m_280653_(mc.f_91062_, this.m_6035_(), m_252754_() + this.f_93618_ / 2, m_252907_() + (this.f_93619_ - 8) / 2, color);

		if (hovered && this.f_93623_) {
			int textWidth = mc.f_91062_.m_92852_(this.m_6035_());
			int lineX = m_252754_() + (this.f_93618_ - textWidth) / 2;
			// The text top sits (height - 8) / 2 below the button's top, 6 px for a height of 20,
			// and the underline is placed 10 px below that.
			int lineY = m_252907_() + (this.f_93619_ - 8) / 2 + 10;
			guiGraphics.m_280509_(lineX, lineY, lineX + textWidth, lineY + 1, color);
		}
	}
}
