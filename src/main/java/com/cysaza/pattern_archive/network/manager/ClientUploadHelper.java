/*
 * Serializes an NBT compound on the client, splits the bytes into 20 KiB chunks, and sends them to
 * the server as one StartUploadPacket followed by numbered PacketFileChunk packets under a fresh
 * random session ID. One entry point uploads patterns for a block position, optionally keeping
 * only crafting patterns. The other sends a cloud save with a file name and visibility flag. Both
 * catch every Exception and only print the stack trace, so callers get no failure signal.
 */
package com.cysaza.pattern_archive.network.manager;

import com.cysaza.pattern_archive.api.network.PacketFileChunk;
import com.cysaza.pattern_archive.integration.jei.JEIIntegrationHelper;
import com.cysaza.pattern_archive.network.ModNetwork;
import com.cysaza.pattern_archive.util.PatternNbtUtils;

import java.io.ByteArrayOutputStream;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;

public class ClientUploadHelper {
    /**
     * 20 × 1024 = 20480 bytes. StartUploadPacket computes its chunk limit with the literal
     * 20480.0, so the two values must stay equal.
     */
    private static final int CHUNK_SIZE = 20 * 1024;

    /**
     * Mutates the caller's compound in place: enrichment always applies, and with onlyCrafting the
     * "patterns" and "count" entries are overwritten.
     */
    public static void uploadPatternData(CompoundTag massiveData, BlockPos targetPos, boolean onlyCrafting) {
        try {
            // Enrichment failures of any kind are ignored silently, and the upload continues with
            // the data as it is.
            try {
                JEIIntegrationHelper.enrichWithRecipeIDs(massiveData);
            } catch (Throwable ignored) {
            }
            // This is the same object, not a copy, so the filtering below rewrites massiveData
            // itself.
            CompoundTag dataToProcess = massiveData;
            if (onlyCrafting) {
                ListTag patternList = PatternNbtUtils.extractPatternList(massiveData);
                // An empty pattern list leaves the data untouched, including any existing "count".
                if (!patternList.isEmpty()) {
                    ListTag filteredList = new ListTag();
                    for (int i = 0; i < patternList.size(); i++) {
                        CompoundTag patternStackTag = patternList.m_128728_(i);
                        if (PatternNbtUtils.isCraftingPattern(patternStackTag)) {
                            // Only kept crafting patterns are sanitized, and the tag is changed in
                            // place before it is added.
                            PatternNbtUtils.sanitizePatternTag(patternStackTag);
                            filteredList.add(patternStackTag);
                        }
                    }
                    dataToProcess.m_128365_("patterns", filteredList);
                    dataToProcess.m_128405_("count", filteredList.size());
                }
            }
            byte[] fullData;
            try (ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
                NbtIo.m_128947_(dataToProcess, bos);
                fullData = bos.toByteArray();
            }
            // For example, 50,000 bytes / 20480 = 2.44, which rounds up to 3 chunks of 20480,
            // 20480 and 9040 bytes. Zero bytes would give 0 chunks, which the server handler
            // rejects.
            int totalChunks = (int) Math.ceil((double) fullData.length / CHUNK_SIZE);
            UUID sessionId = UUID.randomUUID();
            // The empty file name makes the server apply the configurable import cooldown, not the
            // fixed cloud-save delay.
            ModNetwork.CHANNEL.sendToServer(new StartUploadPacket(sessionId, totalChunks, targetPos, onlyCrafting, "", false));
            for (int i = 0; i < totalChunks; i++) {
                int start = i * CHUNK_SIZE;
                // Only the last chunk can be shorter than CHUNK_SIZE.
                int length = Math.min(CHUNK_SIZE, fullData.length - start);
                byte[] chunkData = new byte[length];
                System.arraycopy(fullData, start, chunkData, 0, length);
                ModNetwork.CHANNEL.sendToServer(new PacketFileChunk(sessionId, i, chunkData));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * No enrichment or filtering happens here. The position is the constant f_121853_ with
     * onlyCrafting false, and a non-empty fileName makes the server use its fixed 2-second
     * cooldown.
     */
    public static void uploadCloudSaveData(CompoundTag massiveData, String fileName, boolean isPublic) {
        try {
            byte[] fullData;
            try (ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
                NbtIo.m_128947_(massiveData, bos);
                fullData = bos.toByteArray();
            }
            int totalChunks = (int) Math.ceil((double) fullData.length / CHUNK_SIZE);
            UUID sessionId = UUID.randomUUID();
            ModNetwork.CHANNEL.sendToServer(new StartUploadPacket(sessionId,
                    totalChunks, BlockPos.f_121853_, false, fileName, isPublic));
            for (int i = 0; i < totalChunks; i++) {
                int start = i * CHUNK_SIZE;
                int length = Math.min(CHUNK_SIZE, fullData.length - start);
                byte[] chunkData = new byte[length];
                System.arraycopy(fullData, start, chunkData, 0, length);
                ModNetwork.CHANNEL.sendToServer(new PacketFileChunk(sessionId, i, chunkData));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
