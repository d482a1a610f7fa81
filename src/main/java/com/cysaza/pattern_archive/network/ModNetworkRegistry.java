/*
 * Registers every custom network payload of the mod with NeoForge when the payload registration
 * event fires, all under one protocol version string. Each registration binds a payload's TYPE id
 * and CODEC to a direction and a handler. playToServer entries carry client-to-server packets
 * straight to static methods of ServerPayloadHandler. playToClient entries carry server-to-client
 * packets and forward them through lambdas to ClientPayloadHandler. The file chunk payload is the
 * only one registered for both directions, and it picks its handler from the packet's flow.
 */
package com.cysaza.pattern_archive.network;

import com.cysaza.pattern_archive.network.handler.ClientPayloadHandler;
import com.cysaza.pattern_archive.network.handler.ServerPayloadHandler;
import com.cysaza.pattern_archive.network.payload.AddresserQuickTransferPayload;
import com.cysaza.pattern_archive.network.payload.AddresserTraceHitPayload;
import com.cysaza.pattern_archive.network.payload.AliasesSyncPayload;
import com.cysaza.pattern_archive.network.payload.DeleteFilePayload;
import com.cysaza.pattern_archive.network.payload.DestroyPatternPayload;
import com.cysaza.pattern_archive.network.payload.DirectImportPayload;
import com.cysaza.pattern_archive.network.payload.DistributePatternPayload;
import com.cysaza.pattern_archive.network.payload.DistributePreviewPayload;
import com.cysaza.pattern_archive.network.payload.DistributePreviewResultPayload;
import com.cysaza.pattern_archive.network.payload.DistributionEffectPayload;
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
import com.cysaza.pattern_archive.network.payload.RoutingHubUpdateNotifyPayload;
import com.cysaza.pattern_archive.network.payload.ScanModIdsPayload;
import com.cysaza.pattern_archive.network.payload.ScrollActionPayload;
import com.cysaza.pattern_archive.network.payload.ServerFileListPayload;
import com.cysaza.pattern_archive.network.payload.SetModAliasesPayload;
import com.cysaza.pattern_archive.network.payload.StartUploadPayload;
import com.cysaza.pattern_archive.network.payload.SubmitEnrichedRoutingPayload;
import com.cysaza.pattern_archive.network.payload.SyncNetworkRoutingPayload;
import com.cysaza.pattern_archive.network.payload.TraceMachinePayload;
import com.cysaza.pattern_archive.network.payload.WhitelistSyncPayload;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * 使用 NeoForge 的载荷系统注册所有网络数据包类型。
 */
@EventBusSubscriber(modid = "pattern_archive")
public class ModNetworkRegistry {
    /**
     * NeoForge compares this string between client and server when they negotiate the channel, and
     * a mismatch makes the payloads incompatible. Change it whenever any codec below changes its
     * byte layout, so that mismatched builds refuse to connect instead of misreading packets.
     */
    private static final String PROTOCOL_VERSION = "2.0.0-1.21.1"; // 对应 1.21.1 的版本

    /**
     * NeoForge posts the registration event once per game start, and every payload must be
     * registered inside this handler. The annotation names no Dist, so it runs on both the client
     * and a dedicated server, and both sides must register the same TYPE ids with matching codecs
     * for the connection to accept them.
     */
    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        // Every registration below shares this registrar and therefore this version. It is never
        // switched with executesOn, so handlers run on its default thread, which is the main game
        // thread. Payloads are matched by their TYPE id and not by position, so the calls below
        // can be reordered without changing anything on the wire. Each TYPE is registered exactly
        // once.
        PayloadRegistrar registrar = event.registrar(PROTOCOL_VERSION);

        // 文件数据包 (C2S + S2C)
        registrar.playBidirectional(
            FileChunkPayload.TYPE,
            FileChunkPayload.CODEC,
            (payload, context) -> {
                // One TYPE and CODEC serve both uploads and downloads, so a chunk is encoded the
                // same way in either direction. The context flow tells which side received it:
                // serverbound means a client sent it.
                if (context.flow().isServerbound()) {
                    // Reached on the server for chunks sent by a client.
                    ServerPayloadHandler.handleChunk(payload, context);
                } else {
                    // Reached on the client for chunks sent by the server.
                    ClientPayloadHandler.handleChunk(payload, context);
                }
            }
        );

        // Serverbound only, unlike the chunk payload: a client may send it, but there is no
        // registration that lets the server send it.
        registrar.playToServer(
            StartUploadPayload.TYPE,
            StartUploadPayload.CODEC,
            ServerPayloadHandler::handleStartUpload
        );

        // 样板同步 (S2C)
        registrar.playToClient(
            PatternSyncPayload.TYPE,
            PatternSyncPayload.CODEC,
            (payload, context) -> ClientPayloadHandler.handlePatternSync(payload, context)
        );

        // 滚轮同步 (C2S)
        registrar.playToServer(
            ScrollActionPayload.TYPE,
            ScrollActionPayload.CODEC,
            ServerPayloadHandler::handleScrollAction
        );

