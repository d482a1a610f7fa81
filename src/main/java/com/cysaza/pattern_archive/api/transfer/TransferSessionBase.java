/*
 * Collects a payload sent as numbered chunks, storing each one in its own slot and counting
 * distinct accepted indices. Once every slot is filled, the chunks are joined in index order.
 * Callers feed addChunk, poll isComplete or getProgress, and check isExpired against a
 * sixty-second window that starts at construction.
 */
package com.cysaza.pattern_archive.api.transfer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.UUID;

/**
 * 传输会话基类 - C/S端共享的数据结构
 */
public abstract class TransferSessionBase {
    /**
     * 传输会话UUID
     */
    public final UUID sessionId;
    
    /**
     * 总分片数
     */
    public final int totalChunks;
    
    /**
     * 已接收的分片
     */
    protected final byte[][] chunks;
    
    /**
     * 已接收分片数量
     */
    protected int receivedChunks = 0;
    
    /**
     * 开始时间(用于超时判断)
     */
    protected final long startTime;
    
    /**
     * totalChunks sizes the slot array, so a negative value throws NegativeArraySizeException
     * here.
     */
    public TransferSessionBase(UUID sessionId, int totalChunks) {
        this.sessionId = sessionId;
        this.totalChunks = totalChunks;
        this.chunks = new byte[totalChunks][];
        this.startTime = System.currentTimeMillis();
    }
    
    /**
     * 添加接收到的分片
     */
    public boolean addChunk(int index, byte[] data) {
        // An out-of-range index returns false without changing state, e.g. index 5 when
        // totalChunks is 5.
        if (index < 0 || index >= totalChunks) {
            return false;
        }
        
        // The first write wins: a resent chunk keeps the stored bytes and does not raise the
        // count.
        if (chunks[index] != null) {
            // 重复分片,忽略
            return false;
        }
        
        chunks[index] = data;
        receivedChunks++;
        return true;
    }
    
    /**
     * 检查是否所有分片已接收
     */
    public boolean isComplete() {
        return receivedChunks == totalChunks;
    }
    
    /**
     * 检查会话是否超时
     */
    public boolean isExpired() {
        return System.currentTimeMillis() - startTime > 60000; // 60秒超时
    }
    
    /**
     * 重组完整数据
     */
    public byte[] reassembleData() throws IOException {
        // Bytes are written in index order regardless of arrival order; empty slots are skipped,
        // so an early call returns a shorter array instead of failing.
        try (var baos = new ByteArrayOutputStream()) {
            for (byte[] chunk : chunks) {
                if (chunk != null) {
                    baos.write(chunk);
                }
            }
            return baos.toByteArray();
        }
    }
    
    /**
     * 获取传输进度(0.0-1.0)
     */
    public float getProgress() {
        // Example: 3 of 8 chunks gives 0.375; with totalChunks 0 the float division 0/0 gives NaN.
        return (float) receivedChunks / totalChunks;
    }
}
