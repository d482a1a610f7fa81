/*
 * Defines two Forge config specs and resolves the server folders where pattern archives are
 * stored. The client spec holds lightning and sound options. The server spec holds import and
 * export rules, storage quotas and addresser limits. Each spec is built once in a static
 * initializer: a fresh builder goes to the Client or Server constructor, which pushes a named
 * section, defines its values and pops before the next section, and build() then fixes the result.
 * The two directory helpers read paths from SERVER, so they give meaningful results only after the
 * server config has been loaded.
 */
package com.cysaza.pattern_archive.config;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraftforge.common.ForgeConfigSpec;

public class PatternArchiveConfig {

    /**
     * Computed once at class load from the JVM default locale, so every comment in both specs uses
     * one language. Lowercasing with Locale.ROOT keeps the check independent of locale-specific
     * case rules. Any language code containing "zh" selects Chinese, for example "zh" from zh_CN
     * or zh_TW.
     */
    private static final boolean IS_ZH = Locale.getDefault().getLanguage().toLowerCase(Locale.ROOT).contains("zh");

    /**
     * Multi-line variant: returns one of the given arrays unchanged, so both arrays should have
     * the same number of lines to keep the two languages aligned.
     */
    private static String[] localize(String[] eng, String[] zh) {
        return IS_ZH ? zh : eng;
    }

    /**
     * Wraps a single line in an array so callers can pass either overload's result straight to
     * builder.comment.
     */
    private static String[] localize(String eng, String zh) {
        return IS_ZH ? new String[]{zh} : new String[]{eng};
    }

    public static final ForgeConfigSpec CLIENT_SPEC;
    public static final Client CLIENT;

    static {
        final ForgeConfigSpec.Builder builder = new ForgeConfigSpec.Builder();
        // The Client constructor must run before build(), because the spec only contains the
        // values defined on the builder up to that point.
        CLIENT = new Client(builder);
        CLIENT_SPEC = builder.build();
    }

    public static class Client {
        public final ForgeConfigSpec.BooleanValue enableDistributionEffects;
        public final ForgeConfigSpec.BooleanValue disableThunderSound;
        public final ForgeConfigSpec.DoubleValue thunderVolume;
        public final ForgeConfigSpec.BooleanValue disableCountdownSound;
        public final ForgeConfigSpec.DoubleValue customSoundDelay;
        public final ForgeConfigSpec.ConfigValue<List<? extends String>> customSoundPaths;

        public Client(ForgeConfigSpec.Builder builder) {
            // Each push must be matched by a pop, otherwise the values that follow would be nested
            // under VisualSettings.
            builder.comment(localize("Settings for visual effects (Client Only)", "视觉特效设置 (仅客户端生效)")).push("VisualSettings");

            enableDistributionEffects = builder
                    .comment(localize(new String[] { "Play a lightning visual effect on providers that receive patterns.", "Default: true" }, new String[] { "在接收样板的设备上播放闪电特效。", "默认: true" }))
                    .define("enableDistributionEffects", true);

            builder.pop();

            // AudioSettings is opened only after VisualSettings is popped, so the two sections are
            // siblings in the file rather than nested.
            builder.comment(localize("Settings for audio and sound effects (Client Only)", "音频与听觉效果设置 (仅客户端生效)")).push("AudioSettings");

            disableThunderSound = builder
                    .comment(localize(new String[] { "Suppress the vanilla thunder sound from the lightning effect.", "Default: false" }, new String[] { "屏蔽闪电特效触发时的原版打雷声。", "默认: false" }))
                    .define("disableThunderSound", false);

            // Values outside 0.0 to 1.0 fail the range check, so getters stay within a usable
            // volume; the default is 0.1, which is 10 percent.
            thunderVolume = builder
                    .comment(localize(new String[] { "Volume of the lightning/thunder sound during pattern transfer (0.0 to 1.0).", "Default: 0.1" }, new String[] { "样板分发时的雷鸣音量大小 (0.0 至 1.0)。", "默认: 0.1 (即 10% 音量)" }))
                    .defineInRange("thunderVolume", 0.1D, 0.0D, 1.0D);

            disableCountdownSound = builder
                    .comment(localize(new String[] { "Mute the countdown tick sounds in the GUI.", "Default: false" }, new String[] { "静音 GUI 分发面板中的倒计时滴答音效。", "默认: false" }))
                    .define("disableCountdownSound", false);

            // Unlike its neighbours, this value has no "Default:" line in its comment; its default
            // is 0.1 seconds, and the allowed range is 0 to 5 seconds.
            customSoundDelay = builder
                    .comment(
                            localize("Seconds to wait before playing a custom local sound after distribution starts.",
                                    "分发开始后，播放自定义本地音效前的延迟等待秒数。"))
                    .defineInRange("customSoundDelay", 0.1D, 0.0D, 5.0D);

            // The key is given as a single-element path, the default supplier produces a new empty
            // list, and the validator accepts only String elements. According to the option's
            // comment, an empty list turns the custom sound off.
            customSoundPaths = builder
                    .comment(
                            localize(new String[] { "List of absolute folder paths containing .wav files.", "One is picked at random and played through your system audio, bypassing in-game volume settings.", "Leave empty to disable." },
                                    new String[] { "包含 .wav 音频文件的绝对文件夹路径列表。", "每次分发将随机选取一个并通过系统音频播放 (绕过游戏内音量设置)。", "留空则禁用。" }))
                    .defineListAllowEmpty(Collections.singletonList("customSoundPaths"), ArrayList::new,
                            obj -> obj instanceof String);

            builder.pop();
        }
    }

