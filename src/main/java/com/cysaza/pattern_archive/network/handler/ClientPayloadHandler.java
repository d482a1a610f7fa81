package com.cysaza.pattern_archive.client.network;

import com.cysaza.pattern_archive.PatternArchive;
import com.cysaza.pattern_archive.block.entity.PatternRoutingHubBlockEntity;
import com.cysaza.pattern_archive.client.gui.ClientFixingManager;
import com.cysaza.pattern_archive.config.PatternArchiveConfig;
import com.cysaza.pattern_archive.gui.exporter.PatternExporterScreen;
import com.cysaza.pattern_archive.gui.importer.PatternImporterScreen;
import com.cysaza.pattern_archive.gui.routing_hub.PatternRoutingHubScreen;
import com.cysaza.pattern_archive.integration.jei.JEIIntegrationHelper;
import com.cysaza.pattern_archive.network.ModNetwork;
import com.cysaza.pattern_archive.network.manager.ClientDownloadManager;
import com.cysaza.pattern_archive.network.packet.exporter.S2CFileExistsPromptPacket;
import com.cysaza.pattern_archive.network.packet.exporter.S2CPatternSyncPacket;
import com.cysaza.pattern_archive.network.packet.importer.S2CServerFileListPacket;
import com.cysaza.pattern_archive.network.packet.routing_hub.C2SSubmitEnrichedRoutingPacket;
import com.cysaza.pattern_archive.network.packet.routing_hub.S2CAddresserTraceHitPacket;
import com.cysaza.pattern_archive.network.packet.routing_hub.S2CAliasesSyncPacket;
import com.cysaza.pattern_archive.network.packet.routing_hub.S2CDistributePreviewResultPacket;
import com.cysaza.pattern_archive.network.packet.routing_hub.S2CDistributionEffectPacket;
import com.cysaza.pattern_archive.network.packet.routing_hub.S2CFilterStatsResultPacket;
import com.cysaza.pattern_archive.network.packet.routing_hub.S2CModIdListPacket;
import com.cysaza.pattern_archive.network.packet.routing_hub.S2CRequestJEIEnrichmentPacket;
import com.cysaza.pattern_archive.network.packet.routing_hub.S2CRoutePatternsResultPacket;
import com.cysaza.pattern_archive.network.packet.routing_hub.S2CRoutingHubPageResultPacket;
import com.cysaza.pattern_archive.network.packet.routing_hub.S2CRoutingHubUpdateNotifyPacket;
import com.cysaza.pattern_archive.network.packet.routing_hub.S2CWhitelistSyncPacket;
import com.cysaza.pattern_archive.util.VirtualPattern;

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
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Entry points for server-to-client packets; handlers that touch screens or the level move that
 * work onto the client main thread, and heavy NBT or audio work runs on the IO pool.
 */
public class ClientPacketHandler {

    public static void handleFileExistsPrompt(S2CFileExistsPromptPacket packet) {
        Minecraft.m_91087_().m_6937_(() -> {
            Screen currentScreen = Minecraft.m_91087_().f_91080_;
            if (currentScreen instanceof PatternExporterScreen screen) {
                screen.showOverwritePrompt(packet.fileName);
            }
        });
    }

    public static void handlePatternSync(S2CPatternSyncPacket packet) {
        ClientDownloadManager.INSTANCE.startSession(
                packet.sessionId, packet.totalChunks, packet.fileName,
                packet.count, packet.isCloudUpload, packet.isPublic
        );
    }

    public static void handleServerFileList(S2CServerFileListPacket packet) {
        Minecraft.m_91087_().m_6937_(() -> {
            Screen currentScreen = Minecraft.m_91087_().f_91080_;
            if (currentScreen instanceof PatternImporterScreen screen) {
                screen.receiveServerFileList(packet.files, packet.serverMode);
            }
        });
    }

    public static void handleAddresserTraceHit(S2CAddresserTraceHitPacket packet) {
        // Written straight from the network thread without a main-thread hop; only a single
        // reference is assigned.
        ClientFixingManager.pendingTraceRouteKey = packet.matchedRouteKey;
    }

    public static void handleAliasesSync(S2CAliasesSyncPacket packet) {
        Minecraft.m_91087_().m_6937_(() -> {
            if (Minecraft.m_91087_().f_91073_ == null) return;
            // The block entity is updated even when no routing hub screen is open, so the aliases
            // are current the next time the screen opens.
            BlockEntity be = Minecraft.m_91087_().f_91073_.m_7702_(packet.pos);
            if (be instanceof PatternRoutingHubBlockEntity receptacle) {
                receptacle.setModAliases(packet.aliases);
            }
            Screen currentScreen = Minecraft.m_91087_().f_91080_;
            if (currentScreen instanceof PatternRoutingHubScreen screen) {
                screen.forceRefreshCache();
            }
        });
    }

