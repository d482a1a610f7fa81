/*
 * Serializes a compound tag to compressed NBT on the client and sends it to the server in
 * fixed-size chunks. Both methods compress the data and work out the chunk count. Each then sends
 * one StartUploadPayload announcing the session id and count, followed by each FileChunkPayload in
 * index order. uploadPatternData first tries JEI enrichment and can filter the data to crafting
 * patterns, while uploadCloudSaveData sends the tag unchanged along with a file name and public
 * flag.
 */
package com.cysaza.pattern_archive.network.transfer;

import com.cysaza.pattern_archive.integration.jei.JEIIntegrationHelper;
import com.cysaza.pattern_archive.network.payload.FileChunkPayload;
import com.cysaza.pattern_archive.network.payload.StartUploadPayload;
import com.cysaza.pattern_archive.util.PatternNbtUtils;

import java.io.ByteArrayOutputStream;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.neoforged.neoforge.network.PacketDistributor;

public class ClientUploadHelper {

    /**
     * Each chunk carries at most 20480 bytes of the compressed stream, and the last chunk holds
     * whatever remains.
     */
    private static final int CHUNK_SIZE = 20480;

    public static void uploadPatternData(CompoundTag massiveData, BlockPos pos, boolean onlyCrafting) {
        try {
            // 客户端上传前也做一次即时生成参考
            try { JEIIntegrationHelper.enrichWithRecipeIDs(massiveData); } catch (Throwable ignored) {}

            // The copy is what gets sent, and filtering replaces its patterns list and count. The
            // entries put into the filtered list are the tags taken from massiveData, and
            // sanitizePatternTag modifies those tags.
            CompoundTag dataToProcess = massiveData.copy();
            ListTag originalList = PatternNbtUtils.extractPatternList(massiveData);

            // When onlyCrafting is false or the list is empty, the copy is sent with its original
            // patterns and count.
            if (onlyCrafting && !originalList.isEmpty()) {
                ListTag filteredList = new ListTag();
                for (int i = 0; i < originalList.size(); i++) {
                    CompoundTag patternStackTag = originalList.getCompound(i);
                    if (PatternNbtUtils.isCraftingPattern(patternStackTag)) {
                        PatternNbtUtils.sanitizePatternTag(patternStackTag);
                        filteredList.add(patternStackTag);
                    }
                }
                dataToProcess.put("patterns", filteredList);
                dataToProcess.putInt("count", filteredList.size());
            }

            byte[] fullData;
            try (ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
                NbtIo.writeCompressed(dataToProcess, bos);
                fullData = bos.toByteArray();
            }

            // For example, a 50,000-byte stream gives ceil(50000 / 20480) = 3 chunks of 20480,
            // 20480 and 9040 bytes, and the last length comes from the Math.min below.
            int totalChunks = (int) Math.ceil((double) fullData.length / CHUNK_SIZE);
            UUID sessionId = UUID.randomUUID();

            // The start message goes out before any chunk, so the session id and count are
            // announced ahead of the chunks that carry that id.
            PacketDistributor.sendToServer(new StartUploadPayload(sessionId, totalChunks, pos, onlyCrafting, "", false));

            for (int i = 0; i < totalChunks; i++) {
                int start = i * CHUNK_SIZE;
                int length = Math.min(CHUNK_SIZE, fullData.length - start);
                byte[] chunkData = new byte[length];
                System.arraycopy(fullData, start, chunkData, 0, length);

                PacketDistributor.sendToServer(new FileChunkPayload(sessionId, i, chunkData));
            }

        } catch (Exception e) {
            // A failure is only printed to standard error. Nothing is shown to the player, and no
            // further messages are sent after the point where it failed.
            e.printStackTrace();
        }
    }

    /**
     * Uses the same chunking as uploadPatternData but skips enrichment and filtering. It sends
     * BlockPos.ZERO and onlyCrafting false, and the file name and public flag travel in the start
     * message.
     */
    public static void uploadCloudSaveData(CompoundTag massiveData, String fileName, boolean isPublic) {
        try {
            byte[] fullData;
            try (ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
                NbtIo.writeCompressed(massiveData, bos);
                fullData = bos.toByteArray();
            }

            int totalChunks = (int) Math.ceil((double) fullData.length / CHUNK_SIZE);
            UUID sessionId = UUID.randomUUID();

            PacketDistributor.sendToServer(new StartUploadPayload(sessionId, totalChunks, BlockPos.ZERO, false, fileName, isPublic));

            for (int i = 0; i < totalChunks; i++) {
                int start = i * CHUNK_SIZE;
                int length = Math.min(CHUNK_SIZE, fullData.length - start);
                byte[] chunkData = new byte[length];
                System.arraycopy(fullData, start, chunkData, 0, length);

                PacketDistributor.sendToServer(new FileChunkPayload(sessionId, i, chunkData));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