    public static final ForgeConfigSpec SERVER_SPEC;
    public static final Server SERVER;

    static {
        final ForgeConfigSpec.Builder builder = new ForgeConfigSpec.Builder();
        SERVER = new Server(builder);
        SERVER_SPEC = builder.build();
    }

    /**
     * Stored in the config file by constant name. BOTH is the default in the Server spec.
     */
    public enum ImportSourceMode {
        CLIENT_LOCAL, SERVER_LOCAL, BOTH
    }

    public static class Server {
        public final ForgeConfigSpec.EnumValue<ImportSourceMode> importSourceMode;
        public final ForgeConfigSpec.IntValue importCooldownSeconds;

        public final ForgeConfigSpec.BooleanValue allowServerUpload;

        public final ForgeConfigSpec.IntValue exportCooldownSeconds;

        public final ForgeConfigSpec.ConfigValue<String> serverSavePath;
        public final ForgeConfigSpec.ConfigValue<String> publicArchivePath;

        public final ForgeConfigSpec.IntValue maxPlayerArchives;
        public final ForgeConfigSpec.DoubleValue maxArchiveSizeMB;
        public final ForgeConfigSpec.IntValue maxPatternsPerArchive;
        public final ForgeConfigSpec.IntValue maxPatternsPerReceptacle;

        public final ForgeConfigSpec.IntValue maxAddresserMachines;
        public final ForgeConfigSpec.IntValue maxAddresserScanPerClick;

