/*
 * Handles, on the server, the packets a client sends for the pattern archive. It covers several
 * areas: exporting and importing pattern archives as compressed NBT files; managing a routing
 * hub's virtual patterns, whose inserts and extracts trade blank patterns with the AE network's
 * storage; paging, filter statistics and distribution previews for the hub screen; and the
 * addresser tool's trace and quick-transfer actions. Handlers first move onto the server thread,
 * either through enqueueWork or through PatternRoutingHubBlockEntity.executeIfAuthorized. File
 * reads and NBT compression then run on PatternArchive.IO_POOL, and several handlers return
 * through server.execute before they touch the world or reply. The handlers share the COOLDOWNS
 * cache and the cached reflection field. Two round trips depend on order: a network sync asks the
 * client for enrichment, which arrives back as SubmitEnrichedRoutingPayload, and an upload's
 * session must be started before its chunks are received.
 */
package com.cysaza.pattern_archive.network.handler;

import appeng.api.config.Actionable;
import appeng.api.inventories.InternalInventory;
import appeng.api.networking.IGrid;
import appeng.api.networking.IGridNode;
import appeng.api.networking.security.IActionSource;
import appeng.api.networking.storage.IStorageService;
import appeng.api.parts.IPart;
import appeng.api.stacks.AEItemKey;
import appeng.core.definitions.AEItems;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.cysaza.pattern_archive.PatternArchive;
import com.cysaza.pattern_archive.api.item.IRemoteOpenableItem;
import com.cysaza.pattern_archive.api.item.IScrollableItem;
import com.cysaza.pattern_archive.api.pattern.IVirtualPattern;
import com.cysaza.pattern_archive.api.pattern.VirtualPattern;
import com.cysaza.pattern_archive.common.block.entity.BaseAEBlockEntity;
import com.cysaza.pattern_archive.common.block.entity.PatternImporterBlockEntity;
import com.cysaza.pattern_archive.common.block.entity.PatternRoutingHubBlockEntity;
import com.cysaza.pattern_archive.common.config.PatternArchiveConfig;
import com.cysaza.pattern_archive.common.item.PatternAddresserItem;
import com.cysaza.pattern_archive.common.logic.RoutingHubGlobalTracker;
import com.cysaza.pattern_archive.common.registry.ModComponents;
import com.cysaza.pattern_archive.network.payload.AddresserQuickTransferPayload;
import com.cysaza.pattern_archive.network.payload.AddresserTraceHitPayload;
import com.cysaza.pattern_archive.network.payload.AliasesSyncPayload;
import com.cysaza.pattern_archive.network.payload.DeleteFilePayload;
import com.cysaza.pattern_archive.network.payload.DestroyPatternPayload;
import com.cysaza.pattern_archive.network.payload.DirectImportPayload;
import com.cysaza.pattern_archive.network.payload.DistributePatternPayload;
import com.cysaza.pattern_archive.network.payload.DistributePreviewPayload;
import com.cysaza.pattern_archive.network.payload.DistributePreviewResultPayload;
import com.cysaza.pattern_archive.network.payload.ExportRequestPayload;
import com.cysaza.pattern_archive.network.payload.ExtractPatternPayload;
import com.cysaza.pattern_archive.network.payload.FileChunkPayload;
import com.cysaza.pattern_archive.network.payload.FileExistsPromptPayload;
import com.cysaza.pattern_archive.network.payload.FilterStatsResultPayload;
import com.cysaza.pattern_archive.network.payload.FixPatternRoutingPayload;
import com.cysaza.pattern_archive.network.payload.InsertPatternPayload;
import com.cysaza.pattern_archive.network.payload.ManageGroupingPayload;
import com.cysaza.pattern_archive.network.payload.ManageWhitelistPayload;
import com.cysaza.pattern_archive.network.payload.MassDeletePayload;
import com.cysaza.pattern_archive.network.payload.ModIdListPayload;
import com.cysaza.pattern_archive.network.payload.PatternRoutingHubStatePayload;
import com.cysaza.pattern_archive.network.payload.PatternSyncPayload;
import com.cysaza.pattern_archive.network.payload.RemoteOpenGuiPayload;
import com.cysaza.pattern_archive.network.payload.RequestFileListPayload;
import com.cysaza.pattern_archive.network.payload.RequestFilterStatsPayload;
import com.cysaza.pattern_archive.network.payload.RequestJEIEnrichmentPayload;
import com.cysaza.pattern_archive.network.payload.RequestPagePayload;
import com.cysaza.pattern_archive.network.payload.RequestRoutePatternsPayload;
import com.cysaza.pattern_archive.network.payload.RoutePatternsResultPayload;
import com.cysaza.pattern_archive.network.payload.RoutingHubPageResultPayload;
import com.cysaza.pattern_archive.network.payload.ScanModIdsPayload;
import com.cysaza.pattern_archive.network.payload.ScrollActionPayload;
import com.cysaza.pattern_archive.network.payload.ServerFileListPayload;
import com.cysaza.pattern_archive.network.payload.SetModAliasesPayload;
import com.cysaza.pattern_archive.network.payload.StartUploadPayload;
import com.cysaza.pattern_archive.network.payload.SubmitEnrichedRoutingPayload;
import com.cysaza.pattern_archive.network.payload.SyncNetworkRoutingPayload;
import com.cysaza.pattern_archive.network.payload.TraceMachinePayload;
import com.cysaza.pattern_archive.network.payload.WhitelistSyncPayload;
import com.cysaza.pattern_archive.network.transfer.UploadSessionManager;
import com.cysaza.pattern_archive.util.MachineTargetHelper;
import com.cysaza.pattern_archive.util.PatternNbtUtils;
import com.cysaza.pattern_archive.util.PatternProviderAdapter;
import com.cysaza.pattern_archive.util.PinyinSearchHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.Nameable;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Every handler is static and takes the decoded payload and the IPayloadContext of the sending
 * connection. The only state is the static cooldown cache and the reflection cache at the bottom
 * of the class.
 */
public class ServerPayloadHandler {

    // 冷却池：5分钟自动过期
    private static final Cache<UUID, Long> COOLDOWNS = CacheBuilder.newBuilder()
            .expireAfterWrite(5, TimeUnit.MINUTES)
            .build();

    // ================================ 蓝图提取与云端 I/O ================================