    public static void handleDistributePreviewResult(S2CDistributePreviewResultPacket packet) {
        Minecraft.m_91087_().m_6937_(() -> {
            Screen currentScreen = Minecraft.m_91087_().f_91080_;
            if (currentScreen instanceof PatternRoutingHubScreen screen) {
                screen.receivePreviewResult(packet);
            }
        });
    }

    public static void handleDistributionEffect(S2CDistributionEffectPacket packet) {
        // The client config can turn off both the lightning and the custom sound.
        if (!PatternArchiveConfig.CLIENT.enableDistributionEffects.get()) return;

        ClientLevel level = Minecraft.m_91087_().f_91073_;
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        if (level == null || player == null) return;

        // Timestamp recorded before spawning so other code can tell these strikes from natural
        // lightning.
        S2CDistributionEffectPacket.lastCustomStrikeTime = System.currentTimeMillis();

        for (BlockPos pos : packet.strikeTargets) {
            LightningBolt lightning = EntityType.f_20465_.m_20615_(level);
            if (lightning != null) {
                lightning.m_20219_(Vec3.m_82539_(pos));
                // Visual-only bolts: the flag set here makes them cosmetic, so no fire or damage
                // comes from the client-side spawn.
                lightning.m_20874_(true);
                // Negative IDs from -10000 down to -109999 keep the client-only entities away from
                // server-assigned positive IDs; two strikes can still draw the same ID.
                lightning.m_20234_(-10000 - level.f_46441_.m_188503_(100000));
                level.m_104627_(lightning.m_19879_(), lightning);
            }
        }

        List<String> userSounds = PatternArchiveConfig.CLIENT.customSoundPaths.get();

        // Lightning is shown even when no sound folders are configured; only the sound step is
        // skipped.
        if (userSounds == null || userSounds.isEmpty()) return;

        double customDelayReq = PatternArchiveConfig.CLIENT.customSoundDelay.get();

        // Sleeping and audio playback run on the IO pool so the delay and blocking writes never
        // stall the render thread.
        CompletableFuture.runAsync(() -> {
            try {
                // 使用毫秒进行线程挂起，支持小数秒的精度控制
                long sleepMillis = (long)(customDelayReq * 1000);
                if (sleepMillis > 0) {
                    Thread.sleep(sleepMillis);
                }

                List<File> validAudioFiles = new ArrayList<>();

                for (String targetPath : userSounds) {
                    File dir = new File(targetPath);
                    // Paths that are missing or are plain files are skipped without a warning; the
                    // warning below fires only when no .wav files turn up anywhere.
                    if (dir.exists() && dir.isDirectory()) {
                        // 仅扫描「.wav」格式
                        File[] files = dir.listFiles(candidate ->
                                candidate.isFile() && candidate.getName().toLowerCase().endsWith(".wav")
                        );

                        if (files != null) {
                            for (File f : files) {
                                validAudioFiles.add(f);
                            }
                        }
                    }
                }

                if (!validAudioFiles.isEmpty()) {
                    // One file picked at random from all configured folders combined, so a folder
                    // with more files is picked more often.
                    File audioFile = validAudioFiles.get(ThreadLocalRandom.current().nextInt(validAudioFiles.size()));
                    AudioInputStream audioInput = AudioSystem.getAudioInputStream(audioFile);
                    AudioFormat baseFormat = audioInput.getFormat();

                    // Converted to 16-bit signed little-endian PCM at the source rate and channel
                    // count; frame size is channels × 2 bytes, e.g. stereo gives 4.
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

                    byte[] buffer = new byte[4096];
                    int bytesRead = -1;

                    // write blocks until the line accepts the data, so this loop lasts about as
                    // long as the clip plays.
                    while ((bytesRead = decodedAudioInput.read(buffer)) != -1) {
                        line.write(buffer, 0, bytesRead);
                    }

                    // drain lets the buffered tail finish before closing; an exception before this
                    // point leaves the line and streams open.
                    line.drain();
                    line.close();
                    decodedAudioInput.close();
                    audioInput.close();

                } else {
                    PatternArchive.LOGGER.warn("未能找到在配置文件夹中指定的自定义音效！");
                }
            } catch (Exception e) {
                PatternArchive.LOGGER.error("加载或播放本地音频系统时发生异常", e);
            }
        }, PatternArchive.IO_POOL);
    }

    public static void handleFilterStatsResult(S2CFilterStatsResultPacket packet) {
        Minecraft.m_91087_().m_6937_(() -> {
            Screen currentScreen = Minecraft.m_91087_().f_91080_;
            if (currentScreen instanceof PatternRoutingHubScreen screen) {
                screen.receiveFilterStats(packet.modCounts, packet.routeCounts, packet.filteredCount, packet.totalCount);
            }
        });
    }

    public static void handleModIdList(S2CModIdListPacket packet) {
        Minecraft.m_91087_().m_6937_(() -> {
            Screen currentScreen = Minecraft.m_91087_().f_91080_;
            if (currentScreen instanceof PatternRoutingHubScreen screen) {
                screen.openAliasEditor(packet.modIds, packet.currentAliases);
            }
        });
    }

