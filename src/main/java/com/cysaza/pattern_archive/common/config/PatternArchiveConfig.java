/*
 * Declares the mod's client and server NeoForge configuration specs and two helpers that turn the
 * server's storage settings into directories. Each nested class's constructor takes a
 * ModConfigSpec.Builder, opens named sections with push, defines typed values, and closes each
 * section with pop. The comment text is English or Chinese, picked once from the JVM's default
 * locale. The static initializers build each spec once when the class loads. The helpers read the
 * finished SERVER values, so they must run only after that config has been loaded.
 */
package com.cysaza.pattern_archive.common.config;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.neoforged.neoforge.common.ModConfigSpec;

public class PatternArchiveConfig {

    /**
     * Evaluated once at class load: the default locale's language code is lowercased with
     * Locale.ROOT, and any code containing "zh" selects the Chinese comment text for the rest of
     * the run.
     */
    private static final boolean IS_ZH = Locale.getDefault().getLanguage().toLowerCase(Locale.ROOT).contains("zh");

    /**
     * Both translations must be supplied, because builder.comment receives whichever array is
     * returned as its list of comment lines.
     */
    private static String[] c(String[] eng, String[] zh) {
        return IS_ZH ? zh : eng;
    }

    /**
     * Wraps a single-line translation in a one-element array, so both overloads hand
     * builder.comment the same shape.
     */
    private static String[] c(String eng, String zh) {
        return IS_ZH ? new String[]{zh} : new String[]{eng};
    }

    // =========================================================================
    // 客户端配置
    // =========================================================================
    public static class Client {
        public final ModConfigSpec.BooleanValue enableDistributionEffects;
        public final ModConfigSpec.BooleanValue disableThunderSound;
        public final ModConfigSpec.DoubleValue thunderVolume;
        public final ModConfigSpec.BooleanValue disableCountdownSound;
        public final ModConfigSpec.DoubleValue customSoundDelay;
        public final ModConfigSpec.ConfigValue<List<? extends String>> customSoundPaths;

        /**
         * Every push is matched by a pop before the next push; a missing pop would nest the
         * following sections inside this one. The order of the define calls sets the order of keys
         * in the generated file.
         */
        public Client(ModConfigSpec.Builder builder) {
            builder.comment(c("Settings for visual effects (Client Only)", "视觉特效设置（仅限客户端生效）")).push("VisualSettings");
            this.enableDistributionEffects = builder.comment(c(
                    new String[]{"Play a lightning visual effect on providers that receive patterns.", "Default: true"},
                    new String[]{"在接收样板的提供器上播放闪电视觉效果。", "默认: true"}
            )).define("enableDistributionEffects", true);
            builder.pop();

            builder.comment(c("Settings for audio and sound effects (Client Only)", "音频与听觉效果设置（仅限客户端生效）")).push("AudioSettings");
            this.disableThunderSound = builder.comment(c(
                    new String[]{"Suppress the vanilla thunder sound from the lightning effect.", "Default: false"},
                    new String[]{"屏蔽闪电效果触发的原版雷声。", "默认: false"}
            )).define("disableThunderSound", false);

            // A range-checked double with a default of 0.1 and bounds of 0.0 to 1.0; the spec
            // validates loaded values against these bounds.
            this.thunderVolume = builder.comment(c(
                    new String[]{"Volume of the lightning/thunder sound during pattern transfer (0.0 to 1.0).", "Default: 0.1"},
                    new String[]{"样板分发传输时的闪电雷鸣音量（0.0 至 1.0）。", "默认: 0.1 即 10% 音量"}
            )).defineInRange("thunderVolume", 0.1, 0.0, 1.0);

            this.disableCountdownSound = builder.comment(c(
                    new String[]{"Mute the countdown tick sounds in the GUI.", "Default: false"},
                    new String[]{"静音 GUI 中的倒计时滴答音效。", "默认: false"}
            )).define("disableCountdownSound", false);

            // Measured in seconds, from 0.0 to 5.0, with a default of 0.1.
            this.customSoundDelay = builder.comment(c(
                    "Seconds to wait before playing a custom local sound after distribution starts.",
                    "分发开始后，播放自定义本地音效前的等待秒数。"
            )).defineInRange("customSoundDelay", 0.1, 0.0, 5.0);

            // The key path is a one-element list. The default supplier gives an empty ArrayList,
            // and the element check accepts only String entries, so any non-string entry fails
            // validation while an empty list stays valid.
            this.customSoundPaths = builder.comment(c(
                    new String[]{"List of absolute folder paths containing .wav files.", "Leave empty to disable."},
                    new String[]{"包含 .wav 文件的绝对文件夹路径列表。", "留空则禁用。"}
            )).defineListAllowEmpty(Collections.singletonList("customSoundPaths"), ArrayList::new, o -> o instanceof String);
            builder.pop();
        }
    }
    public static final ModConfigSpec CLIENT_SPEC;
    public static final Client CLIENT;
    static {
        // configure passes the new builder to Client::new and then builds the spec. The left side
        // of the result is the populated Client and the right side is the finished spec, which
        // assigns both final fields exactly once.
        final var builderPair = new ModConfigSpec.Builder().configure(Client::new);
        CLIENT = builderPair.getLeft();
        CLIENT_SPEC = builderPair.getRight();
    }

