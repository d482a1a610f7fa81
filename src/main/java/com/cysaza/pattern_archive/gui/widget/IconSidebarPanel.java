/*
 * Draws a dark backing panel sized to hold a vertical column of square buttons, with a one-pixel
 * grey border and cut corners.
 */
package com.cysaza.pattern_archive.gui.widget;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Renderable;

public class IconSidebarPanel implements Renderable {
	private final int x;
	private final int y;
	private final int width;
	private final int height;

	public IconSidebarPanel(int x, int y, int buttonCount, int btnSize, int spacing, int padding) {
		this.x = x;
		this.y = y;
		this.width = btnSize + padding * 2;
		// Spacing is counted only between buttons. For example, 3 buttons of 18 with spacing 2 and
		// padding 4 give 54 + 4 + 8 = 66, while zero buttons give just the padding.
		this.height = buttonCount * btnSize + Math.max(0, buttonCount - 1) * spacing + padding * 2;
	}

	@Override
	public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {

		int bgColor = 0xFF2B2D30;
		int borderColor = 0xFF505050;

		// Two overlapping border bars followed by two inset fills leave each outer corner pixel
		// undrawn, which gives the clipped corners.
		guiGraphics.m_280509_(x + 1, y - 1, x + width - 1, y + height + 1, borderColor);
		guiGraphics.m_280509_(x - 1, y + 1, x + width + 1, y + height - 1, borderColor);

		guiGraphics.m_280509_(x + 1, y, x + width - 1, y + height, bgColor);
		guiGraphics.m_280509_(x, y + 1, x + width, y + height - 1, bgColor);
	}
}
