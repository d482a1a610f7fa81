/*
 * A modal popup that lists a block's whitelist names seven rows at a time, each row with a remove
 * button, above an edit box, an add button and a close button. Adding and removing only send
 * C2SManageWhitelistPacket for pos: action byte 1 with the typed name, or byte 2 with the row's
 * name. The popup never edits whitelistData itself, so the rows change only when that shared list
 * does. Its mouse, scroll and key handlers consume their input, so nothing behind the popup reacts
 * while it is open.
 */
package com.cysaza.pattern_archive.gui.widget;

import com.cysaza.pattern_archive.network.ModNetwork;
import com.cysaza.pattern_archive.network.packet.routing_hub.C2SManageWhitelistPacket;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;

/**
 * 白名单弹窗组件。<br>
 * 提供白名单玩家列表行内展示、点击移除、以及发送添加至服务端。
 */
public class WhitelistPopupWidget extends AbstractPopupWidget {

    /**
     * Block that every add and remove request refers to; it is sent unchanged in each packet.
     */
    private final BlockPos pos;
    private final String currentOwnerName;
    /**
     * Held by reference, not copied, and only read here; both rendering and click hit-testing
     * index it by scrollOffset + row.
     */
    private final List<String> whitelistData;

    /**
     * Index of the first visible row, kept between 0 and size - 7 by the scroll handler; it stays
     * 0 while there are seven or fewer names.
     */
    private int scrollOffset = 0;

    // 子控件
    private EditBox addPlayerBox;
    private FlatTextButton btnAddPlayer;
    private FlatTextButton btnClose;

    /**
     * 构造函数。<br>
     * 初始化白名单弹窗组件。
     *
     * @param screenWidth 屏幕宽
     * @param screenHeight 屏幕高
     * @param pos 方块位置
     * @param owner 所有者名
     * @param list 白名单玩家列表
     * @param onClose 关闭回调
     */
    public WhitelistPopupWidget(int screenWidth, int screenHeight, BlockPos pos, String owner, List<String> list, Runnable onClose) {
        // The panel is 180 wide and 200 high; initControls runs after super so that the panel
        // position it reads is already set.
        super(screenWidth, screenHeight, 180, 200, Component.m_237115_("gui.pattern_archive.receptacle.whitelist.title"), onClose);
        this.pos = pos;
        this.currentOwnerName = owner;
        this.whitelistData = list;
        this.initControls();
    }

    /**
     * 方法说明：初始化控件。
     */
    private void initControls() {
        // Child controls are placed once from this origin, with the input row at +160 and the
        // close button at +180 inside the 200-high panel.
        int px = this.m_252754_();
        int py = this.m_252907_();

        this.addPlayerBox = new EditBox(Minecraft.m_91087_().f_91062_, px + 8, py + 160, 110, 14, Component.m_237113_(""));
        this.addPlayerBox.m_94199_(16);

        // The name is trimmed and a blank entry sends nothing; after sending, the box is emptied,
        // but the name only shows up once the shared list is updated.
        this.btnAddPlayer = new FlatTextButton(px + 122, py + 158, 50, 18, Component.m_237115_("gui.pattern_archive.btn.add"), btn -> {
            String name = this.addPlayerBox.m_94155_().trim();
            if (!name.isEmpty()) {
                ModNetwork.CHANNEL.sendToServer(new C2SManageWhitelistPacket(this.pos, (byte) 1, name));
                this.addPlayerBox.m_94144_("");
            }
        });

        this.btnClose = new FlatTextButton(px + 65, py + 180, 50, 16, Component.m_237115_("gui.pattern_archive.btn.close"), btn -> this.onClose.run());
    }