    // =========================================================================
    // 服务端配置
    // =========================================================================
    public static class Server {
        // --- Import Settings ---
        public final ModConfigSpec.EnumValue<ImportSourceMode> importSourceMode;
        /**
         * Accepts 0 to 300, with a default of 5.
         */
        public final ModConfigSpec.IntValue importCooldownSeconds;

        public final ModConfigSpec.IntValue maxPatternsPerReceptacle;

        // --- Export Settings ---
        public final ModConfigSpec.BooleanValue allowServerUpload;
        public final ModConfigSpec.IntValue exportCooldownSeconds;

        // --- Storage Settings ---
        public final ModConfigSpec.ConfigValue<String> serverSavePath;
        public final ModConfigSpec.ConfigValue<String> publicArchivePath;
        public final ModConfigSpec.IntValue maxPlayerArchives;
        public final ModConfigSpec.DoubleValue maxArchiveSizeMB;
        public final ModConfigSpec.IntValue maxPatternsPerArchive;

        // --- Machine Settings ---
        public final ModConfigSpec.ConfigValue<List<? extends String>> machineWhitelist;
        public final ModConfigSpec.ConfigValue<List<? extends String>> machineBlacklist;


        public Server(ModConfigSpec.Builder builder) {
            builder.comment(c("Settings for importing patterns", "导入规则设置")).push("ImportSettings");

            this.importSourceMode = builder.comment(c(
                    "Controls which sources are shown in the importer UI.",
                    "控制导入器界面中显示的数据来源。"
            )).defineEnum("importSourceMode", ImportSourceMode.BOTH);

            this.importCooldownSeconds = builder.comment(c(
                    "Cooldown between import operations per player (in seconds).",
                    "每次导入的冷却时间（秒）。"
            )).defineInRange("importCooldownSeconds", 5, 0, 300);

            // Defaults to 65535 and must stay between 100 and 500000.
            this.maxPatternsPerReceptacle = builder.comment(c(
                    "Max patterns per receptacle.",
                    "单个样板调配中枢最大容量。"
            )).defineInRange("maxPatternsPerReceptacle", 65535, 100, 500000);

            builder.pop();

            builder.comment(c("Settings for exporting patterns", "导出规则设置")).push("ExportSettings");

            this.allowServerUpload = builder.comment(c("Allow server upload", "允许上传至服务器")).define("allowServerUpload", true);

            this.exportCooldownSeconds = builder.comment(c("Cooldown between export operations.", "导出操作冷却。")).defineInRange("exportCooldownSeconds", 10, 0, 300);

            builder.pop();

            builder.comment(c("Server storage paths", "存储路径配置")).push("StorageSettings");
            // These plain string paths have no range check; the helpers below resolve a relative
            // value against the server directory.
            this.serverSavePath = builder.define("serverSavePath", "server_pattern_archives");
            this.publicArchivePath = builder.define("publicArchivePath", "public_pattern_archives");

            this.maxPlayerArchives = builder.defineInRange("maxPlayerArchives", 5, 1, 100);
            // Size limit in megabytes, from 0.1 to 2.0, with a default of 1.0.
            this.maxArchiveSizeMB = builder.defineInRange("maxArchiveSizeMB", 1.0, 0.1, 2.0);
            this.maxPatternsPerArchive = builder.defineInRange("maxPatternsPerArchive", 5000, 10, 20000);
            builder.pop();

            builder.comment(c("Machine recognition", "目标机器识别")).push("TargetMachineSettings");
            // Both lists are defined the same way as customSoundPaths: they default to empty and
            // accept only String entries.
            this.machineWhitelist = builder.defineListAllowEmpty(Collections.singletonList("machineWhitelist"), ArrayList::new, o -> o instanceof String);
            this.machineBlacklist = builder.defineListAllowEmpty(Collections.singletonList("machineBlacklist"), ArrayList::new, o -> o instanceof String);
            builder.pop();

            builder.comment(c("Addresser Tool", "寻址仪相关设置")).push("AddresserSettings");
            // These two fields are declared below the constructor, but as final instance fields
            // they are still assigned here, when the constructor runs.
            this.maxAddresserMachines = builder.defineInRange("maxAddresserMachines", 500, 1, 10000);
            this.maxAddresserScanPerClick = builder.defineInRange("maxAddresserScanPerClick", 64, 1, 1000);
            builder.pop();
        }

