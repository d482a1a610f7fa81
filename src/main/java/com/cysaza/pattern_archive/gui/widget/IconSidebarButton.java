/*
 * Defines an 18 by 18 clickable square that draws an item stack as its icon over a dark fill, with
 * an optional tooltip. When clicked it calls a consumer with itself. A click counts only when
 * f_93623_ and f_93624_ are set and the hit check passes. The client's sound manager is then
 * handed to m_7435_ before the action runs. A translucent black overlay covers the button while
 * f_93623_ is false.
 */
package com.cysaza.pattern_archive.gui.widget;

import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

public class IconSidebarButton extends AbstractWidget {
	private final ItemStack iconStack;
	private final Consumer<IconSidebarButton> onPressAction;

	public IconSidebarButton(int x, int y, ItemStack iconStack, Component tooltipMessage,
							 Consumer<IconSidebarButton> onPressAction) {

		super(x, y, 18, 18, Component.m_237119_());
		this.iconStack = iconStack;
		this.onPressAction = onPressAction;

		// A null tooltip message just leaves the button without a tooltip.
		if (tooltipMessage != null) {
			this.m_257544_(Tooltip.m_257550_(tooltipMessage));
		}
	}

	public void m_5716_(double mouseX, double mouseY) {
		// With a null action the click still returns true from m_6375_, so it is consumed without
		// effect.
		if (this.onPressAction != null) {
			this.onPressAction.accept(this);
		}
	}

	@Override
	public boolean m_6375_(double mouseX, double mouseY, int button) {
		if (this.f_93623_ && this.f_93624_ && this.m_93680_(mouseX, mouseY)) {
			this.m_7435_(Minecraft.m_91087_().m_91106_());

			this.m_5716_(mouseX, mouseY);
			return true;
		}
		return false;
	}

	protected void m_168797_(NarrationElementOutput output) {
		this.m_168802_(output);
	}

	public void m_87963_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {

		guiGraphics.m_280168_().m_85836_();

		// Translates by 200 on the z axis so this button draws over content at lower depth. The
		// m_85849_ call at the end undoes it for later widgets.
		guiGraphics.m_280168_().m_252880_(0, 0, 200);

		int bgColor = 0xFF1E1E1E;

		guiGraphics.m_280509_(this.m_252754_(), this.m_252907_(), this.m_252754_() + this.f_93618_, this.m_252907_() + this.f_93619_, bgColor);

		if (this.m_198029_() && this.f_93623_) {
			guiGraphics.m_280509_(this.m_252754_(), this.m_252907_(), this.m_252754_() + this.f_93618_, this.m_252907_() + this.f_93619_, 0x40FFFFFF);
		}

		// A null or empty stack leaves only the background square.
		if (this.iconStack != null && !this.iconStack.m_41619_()) {
			guiGraphics.m_280203_(
					this.iconStack,
					this.m_252754_() + 1,
					this.m_252907_() + 1
			);
		}

		// Drawn after the icon so the dimming covers it too.
		if (!this.f_93623_) {
			guiGraphics.m_280509_(this.m_252754_(), this.m_252907_(), this.m_252754_() + this.f_93618_, this.m_252907_() + this.f_93619_, 0xAA000000);
		}

		guiGraphics.m_280168_().m_85849_();
	}
}