    public static void handleExportRequest(ExportRequestPayload payload, IPayloadContext context) {
        // The whole lambda runs on the server thread, so the world, the grid and the config are
        // read within one tick. Only the final serialization and chunked sending are moved onto
        // the I/O pool.
        context.enqueueWork(() -> {
            ServerPlayer sender = (ServerPlayer) context.player();
            // The check uses squared distance, so 64.0 allows 8 blocks, measured to the block's
            // minimum corner. For example, a player at x 10.5 against a block at x 2 on the same y
            // and z gives 8.5² = 72.25, and the request is dropped. A missing player also ends the
            // request silently.
            if (sender == null || sender.distanceToSqr(payload.pos().getX(), payload.pos().getY(), payload.pos().getZ()) > 64.0) return;

            // 文件名清洗，防止目录穿越等恶意行为
            String pureFileName = new File(payload.customFileName()).getName().replaceAll("[\\\\/:*?\"<>|]", "_");
            // The check lower-cases the name first, so "Base.NBT" is kept as it is, while "Base"
            // becomes "Base.nbt". The same three sanitizing steps appear in the import and delete
            // handlers, so one name always maps to one file.
            if (!pureFileName.toLowerCase().endsWith(".nbt")) pureFileName += ".nbt";
            String safeFileName = pureFileName;

            // This refusal comes before the cooldown check, so it does not stamp a cooldown for
            // the player.
            if (payload.saveToServer() && !PatternArchiveConfig.SERVER.allowServerUpload.get()) {
                sender.sendSystemMessage(Component.translatable("message.pattern_archive.cloud.upload_disabled").withStyle(ChatFormatting.RED));
                return;
            }

            // 拦截连发冷却
            UUID uuid = sender.getUUID();
            long now = System.currentTimeMillis();
            // COOLDOWNS is one map keyed by player UUID and is shared by export, direct import and
            // addresser quick transfer. A stamp left by any one of them delays the others. Entries
            // expire five minutes after they are written, so a configured cooldown longer than
            // five minutes acts like five minutes, and a missing entry means no wait.
            Long lastAct = COOLDOWNS.getIfPresent(uuid);
            if (lastAct != null) {
                int cooldownReq = PatternArchiveConfig.SERVER.exportCooldownSeconds.get();
                // The multiply is done in long, which avoids int overflow for large configured
                // values. For example, with a cooldown of 30 and a last action 12,000 ms ago,
                // 12,000 < 30,000 and the export is refused.
                if (now - lastAct < cooldownReq * 1000L) {
                    sender.sendSystemMessage(Component.translatable("message.pattern_archive.cloud.cooldown", cooldownReq).withStyle(ChatFormatting.RED));
                    return;
                }
            }

            // 若存服务器，提前进行重复校验
            if (payload.saveToServer()) {
                // The public folder is used only when the client asks for it and the player has
                // permission level 2 or higher. Otherwise the file goes to the player's own
                // folder, even if public saving was requested. The directory is created on demand.
                File destDir = (payload.saveAsPublic() && sender.hasPermissions(2)) ? PatternArchiveConfig.getPublicServerPatternDir(sender.server) : PatternArchiveConfig.getPlayerServerPatternDir(sender.server, uuid);
                if (!destDir.exists()) destDir.mkdirs();

                File targetFile = new File(destDir, safeFileName);
                // When the file already exists and overwrite was not forced, the handler asks the
                // client to confirm and stops. It returns before the cooldown is stamped, so the
                // client's resend with forceOverwrite is not blocked by this attempt.
                if (targetFile.exists() && !payload.forceOverwrite()) {
                    PacketDistributor.sendToPlayer(sender, new FileExistsPromptPayload(safeFileName));
                    return; // 打断流程，等待玩家选择
                }
            }
            // The stamp is placed after the overwrite prompt but before the grid checks. An export
            // that then fails as offline or empty still counts against the cooldown.
            COOLDOWNS.put(uuid, now);

            Level level = sender.level();
            BlockEntity be = level.getBlockEntity(payload.pos());
            // Only the mod's own AE block entities can export. Any other block at the position
            // ends the request with no message.
            if (!(be instanceof BaseAEBlockEntity aeBE)) return;

            // An export needs a live grid, because the patterns are read from every provider on
            // that grid.
            IGridNode mainNode = aeBE.getActionableNode();
            if (mainNode == null || mainNode.getGrid() == null) {
                sender.sendSystemMessage(Component.translatable("message.pattern_archive.export.offline").withStyle(ChatFormatting.RED));
                return;
            }

            // 提取样板图纸与映射的 NBT 数据
            IGrid grid = mainNode.getGrid();

            // 扫描样板并提取NBT

            ListTag patternList = new ListTag();
            int count = 0, craftingCount = 0, processingCount = 0;

            // The loop walks every node in the grid. PatternProviderAdapter returns an inventory
            // only for owners it recognizes as pattern providers, so all other nodes are skipped.
            // The machine hint and the custom name are found once per provider and shared by every
            // pattern in it.
            for (IGridNode gridNode : grid.getNodes()) {
                Object owner = gridNode.getOwner();
                InternalInventory inv = PatternProviderAdapter.getInventory(owner);
                if (inv == null) continue;

                String machineHint = probeTargetMachine(level, owner, gridNode);
                String providerName = extractProviderCustomName(owner);

                for (int i = 0; i < inv.size(); i++) {
                    ItemStack stack = inv.getStackInSlot(i);
                    if (stack.isEmpty()) continue;

                    // Items are matched by registry id string. Any other item sitting in a
                    // provider inventory is ignored and not exported.
                    String itemId = BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
                    if (itemId.equals("ae2:crafting_pattern") || itemId.equals("ae2:processing_pattern")) {
                        // For a non-empty stack, saveOptional produces a compound tag with the
                        // item id and its components. The return value of sanitizePatternTag is
                        // not read, so the tag exported is the one passed in, after that call has
                        // run.
                        CompoundTag tag = (CompoundTag) stack.saveOptional(level.registryAccess());
                        PatternNbtUtils.sanitizePatternTag(tag);

                        // 如果是加工样板，顺便把路由信息塞进 tag 里导出，方便重建图纸
                        if ("ae2:processing_pattern".equals(tag.getString("id"))) {
                            processingCount++;
                            if (machineHint != null) tag.putString("_TargetMachineID", machineHint);
                            if (providerName != null) tag.putString("_ProviderName", providerName);
                        } else {
                            craftingCount++;
                        }

                        patternList.add(tag);
                        count++;
                    }
                }
            }

            // A grid with no patterns writes nothing and only warns the player. The cooldown has
            // already been stamped at this point.
            if (count == 0) {
                sender.sendSystemMessage(Component.translatable("message.pattern_archive.export.empty").withStyle(ChatFormatting.YELLOW));
                return;
            }

            // 构建最终将要被写入 NBT 文件的 Compound 数据包
            CompoundTag finalData = new CompoundTag();
            // The file root holds "patterns", a list of pattern tags, and "count", the number of
            // patterns. It may also hold "modAliases" and "PatternGroups". scanAndAddFiles later
            // reads "count" back as the file's total.
            finalData.put("patterns", patternList);
            finalData.putInt("count", count);

            // 跟随受体上的分组和别名数据打包发走。方便以后能一键还原
            CompoundTag aliasTag = new CompoundTag();
            CompoundTag groupDataTag = new CompoundTag();

            // The neighbours of the exporting block are checked in Direction.values() order: DOWN,
            // UP, NORTH, SOUTH, WEST, EAST. The break takes the first routing hub found, even if
            // that hub has no aliases or groups, so at most one hub's data is exported.
            for (Direction dir : Direction.values()) {
                BlockEntity neighbor = level.getBlockEntity(payload.pos().relative(dir));
                if (neighbor instanceof PatternRoutingHubBlockEntity receptacle) {
                    Map<String, String> aliases = receptacle.getGroupManager().modAliasesInMemory;
                    if (!aliases.isEmpty()) {
                        for (Map.Entry<String, String> entry : aliases.entrySet()) {
                            aliasTag.putString(entry.getKey(), entry.getValue());
                        }
                    }

                    if (!receptacle.getGroupManager().patternGroups.isEmpty()) {
                        // The groups are shaped as route key → group name → set of AE key strings.
                        // They are written as nested compounds ending in string lists. For
                        // example, {"0_Smelter": {"main": {"a", "b"}}} becomes
                        // PatternGroups.0_Smelter.main = ["a", "b"].
                        for (Map.Entry<String, LinkedHashMap<String, Set<String>>> entry : receptacle.getGroupManager().patternGroups.entrySet()) {
                            CompoundTag routeTag = new CompoundTag();
                            for (Map.Entry<String, Set<String>> groupEntry : entry.getValue().entrySet()) {
                                ListTag itemList = new ListTag();
                                for (String aeKeyStr : groupEntry.getValue()) {
                                    itemList.add(StringTag.valueOf(aeKeyStr));
                                }
                                routeTag.put(groupEntry.getKey(), itemList);
                            }
                            groupDataTag.put(entry.getKey(), routeTag);
                        }
                    }
                    break;
                }
            }
            // Empty compounds are left out, so an import reads the absence of a key as "no
            // aliases" or "no groups".
            if (!aliasTag.isEmpty()) finalData.put("modAliases", aliasTag);
            if (!groupDataTag.isEmpty()) finalData.put("PatternGroups", groupDataTag);

            sender.sendSystemMessage(Component.translatable("message.pattern_archive.export.sending_detailed", count, craftingCount, processingCount).withStyle(ChatFormatting.AQUA));
            final int finalCount = count;

            // I/O 高并发序列化放异步
            CompletableFuture.runAsync(() -> {
                try {
                    byte[] fullData;
                    try (ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
                        NbtIo.writeCompressed(finalData, bos);
                        fullData = bos.toByteArray();
                    }

                    // 拆分下发
                    int CHUNK_SIZE = 20 * 1024;
                    // The chunk count is ceil(length / 20480). For example, 50,000 compressed
                    // bytes give ceil(2.44) = 3 chunks, of 20,480, 20,480 and 9,040 bytes; the
                    // last chunk gets the remainder from the Math.min on the length.
                    int totalChunks = (int) Math.ceil((double) fullData.length / CHUNK_SIZE);
                    UUID sessionId = UUID.randomUUID();

                    // The header with a new random session id, the chunk count and the file
                    // settings goes out before any chunk. The client can then gather chunks 0 to
                    // totalChunks-1 under that id.
                    PacketDistributor.sendToPlayer(sender, new PatternSyncPayload(sessionId, totalChunks, safeFileName, finalCount, payload.saveToServer(), payload.saveAsPublic()));
                    for (int i = 0; i < totalChunks; i++) {
                        int start = i * CHUNK_SIZE;
                        int length = Math.min(CHUNK_SIZE, fullData.length - start);
                        byte[] chunkData = new byte[length];
                        System.arraycopy(fullData, start, chunkData, 0, length);
                        PacketDistributor.sendToPlayer(sender, new FileChunkPayload(sessionId, i, chunkData));
                    }
                } catch (Exception e) {
                    // Any failure during compression or sending is reported back on the server
                    // thread, with the exception message as a parameter.
                    sender.server.execute(() -> sender.sendSystemMessage(Component.translatable("message.pattern_archive.export.server_fail", e.getMessage()).withStyle(ChatFormatting.RED)));
                }
            }, PatternArchive.IO_POOL);

        });
    }

