/*
 * Carries the server's import mode name and a list of archive entries to a client-only handler.
 * Encode writes the mode, a count, and then for each file its name, two ints and a boolean. The
 * buffer constructor reads these back in the same order.
 */
package com.cysaza.pattern_archive.network.packet.importer;

import com.cysaza.pattern_archive.client.network.ClientPacketHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public class S2CServerFileListPacket {
    public final List<CloudFile> files;
    public final String serverMode;
    public S2CServerFileListPacket(List<CloudFile> files, String mode) { this.files = files; this.serverMode = mode; }
    public S2CServerFileListPacket(FriendlyByteBuf buf) {
        this.serverMode = buf.m_130277_();
        int size = buf.m_130242_();
        this.files = new ArrayList<>(size);
        // Java evaluates arguments from left to right, so these four reads line up with the fields
        // in the order encode wrote them.
        for(int i=0; i<size; i++) this.files.add(new CloudFile(buf.m_130277_(), buf.readInt(), buf.readInt(), buf.readBoolean()));
    }
    public void encode(FriendlyByteBuf buf) {
        buf.m_130070_(serverMode); buf.m_130130_(files.size());
        for(CloudFile f : files) { buf.m_130070_(f.fileName); buf.writeInt(f.totalPatterns); buf.writeInt(f.craftingPatterns); buf.writeBoolean(f.isPublic); }
    }
    public void handle(Supplier<NetworkEvent.Context> ctx) {
        // The handler runs only on the client distribution, so the client-side class is never
        // touched on a dedicated server.
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientPacketHandler.handleServerFileList(this)));
        ctx.get().setPacketHandled(true);
    }
    /**
     * Holds one entry: the file name, the stored total, the counted crafting patterns, and whether
     * the file came from the public folder.
     */
    public static class CloudFile { public final String fileName; public final int totalPatterns; public final int craftingPatterns; public final boolean isPublic; public CloudFile(String fn, int t, int c, boolean isPub) { fileName=fn; totalPatterns=t; craftingPatterns=c; isPublic=isPub; } }
}