        public final ModConfigSpec.IntValue maxAddresserMachines;
        public final ModConfigSpec.IntValue maxAddresserScanPerClick;
    }
    public static final ModConfigSpec SERVER_SPEC;
    public static final Server SERVER;
    static {
        // Builds the server spec the same way the client spec is built above, so SERVER and
        // SERVER_SPEC are fixed once the class has loaded.
        final var builderPair = new ModConfigSpec.Builder().configure(Server::new);
        SERVER = builderPair.getLeft();
        SERVER_SPEC = builderPair.getRight();
    }

    /**
     * The enum constant's name is what the config file stores for importSourceMode, and BOTH is
     * the default.
     */
    public enum ImportSourceMode {
        CLIENT_LOCAL,
        SERVER_LOCAL,
        BOTH
    }

    /**
     * Helper: Gets the pattern archive directory for a specific player on the server.
     */
    public static File getPlayerServerPatternDir(MinecraftServer server, UUID playerUUID) {
        // An absolute value is used as given; a relative one is resolved under the server
        // directory. For example, the default "server_pattern_archives" becomes
        // <serverDir>/server_pattern_archives/<uuid>. The returned directory is not created here.
        String configPath = SERVER.serverSavePath.get();
        File rootDir = new File(configPath);
        if (!rootDir.isAbsolute()) {
            rootDir = new File(server.getServerDirectory().toFile(), configPath);
        }
        return new File(rootDir, playerUUID.toString());
    }

    /**
     * Resolves publicArchivePath the same way as the per-player helper, but with no player
     * subfolder.
     */
    public static File getPublicServerPatternDir(MinecraftServer server) {
        String configPath = SERVER.publicArchivePath.get();
        File rootDir = new File(configPath);
        if (!rootDir.isAbsolute()) {
            rootDir = new File(server.getServerDirectory().toFile(), configPath);
        }
        // mkdirs creates the directory and any missing parents, so the path exists for callers in
        // the usual case.
        if (!rootDir.exists()) {
            rootDir.mkdirs();
        }
        return rootDir;
    }
}
