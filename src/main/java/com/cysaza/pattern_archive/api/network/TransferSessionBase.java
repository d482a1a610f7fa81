/*
 * Holds the chunks of one transfer in an array indexed by chunk number, counting each slot the
 * first time it is filled. Callers add chunks, poll isComplete, isExpired or getProgress, and then
 * call reassembleData to join the slots in index order.
 */
package com.cysaza.pattern_archive.api.network;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.UUID;

public abstract class TransferSessionBase {
    public final UUID sessionId;
    public final int totalChunks;
    protected final byte[][] chunks;
    protected int receivedChunks = 0;
    protected final long startTime;
    private static final int ABSOLUTE_MAX_CHUNKS = 512;
    public TransferSessionBase(UUID sessionId, int totalChunks) {
        this.sessionId = sessionId;
        this.totalChunks = totalChunks;
        // Only counts from 0 to 512 are accepted; anything else throws before the chunk array is
        // allocated.
        if (totalChunks < 0 || totalChunks > ABSOLUTE_MAX_CHUNKS) {
            throw new IllegalArgumentException("非法的传输分片数量: " + totalChunks + "，已触发安全防线拒绝分配。");
        }
        this.chunks = new byte[totalChunks][];
        this.startTime = System.currentTimeMillis();
    }
    public boolean addChunk(int index, byte[] data) {
        // Out-of-range indices and repeats of an already filled slot return false without changing
        // the count, so a resent chunk is not counted twice.
        if (index < 0 || index >= totalChunks) return false;
        if (chunks[index] == null) {
            chunks[index] = data;
            receivedChunks++;
            return true;
        }
        return false;
    }
    public boolean isComplete() {
        return receivedChunks == totalChunks;
    }
    public boolean isExpired() {
        // Measured from construction, not from the last chunk received: 60000 ms is 60 seconds.
        return (System.currentTimeMillis() - startTime) > 60000;
    }
    public byte[] reassembleData() throws IOException {
        try (ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
            // Empty slots are skipped, so a call before isComplete returns the chunks that are
            // present, joined with the gaps closed up.
            for (byte[] chunk : chunks) {
                if (chunk != null) {
                    bos.write(chunk);
                }
            }
            return bos.toByteArray();
        }
    }
    public float getProgress() {
        // For example, 3 of 4 chunks gives 0.75; with totalChunks 0, the float division 0/0 gives
        // NaN.
        return (float) receivedChunks / totalChunks;
    }
}