    public static void handleDirectImport(DirectImportPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            ServerPlayer player = (ServerPlayer) context.player();
            // A direct import runs on the server thread with the same 8-block distance limit as an
            // export. It names a file already stored on the server, not uploaded data.
            if (player == null || player.distanceToSqr(payload.pos().getX(), payload.pos().getY(), payload.pos().getZ()) > 64.0) return;

            // The name is sanitized exactly as it is for an export, so a name typed at import
            // finds the file that an export with the same name created.
            String pureFileName = new File(payload.targetFileName()).getName().replaceAll("[\\\\/:*?\"<>|]", "_");
            if (!pureFileName.toLowerCase().endsWith(".nbt")) pureFileName += ".nbt";
            String safeName = pureFileName;

            UUID uuid = player.getUUID();
            long now = System.currentTimeMillis();
            // The import cooldown uses importCooldownSeconds but reads the same COOLDOWNS entry as
            // export. For example, an export stamped 10 s ago blocks an import when
            // importCooldownSeconds is 15.
            Long lastAct = COOLDOWNS.getIfPresent(uuid);
            if (lastAct != null) {
                int cooldownReq = PatternArchiveConfig.SERVER.importCooldownSeconds.get();
                if (now - lastAct < cooldownReq * 1000L) {
                    player.sendSystemMessage(Component.translatable("message.pattern_archive.cloud.cooldown", cooldownReq).withStyle(ChatFormatting.RED));
                    return;
                }
            }
            // The stamp is set before the file lookup, so a request for a missing file also starts
            // the cooldown.
            COOLDOWNS.put(uuid, now);

            CompletableFuture.runAsync(() -> {
                try {
                    // 查找优先级: 玩家私有 -> 服务器公有 -> 失败
                    File publicDir = PatternArchiveConfig.getPublicServerPatternDir(player.server);
                    File playerDir = PatternArchiveConfig.getPlayerServerPatternDir(player.server, player.getUUID());
                    File targetFile = new File(playerDir, safeName);
                    if (!targetFile.exists()) {
                        targetFile = new File(publicDir, safeName);
                    }

                    if (targetFile.exists()) {
                        // The file is read and decompressed on the I/O thread with no size limit,
                        // so the server thread never waits on disk.
                        CompoundTag tag = NbtIo.readCompressed(targetFile.toPath(), NbtAccounter.unlimitedHeap());
                        // The block entity is looked up again on the server thread, because the
                        // world may have changed while the file was being read. If the block is no
                        // longer an importer, the loaded data is dropped with no message.
                        player.server.execute(() -> {
                            BlockEntity be = player.level().getBlockEntity(payload.pos());
                            if (be instanceof PatternImporterBlockEntity importer) importer.handleImportData(tag, player, payload.onlyCrafting());
                        });
                    } else {
                        player.server.execute(() -> player.sendSystemMessage(Component.translatable("message.pattern_archive.cloud.not_found", safeName).withStyle(ChatFormatting.RED)));
                    }
                } catch (Exception e) {
                    // A read or decompression failure is logged with its exception, and the player
                    // gets a generic unzip error.
                    PatternArchive.LOGGER.error("\u89e3\u538b\u670d\u52a1\u5668\u56fe\u7eb8\u6863\u6848\u5931\u8d25", e);
                    player.server.execute(() -> player.sendSystemMessage(Component.translatable("message.pattern_archive.cloud.unzip_error").withStyle(ChatFormatting.RED)));
                }
            }, PatternArchive.IO_POOL);
        });
    }

    public static void handleRequestFileList(RequestFileListPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            ServerPlayer player = (ServerPlayer) context.player();
            // Listing files has no distance check or cooldown. The whole directory scan runs on
            // the I/O pool.
            if (player == null) return;

            CompletableFuture.runAsync(() -> {
                PatternArchiveConfig.ImportSourceMode mode = PatternArchiveConfig.SERVER.importSourceMode.get();
                List<ServerFileListPayload.CloudFile> cloudFiles = new ArrayList<>();

                // Server folders are scanned only in the SERVER_LOCAL and BOTH modes. In any other
                // mode the list stays empty but is still sent, along with the mode's name.
                if (mode == PatternArchiveConfig.ImportSourceMode.SERVER_LOCAL || mode == PatternArchiveConfig.ImportSourceMode.BOTH) {
                    // The private files are added before the public ones, so they come first in
                    // the list. Each entry records which folder it came from.
                    scanAndAddFiles(PatternArchiveConfig.getPlayerServerPatternDir(player.server, player.getUUID()), cloudFiles, false);
                    scanAndAddFiles(PatternArchiveConfig.getPublicServerPatternDir(player.server), cloudFiles, true);
                }

                // 下发通信至客户端
                player.server.execute(() -> PacketDistributor.sendToPlayer(player, new ServerFileListPayload(cloudFiles, mode.name())));
            }, PatternArchive.IO_POOL);
        });
    }

    /**
     * 遍历目标目录完成方案打包返回
     */
    private static void scanAndAddFiles(File dir, List<ServerFileListPayload.CloudFile> list, boolean isPublic) {
        // A missing folder or a plain file adds nothing. This is normal for a player who has never
        // saved.
        if (!dir.exists() || !dir.isDirectory()) return;
        // The extension filter ignores case, so ".NBT" files are listed too. listFiles returns
        // null on an I/O error, and that is treated as an empty folder.
        File[] files = dir.listFiles((d, name) -> name.toLowerCase().endsWith(".nbt"));
        if (files == null) return;
        for (File f : files) {
            try {
                // Each file is fully decompressed just to count it. The total is taken from the
                // stored "count", which reads as 0 when the tag is missing, while the crafting
                // count is recomputed from the pattern list itself.
                CompoundTag tag = NbtIo.readCompressed(f.toPath(), NbtAccounter.unlimitedHeap());
                int total = tag.getInt("count");
                int crafting = 0;
                // 提取图纸清单时借一下我们的工具类处理 Key 读取
                ListTag pts = PatternNbtUtils.extractPatternList(tag);
                for (int i = 0; i < pts.size(); i++) {
                    if (PatternNbtUtils.isCraftingPattern(pts.getCompound(i))) crafting++;
                }
                list.add(new ServerFileListPayload.CloudFile(f.getName(), total, crafting, isPublic));
            } catch (Exception ignored) {}
        }
    }

    // ================================= 路由库管理与转移 =================================

    public static void handlePatternRoutingHubState(PatternRoutingHubStatePayload payload, IPayloadContext context) {
        // This only stores the client's current tab and search text on the hub. It sends no data
        // back.
        PatternRoutingHubBlockEntity.executeIfAuthorized(context, payload.pos(), (player, receptacle) -> {
            receptacle.updateSearchState(payload.tabIndex(), payload.searchQuery());
        });
    }

    public static void handleInsertPattern(InsertPatternPayload payload, IPayloadContext context) {
        PatternRoutingHubBlockEntity.executeIfAuthorized(context, payload.pos(), (player, receptacle) -> {
            // Only the stack held on the menu cursor can be inserted. Patterns in the player's
            // inventory slots are not looked at.
            ItemStack carried = player.containerMenu.getCarried(); // 样板物必须是手持悬浮态才放行

            if (!carried.isEmpty()) {
                boolean isValidPattern = false;
                String itemId = BuiltInRegistries.ITEM.getKey(carried.getItem()).toString();

                // 防止其他乱七八糟的方块进来，白名单放行
                if (itemId.equals("ae2:crafting_pattern") || itemId.equals("ae2:processing_pattern")) {
                    isValidPattern = true;
                }
                if (isValidPattern) {
                    VirtualPattern newPattern = new VirtualPattern((CompoundTag) carried.saveOptional(player.level().registryAccess()), player.level().registryAccess());

                    IGridNode node = receptacle.getActionableNode();
                    // The hub must be on an online grid, because every insert adds a blank pattern
                    // to that grid's storage.
                    if (node == null || !node.isOnline() || node.getGrid() == null) {
                        player.sendSystemMessage(Component.translatable("message.pattern_archive.receptacle.offline").withStyle(ChatFormatting.RED));
                        return;
                    }
                    IStorageService storageService = node.getGrid().getService(IStorageService.class);
                    IActionSource source = IActionSource.ofMachine(receptacle);
                    AEItemKey blankPatternKey = AEItemKey.of(AEItems.BLANK_PATTERN.stack());

                    // 先试水放入，不报错的话再动真格
                    long inserted = storageService.getInventory().insert(blankPatternKey, 1, Actionable.SIMULATE, source);
                    if (inserted == 0) {
                        player.sendSystemMessage(Component.translatable("message.pattern_archive.receptacle.insert_full")
                                .withStyle(ChatFormatting.RED));
                        return;
                    }
                    storageService.getInventory().insert(blankPatternKey, 1, Actionable.MODULATE, source);

                    if (!newPattern.isCrafting()) {
                        player.sendSystemMessage(Component.translatable("message.pattern_archive.receptacle.insert_processing_rejected").withStyle(ChatFormatting.YELLOW));
                    } else {
                        // Only crafting patterns are added to the hub's stored list, wrapped as a
                        // one-element list.
                        receptacle.getGroupManager().addPatterns(Collections.singletonList(newPattern));
                    }
                    // The cursor stack shrinks by one and is set again, and then both the hub
                    // viewers and the open menu are resynced so the client sees the change.
                    carried.shrink(1);
                    player.containerMenu.setCarried(carried);

                    receptacle.syncDataToViewers();
                    player.containerMenu.broadcastChanges();
                }
            }
        });
    }

    public static void handleExtractPattern(ExtractPatternPayload payload, IPayloadContext context) {
        PatternRoutingHubBlockEntity.executeIfAuthorized(context, payload.pos(), (player, receptacle) -> {
            // A normal click puts the result on the cursor, so the cursor must be empty. A quick
            // move puts it into the inventory instead, so it skips this check.
            if (!payload.quickMove() && !player.containerMenu.getCarried().isEmpty()) {
                return;
            }
            // An index outside storedPatterns means the client's view is out of date. The player
            // is sent fresh data and nothing is extracted.
            if (payload.patternIndex() < 0 || payload.patternIndex() >= receptacle.getGroupManager().storedPatterns.size()) {
                receptacle.syncDataToSinglePlayer(player);
                return;
            }
            IGridNode node = receptacle.getActionableNode();
            // Without an online grid no blank pattern can be paid, and the request ends silently.
            if (node != null && node.isOnline() && node.getGrid() != null) {
                IStorageService storageService = node.getGrid().getService(IStorageService.class);
                IActionSource source = IActionSource.ofMachine(receptacle);
                AEItemKey blankPatternKey = AEItemKey.of(AEItems.BLANK_PATTERN.stack());

                // One blank pattern is taken from network storage as the cost of the extraction. A
                // result of 0 means none was available, and no pattern is produced.
                long extracted = storageService.getInventory().extract(blankPatternKey, 1, Actionable.MODULATE, source);
                if (extracted == 0) {
                    player.sendSystemMessage(Component.translatable("message.pattern_archive.receptacle.no_blank")
                            .withStyle(ChatFormatting.RED));
                    return;
                }
                // The pattern is read by index from the hub's list, so the index must refer to the
                // same order the client last saw.
                ItemStack singlePattern = receptacle.getGroupManager().storedPatterns.get(payload.patternIndex()).createSingleStack();

                if (!singlePattern.isEmpty()) {
                    if (payload.quickMove()) {
                        // A quick move tries the player's inventory first, and drops the pattern
                        // in the world if the inventory is full.
                        if (!player.getInventory().add(singlePattern)) {
                            player.drop(singlePattern, false);
                        }
                    } else {
                        player.containerMenu.setCarried(singlePattern);
                        player.containerMenu.broadcastChanges();
                    }
                } else {
                    // An empty stack from createSingleStack is answered with a resync to the
                    // player.
                    receptacle.syncDataToSinglePlayer(player);
                }
            }
        });
    }

    // ===== 销毁无效样板 =====
    public static void handleDestroyPattern(DestroyPatternPayload payload, IPayloadContext context) {
        PatternRoutingHubBlockEntity.executeIfAuthorized(context, payload.pos(), (player, receptacle) -> {
            // The index is handed to the hub, which removes the entry. The confirmation message is
            // sent every time.
            receptacle.destroyPattern(payload.patternIndex());
            player.sendSystemMessage(Component.translatable("message.pattern_archive.extract.invalid_destroyed")
                    .withStyle(ChatFormatting.YELLOW));
        });
    }

    // ================================= 交互扩展功能 =================================
    public static void handleScrollAction(ScrollActionPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            ServerPlayer player = (ServerPlayer) context.player();
            if (player == null) return;

            // The main hand has priority. The off-hand item is asked only when the main-hand item
            // is not scrollable, so at most one item handles each scroll delta.
            ItemStack mainStack = player.getItemInHand(InteractionHand.MAIN_HAND);
            Item mainItem = mainStack.getItem();
            if (mainItem instanceof IScrollableItem scrollable) {
                scrollable.onShiftScroll(player, mainStack, payload.delta());
            } else {
                ItemStack offStack = player.getItemInHand(InteractionHand.OFF_HAND);
                Item offItem = offStack.getItem();
                if (offItem instanceof IScrollableItem scroll) {
                    scroll.onShiftScroll(player, offStack, payload.delta());
                }
            }
        });
    }

    public static void handleRemoteOpenGui(RemoteOpenGuiPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            ServerPlayer player = (ServerPlayer) context.player();
            if (player == null) return;

            // The lookup follows the same hand order as scrolling: a main-hand item that can be
            // opened remotely wins over the off hand.
            ItemStack mainStack = player.getItemInHand(InteractionHand.MAIN_HAND);
            Item mainItem = mainStack.getItem();
            if (mainItem instanceof IRemoteOpenableItem rm) {
                rm.onShiftLeftClick(player, mainStack);
            } else {
                ItemStack offStack = player.getItemInHand(InteractionHand.OFF_HAND);
                Item offItem = offStack.getItem();
                if (offItem instanceof IRemoteOpenableItem oRm) {
                    oRm.onShiftLeftClick(player, offStack);
                }
            }
        });
    }

    /**
     * 删除服务器文件档案（命令式清理）
     */
    public static void handleDeleteFile(DeleteFilePayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            ServerPlayer player = (ServerPlayer) context.player();
            if (player == null) return;

            // The name is sanitized with the same rules used by export and import, so deletion
            // targets the same file name.
            String pureFileName = new File(payload.fileName()).getName().replaceAll("[\\\\/:*?\"<>|]", "_");
            if (!pureFileName.toLowerCase().endsWith(".nbt")) pureFileName += ".nbt";
            String safeName = pureFileName;

            CompletableFuture.runAsync(() -> {
                try {
                    // 安全起见，目前仅放行玩家删除自己服务器的个人文件
                    File playerDir = PatternArchiveConfig.getPlayerServerPatternDir(player.server, player.getUUID());
                    File targetFile = new File(playerDir, safeName);
                    if (targetFile.exists() && targetFile.delete()) {
                        player.server.execute(() -> player.sendSystemMessage(Component.translatable("message.pattern_archive.cloud.deleted", safeName).withStyle(ChatFormatting.YELLOW)));
                    } else {
                        player.server.execute(() -> player.sendSystemMessage(Component.translatable("message.pattern_archive.cloud.delete_fail").withStyle(ChatFormatting.RED)));
                    }
                } catch (Exception ignored) {}
            }, PatternArchive.IO_POOL);
        });
    }

    // ================================= 分页检索功能 =================================
    public static void handleRequestPage(RequestPagePayload payload, IPayloadContext context) {
        PatternRoutingHubBlockEntity.executeIfAuthorized(context, payload.pos(), (player, receptacle) -> {
            // The filtering reads the hub's stored patterns on the I/O pool and builds a single
            // page. It replies with the page and the full match count.
            CompletableFuture.runAsync(() -> {
                try {
                    //过滤与切片裁剪
                    List<CompoundTag> pagedItems = new ArrayList<>();
                    int totalFiltered = 0;

                    // The query is trimmed and lower-cased with Locale.ROOT, and a null query is
                    // treated as "", which matches every pattern in the tab.
                    String query = payload.searchQuery() == null ? "" : payload.searchQuery().trim().toLowerCase(Locale.ROOT);
                    boolean hasQuery = !query.isEmpty();
                    // A leading "@" followed by text switches to mod search and strips the "@". A
                    // query of just "@" stays a normal output search for the literal "@".
                    boolean isModSearch = hasQuery && query.startsWith("@") && query.length() > 1;
                    String searchToken = isModSearch ? query.substring(1) : query;

                    int realIndex = 0;
                    Map<String, String> aliasMap = receptacle.getGroupManager().modAliasesInMemory;

                    for (IVirtualPattern vp : receptacle.getGroupManager().storedPatterns) {
                        boolean matched = true;

                        // Tab 3 shows only patterns waiting for a routing fix. Every other tab
                        // hides those patterns; tab 0 then keeps crafting patterns, tab 1 keeps
                        // processing patterns, and any other index keeps both.
                        if (payload.tabIndex() == 3) {
                            if (!vp.isPendingFix()) matched = false;
                        } else {
                            if (vp.isPendingFix()) matched = false;
                            else if (payload.tabIndex() == 0 && !vp.isCrafting()) matched = false;
                            else if (payload.tabIndex() == 1 && vp.isCrafting()) matched = false;
                        }
                        if (matched && hasQuery) {
                            // Mod search matches each target mod id through PinyinSearchHelper,
                            // and also tries the id's alias when the hub has one. One matching mod
                            // is enough.
                            if (isModSearch) {
                                boolean matchMod = false;
                                for (String modId : vp.getTargetModIds()) {
                                    if (PinyinSearchHelper.matches(modId, searchToken) || (aliasMap.containsKey(modId) && PinyinSearchHelper.matches(aliasMap.get(modId), searchToken))) {
                                        matchMod = true; break;
                                    }
                                }
                                if (!matchMod) matched = false;
                            } else {
                                // Output search is a plain case-insensitive substring test on the
                                // output names. It does not use pinyin matching.
                                boolean matchOutput = false;
                                for (String outName : vp.getOutputNames()) {
                                    if (outName.toLowerCase(Locale.ROOT).contains(searchToken)) { matchOutput = true; break; }
                                }
                                if (!matchOutput) matched = false;
                            }
                        }

                        if (matched) {
                            // Matches are counted in order, and only those from startIndex on are
                            // kept, up to limit. For example, with startIndex 20 and limit 10,
                            // matches 20–29 are sent, while totalFiltered keeps counting to the
                            // full total so the client can work out the page count.
                            if (totalFiltered >= payload.startIndex() && pagedItems.size() < payload.limit()) {
                                // The sync tag is copied so that adding _ServerIndex does not
                                // change the pattern's own tag.
                                CompoundTag syncTag = vp.getPayloadForSync().copy();
                                // _ServerIndex is the pattern's position in storedPatterns,
                                // counting unmatched entries as well. This lets the client send an
                                // index back for extract, destroy and fix.
                                syncTag.putInt("_ServerIndex", realIndex);
                                pagedItems.add(syncTag);
                            }
                            totalFiltered++;
                        }
                        realIndex++;
                    }
                    // 打包 NBT流并压缩发往客户端
                    CompoundTag tagToSync = new CompoundTag();
                    ListTag list = new ListTag(); list.addAll(pagedItems);
                    tagToSync.put("patterns", list);

                    // The page is compressed into one byte array and sent with the full match
                    // count.
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    NbtIo.writeCompressed(tagToSync, bos);

                    int finalTotalFiltered = totalFiltered;
                    player.server.execute(() -> PacketDistributor.sendToPlayer(player,
                            new RoutingHubPageResultPayload(payload.pos(), finalTotalFiltered, bos.toByteArray())));
                } catch (Exception e) {
                    // A failure while building the page is only logged. The client receives no
                    // reply for that request.
                    PatternArchive.LOGGER.error("\u5206\u9875\u6570\u636e\u6253\u5305\u5931\u8d25", e);
                }
            }, PatternArchive.IO_POOL);
        });
    }

    // 一键分发调度中心
    public static void handleDistributePattern(DistributePatternPayload payload, IPayloadContext context) {
        PatternRoutingHubBlockEntity.executeIfAuthorized(context, payload.pos(), (player, receptacle) -> {
            // The addresser is searched for in this order: main hand, off hand, the hub's tool
            // slot 0, then the first inventory stack that also has TARGET_MACHINES. An addresser
            // found in a hand or the slot stops the search, even if it has no targets.
            ItemStack tool = player.getMainHandItem();
            if (!(tool.getItem() instanceof PatternAddresserItem)) tool = player.getOffhandItem();
            if (!(tool.getItem() instanceof PatternAddresserItem)) tool = receptacle.toolInventory.getItem(0);
            if (!(tool.getItem() instanceof PatternAddresserItem)) {
                for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
                    ItemStack invStack = player.getInventory().getItem(i);
                    if (invStack.getItem() instanceof PatternAddresserItem && invStack.has(ModComponents.TARGET_MACHINES.get())) {
                        tool = invStack; break;
                    }
                }
            }

            // Distribution needs both the addresser item and its TARGET_MACHINES list. An empty or
            // null list is reported as no targets.
            if (tool.getItem() instanceof PatternAddresserItem && tool.has(ModComponents.TARGET_MACHINES.get())) {
                List<BlockPos> targetPosList = tool.get(ModComponents.TARGET_MACHINES.get());
                if (targetPosList == null || targetPosList.isEmpty()) {
                    player.sendSystemMessage(Component.translatable("message.pattern_archive.distribute.error.empty_targets").withStyle(ChatFormatting.YELLOW));
                    return;
                }
                // The tool stack and every filter setting from the payload are passed through
                // unchanged. The hub does the actual distribution.
                receptacle.startDistribution(player, targetPosList, tool, payload.transferMode(), payload.routeMode(), payload.selectedModIds(), payload.routeFilterList());
            } else {
                player.sendSystemMessage(Component.translatable("message.pattern_archive.distribute.error.missing_tool").withStyle(ChatFormatting.RED));
            }
        });
    }

    // 扫描现有的所有的 Mod 数据
    public static void handleScanModIds(ScanModIdsPayload payload, IPayloadContext context) {
        PatternRoutingHubBlockEntity.executeIfAuthorized(context, payload.pos(), (player, receptacle) -> {
            // A LinkedHashSet drops duplicate mod ids and keeps the order in which they were first
            // seen across the stored patterns.
            Set<String> modIds = new LinkedHashSet<>();
            for (IVirtualPattern vp : receptacle.getGroupManager().storedPatterns) modIds.addAll(vp.getTargetModIds());
            // The id list and the alias map are copied into new collections before they are sent.
            PacketDistributor.sendToPlayer(player, new ModIdListPayload(payload.pos(), new ArrayList<>(modIds), new LinkedHashMap<>(receptacle.getGroupManager().modAliasesInMemory)));
        });
    }

    // 用户自行添加/修改了 Mod 的别名
    public static void handleSetModAliases(SetModAliasesPayload payload, IPayloadContext context) {
        PatternRoutingHubBlockEntity.executeIfAuthorized(context, payload.pos(), (player, receptacle) -> {
            // The aliases are stored on the hub and then sent to every player tracking the hub's
            // chunk, so all open screens show the new names.
            receptacle.setModAliases(payload.aliases());
            // 发广播通知其他正在看着的玩家刷新前端显示别名
            PacketDistributor.sendToPlayersTrackingChunk(
                    player.serverLevel(),
                    player.serverLevel().getChunkAt(payload.pos()).getPos(),
                    new AliasesSyncPayload(payload.pos(), payload.aliases())
            );
        });
    }

    public static void handleManageWhitelist(ManageWhitelistPayload payload, IPayloadContext context) {
        PatternRoutingHubBlockEntity.executeIfAuthorized(context, payload.pos(), (player, receptacle) -> {
            // Action 0 only reads the list, and any authorized player may do it. Every other
            // action value requires the hub's owner.
            if (payload.action() != 0 && !receptacle.isOwner(player)) {
                player.sendSystemMessage(Component.translatable("message.pattern_archive.receptacle.whitelist.not_owner").withStyle(ChatFormatting.RED));
                return;
            }
            // Action 1 adds the trimmed name and action 2 removes the name exactly as sent; an
            // empty name changes nothing. Any other action value changes nothing but still gets
            // the sync reply.
            if (payload.action() == 1 && !payload.targetName().isEmpty()) {
                receptacle.whitelist.add(payload.targetName().trim());
                receptacle.setChanged();
            } else if (payload.action() == 2 && !payload.targetName().isEmpty()) {
                receptacle.whitelist.remove(payload.targetName());
                receptacle.setChanged();
            }
            // Every call ends by sending the current owner name and a snapshot of the whitelist to
            // the caller.
            PacketDistributor.sendToPlayer(player, new WhitelistSyncPayload(payload.pos(), receptacle.ownerName, new ArrayList<>(receptacle.whitelist)));
        });
    }

    // 分组操作统一交给 GroupManager 处理
    public static void handleManageGrouping(ManageGroupingPayload payload, IPayloadContext context) {
        PatternRoutingHubBlockEntity.executeIfAuthorized(context, payload.pos(), (player, receptacle) -> {
            // The player's UUID is passed in so that the per-player active-group choice can be
            // stored apart from the shared groups.
            receptacle.getGroupManager().handleGroupingAction(
                    payload.action(), payload.routeKey(), payload.groupName(), payload.newGroupName(), payload.aeKeyStr(), player.getUUID());
        });
    }

    public static void handleRequestRoutePatterns(RequestRoutePatternsPayload payload, IPayloadContext context) {
        PatternRoutingHubBlockEntity.executeIfAuthorized(context, payload.pos(), (player, receptacle) -> {
            CompletableFuture.runAsync(() -> {
                try {
                    List<CompoundTag> matchedPatterns = new ArrayList<>();
                    // Route keys have the form "<mode>_<value>". "0_" selects by provider name,
                    // and any other prefix selects by machine. For example, "1_minecraft:furnace"
                    // gives mode 1 and the value "minecraft:furnace". A key shorter than two
                    // characters throws, and the catch below logs it.
                    int mode = payload.routeKey().startsWith("0_") ? 0 : 1;
                    String targetVal = payload.routeKey().substring(2);
                    for (IVirtualPattern vp : receptacle.getGroupManager().storedPatterns) {
                        // Only processing patterns that are not waiting for a fix belong to a
                        // route.
                        if (vp.isCrafting() || vp.isPendingFix()) continue;
                        CompoundTag rawPayload = vp.getPayloadForSync();
                        if (mode == 0) {
                            String rName = vp.getProviderName();
                            if (rName != null && targetVal.equals(rName)) matchedPatterns.add(rawPayload);
                        } else {
                            // Patterns that have _CompatibleCategories match when any category's
                            // primaryId equals the value. Patterns without them fall back to their
                            // single target machine id.
                            if (rawPayload.contains("_CompatibleCategories", Tag.TAG_LIST)) {
                                boolean matched = false;
                                ListTag cats = rawPayload.getList("_CompatibleCategories", Tag.TAG_COMPOUND);
                                for (int i = 0; i < cats.size(); i++) {
                                    if (targetVal.equals(cats.getCompound(i).getString("primaryId"))) {
                                        matched = true; break;
                                    }
                                }
                                if (matched) matchedPatterns.add(rawPayload);
                            } else {
                                String rName = vp.getTargetMachineID();
                                if (rName != null && targetVal.equals(rName)) matchedPatterns.add(rawPayload);
                            }
                        }
                    }
                    // 组织房分组数据
                    CompoundTag groupInfo = new CompoundTag();
                    // The groups defined for this route key are attached as name → list of AE key
                    // strings.
                    if (receptacle.getGroupManager().patternGroups.containsKey(payload.routeKey())) {
                        LinkedHashMap<String, Set<String>> groupsMap = receptacle.getGroupManager().patternGroups.get(payload.routeKey());
                        groupsMap.forEach((gName, items) -> {
                            ListTag itemList = new ListTag();
                            for (String keyStr : items) itemList.add(StringTag.valueOf(keyStr));
                            groupInfo.put(gName, itemList);
                        });
                    }
                    String activeGroup = "";
                    // The caller's active group for this route is sent as well. It is "" when the
                    // player never chose one.
                    if (receptacle.getGroupManager().playerActiveGroups.containsKey(player.getUUID())) {
                        activeGroup = receptacle.getGroupManager().playerActiveGroups.get(player.getUUID()).getOrDefault(payload.routeKey(), "");
                    }
                    // 推送 NBT 包给前端GUI
                    CompoundTag root = new CompoundTag();
                    // The reply root holds "patterns", "groups" and "active", compressed into one
                    // byte array.
                    ListTag list = new ListTag(); list.addAll(matchedPatterns);
                    root.put("patterns", list); root.put("groups", groupInfo); root.putString("active", activeGroup);
                    ByteArrayOutputStream bos = new ByteArrayOutputStream(); NbtIo.writeCompressed(root, bos);
                    player.server.execute(() -> PacketDistributor.sendToPlayer(player, new RoutePatternsResultPayload(payload.pos(), payload.routeKey(), bos.toByteArray())));
                } catch (Exception e) {
                    PatternArchive.LOGGER.error("\u6253\u5305\u8def\u7531\u56fe\u7eb8\u6570\u636e\u5931\u8d25", e);
                }
            }, PatternArchive.IO_POOL);
        });
    }

    public static void handleDistributePreview(DistributePreviewPayload payload, IPayloadContext context) {
        PatternRoutingHubBlockEntity.executeIfAuthorized(context, payload.pos(), (player, receptacle) -> {
            // The preview runs directly on the server thread. Without an online grid, no preview
            // is sent.
            IGridNode node = receptacle.getActionableNode();
            if (node == null || !node.isOnline() || node.getGrid() == null) return;
            IStorageService storageService = node.getGrid().getService(IStorageService.class);
            IActionSource source = IActionSource.ofMachine(receptacle);
            AEItemKey blankKey = AEItemKey.of(AEItems.BLANK_PATTERN.stack());
            int totalCrafting = 0, totalProcessing = 0;
            int needBlankCrafting = 0, needBlankProcessing = 0;
            int matchedByName = 0, matchedById = 0, skipped = 0;
            // The filter lists are copied into HashSets, so each per-pattern lookup is a
            // constant-time contains.
            Set<String> fastModIds = new HashSet<>(payload.selectedModIds());
            Set<String> fastRouteFilters = new HashSet<>(payload.routeFilterList());
            // myPrefs maps a route key to the group name this player marked as active. A player
            // with no choices gets an empty map, which makes every processing pattern count as
            // skipped.
            Map<String, String> myPrefs = receptacle.getGroupManager().playerActiveGroups.getOrDefault(player.getUUID(), Collections.emptyMap());
            for (IVirtualPattern vp : receptacle.getGroupManager().storedPatterns) {
                boolean isCrafting = vp.isCrafting();
                // transferMode 0 keeps crafting patterns and 1 keeps processing patterns. Any
                // other value keeps nothing, so every count stays 0.
                boolean includeByMode = (payload.transferMode() == 0 && isCrafting) || (payload.transferMode() == 1 && !isCrafting);
                if (!includeByMode) continue;
                // An empty mod selection lets every pattern through. Otherwise at least one of the
                // pattern's target mods must be selected.
                if (!fastModIds.isEmpty()) {
                    boolean modMatch = false;
                    for (String mid : vp.getTargetModIds()) {
                        if (fastModIds.contains(mid)) { modMatch = true; break; }
                    }
                    if (!modMatch) continue;
                }
                // A crafting pattern needs only the mod filter, and each one needs one blank
                // pattern.
                if (isCrafting) { totalCrafting++; needBlankCrafting++; }
                else {
                    CompoundTag rawPayload = vp.getPayloadForSync();
                    boolean passRoute = false;
                    // Route mode 0 requires the provider name to be in the filter list, and mode 1
                    // requires one of the machine group ids to be in it. With an empty list, or
                    // any other mode, nothing passes here, and such patterns are not counted as
                    // skipped.
                    if (payload.routeMode() == 0) passRoute = fastRouteFilters.contains(vp.getProviderName());
                    else if (payload.routeMode() == 1) {
                        if (rawPayload.contains("_CompatibleCategories", Tag.TAG_LIST)) {
                            ListTag cats = rawPayload.getList("_CompatibleCategories", Tag.TAG_COMPOUND);
                            for (int i=0; i < cats.size(); i++) {
                                ListTag gList = cats.getCompound(i).getList("groupList", Tag.TAG_STRING);
                                for (int j=0; j < gList.size(); j++) {
                                    if (fastRouteFilters.contains(gList.getString(j))) { passRoute = true; break; }
                                }
                                if (passRoute) break;
                            }
                        } else {
                            for (String gid : vp.getTargetMachineGroup())  {
                                if (fastRouteFilters.contains(gid)) { passRoute = true; break; }
                            }
                        }
                    }
                    if (!passRoute) continue;

                    // The machine route keys are built as "1_" plus each category's primaryId.
                    // Without categories, the pattern's own machine route key is used when it is
                    // non-empty.
                    List<String> machineRouteKeys = new ArrayList<>();
                    if (rawPayload.contains("_CompatibleCategories", Tag.TAG_LIST)) {
                        ListTag cats = rawPayload.getList("_CompatibleCategories", Tag.TAG_COMPOUND);
                        for(int i=0; i < cats.size(); i++) machineRouteKeys.add("1_" + cats.getCompound(i).getString("primaryId"));
                    } else {
                        String rk1 = vp.getRouteKeyMachine();
                        if (!rk1.isEmpty()) machineRouteKeys.add(rk1);
                    }
                    // A processing pattern is sent only if its AE key is in the player's active
                    // group, either for its provider route key or for one of its machine route
                    // keys. The provider route is checked first.
                    boolean inActiveGroup = false;
                    String rk0 = vp.getRouteKeyProvider();
                    if (!rk0.isEmpty() && myPrefs.containsKey(rk0) && receptacle.getGroupManager().patternGroups.containsKey(rk0)) {
                        Set<String> vs = receptacle.getGroupManager().patternGroups.get(rk0).get(myPrefs.get(rk0));
                        if (vs != null && vs.contains(vp.getAEKeyString())) inActiveGroup = true;
                    }
                    if (!inActiveGroup) {
                        for (String rk1 : machineRouteKeys) {
                            if (myPrefs.containsKey(rk1) && receptacle.getGroupManager().patternGroups.containsKey(rk1)) {
                                Set<String> vs = receptacle.getGroupManager().patternGroups.get(rk1).get(myPrefs.get(rk1));
                                if (vs != null && vs.contains(vp.getAEKeyString())) { inActiveGroup = true; break; }
                            }
                        }
                    }
                    // Patterns that pass the route filter but are in no active group are counted
                    // as skipped and need no blank.
                    if (!inActiveGroup) { skipped++; continue; }
                    totalProcessing++; needBlankProcessing++;
                    // matchedByName and matchedById count patterns that carry the data their route
                    // mode relies on. Patterns without it are also added to skipped.
                    if (payload.routeMode() == 0) {
                        if (vp.getProviderName() != null && !vp.getProviderName().isEmpty()) matchedByName++;
                        else skipped++;
                    } else if (payload.routeMode() == 1) {
                        if (!vp.getTargetMachineGroup().isEmpty()) matchedById++; else skipped++;
                    }
                }
            }
            // Only the blanks for the selected transfer mode are compared with stock.
            int needBlank = (payload.transferMode() == 0) ? needBlankCrafting : needBlankProcessing;
            // A simulated extract of Integer.MAX_VALUE reports how many blank patterns the network
            // could supply, without taking any.
            long aeBlankAvailable = storageService.getInventory().extract(blankKey, Integer.MAX_VALUE, Actionable.SIMULATE, source);
            // The shortfall never goes below zero. For example, needing 12 with 5 available gives
            // 7, and needing 3 with 10 available gives 0. Both values are narrowed to int for the
            // reply.
            long shortfall = Math.max(0, needBlank - aeBlankAvailable);
            PacketDistributor.sendToPlayer(player, new DistributePreviewResultPayload(payload.pos(), payload.transferMode(), totalCrafting, totalProcessing, needBlankCrafting, needBlankProcessing, (int) aeBlankAvailable, (int) shortfall, matchedByName, matchedById, skipped));
        });
    }

    public static void handleRequestFilterStats(RequestFilterStatsPayload payload, IPayloadContext context) {
        PatternRoutingHubBlockEntity.executeIfAuthorized(context, payload.pos(), (player, receptacle) -> {
            // The statistics are computed on the I/O pool and posted back to the server thread for
            // sending.
            CompletableFuture.runAsync(() -> {
                Map<String, Integer> modCounts = new LinkedHashMap<>();
                Map<String, FilterStatsResultPayload.RouteStat> routeCounts = new LinkedHashMap<>();
                int filteredCount = 0, totalCount = 0;
                Set<String> fastSelectedMods = new HashSet<>(payload.selectedModIds());
                Set<String> fastRouteFilters = new HashSet<>(payload.routeFilterList());
                Map<String, String> myPrefs = receptacle.getGroupManager().playerActiveGroups.getOrDefault(player.getUUID(), Collections.emptyMap());
                for (IVirtualPattern vp : receptacle.getGroupManager().storedPatterns) {
                    boolean isCrafting = vp.isCrafting();
                    // The same transferMode rule as the preview: 0 keeps crafting patterns, 1
                    // keeps processing patterns, and any other value keeps nothing.
                    if (!((payload.transferMode() == 0 && isCrafting) || (payload.transferMode() == 1 && !isCrafting))) continue;
                    CompoundTag rawPayload = vp.getPayloadForSync();
                    List<String> machineRouteKeys = new ArrayList<>();
                    if (rawPayload.contains("_CompatibleCategories", Tag.TAG_LIST)) {
                        ListTag cats = rawPayload.getList("_CompatibleCategories", Tag.TAG_COMPOUND);
                        for (int i=0; i < cats.size(); i++) machineRouteKeys.add("1_" + cats.getCompound(i).getString("primaryId"));
                    } else {
                        String rk1 = vp.getRouteKeyMachine();
                        if (!rk1.isEmpty()) machineRouteKeys.add(rk1);
                    }
                    // Crafting patterns are always allowed. A processing pattern is allowed only
                    // when it is in the player's active group for its provider route or for one of
                    // its machine routes, the same test the preview uses.
                    boolean allowed = true; // 合法性向核查
                    if (!isCrafting) {
                        allowed = false;
                        String rk0 = vp.getRouteKeyProvider();
                        if (!rk0.isEmpty() && myPrefs.containsKey(rk0) && receptacle.getGroupManager().patternGroups.containsKey(rk0)) {
                            Set<String> vs = receptacle.getGroupManager().patternGroups.get(rk0).get(myPrefs.get(rk0));
                            if (vs != null && vs.contains(vp.getAEKeyString())) allowed = true;
                        }
                        if (!allowed) {
                            for (String rk1 : machineRouteKeys) {
                                if (myPrefs.containsKey(rk1) && receptacle.getGroupManager().patternGroups.containsKey(rk1)) {
                                    Set<String> vs = receptacle.getGroupManager().patternGroups.get(rk1).get(myPrefs.get(rk1));
                                    if (vs != null && vs.contains(vp.getAEKeyString())) { allowed = true; break; }
                                }
                            }
                        }
                    }
                    // totalCount and modCounts cover every pattern of the mode, before any filter.
                    // This way the client can show counts for mods that are not selected.
                    totalCount++;
                    for (String mid : vp.getTargetModIds()) modCounts.merge(mid, 1, Integer::sum);
                    // An empty mod selection matches every pattern.
                    boolean modMatch = fastSelectedMods.isEmpty();
                    if (!modMatch) for (String mid : vp.getTargetModIds()) if (fastSelectedMods.contains(mid)) { modMatch = true; break; }
                    // The route statistics count processing patterns that pass the mod filter,
                    // whether or not they are in an active group.
                    if (!isCrafting && modMatch) {
                        if (payload.routeMode() == 0) {
                            String pName = vp.getProviderName();
                            // In route mode 0, each distinct non-empty provider name gets a count.
                            if (pName != null && !pName.isEmpty()) routeCounts.computeIfAbsent(pName, k -> new FilterStatsResultPayload.RouteStat(0, new LinkedHashSet<>())).count++;
                        } else if (payload.routeMode() == 1) {
                            // In route mode 1, each category's primaryId gets a count plus the
                            // union of its groupList ids. Patterns without categories use their
                            // machine id and machine group instead.
                            if (rawPayload.contains("_CompatibleCategories", Tag.TAG_LIST)) {
                                ListTag cats = rawPayload.getList("_CompatibleCategories", Tag.TAG_COMPOUND);
                                for (int i=0; i<cats.size(); i++) {
                                    CompoundTag cat = cats.getCompound(i);
                                    String catPrimary = cat.getString("primaryId");
                                    FilterStatsResultPayload.RouteStat stat = routeCounts.computeIfAbsent(catPrimary, k -> new FilterStatsResultPayload.RouteStat(0, new LinkedHashSet<>()));
                                    stat.count++;
                                    ListTag gList = cat.getList("groupList", Tag.TAG_STRING);
                                    for(int j=0; j<gList.size(); j++) stat.group.add(gList.getString(j));
                                }
                            } else {
                                String mId = vp.getTargetMachineID();
                                if (mId != null && !mId.isEmpty()) {
                                    var stat = routeCounts.computeIfAbsent(mId, k -> new FilterStatsResultPayload.RouteStat(0, new LinkedHashSet<>()));
                                    stat.count++; stat.group.addAll(vp.getTargetMachineGroup());
                                }
                            }
                        }
                    }
                    // A crafting pattern counts as filtered when it matches the mod filter. A
                    // processing pattern needs the mod filter, the route filter and the
                    // active-group check to pass.
                    if (isCrafting) { if (modMatch) filteredCount++; }
                    else {
                        // Unlike the preview, an empty route filter here matches everything.
                        boolean routeMatch = fastRouteFilters.isEmpty();
                        if (!routeMatch) {
                            if (payload.routeMode() == 0) routeMatch = fastRouteFilters.contains(vp.getProviderName());
                            else if (payload.routeMode() == 1) {
                                if (rawPayload.contains("_CompatibleCategories", Tag.TAG_LIST)) {
                                    ListTag cats = rawPayload.getList("_CompatibleCategories", Tag.TAG_COMPOUND);
                                    for (int i=0; i<cats.size(); i++) {
                                        ListTag gList = cats.getCompound(i).getList("groupList", Tag.TAG_STRING);
                                        for (int j=0; j < gList.size(); j++) {
                                            if (fastRouteFilters.contains(gList.getString(j))) { routeMatch = true; break; }
                                        }
                                        if (routeMatch) break;
                                    }
                                } else {
                                    for (String gid : vp.getTargetMachineGroup()) {
                                        if (fastRouteFilters.contains(gid)) { routeMatch = true; break; }
                                    }
                                }
                            }
                        }
                        if (modMatch && routeMatch && allowed) filteredCount++;
                    }
                }
                // Effectively-final copies are made so the counts can be captured by the send
                // lambda.
                int finalFilteredCount = filteredCount; int finalTotalCount = totalCount;
                player.server.execute(() -> PacketDistributor.sendToPlayer(player, new FilterStatsResultPayload(payload.pos(), modCounts, routeCounts, finalFilteredCount, finalTotalCount)));
            }, PatternArchive.IO_POOL);
        });
    }

    // ================================= 追踪物跟路由 =================================

    public static void handleTraceMachine(TraceMachinePayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            ServerPlayer player = (ServerPlayer) context.player();
            if (player == null) return;

            // 从工具提取受体
            ItemStack tool = player.getMainHandItem();
            // Main hand first, then off hand. The addresser must be bound to a hub, or the trace
            // does nothing.
            if (!(tool.getItem() instanceof PatternAddresserItem)) tool = player.getOffhandItem();
            if (!(tool.getItem() instanceof PatternAddresserItem && tool.has(ModComponents.BOUND_RECEPTACLE.get()))) return;

            // Only the block position of the binding is used, so the hub is looked up in the
            // player's current level.
            BlockPos receptaclePos = tool.get(ModComponents.BOUND_RECEPTACLE.get()).pos();
            Level level = player.level();
            // The isLoaded check reports an unloaded hub as offline instead of reading a chunk
            // that is not loaded.
            if (!level.isLoaded(receptaclePos)) {
                player.sendSystemMessage(Component.translatable("message.pattern_archive.addresser.trace_offline").withStyle(ChatFormatting.RED));
                return;
            }
            BlockEntity receptacleBe = level.getBlockEntity(receptaclePos);
            // The player needs access to the bound hub itself, checked here with hasAccess.
            if (receptacleBe instanceof PatternRoutingHubBlockEntity receptacle && receptacle.hasAccess(player)) {
                BlockEntity targetBe = level.getBlockEntity(payload.machinePos());
                if (targetBe == null) return;
                //提取看中的机器的自定义名称
                String providerName = null;
                // The clicked block's custom name, when present, is compared with the provider
                // names stored on patterns.
                if (targetBe instanceof Nameable nameable && nameable.hasCustomName()) {
                    providerName = nameable.getCustomName().getString();
                }

                String blockId = BuiltInRegistries.BLOCK.getKey(targetBe.getBlockState().getBlock()).toString();
                String matchedRouteKey = null;

                // The first stored processing pattern that matches wins. A provider-name match
                // gives its provider route key. Otherwise a category whose groupList contains the
                // clicked block's id gives "1_" + primaryId. Otherwise a target machine group
                // containing the id gives the machine route key.
                for (IVirtualPattern vp : receptacle.getGroupManager().storedPatterns) {
                    if (vp.isCrafting() || vp.isPendingFix()) continue;
                    if (providerName != null && !providerName.isEmpty() && providerName.equals(vp.getProviderName())) {
                        matchedRouteKey = vp.getRouteKeyProvider(); break;
                    }
                    CompoundTag rawPayload = vp.getPayloadForSync();
                    if (rawPayload.contains("_CompatibleCategories", Tag.TAG_LIST)) {
                        ListTag cats = rawPayload.getList("_CompatibleCategories", Tag.TAG_COMPOUND);
                        for (int i=0; i<cats.size(); i++) {
                            ListTag gList = cats.getCompound(i).getList("groupList", Tag.TAG_STRING);
                            for (int j = 0; j < gList.size(); j++) {
                                if (gList.getString(j).equals(blockId)) {
                                    matchedRouteKey = "1_" + cats.getCompound(i).getString("primaryId");
                                    break;
                                }
                            }
                            if (matchedRouteKey != null) break;
                        }
                    } else {
                        if (vp.getTargetMachineGroup() != null && vp.getTargetMachineGroup().contains(blockId)) {
                            matchedRouteKey = vp.getRouteKeyMachine(); break;
                        }
                    }
                    if (matchedRouteKey != null) break;
                }
                // 命中后通知客户端并打开受体界面
                if (matchedRouteKey != null) {
                    // On a hit, the client is sent the route key, then fresh hub data, and then
                    // the hub's menu is opened.
                    PacketDistributor.sendToPlayer(player, new AddresserTraceHitPayload(matchedRouteKey));
                    receptacle.syncDataToSinglePlayer(player);
                    player.openMenu(receptacle, receptaclePos);
                } else {
                    player.sendSystemMessage(Component.translatable("message.pattern_archive.addresser.trace_miss")
                            .withStyle(ChatFormatting.YELLOW));
                }
            } else {
                player.sendSystemMessage(Component.translatable("message.pattern_archive.receptacle.access_denied").withStyle(ChatFormatting.RED));
            }
        });
    }

    // 快速分发
    public static void handleAddresserQuickTransfer(AddresserQuickTransferPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            ServerPlayer player = (ServerPlayer) context.player();
            if (player == null) return;
            //冷却限制
            UUID uuid = player.getUUID();
            long now = System.currentTimeMillis();
            // Quick transfer uses a fixed 5000 ms wait, checked against the same COOLDOWNS entry
            // that export and import stamp.
            Long lastTime = COOLDOWNS.getIfPresent(uuid);
            if (lastTime != null) {
                if (now - lastTime < 5000) {
                    // The remaining time is rounded up to whole seconds. For example, 1,200 ms
                    // after the last stamp gives ceil(3.8) = 4.
                    int remain = (int) Math.ceil((5000 - (now - lastTime)) / 1000.0);
                    player.sendSystemMessage(Component.translatable("message.pattern_archive.addresser.quick_cooldown", remain).withStyle(ChatFormatting.RED));
                    return;
                }
            }
            // The stamp is set before the tool is validated, so an invalid attempt also restarts
            // the wait.
            COOLDOWNS.put(uuid, now);
            ItemStack tool = player.getMainHandItem();
            if (!(tool.getItem() instanceof PatternAddresserItem)) tool = player.getOffhandItem();
            // The addresser must be bound to a hub and must hold a target list.
            if (!(tool.getItem() instanceof PatternAddresserItem && tool.has(ModComponents.BOUND_RECEPTACLE.get()) && tool.has(ModComponents.TARGET_MACHINES.get()))) {
                player.sendSystemMessage(Component.translatable("message.pattern_archive.distribute.error.invalid_tool").withStyle(ChatFormatting.RED));
                return;
            }
            BlockPos receptaclePos = tool.get(ModComponents.BOUND_RECEPTACLE.get()).pos();
            Level level = player.level();
            // An unloaded hub, or an empty target list below, ends the request without a message.
            if (!level.isLoaded(receptaclePos)) return;
            BlockEntity receptacleBe = level.getBlockEntity(receptaclePos);
            if (receptacleBe instanceof PatternRoutingHubBlockEntity receptacle && receptacle.hasAccess(player)) {
                List<BlockPos> targetMachines = tool.get(ModComponents.TARGET_MACHINES.get());
                if (targetMachines == null || targetMachines.isEmpty()) return;
                // 查看本地所有当前激活组优先分发
                Set<String> allModIds = new HashSet<>();
                Set<String> allRouteGroups = new HashSet<>();
                Map<String, String> myPrefs = receptacle.getGroupManager().playerActiveGroups.getOrDefault(player.getUUID(), Collections.emptyMap());
                boolean hasActiveAny = false;

                // Only processing patterns that are not waiting for a fix and are in one of the
                // player's active groups are used. The test is the same as in the preview and the
                // statistics.
                for (IVirtualPattern vp : receptacle.getGroupManager().storedPatterns) {
                    if (vp.isCrafting() || vp.isPendingFix()) continue;
                    boolean isInActiveGroup = false;
                    String r0 = vp.getRouteKeyProvider();
                    CompoundTag rawPayload = vp.getPayloadForSync();
                    List<String> machineRouteKeys = new ArrayList<>();
                    if (rawPayload.contains("_CompatibleCategories", Tag.TAG_LIST)) {
                        ListTag cats = rawPayload.getList("_CompatibleCategories", Tag.TAG_COMPOUND);
                        for (int i=0; i < cats.size(); i++) machineRouteKeys.add("1_" + cats.getCompound(i).getString("primaryId"));
                    } else {
                        String rk1 = vp.getRouteKeyMachine();
                        if (!rk1.isEmpty()) machineRouteKeys.add(rk1);
                    }
                    if (!r0.isEmpty() && myPrefs.containsKey(r0) && receptacle.getGroupManager().patternGroups.containsKey(r0)) {
                        Set<String> validSet = receptacle.getGroupManager().patternGroups.get(r0).get(myPrefs.get(r0));
                        if (validSet != null && validSet.contains(vp.getAEKeyString())) isInActiveGroup = true;
                    }
                    if (!isInActiveGroup) {
                        for (String rk1 : machineRouteKeys) {
                            if (myPrefs.containsKey(rk1) && receptacle.getGroupManager().patternGroups.containsKey(rk1)) {
                                Set<String> validSet = receptacle.getGroupManager().patternGroups.get(rk1).get(myPrefs.get(rk1));
                                if (validSet != null && validSet.contains(vp.getAEKeyString())) { isInActiveGroup = true; break; }
                            }
                        }
                    }
                    if (isInActiveGroup) {
                        hasActiveAny = true;
                        allModIds.addAll(vp.getTargetModIds());
                        // The route filter collects both the machine group ids and every
                        // category's groupList id of the active patterns.
                        allRouteGroups.addAll(vp.getTargetMachineGroup());
                        if (rawPayload.contains("_CompatibleCategories", Tag.TAG_LIST)) {
                            ListTag cats = rawPayload.getList("_CompatibleCategories", Tag.TAG_COMPOUND);
                            for(int i=0; i < cats.size(); i++) {
                                ListTag gl = cats.getCompound(i).getList("groupList", Tag.TAG_STRING);
                                for(int j=0; j < gl.size(); j++) allRouteGroups.add(gl.getString(j));
                            }
                        }
                    }
                }
                // If no active-group pattern was found, or the found patterns give no mod ids or
                // no route groups, nothing is distributed.
                if (allModIds.isEmpty() || allRouteGroups.isEmpty() || !hasActiveAny) {
                    player.sendSystemMessage(Component.translatable("message.pattern_archive.addresser.quick_fail").withStyle(ChatFormatting.RED));
                    return;
                }
                // The distribution is started with transferMode 1, so processing patterns only,
                // with the literal route mode 2, and with the collected ids as the filter lists.
                receptacle.startDistribution(player, targetMachines, tool, 1, 2, new ArrayList<>(allModIds), new ArrayList<>(allRouteGroups));
            } else {
                player.sendSystemMessage(Component.translatable("message.pattern_archive.receptacle.access_denied").withStyle(ChatFormatting.RED));
            }
        });
    }

    // ================================= JEI 探针与自适应对齐 =================================

    public static void handleSyncNetworkRouting(SyncNetworkRoutingPayload payload, IPayloadContext context) {
        PatternRoutingHubBlockEntity.executeIfAuthorized(context, payload.pos(), (player, receptacle) -> {
            // This reads every provider on the hub's grid on the server thread. The resulting list
            // is later sent to the client for enrichment.
            IGridNode mainNode = receptacle.getActionableNode();
            if (mainNode == null || mainNode.getGrid() == null) {
                player.sendSystemMessage(Component.translatable("message.pattern_archive.export.offline").withStyle(ChatFormatting.RED));
                return;
            }

            IGrid grid = mainNode.getGrid();
            Level level = player.level();
            Map<String, CompoundTag> foundAndMapped = new HashMap<>();
            Set<AEItemKey> networkCraftingKeys = new HashSet<>();

            for (IGridNode gridNode : grid.getNodes()) {
                Object owner = gridNode.getOwner();
                InternalInventory inv = PatternProviderAdapter.getInventory(owner);
                if (inv == null) continue;

                String providerName = extractProviderCustomName(owner);

                for (int i = 0; i < inv.size(); i++) {
                    ItemStack stack = inv.getStackInSlot(i);
                    if (stack.isEmpty()) continue;
                    String itemId = BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();

                    // Crafting patterns on the network are only remembered by AE key, so that
                    // matching hub entries can be removed below.
                    if (itemId.equals("ae2:crafting_pattern")) {
                        AEItemKey key = AEItemKey.of(stack);
                        if (key != null) networkCraftingKeys.add(key);
                    }
                    else if (itemId.equals("ae2:processing_pattern")) {
                        // Processing patterns are converted to a render-safe tag. The id is then
                        // written again, and the provider name is added. Keying the map by the
                        // tag's string form merges patterns that are identical, name included.
                        CompoundTag tag = (CompoundTag) stack.saveOptional(level.registryAccess());
                        tag = PatternNbtUtils.buildRenderSafeTag(tag);
                        tag.putString("id", "ae2:processing_pattern");

                        if (providerName != null) tag.putString("_ProviderName", providerName);
                        foundAndMapped.put(tag.toString(), tag);
                    }
                }
            }

            int removedCraftingCount = 0;
            // Hub crafting patterns whose key already exists in a provider on the network are
            // removed. The iterator's remove is used so the list can be changed during the loop.
            if (!networkCraftingKeys.isEmpty()) {
                Iterator<IVirtualPattern> it = receptacle.getGroupManager().storedPatterns.iterator();
                while (it.hasNext()) {
                    IVirtualPattern vp = it.next();
                    if (vp.isCrafting() && vp.getAEKey() != null) {
                        if (networkCraftingKeys.contains(vp.getAEKey())) {
                            it.remove();
                            removedCraftingCount++;
                        }
                    }
                }
                if (removedCraftingCount > 0) {
                    // After removals, ghost data is purged, the index map rebuilt and the data
                    // marked dirty, and then every viewer of this owner's hubs is notified.
                    receptacle.getGroupManager().purgeGhostData(); receptacle.getGroupManager().rebuildIndexMap();
                    receptacle.getGroupManager().markDirty(); RoutingHubGlobalTracker.notifyAllViewers(receptacle.ownerUUID);
                }
            }

            int finalRemovedCrafting = removedCraftingCount;
            // This pass never skips any pattern, so the count sent to the client is always 0.
            int skippedCount = 0;

            CompletableFuture.runAsync(() -> {
                try {
                    CompoundTag root = new CompoundTag();
                    // The payload holds the distinct processing tags and the number of crafting
                    // patterns removed. The client reports that number back when it submits.
                    ListTag list = new ListTag(); list.addAll(foundAndMapped.values());
                    root.put("patterns", list);
                    root.putInt("purgedCraftingCount", finalRemovedCrafting);

                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    NbtIo.writeCompressed(root, bos);

                    player.server.execute(() -> {
                        // The client is expected to enrich these patterns and send them back as
                        // SubmitEnrichedRoutingPayload.
                        PacketDistributor.sendToPlayer(player, new RequestJEIEnrichmentPayload(payload.pos(), bos.toByteArray(), skippedCount));
                    });
                } catch (Exception e) { PatternArchive.LOGGER.error("\u63a2\u6d4b\u6253\u5305\u5931\u8d25", e); }
            }, PatternArchive.IO_POOL);
        });
    }

    public static void handleSubmitEnrichedRouting(SubmitEnrichedRoutingPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            ServerPlayer player = (ServerPlayer) context.player();
            if (player == null) return;

            CompletableFuture.runAsync(() -> {
                try (ByteArrayInputStream bis = new ByteArrayInputStream(payload.compressedData())) {
                    // The client's data is decompressed under NbtAccounter's CLIENT_DATA_QUOTA
                    // limit. Data over the limit throws, and the catch below drops the request
                    // silently.
                    CompoundTag tag = NbtIo.readCompressed(bis, NbtAccounter.create(UploadSessionManager.CLIENT_DATA_QUOTA));

                    List<IVirtualPattern> syncPatterns = new ArrayList<>();
                    if (tag.contains("patterns", Tag.TAG_LIST)) {
                        ListTag list = tag.getList("patterns", Tag.TAG_COMPOUND);
                        for (int i = 0; i < list.size(); i++) {
                            // The VirtualPatterns are built on the I/O thread, using the level's
                            // registry access.
                            syncPatterns.add(new VirtualPattern(list.getCompound(i), player.level().registryAccess()));
                        }
                    }
                    // The purged count is the number echoed by the client, and it defaults to 0
                    // when absent.
                    int purgedCraftingCount = tag.contains("purgedCraftingCount") ? tag.getInt("purgedCraftingCount") : 0;

                    player.server.execute(() -> {
                        BlockEntity be = player.level().getBlockEntity(payload.pos());
                        // This handler checks hasAccess itself, on the server thread, after the
                        // block entity is looked up again.
                        if (be instanceof PatternRoutingHubBlockEntity receptacle && receptacle.hasAccess(player)) {
                            // 既没有新样板也没有清理掉的合成样板时，只提示玩家
                            if (syncPatterns.isEmpty() && purgedCraftingCount <= 0) {
                                if (payload.skippedCount() > 0) {
                                    player.sendSystemMessage(Component.translatable("message.pattern_archive.receptacle.sync_route.all_skipped", payload.skippedCount()).withStyle(ChatFormatting.YELLOW));
                                } else {
                                    player.sendSystemMessage(Component.translatable("message.pattern_archive.receptacle.sync_route.empty").withStyle(ChatFormatting.YELLOW));
                                }
                            } else {
                                // 若有真值则传入
                                if (!syncPatterns.isEmpty()) {
                                    // New patterns are added, ghost data is purged, and viewers
                                    // are resynced. When only crafting patterns were purged, the
                                    // earlier network sync has already notified viewers, so only
                                    // the message follows.
                                    receptacle.getGroupManager().addPatterns(syncPatterns);
                                    receptacle.getGroupManager().purgeGhostData();
                                    receptacle.syncDataToViewers();
                                }
                                player.sendSystemMessage(Component.translatable("message.pattern_archive.receptacle.sync_route.success_detailed",
                                                syncPatterns.size(), purgedCraftingCount, payload.skippedCount())
                                        .withStyle(ChatFormatting.GREEN));
                            }
                        }
                    });
                } catch (Exception ignored) {}
            }, PatternArchive.IO_POOL);
        });
    }

    public static void handleFixPatternRouting(FixPatternRoutingPayload payload, IPayloadContext context) {
        PatternRoutingHubBlockEntity.executeIfAuthorized(context, payload.pos(), (player, receptacle) -> {
            // All of the fix is applied by the hub from the client's values. The success message
            // is sent every time.
            receptacle.applyRoutingFix(payload.patternIndex(), payload.newMachineId(), payload.newGroup(), payload.newRecipeId(), payload.inputs(), payload.outputs(), payload.isCrafting());
            player.sendSystemMessage(Component.translatable("message.pattern_archive.receptacle.fix_success").withStyle(ChatFormatting.GREEN));
        });
    }

    // ================================= 工具推导辅助方法 =================================

    private static String probeTargetMachine(Level level, Object owner, IGridNode node) {
        try {
            if (level == null) return null;
            BlockPos providerPos = null;
            // The provider's position comes from its block entity, or for a part from its host.
            // The host is read by reflection, with the node's owner as a fallback.
            if (owner instanceof BlockEntity be) providerPos = be.getBlockPos();
            else if (owner instanceof IPart part) {
                BlockEntity host = getHostFromPart(part);
                if (host != null) providerPos = host.getBlockPos();
                else if (node.getOwner() instanceof BlockEntity nodeBe) providerPos = nodeBe.getBlockPos();
            }
            if (providerPos == null) return null;

            // 检查六个方向的相邻方块
            for (Direction dir : Direction.values()) {
                BlockPos neighborPos = providerPos.relative(dir);
                // The cheap tests come first: the chunk must be loaded, the block must not be air
                // and must have a block entity, and MachineTargetHelper must accept its id.
                if (level.isLoaded(neighborPos)) {
                    BlockState neighborState = level.getBlockState(neighborPos);
                    if (!neighborState.isAir() && neighborState.hasBlockEntity()) {
                        String blockId = BuiltInRegistries.BLOCK.getKey(neighborState.getBlock()).toString();
                        if (MachineTargetHelper.isValidRoutingTarget(blockId)) {
                            // 跳过相邻的样板供应器
                            BlockEntity neighborBe = level.getBlockEntity(neighborPos);
                            // A neighbouring pattern provider is skipped, so a stack of providers
                            // does not report another provider as its machine.
                            if (neighborBe == null || PatternProviderAdapter.getInventory(neighborBe) == null) return blockId;
                        }
                    }
                }
            }
            return null;
        } catch (Exception e) { return null; }
    }

    private static String extractProviderCustomName(Object owner) {
        // Only owners that implement Nameable and have a custom name give a name. All other owners
        // give null.
        if (owner instanceof Nameable nameable && nameable.hasCustomName()) {
            return Objects.requireNonNull(nameable.getCustomName()).getString();
        }
        return null;
    }

    /**
     * The cached reflection field and its flag are shared by all calls and are set by the first
     * part that is looked up.
     */
    private static Field partHostField = null;
    private static boolean reflectionChecked = false;

    private static BlockEntity getHostFromPart(IPart part) {
        if (!reflectionChecked) {
            // The flag is set before the search, so the search runs once, against the first part's
            // class. It walks up the superclasses until it finds a field named "host".
            reflectionChecked = true; Class<?> searchClass = part.getClass();
            while (searchClass != null && searchClass != Object.class) {
                try { Field f = searchClass.getDeclaredField("host"); f.setAccessible(true); partHostField = f; break; }
                catch (NoSuchFieldException e) { searchClass = searchClass.getSuperclass(); }
            }
        }
        // The cached field is used for every part. If a part's class does not have it, get throws
        // and null is returned, as it is when the value is not a BlockEntity.
        try { if (partHostField == null) return null; Object val = partHostField.get(part); return (val instanceof BlockEntity be) ? be : null; }
        catch (Exception e) { return null; }
    }

    // ================================= 大文件分片上传 =================================

    public static void handleChunk(FileChunkPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            ServerPlayer player = (ServerPlayer) context.player();
            // 交给上传会话管理器缓存分片
            UploadSessionManager.INSTANCE.receiveChunk(
                    payload.sessionId(),
                    payload.chunkIndex(),
                    payload.data(),
                    player);
        });
    }

    public static void handleStartUpload(StartUploadPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            ServerPlayer player = (ServerPlayer) context.player();
            // The session must be opened with this payload before its chunks arrive, because the
            // chunks carry only the session id and an index.
            UploadSessionManager.INSTANCE.startSession(
                    payload.sessionId(),
                    payload.totalChunks(),
                    payload.targetPos(),
                    payload.onlyCrafting(),
                    player.getUUID(),
                    payload.saveFileName(),
                    payload.saveAsPublic()
            );
        });
    }

    // ================================= 批量删除档案与样板 =================================

    public static void handleMassDelete(MassDeletePayload payload, IPayloadContext context) {
        PatternRoutingHubBlockEntity.executeIfAuthorized(context, payload.pos(), (player, receptacle) -> {
            // If all three flags are off, the request ends at once without changing anything.
            if (!payload.delCrafting() && !payload.delProcessing() && !payload.delInvalid()) return;
            int originalSize = receptacle.getGroupManager().storedPatterns.size(); boolean changed = false;
            // Crafting patterns are removed with the crafting flag even when they are waiting for
            // a fix. The processing flag spares pending-fix patterns, which only the invalid flag
            // removes.
            changed = receptacle.getGroupManager().storedPatterns.removeIf(vp -> {
                if (payload.delCrafting() && vp.isCrafting()) return true;
                if (payload.delProcessing() && !vp.isCrafting() && !vp.isPendingFix()) return true;
                if (payload.delInvalid() && vp.isPendingFix()) return true;
                return false;
            });
            // The number deleted is worked out from the size before and after. For example, 40
            // stored patterns with 12 removed gives 12.
            int deletedCount = originalSize - receptacle.getGroupManager().storedPatterns.size();
            if (changed) {
                // The same housekeeping as the network sync follows. The success message is sent
                // only when at least one pattern was removed.
                receptacle.getGroupManager().purgeGhostData(); receptacle.getGroupManager().rebuildIndexMap();
                receptacle.getGroupManager().markDirty(); RoutingHubGlobalTracker.notifyAllViewers(receptacle.ownerUUID);
                player.sendSystemMessage(Component.translatable("message.pattern_archive.mass_delete.success", deletedCount).withStyle(ChatFormatting.GREEN));
            }
        });
    }

}