    public static void handleRequestJEIEnrichment(S2CRequestJEIEnrichmentPacket packet) {
        CompletableFuture.runAsync(() -> {
            // Decoding and JEI lookups happen off the main thread; the enriched tag is sent back
            // to the server from the IO pool thread.
            try (ByteArrayInputStream bis = new ByteArrayInputStream(packet.compressedData)) {
                CompoundTag tag = NbtIo.m_128939_(bis);
                // 9 = 列表标签，10 = 复合标签
                if (tag.m_128425_("patterns", 9)) {
                    ListTag list = tag.m_128437_("patterns", 10);

                    for (int i = 0; i < list.size(); i++) {
                        CompoundTag patternTag = list.m_128728_(i);
                        // Each pattern tag is edited in place, so the same root tag written below
                        // carries the enriched data.
                        JEIIntegrationHelper.processServerPushedRouting(patternTag);
                    }

                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    NbtIo.m_128947_(tag, bos);

                    // Nothing is sent back when the payload has no pattern list.
                    ModNetwork.CHANNEL.sendToServer(new C2SSubmitEnrichedRoutingPacket(packet.pos, bos.toByteArray(), packet.skippedCount, packet.removedCraftingCount));
                }
            } catch (Exception e) {
                PatternArchive.LOGGER.error("在客户端进行降维提取与重新补全集群时崩溃！", e);
            }
        }, PatternArchive.IO_POOL);
    }

    public static void handleRoutePatternsResult(S2CRoutePatternsResultPacket packet) {
        CompletableFuture.runAsync(() -> {
            try (ByteArrayInputStream bis = new ByteArrayInputStream(packet.compressedData)) {
                CompoundTag tag = NbtIo.m_128939_(bis);
                List<VirtualPattern> parsed = new ArrayList<>();
                // A missing pattern list still reaches the screen as an empty list, unlike the
                // page handler, which sends nothing.
                if (tag.m_128425_("patterns", 9)) {
                    ListTag list = tag.m_128437_("patterns", 10);
                    for (int i = 0; i < list.size(); i++) parsed.add(new VirtualPattern(list.m_128728_(i)));
                }

                Map<String, Set<String>> parsedGroups = new LinkedHashMap<>();
                // A missing groups tag or active key gives an empty group map and an empty active
                // name rather than an error.
                CompoundTag groupTag = tag.m_128469_("groups");
                for (String gName : groupTag.m_128431_()) {
                    Set<String> items = new HashSet<>();
                    // 8 = 字符串标签
                    ListTag list = groupTag.m_128437_(gName, 8);
                    for (int i = 0; i < list.size(); i++) {
                        items.add(list.m_128778_(i));
                    }
                    parsedGroups.put(gName, items);
                }
                String activeGroup = tag.m_128461_("active");

                // Parsed results are handed to the main thread; if the routing hub screen was
                // closed in the meantime they are dropped.
                Minecraft.m_91087_().m_6937_(() -> {
                    Screen currentScreen = Minecraft.m_91087_().f_91080_;
                    if (currentScreen instanceof PatternRoutingHubScreen screen) {
                        screen.receiveGroupingEditorData(packet.routeKey, parsed, parsedGroups, activeGroup);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }, PatternArchive.IO_POOL);
    }

    public static void handleRoutingHubPageResult(S2CRoutingHubPageResultPacket packet) {
        CompletableFuture.runAsync(() -> {
            try (ByteArrayInputStream bis = new ByteArrayInputStream(packet.compressedData)) {
                CompoundTag tag = NbtIo.m_128939_(bis);
                if (tag.m_128425_("patterns", 9)) {
                    ListTag list = tag.m_128437_("patterns", 10);
                    List<VirtualPattern> parsed = new ArrayList<>();
                    for (int i = 0; i < list.size(); i++) {
                        parsed.add(new VirtualPattern(list.m_128728_(i)));
                    }

                    Minecraft.m_91087_().m_6937_(() -> {
                        Screen currentScreen = Minecraft.m_91087_().f_91080_;
                        if (currentScreen instanceof PatternRoutingHubScreen screen) {
                            screen.receivePageData(parsed, packet.totalFiltered);
                        }
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }, PatternArchive.IO_POOL);
    }

    public static void handleRoutingHubUpdateNotify(S2CRoutingHubUpdateNotifyPacket packet) {
        Minecraft.m_91087_().m_6937_(() -> {
            Screen currentScreen = Minecraft.m_91087_().f_91080_;
            if (currentScreen instanceof PatternRoutingHubScreen screen) {
                screen.forceRefreshCache();
            }
        });
    }

    public static void handleWhitelistSync(S2CWhitelistSyncPacket packet) {
        Minecraft.m_91087_().m_6937_(() -> {
            Screen currentScreen = Minecraft.m_91087_().f_91080_;
            if (currentScreen instanceof PatternRoutingHubScreen screen) {
                screen.openWhitelistEditor(packet.ownerName, packet.whitelist);
            }
        });
    }
}
