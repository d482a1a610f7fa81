/*
 * Receives server-to-client payloads and routes each one to a screen, a block entity or shared
 * client state. Handlers that target a screen check its type only when their work runs, so a
 * payload that arrives after the player has left that screen is dropped. Handlers carrying
 * compressed NBT decode it on PatternArchive.IO_POOL. They then either post results back with
 * Minecraft.execute or reply to the server with a SubmitEnrichedRoutingPayload. Distribution
 * effects spawn lightning on the client level and can play a random user .wav file from a pool
 * thread.
 */
package com.cysaza.pattern_archive.network.handler;

import com.cysaza.pattern_archive.PatternArchive;
import com.cysaza.pattern_archive.api.pattern.IVirtualPattern;
import com.cysaza.pattern_archive.api.pattern.VirtualPattern;
import com.cysaza.pattern_archive.client.screen.ClientFixingManager;
import com.cysaza.pattern_archive.client.screen.PatternExporterScreen;
import com.cysaza.pattern_archive.client.screen.PatternImporterScreen;
import com.cysaza.pattern_archive.client.screen.PatternRoutingHubScreen;
import com.cysaza.pattern_archive.common.block.entity.PatternRoutingHubBlockEntity;
import com.cysaza.pattern_archive.common.config.PatternArchiveConfig;
import com.cysaza.pattern_archive.integration.jei.JEIIntegrationHelper;
import com.cysaza.pattern_archive.network.payload.AddresserTraceHitPayload;
import com.cysaza.pattern_archive.network.payload.AliasesSyncPayload;
import com.cysaza.pattern_archive.network.payload.DistributePreviewResultPayload;
import com.cysaza.pattern_archive.network.payload.DistributionEffectPayload;
import com.cysaza.pattern_archive.network.payload.FileChunkPayload;
import com.cysaza.pattern_archive.network.payload.FileExistsPromptPayload;
import com.cysaza.pattern_archive.network.payload.FilterStatsResultPayload;
import com.cysaza.pattern_archive.network.payload.ModIdListPayload;
import com.cysaza.pattern_archive.network.payload.PatternSyncPayload;
import com.cysaza.pattern_archive.network.payload.RequestJEIEnrichmentPayload;
import com.cysaza.pattern_archive.network.payload.RoutePatternsResultPayload;
import com.cysaza.pattern_archive.network.payload.RoutingHubPageResultPayload;
import com.cysaza.pattern_archive.network.payload.RoutingHubUpdateNotifyPayload;
import com.cysaza.pattern_archive.network.payload.ServerFileListPayload;
import com.cysaza.pattern_archive.network.payload.SubmitEnrichedRoutingPayload;
import com.cysaza.pattern_archive.network.payload.WhitelistSyncPayload;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ThreadLocalRandom;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.SourceDataLine;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public class ClientPayloadHandler {

    /**
     * Passes the chunk straight to TransferPayloadHandler; nothing is queued here.
     */
    public static void handleChunk(FileChunkPayload payload, IPayloadContext context) {
        TransferPayloadHandler.handleChunk(payload, context);
    }

    public static void handleFileExistsPrompt(FileExistsPromptPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            Screen currentScreen = Minecraft.getInstance().screen;
            // A prompt received while any other screen is open is discarded.
            if (currentScreen instanceof PatternExporterScreen screen) {
                screen.showOverwritePrompt(payload.fileName());
            }
        });
    }

    public static void handlePatternSync(PatternSyncPayload payload, IPayloadContext context) {
        TransferPayloadHandler.handlePatternSync(payload, context);
    }

    public static void handleServerFileList(ServerFileListPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            Screen currentScreen = Minecraft.getInstance().screen;
            if (currentScreen instanceof PatternImporterScreen screen) {
                screen.receiveServerFileList(payload.files(), payload.serverMode());
            }
        });
    }

    /**
     * Runs without enqueueWork, so the key is written on whichever thread invokes the handler; it
     * stays set until overwritten or cleared at logout.
     */
    public static void handleAddresserTraceHit(AddresserTraceHitPayload payload, IPayloadContext context) {
        ClientFixingManager.pendingTraceRouteKey = payload.matchedRouteKey();
    }

    public static void handleAliasesSync(AliasesSyncPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (Minecraft.getInstance().level == null) return;
            BlockEntity be = Minecraft.getInstance().level.getBlockEntity(payload.pos());
            if (be instanceof PatternRoutingHubBlockEntity receptacle) {
                // Clearing before putAll replaces the alias map wholesale, so an alias absent from
                // the payload is dropped rather than kept.
                receptacle.getGroupManager().modAliasesInMemory.clear();
                receptacle.getGroupManager().modAliasesInMemory.putAll(payload.aliases());
            }
            // The screen refresh runs even when no routing hub block entity is found at the
            // payload position.
            Screen currentScreen = Minecraft.getInstance().screen;
            if (currentScreen instanceof PatternRoutingHubScreen screen) {
                screen.forceRefreshCache();
            }
        });
    }

    public static void handleDistributePreviewResult(DistributePreviewResultPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            Screen currentScreen = Minecraft.getInstance().screen;
            if (currentScreen instanceof PatternRoutingHubScreen screen) {
                screen.receivePreviewResult(payload);
            }
        });
    }

    public static void handleDistributionEffect(DistributionEffectPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> playDistributionEffect(payload));
    }

    private static void playDistributionEffect(DistributionEffectPayload payload) {
        // With effects disabled in the client config, neither lightning nor custom sound plays.
        if (!PatternArchiveConfig.CLIENT.enableDistributionEffects.get()) return;

        ClientLevel level = Minecraft.getInstance().level;
        LocalPlayer player = Minecraft.getInstance().player;
        if (level == null || player == null) return;

        // Stamped before any bolt is spawned, even when strikeTargets is empty.
        DistributionEffectPayload.lastCustomStrikeTime = System.currentTimeMillis();

        for (BlockPos pos : payload.strikeTargets()) {
            LightningBolt lightning = EntityType.LIGHTNING_BOLT.create(level);
            if (lightning != null) {
                lightning.moveTo(Vec3.atBottomCenterOf(pos));
                // Marked visual-only, so each bolt is shown on this client's level without the
                // effects of a real strike.
                lightning.setVisualOnly(true);
                // nextInt(100000) yields 0 to 99999, so the ids fall between -109999 and -10000.
                lightning.setId(-10000 - level.random.nextInt(100000));
                level.addEntity(lightning);
                // Thunder at the configured volume, unless the config mutes it.
                if (!PatternArchiveConfig.CLIENT.disableThunderSound.get()) {
                    level.playLocalSound(pos, SoundEvents.LIGHTNING_BOLT_THUNDER, SoundSource.WEATHER, PatternArchiveConfig.CLIENT.thunderVolume.get().floatValue(), 1.0F, false);
                }
            }
        }

        // Each entry is treated as a directory path; the sound part ends here when the list is
        // null or empty.
        List<? extends String> userSounds = PatternArchiveConfig.CLIENT.customSoundPaths.get();

        if (userSounds == null || userSounds.isEmpty()) return;

        // Read on the calling thread before the hand-off, so the pool task uses the delay
        // configured at strike time.
        double customDelayReq = PatternArchiveConfig.CLIENT.customSoundDelay.get();

        CompletableFuture.runAsync(() -> {
            try {
                // 使用毫秒进行线程挂起，支持小数秒的精度控制
                long sleepMillis = (long)(customDelayReq * 1000);
                // For example, a delay of 1.25 gives 1250 ms. The cast truncates, so negative
                // delays and delays under 0.001 s skip the sleep.
                if (sleepMillis > 0) {
                    Thread.sleep(sleepMillis);
                }

                List<File> validAudioFiles = new ArrayList<>();

                // Paths that do not exist or are not directories are ignored, and files from every
                // listed directory go into one pool.
                for (String targetPath : userSounds) {
                    File dir = new File(targetPath);
                    if (dir.exists() && dir.isDirectory()) {
                        // 仅扫描「.wav」格式
                        File[] files = dir.listFiles(candidate ->
                                candidate.isFile() && candidate.getName().toLowerCase().endsWith(".wav")
                        );

                        // listFiles returns null on an I/O error, and this guard skips that
                        // directory.
                        if (files != null) {
                            for (File f : files) {
                                validAudioFiles.add(f);
                            }
                        }
                    }
                }

                if (!validAudioFiles.isEmpty()) {
                    // One file is chosen uniformly at random from the whole pool.
                    File audioFile = validAudioFiles.get(ThreadLocalRandom.current().nextInt(validAudioFiles.size()));
                    AudioInputStream audioInput = AudioSystem.getAudioInputStream(audioFile);
                    AudioFormat baseFormat = audioInput.getFormat();

                    // Targets 16-bit signed little-endian PCM at the source sample rate. Frame
                    // size is channels × 2 bytes, for example 4 for stereo, and frame rate equals
                    // sample rate.
                    AudioFormat decodedFormat = new AudioFormat(
                            AudioFormat.Encoding.PCM_SIGNED,
                            baseFormat.getSampleRate(),
                            16,
                            baseFormat.getChannels(),
                            baseFormat.getChannels() * 2,
                            baseFormat.getSampleRate(),
                            false
                    );

                    AudioInputStream decodedAudioInput = AudioSystem.getAudioInputStream(decodedFormat, audioInput);
                    DataLine.Info info = new DataLine.Info(SourceDataLine.class, decodedFormat);
                    SourceDataLine line = (SourceDataLine) AudioSystem.getLine(info);
                    line.open(decodedFormat);
                    line.start();

                    // Streams the decoded audio in 4096-byte blocks; write blocks while the line's
                    // buffer is full.
                    byte[] buffer = new byte[4096];
                    int bytesRead = -1;

                    while ((bytesRead = decodedAudioInput.read(buffer)) != -1) {
                        line.write(buffer, 0, bytesRead);
                    }

                    // drain waits until the queued audio has played, so the pool thread stays busy
                    // for the length of the clip before the line and streams are closed.
                    line.drain();
                    line.close();
                    decodedAudioInput.close();
                    audioInput.close();

                } else {
                    PatternArchive.LOGGER.warn("未能找到在配置文件夹中指定的自定义音效！");
                }
            } catch (Exception e) {
                // Any failure, including an interrupted sleep or an unsupported file, is logged
                // and ends this playback.
                PatternArchive.LOGGER.error("加载或播放本地音频系统时发生异常", e);
            }
        }, PatternArchive.IO_POOL);
    }

    public static void handleFilterStatsResult(FilterStatsResultPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            Screen currentScreen = Minecraft.getInstance().screen;
            if (currentScreen instanceof PatternRoutingHubScreen screen) {
                screen.receiveFilterStats(payload.modCounts(), payload.routeCounts(), payload.filteredCount(), payload.totalCount());
            }
        });
    }

    public static void handleModIdList(ModIdListPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            Screen currentScreen = Minecraft.getInstance().screen;
            if (currentScreen instanceof PatternRoutingHubScreen screen) {
                screen.openAliasEditor(payload.modIds(), payload.currentAliases());
            }
        });
    }

    public static void handleRequestJEIEnrichment(RequestJEIEnrichmentPayload payload, IPayloadContext context) {
        // Decompression, JEI processing and recompression all run on IO_POOL rather than on the
        // thread that received the payload.
        CompletableFuture.runAsync(() -> {
            try (ByteArrayInputStream bis = new ByteArrayInputStream(payload.compressedData())) {
                // NbtAccounter.unlimitedHeap puts no size cap on the decompressed tag.
                CompoundTag tag = NbtIo.readCompressed(bis, NbtAccounter.unlimitedHeap());
                // 9 = 列表标签，10 = 复合标签
                if (tag.contains("patterns", 9)) {
                    ListTag list = tag.getList("patterns", 10);

                    for (int i = 0; i < list.size(); i++) {
                        CompoundTag patternTag = list.getCompound(i);
                        // Each pattern tag is edited in place, so the same root tag written below
                        // carries the enriched data (and the server's "purgedCraftingCount").
                        // Without JEI the tags go back unchanged, and JEI classes are never loaded.
                        if (ModList.get().isLoaded("jei")) JEIIntegrationHelper.processServerPushedRouting(patternTag);
                    }

                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    NbtIo.writeCompressed(tag, bos);

                    // The reply reuses the request's position and skippedCount; when the tag has
                    // no patterns list, nothing is sent back.
                    PacketDistributor.sendToServer(new SubmitEnrichedRoutingPayload(payload.pos(), bos.toByteArray(), payload.skippedCount()));
                }
            } catch (Exception e) {
                PatternArchive.LOGGER.error("在客户端进行降维提取与重新补全集群时崩溃！", e);
            }
        }, PatternArchive.IO_POOL);
    }

    public static void handleRoutePatternsResult(RoutePatternsResultPayload payload, IPayloadContext context) {
        CompletableFuture.runAsync(() -> {
            try (ByteArrayInputStream bis = new ByteArrayInputStream(payload.compressedData())) {
                CompoundTag tag = NbtIo.readCompressed(bis, NbtAccounter.unlimitedHeap());
                List<IVirtualPattern> parsed = new ArrayList<>();
                if (tag.contains("patterns", 9)) {
                    ListTag list = tag.getList("patterns", 10);
                    // Each VirtualPattern is built with the client level's registry access, read
                    // here from the pool thread.
                    for (int i = 0; i < list.size(); i++) parsed.add(new VirtualPattern(list.getCompound(i), Minecraft.getInstance().level.registryAccess()));
                }

                // LinkedHashMap keeps groups in the order getAllKeys returns them. A missing
                // groups tag reads as an empty compound, giving an empty map.
                Map<String, Set<String>> parsedGroups = new LinkedHashMap<>();
                CompoundTag groupTag = tag.getCompound("groups");
                for (String gName : groupTag.getAllKeys()) {
                    // A HashSet collapses duplicate entries within one group.
                    Set<String> items = new HashSet<>();
                    // 8 = 字符串标签
                    ListTag list = groupTag.getList(gName, 8);
                    for (int i = 0; i < list.size(); i++) {
                        items.add(list.getString(i));
                    }
                    parsedGroups.put(gName, items);
                }
                String activeGroup = tag.getString("active");

                // Results go back to the client thread, and the screen type is checked when that
                // task runs, not when parsing began.
                Minecraft.getInstance().execute(() -> {
                    Screen currentScreen = Minecraft.getInstance().screen;
                    if (currentScreen instanceof PatternRoutingHubScreen screen) {
                        screen.receiveGroupingEditorData(payload.routeKey(), parsed, parsedGroups, activeGroup);
                    }
                });
            } catch (Exception e) {
                // A failure prints a stack trace, and nothing reaches the screen.
                e.printStackTrace();
            }
        }, PatternArchive.IO_POOL);
    }

    public static void handleRoutingHubPageResult(RoutingHubPageResultPayload payload, IPayloadContext context) {
        CompletableFuture.runAsync(() -> {
            try (ByteArrayInputStream bis = new ByteArrayInputStream(payload.compressedData())) {
                CompoundTag tag = NbtIo.readCompressed(bis, NbtAccounter.unlimitedHeap());
                // When the patterns list is absent, no page update is posted to the screen.
                if (tag.contains("patterns", 9)) {
                    ListTag list = tag.getList("patterns", 10);
                    List<IVirtualPattern> parsed = new ArrayList<>();
                    for (int i = 0; i < list.size(); i++) {
                        parsed.add(new VirtualPattern(list.getCompound(i), Minecraft.getInstance().level.registryAccess()));
                    }

                    Minecraft.getInstance().execute(() -> {
                        Screen currentScreen = Minecraft.getInstance().screen;
                        if (currentScreen instanceof PatternRoutingHubScreen screen) {
                            screen.receivePageData(parsed, payload.totalFiltered());
                        }
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }, PatternArchive.IO_POOL);
    }

    public static void handleRoutingHubUpdateNotify(RoutingHubUpdateNotifyPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            Screen currentScreen = Minecraft.getInstance().screen;
            if (currentScreen instanceof PatternRoutingHubScreen screen) {
                screen.forceRefreshCache();
            }
        });
    }

    public static void handleWhitelistSync(WhitelistSyncPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            Screen currentScreen = Minecraft.getInstance().screen;
            if (currentScreen instanceof PatternRoutingHubScreen screen) {
                screen.openWhitelistEditor(payload.ownerName(), payload.whitelist());
            }
        });
    }
}
