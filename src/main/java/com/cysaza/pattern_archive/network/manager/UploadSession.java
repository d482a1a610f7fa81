/*
 * Server-side record of one incoming chunked upload: chunk tracking comes from
 * TransferSessionBase, and the fields keep what StartUploadPacket carried.
 */
package com.cysaza.pattern_archive.network.manager;

import com.cysaza.pattern_archive.api.network.TransferSessionBase;

import java.util.UUID;

import net.minecraft.core.BlockPos;

public class UploadSession extends TransferSessionBase {
    public final BlockPos targetPos;
    public final boolean onlyCrafting;
    /**
     * Filled from the sending player's UUID on the server, not from any value inside the packet.
     */
    public final UUID ownerUUID;
    public final String saveFileName;
    public final boolean saveAsPublic;

    public UploadSession(UUID sessionId, int totalChunks, BlockPos targetPos, boolean onlyCrafting, UUID ownerUUID, String saveFileName, boolean saveAsPublic) {
        super(sessionId, totalChunks);
        this.targetPos = targetPos;
        this.onlyCrafting = onlyCrafting;
        this.ownerUUID = ownerUUID;
        this.saveFileName = saveFileName;
        this.saveAsPublic = saveAsPublic;
    }
}
