/*
 * Shows a red-tinted confirmation popup with three toggles choosing the crafting, processing and
 * invalid patterns to delete. The rows are text drawn at fixed offsets, and clicks are matched
 * against bands around those same offsets to flip each flag. Confirm stays inactive until at least
 * one flag is set. Pressing it sends one C2SMassDeletePatternsPacket with the block position and
 * all three flags, then closes the popup.
 */
package com.cysaza.pattern_archive.gui.widget;

import com.cysaza.pattern_archive.network.ModNetwork;
import com.cysaza.pattern_archive.network.packet.routing_hub.C2SMassDeletePatternsPacket;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;

public class MassDeletePopupWidget extends AbstractPopupWidget {
	/**
	 * Passed unchanged into the delete packet.
	 */
	private final BlockPos receptaclePos;

	private boolean massDelCrafting = false;
	private boolean massDelProcessing = false;
	private boolean massDelInvalid = false;

	private FlatTextButton btnConfirm;
	private FlatTextButton btnCancel;

	public MassDeletePopupWidget(int screenWidth, int screenHeight, BlockPos receptaclePos, Runnable onClose) {
		super(screenWidth, screenHeight, 180, 140,
				Component.m_237115_("gui.pattern_archive.receptacle.mass_delete.title"), onClose);
		this.receptaclePos = receptaclePos;
		initButtons();
	}

	private void initButtons() {
		int px = this.m_252754_();
		int py = this.m_252907_();

		this.btnConfirm = new FlatTextButton(px + 30, py + 110, 55, 20,
				Component.m_237115_("gui.pattern_archive.btn.confirm"),
				btn -> {
					// The flags are read when confirm is pressed, so the packet carries the
					// toggles as they stand at that moment.
					ModNetwork.CHANNEL.sendToServer(new C2SMassDeletePatternsPacket(
							receptaclePos, massDelCrafting, massDelProcessing, massDelInvalid));
					onClose.run();
				}, 0xAA5555, 0xFFFF5555);
		// Starts inactive because all three flags start false.
		this.btnConfirm.f_93623_ = false;

		this.btnCancel = new FlatTextButton(px + 95, py + 110, 55, 20,
				Component.m_237115_("gui.pattern_archive.btn.cancel"),
				btn -> onClose.run());
	}

	@Override
	protected void renderInner(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
		int px = this.m_252754_();
		int py = this.m_252907_();

		int boxX = px + 20;

		String s1 = (massDelCrafting ? "☑ " : "☐ ") + Component.m_237115_("gui.pattern_archive.receptacle.mass_delete.crafting").getString();
		String s2 = (massDelProcessing ? "☑ " : "☐ ") + Component.m_237115_("gui.pattern_archive.receptacle.mass_delete.processing").getString();
		String s3 = (massDelInvalid ? "☑ " : "☐ ") + Component.m_237115_("gui.pattern_archive.receptacle.mass_delete.invalid").getString();

		Minecraft mc = Minecraft.m_91087_();
		g.m_280056_(mc.f_91062_, s1, boxX, py + 35, massDelCrafting ? 0xFF5555 : 0xAAAAAA, false);
		g.m_280056_(mc.f_91062_, s2, boxX, py + 55, massDelProcessing ? 0xFF5555 : 0xAAAAAA, false);
		g.m_280056_(mc.f_91062_, s3, boxX, py + 75, massDelInvalid ? 0xFF5555 : 0xAAAAAA, false);

		this.btnConfirm.m_88315_(g, mouseX, mouseY, partialTick);
		this.btnCancel.m_88315_(g, mouseX, mouseY, partialTick);
	}

	@Override
	public boolean m_6375_(double mouseX, double mouseY, int button) {
		if (button != 0) return true;
		int px = this.m_252754_(); int py = this.m_252907_();
		int boxX = px + 20;

		if (this.btnConfirm.m_6375_(mouseX, mouseY, button)) return true;
		if (this.btnCancel.m_6375_(mouseX, mouseY, button)) return true;

		// Clicks outside this 140 px wide column go to the base class handler.
		if (mouseX >= boxX && mouseX < boxX + 140) {
			// Each band starts 3 px above its text row at py+35, 55 or 75 and is 13 px tall.
			// Clicks between bands toggle nothing but are still consumed below.
			if (mouseY >= py + 32 && mouseY < py + 45) { massDelCrafting = !massDelCrafting; playClickSound(); }
			else if (mouseY >= py + 52 && mouseY < py + 65) { massDelProcessing = !massDelProcessing; playClickSound(); }
			else if (mouseY >= py + 72 && mouseY < py + 85) { massDelInvalid = !massDelInvalid; playClickSound(); }

			// Recomputed after any click in the column, so confirm is active exactly when at least
			// one flag is set.
			this.btnConfirm.f_93623_ = massDelCrafting || massDelProcessing || massDelInvalid;
			return true;
		}
		return super.m_6375_(mouseX, mouseY, button);
	}

	private void playClickSound() {
		Minecraft.m_91087_().m_91106_().m_120367_(SimpleSoundInstance.m_263171_(SoundEvents.f_12490_, 1.0F));
	}

	/**
	 * Replaces the base title colour with red to match the red background below.
	 */
	@Override
	protected int getTitleColor() {
		return 0xFF5555;
	}

	@Override
	protected int getBackgroundColor() {
		return 0xFF351515;
	}
}