    @Override
    protected void renderInner(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        int px = this.m_252754_();
        int py = this.m_252907_();
        Minecraft mc = Minecraft.m_91087_();

        // 标头提示
        Component ownerText = Component.m_237115_("gui.pattern_archive.receptacle.whitelist.owner_label")
                .m_7220_(Component.m_237113_(this.currentOwnerName).m_130940_(ChatFormatting.GOLD));
        guiGraphics.m_280614_(mc.f_91062_, ownerText, px + 8, py + 22, 0xAAAAAA, false);

        // 名单渲染
        int listY = py + 38;
        // Row i shows entry scrollOffset + i at 16-pixel spacing; both bounds stop early on a
        // short list, so an empty list draws no rows.
        for (int i = 0; i < 7 && this.scrollOffset + i < this.whitelistData.size(); i++) {
            String targetName = this.whitelistData.get(this.scrollOffset + i);
            int itemY = listY + i * 16;

            guiGraphics.m_280056_(mc.f_91062_, targetName, px + 10, itemY + 4, 0xFFFFFF, false);

            // The remove button spans 30 pixels starting 40 from the right edge, the same box the
            // click handler tests, py + 40 + i*16 to py + 52 + i*16.
            int btnX = px + this.f_93618_ - 40;
            boolean hovered = mouseX >= btnX && mouseX < btnX + 30 && mouseY >= itemY + 2 && mouseY < itemY + 14;
            guiGraphics.m_280509_(btnX, itemY + 2, btnX + 30, itemY + 14, hovered ? 0xFFFF5555 : 0xFFAA0000);
            guiGraphics.m_280653_(mc.f_91062_, Component.m_237115_("gui.pattern_archive.receptacle.whitelist.btn_remove"), btnX + 15, itemY + 4, 0xFFFFFF);
        }

        // The bar appears only when there are more names than the seven visible rows; listH 112 is
        // seven rows of 16.
        if (this.whitelistData.size() > 7) {
            int scrollBarX = px + this.f_93618_ - 5;
            int listH = 112;
            int totalRows = this.whitelistData.size();
            guiGraphics.m_280509_(scrollBarX, listY, scrollBarX + 3, listY + listH, 0xFF333333);
            // Thumb height is the visible share of the track, at least 6. With 14 names it is
            // 112*7/14 = 56, and at scrollOffset 7 its top is listY + 56*7/7 = listY + 56, so it
            // ends at the bottom of the track; max(1, ...) keeps the divisor above zero.
            int thumbH = Math.max(6, listH * 7 / totalRows);
            int thumbY = listY + (listH - thumbH) * this.scrollOffset / Math.max(1, totalRows - 7);
            guiGraphics.m_280509_(scrollBarX, thumbY, scrollBarX + 3, thumbY + thumbH, 0xFF888888);
        }

        // 底部白名单输入
        guiGraphics.m_280614_(mc.f_91062_, Component.m_237115_("gui.pattern_archive.receptacle.whitelist.input_label"), px + 8, py + this.f_93619_ - 52, 0xAAAAAA, false);
        this.addPlayerBox.m_88315_(guiGraphics, mouseX, mouseY, partialTick);
        this.btnAddPlayer.m_88315_(guiGraphics, mouseX, mouseY, partialTick);
        
        this.btnClose.m_88315_(guiGraphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Only the left button is handled, yet other buttons still return true so they are
        // swallowed.
        if (button != 0) return true; // 弹窗全拦截点击
        
        // The edit box is tried first; a click anywhere else drops its focus before the buttons
        // are checked.
        if (this.addPlayerBox.m_6375_(mouseX, mouseY, button)) {
            this.addPlayerBox.m_93692_(true);
            return true;
        }
        this.addPlayerBox.m_93692_(false);

        if (this.btnAddPlayer.m_6375_(mouseX, mouseY, button)) return true;
        if (this.btnClose.m_6375_(mouseX, mouseY, button)) return true;

        // Only visible rows are tested, and the name sent uses the same scrollOffset + i index the
        // render loop drew, so a click removes the name shown in that row.
        int px = this.m_252754_();
        int py = this.m_252907_();

        // 移除白名单玩家
        for (int i = 0; i < 7 && this.scrollOffset + i < this.whitelistData.size(); i++) {
            if (mouseX >= px + this.f_93618_ - 40 && mouseX < px + this.f_93618_ - 10 &&
                mouseY >= py + 40 + i * 16 && mouseY < py + 52 + i * 16) {
                ModNetwork.CHANNEL.sendToServer(new C2SManageWhitelistPacket(this.pos, (byte) 2, this.whitelistData.get(this.scrollOffset + i)));
                Minecraft.m_91087_().m_91106_().m_120367_(SimpleSoundInstance.m_263171_(SoundEvents.f_12490_, 1.0F));
                return true;
            }
        }
        
        // Returning true on a miss keeps clicks from reaching anything beneath the popup.
        return true;
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        // Positive delta moves scrollOffset one row back toward the start and negative one row
        // forward, clamped to 0..maxScroll; with 10 names maxScroll is 3, so a further forward
        // scroll from 3 stays at 3.
        int maxScroll = Math.max(0, this.whitelistData.size() - 7);
        if (maxScroll > 0) {
            this.scrollOffset = Math.max(0, Math.min(this.scrollOffset - (int) Math.signum(delta), maxScroll));
        }
        return true;
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // Key 256 closes the popup before the edit box can handle it.
        if (keyCode == 256) {
            this.onClose.run();
            return true;
        }
        // Keys here, and characters in the next method, go to the edit box only while m_93696_
        // holds for it; anything it does not use falls through to the parent handler.
        if (this.addPlayerBox.m_93696_() && this.addPlayerBox.m_7933_(keyCode, scanCode, modifiers)) return true;
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean m_5534_(char codePoint, int modifiers) {
        if (this.addPlayerBox.m_93696_() && this.addPlayerBox.m_5534_(codePoint, modifiers)) return true;
        return super.m_5534_(codePoint, modifiers);
    }
}