        public Server(ForgeConfigSpec.Builder builder) {

            // Every Server value is defined in the constructor, so all final fields are assigned
            // before SERVER_SPEC is built.
            builder.comment(localize("Settings for importing patterns via Pattern Importer", "样板导入器操作规则设置")).push("ImportSettings");

            importSourceMode = builder
                    .comment(localize(new String[] { "Controls which sources are shown in the importer UI.", "CLIENT_LOCAL = Local files only.", "SERVER_LOCAL = Server files only.", "BOTH = Show both in the importer UI (Default)." }, new String[] { "控制导入器界面中允许读取的数据源。", "CLIENT_LOCAL = 仅允许读取玩家客户端本地文件。", "SERVER_LOCAL = 仅允许读取服务器云端文件。", "BOTH = 同时显示本地与云端数据 (默认)。" }))
                    .defineEnum("importSourceMode", ImportSourceMode.BOTH);

            importCooldownSeconds = builder
                    .comment(localize("Cooldown between import operations per player (in seconds).", "单名玩家连续两次成功导入操作之间的冷却时间 (秒)。"))
                    .defineInRange("importCooldownSeconds", 5, 0, 300);

            // Although its description concerns receptacles, this value is defined before the pop,
            // so it belongs to the ImportSettings section. Its range is 100 to 500000, with a
            // default of 65535.
            maxPatternsPerReceptacle = builder
                    .comment(localize("Maximum number of individual patterns a single Receptacle can hold.", "单个样板调配中枢最多可容纳的独立样板总数 (防止恶意崩服的物理上限)。"))
                    .defineInRange("maxPatternsPerReceptacle", 65535, 100, 500000);

            builder.pop();

            builder.comment(localize("Settings for exporting patterns via Pattern Exporter", "样板导出器操作规则设置")).push("ExportSettings");

            allowServerUpload = builder
                    .comment(localize(new String[] { "Allow players to upload archives to the server (Default: true)." }, new String[] { "是否允许玩家将提取的样板数据上传至服务器云盘 (默认: true)。" }))
                    .define("allowServerUpload", true);

            // Separate from importCooldownSeconds. A value of 0 is allowed, which per its
            // description means no wait between export or upload operations.
            exportCooldownSeconds = builder
                    .comment(localize("Cooldown between export/upload operations per player (in seconds).", "单名玩家连续两次导出/上传操作之间的冷却时间 (秒)。"))
                    .defineInRange("exportCooldownSeconds", 10, 0, 300);

            builder.pop();

            builder.comment(localize("Server-side storage quota and path settings", "服务器端文件存储配额与安全路径设置")).push("StorageSettings");

            // Read by getPlayerServerPatternDir. A relative name is resolved against the server
            // directory, and an absolute path is used as is.
            serverSavePath = builder
                    .comment(localize(new String[] { "Folder for per-player private archives on the server.", "Default: server_pattern_archives" }, new String[] { "服务器上存放玩家私有档案的主文件夹名称。", "默认: server_pattern_archives" }))
                    .define("serverSavePath", "server_pattern_archives");

            publicArchivePath = builder
                    .comment(localize(new String[] { "Folder for OP-created public archives shared with all players.", "Default: public_pattern_archives" }, new String[] { "存放 OP 设立的公共档案仓库的文件夹名称。", "默认: public_pattern_archives" }))
                    .define("publicArchivePath", "public_pattern_archives");

            maxPlayerArchives = builder
                    .comment(localize("Maximum number of cloud archives per player.", "每位玩家名下最多允许保留的云端档案数量文件上限。"))
                    .defineInRange("maxPlayerArchives", 5, 1, 100);

            // Measured in megabytes as a double, so fractional limits such as 0.5 are valid. The
            // range is 0.1 to 2.0, with a default of 1.0.
            maxArchiveSizeMB = builder
                    .comment(localize("Maximum file size per archive in megabytes.", "单份档案文件的最大体积限制 (MB)。"))
                    .defineInRange("maxArchiveSizeMB", 1.0, 0.1, 2.0);

            maxPatternsPerArchive = builder
                    .comment(localize("Maximum pattern count per archive upload.", "单次导出/上传档案中所允许包含的最大样板数量。"))
                    .defineInRange("maxPatternsPerArchive", 5000, 10, 20000);

            builder.pop();

            // The two addresser limits are separate: one caps how many machines are stored, the
            // other caps how many are scanned per click.
            builder.comment(localize("Settings for Pattern Addresser tool limits", "样板寻址仪网络扫描约束配置")).push("AddresserSettings");

            maxAddresserMachines = builder
                    .comment(localize("Maximum number of machines a single Addresser can bind.",
                            "单个样板寻址仪内部坐标列阵允许录入的最大机器数量上限。"))
                    .defineInRange("maxAddresserMachines", 500, 1, 10000);

            maxAddresserScanPerClick = builder
                    .comment(localize("Maximum number of machines scanned per right-click.",
                            "每次手持寻址仪右击机器时，广域网络扫描搜寻的机器数量触顶阀值。"))
                    .defineInRange("maxAddresserScanPerClick", 64, 1, 1000);

            builder.pop();
        }
    }

    /**
     * Builds the folder as root/playerUUID, where root is serverSavePath. For example, with the
     * default "server_pattern_archives" and a relative path, the result is
     * server_pattern_archives/<uuid> inside the directory returned by server.m_6237_(). This
     * method does not create the folder.
     */
    public static File getPlayerServerPatternDir(MinecraftServer server, UUID playerUUID) {
        String configPath = SERVER.serverSavePath.get();
        File rootDir = new File(configPath);

        // Only relative paths are resolved against the server; an absolute configured path is used
        // unchanged.
        if (!rootDir.isAbsolute()) {
            rootDir = new File(server.m_6237_(), configPath);
        }
        return new File(rootDir, playerUUID.toString());
    }

    /**
     * Resolves publicArchivePath in the same way as the player folder, but with no per-player
     * subfolder.
     */
    public static File getPublicServerPatternDir(MinecraftServer server) {
        String configPath = SERVER.publicArchivePath.get();
        File rootDir = new File(configPath);
        if (!rootDir.isAbsolute()) {
            rootDir = new File(server.m_6237_(), configPath);
        }
        // Unlike the player folder, this folder is created here, together with any missing parent
        // folders, before it is returned.
        if (!rootDir.exists()) {
            rootDir.mkdirs();
        }
        return rootDir;
    }

}
