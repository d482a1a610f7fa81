/*
 * Sends the client a list of mod ids and the current id-to-alias map for one block position. An
 * open PatternReceptacleScreen uses them to open its alias editor. encode writes the position, the
 * id count and ids, then the alias count and key/value pairs. The buffer constructor reads them in
 * the same order, so both sides must change together.
 */
package com.cysaza.pattern_archive.network.packet.receptacle;

import com.cysaza.pattern_archive.gui.receptacle.PatternReceptacleScreen;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public class S2CModIdListPacket {
    public final BlockPos pos;
    public final List<String> modIds;
    public final Map<String, String> currentAliases;

    public S2CModIdListPacket(BlockPos pos, List<String> modIds, Map<String, String> currentAliases) {
        this.pos = pos; this.modIds = modIds; this.currentAliases = currentAliases;
    }

    public S2CModIdListPacket(FriendlyByteBuf buf) {
        this.pos = buf.m_130135_();

        int modCount = buf.m_130242_();
        this.modIds = new ArrayList<>(modCount);
        for (int i = 0; i < modCount; i++) modIds.add(buf.m_130136_(128));

        int aliasCount = buf.m_130242_();
        // LinkedHashMap keeps aliases in wire order. A key repeated on the wire would keep only
        // its last value, though encode iterates a Map and so never writes one twice.
        this.currentAliases = new LinkedHashMap<>(aliasCount);
        for (int i = 0; i < aliasCount; i++) {
            String key = buf.m_130136_(128);
            String value = buf.m_130136_(64);
            currentAliases.put(key, value);
        }
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130064_(pos);
        buf.m_130130_(modIds.size());
        for (String id : modIds) buf.m_130070_(id);
        buf.m_130130_(currentAliases.size());
        for (Map.Entry<String, String> e : currentAliases.entrySet()) {
            buf.m_130070_(e.getKey()); buf.m_130070_(e.getValue());
        }
    }

    /**
     * Only an open PatternReceptacleScreen reacts, and it is checked when the deferred task runs;
     * with any other screen the id list and aliases are discarded.
     */
    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> Minecraft.m_91087_().m_6937_(() -> {
            Screen currentScreen = Minecraft.m_91087_().f_91080_;
            if (currentScreen instanceof PatternReceptacleScreen screen) screen.openAliasEditor(modIds, currentAliases);
        }));
        ctx.get().setPacketHandled(true);
    }
}