        // 远程打开 GUI (C2S)
        registrar.playToServer(
            RemoteOpenGuiPayload.TYPE,
            RemoteOpenGuiPayload.CODEC,
            ServerPayloadHandler::handleRemoteOpenGui
        );

        // 导出请求 (C2S)
        registrar.playToServer(
            ExportRequestPayload.TYPE,
            ExportRequestPayload.CODEC,
            ServerPayloadHandler::handleExportRequest
        );

        // 删除文件 (C2S)
        registrar.playToServer(
            DeleteFilePayload.TYPE,
            DeleteFilePayload.CODEC,
            ServerPayloadHandler::handleDeleteFile
        );

        // 文件存在提示 (S2C)
        registrar.playToClient(
            FileExistsPromptPayload.TYPE,
            FileExistsPromptPayload.CODEC,
            (payload, context) -> ClientPayloadHandler.handleFileExistsPrompt(payload, context)
        );

        // 直接导入请求 (C2S)
        registrar.playToServer(
            DirectImportPayload.TYPE,
            DirectImportPayload.CODEC,
            ServerPayloadHandler::handleDirectImport
        );

        // 文件列表请求 (C2S)
        registrar.playToServer(
            RequestFileListPayload.TYPE,
            RequestFileListPayload.CODEC,
            ServerPayloadHandler::handleRequestFileList
        );

        // 文件列表结果 (S2C)
        registrar.playToClient(
            ServerFileListPayload.TYPE,
            ServerFileListPayload.CODEC,
            (payload, context) -> ClientPayloadHandler.handleServerFileList(payload, context)
        );

        // 样板路由中心 (C2S)
        registrar.playToServer(
            PatternRoutingHubStatePayload.TYPE,
            PatternRoutingHubStatePayload.CODEC,
            ServerPayloadHandler::handlePatternRoutingHubState
        );

        // The handler for this and every other playToServer entry is a method reference that
        // receives the decoded payload and the context, and the context's player identifies the
        // sender. The registrar does no permission check of its own, so any rule on who may
        // insert, extract or destroy patterns has to live in the handler.
        registrar.playToServer(
            InsertPatternPayload.TYPE,
            InsertPatternPayload.CODEC,
            ServerPayloadHandler::handleInsertPattern
        );

        // Has the same shape as the insert entry. Its handler only sees what
        // ExtractPatternPayload.CODEC decodes, so any field added to that payload must also be
        // written and read by its codec, or it arrives unset.
        registrar.playToServer(
            ExtractPatternPayload.TYPE,
            ExtractPatternPayload.CODEC,
            ServerPayloadHandler::handleExtractPattern
        );

        // Client to server like the two above. Since the client chooses when to send it, whether
        // the pattern is really destroyed is decided only inside the server handler.
        registrar.playToServer(
            DestroyPatternPayload.TYPE,
            DestroyPatternPayload.CODEC,
            ServerPayloadHandler::handleDestroyPattern
        );

        // 批量分发 (C2S)
        registrar.playToServer(
            DistributePatternPayload.TYPE,
            DistributePatternPayload.CODEC,
            ServerPayloadHandler::handleDistributePattern
        );

        // 分发预览请求 (C2S)
        registrar.playToServer(
            DistributePreviewPayload.TYPE,
            DistributePreviewPayload.CODEC,
            ServerPayloadHandler::handleDistributePreview
        );

        // 逐机器追踪请求 (C2S)
        registrar.playToServer(
            TraceMachinePayload.TYPE,
            TraceMachinePayload.CODEC,
            ServerPayloadHandler::handleTraceMachine
        );

        // 地址器快速搬运 (C2S)
        registrar.playToServer(
            AddresserQuickTransferPayload.TYPE,
            AddresserQuickTransferPayload.CODEC,
            ServerPayloadHandler::handleAddresserQuickTransfer
        );

        // 分发预览结果 (S2C)
        registrar.playToClient(
            DistributePreviewResultPayload.TYPE,
            DistributePreviewResultPayload.CODEC,
            (payload, context) -> ClientPayloadHandler.handleDistributePreviewResult(payload, context)
        );

        // 分发操作结果 (S2C)
        registrar.playToClient(
            DistributionEffectPayload.TYPE,
            DistributionEffectPayload.CODEC,
            (payload, context) -> ClientPayloadHandler.handleDistributionEffect(payload, context)
        );

        // 追踪命中通知 (S2C)
        registrar.playToClient(
            AddresserTraceHitPayload.TYPE,
            AddresserTraceHitPayload.CODEC,
            (payload, context) -> ClientPayloadHandler.handleAddresserTraceHit(payload, context)
        );

        // 分页样板请求 (C2S)
        registrar.playToServer(
            RequestPagePayload.TYPE,
            RequestPagePayload.CODEC,
            ServerPayloadHandler::handleRequestPage
        );
        // Filter statistics request from the client. It is grouped with the page request and the
        // two client-bound results that follow.
        registrar.playToServer(
            RequestFilterStatsPayload.TYPE,
            RequestFilterStatsPayload.CODEC,
            ServerPayloadHandler::handleRequestFilterStats
        );
        // Client-bound entries use a lambda instead of a method reference. A method reference to
        // ClientPayloadHandler would make the JVM resolve that class when this line runs,
        // including on a dedicated server. The lambda body touches it only when a packet of this
        // type is actually handled, and that only happens on a client, so keep this form for new
        // client-bound payloads.
        registrar.playToClient(
            RoutingHubPageResultPayload.TYPE,
            RoutingHubPageResultPayload.CODEC,
            (payload, context) -> ClientPayloadHandler.handleRoutingHubPageResult(payload, context)
        );
        // Server-to-client filter statistics, forwarded to the client handler through a lambda
        // like the page result above.
        registrar.playToClient(
            FilterStatsResultPayload.TYPE,
            FilterStatsResultPayload.CODEC,
            (payload, context) -> ClientPayloadHandler.handleFilterStatsResult(payload, context)
        );
        // Registered as playToClient, so only the server can send this update notice and the
        // client can only receive it.
        registrar.playToClient(
            RoutingHubUpdateNotifyPayload.TYPE,
            RoutingHubUpdateNotifyPayload.CODEC,
            (payload, context) -> ClientPayloadHandler.handleRoutingHubUpdateNotify(payload, context)
        );

        // MODID 分析 / 别名 / 白名单 (C2S)
        registrar.playToServer(
            ScanModIdsPayload.TYPE,
            ScanModIdsPayload.CODEC,
            ServerPayloadHandler::handleScanModIds
        );
        // Client request to change mod aliases, handled on the server. It is grouped with the scan
        // and whitelist requests under the comment above.
        registrar.playToServer(
            SetModAliasesPayload.TYPE,
            SetModAliasesPayload.CODEC,
            ServerPayloadHandler::handleSetModAliases
        );
        // Client request to manage the whitelist. Like the alias request, it reaches the server
        // handler with the sending player in its context.
        registrar.playToServer(
            ManageWhitelistPayload.TYPE,
            ManageWhitelistPayload.CODEC,
            ServerPayloadHandler::handleManageWhitelist
        );

        // MODID 分析结果 (S2C)
        registrar.playToClient(
            ModIdListPayload.TYPE,
            ModIdListPayload.CODEC,
            (payload, context) -> ClientPayloadHandler.handleModIdList(payload, context)
        );
        // Server-to-client alias sync. It sits alongside the mod id list and whitelist sync as
        // results of the three requests above.
        registrar.playToClient(
            AliasesSyncPayload.TYPE,
            AliasesSyncPayload.CODEC,
            (payload, context) -> ClientPayloadHandler.handleAliasesSync(payload, context)
        );
        // Server-to-client whitelist sync, the last of the three client-bound results in this
        // group. Like every playToClient entry, it is forwarded through a lambda to
        // ClientPayloadHandler.
        registrar.playToClient(
            WhitelistSyncPayload.TYPE,
            WhitelistSyncPayload.CODEC,
            (payload, context) -> ClientPayloadHandler.handleWhitelistSync(payload, context)
        );

        // 批量操作 (C2S)
        registrar.playToServer(
            MassDeletePayload.TYPE,
            MassDeletePayload.CODEC,
            ServerPayloadHandler::handleMassDelete
        );

        // 自定义分组 (C2S)
        registrar.playToServer(
            ManageGroupingPayload.TYPE,
            ManageGroupingPayload.CODEC,
            ServerPayloadHandler::handleManageGrouping
        );

        // 按机器获取样板 (C2S)
        registrar.playToServer(
            RequestRoutePatternsPayload.TYPE,
            RequestRoutePatternsPayload.CODEC,
            ServerPayloadHandler::handleRequestRoutePatterns
        );

        // 同步网络路由表 (C2S)
        registrar.playToServer(
            SyncNetworkRoutingPayload.TYPE,
            SyncNetworkRoutingPayload.CODEC,
            ServerPayloadHandler::handleSyncNetworkRouting
        );

        // 提交补充追踪数据 (C2S)
        registrar.playToServer(
            SubmitEnrichedRoutingPayload.TYPE,
            SubmitEnrichedRoutingPayload.CODEC,
            ServerPayloadHandler::handleSubmitEnrichedRouting
        );

        // 修复样板路由 (C2S)
        registrar.playToServer(
            FixPatternRoutingPayload.TYPE,
            FixPatternRoutingPayload.CODEC,
            ServerPayloadHandler::handleFixPatternRouting
        );

        // 机器路由结果 (S2C)
        registrar.playToClient(
            RoutePatternsResultPayload.TYPE,
            RoutePatternsResultPayload.CODEC,
            (payload, context) -> ClientPayloadHandler.handleRoutePatternsResult(payload, context)
        );

        // 请求 JEI 补充数据 (S2C)
        registrar.playToClient(
            RequestJEIEnrichmentPayload.TYPE,
            RequestJEIEnrichmentPayload.CODEC,
            (payload, context) -> ClientPayloadHandler.handleRequestJEIEnrichment(payload, context)
        );

    }
}
