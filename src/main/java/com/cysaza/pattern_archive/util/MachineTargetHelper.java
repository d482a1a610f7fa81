/*
 * Classifies block ID strings for routing using three lists, all compared in lower case. A fixed
 * whitelist is checked on its own. An exact blacklist rejects listed IDs, and a list of substrings
 * blacklists any ID that contains one of them. isValidRoutingTarget rejects null or empty IDs and
 * anything the blacklist matches; the whitelist is not consulted there.
 */
package com.cysaza.pattern_archive.util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class MachineTargetHelper {

    /**
     * Lookups lowercase the ID first, so entries must be stored in lower case to match.
     */
    private static final Set<String> INTERNAL_WHITELIST = new HashSet<>();
    private static final Set<String> INTERNAL_BLACKLIST_EXACT = new HashSet<>();
    /**
     * These are plain substring matches, not prefixes: "part" matches any ID that merely contains
     * those letters, and "pattern_archive:" catches every ID in that namespace.
     */
    private static final List<String> INTERNAL_BLACKLIST_FUZZY = new ArrayList<>();

    static {
        INTERNAL_WHITELIST.add("expatternprovider:assembler_matrix_pattern");
        INTERNAL_BLACKLIST_EXACT.add("ae2cs:crystal_growth_chamber");
        INTERNAL_BLACKLIST_FUZZY.add("controller");
        INTERNAL_BLACKLIST_FUZZY.add("drive");
        INTERNAL_BLACKLIST_FUZZY.add("chest");
        INTERNAL_BLACKLIST_FUZZY.add("cell_workbench");
        INTERNAL_BLACKLIST_FUZZY.add("io_port");
        INTERNAL_BLACKLIST_FUZZY.add("condenser");
        INTERNAL_BLACKLIST_FUZZY.add("energy_acceptor");
        INTERNAL_BLACKLIST_FUZZY.add("vibration_chamber");
        INTERNAL_BLACKLIST_FUZZY.add("growth_accelerator");
        INTERNAL_BLACKLIST_FUZZY.add("energy_cell");

        // 按前缀匹配整个系列
        INTERNAL_BLACKLIST_FUZZY.add("quantum_");
        INTERNAL_BLACKLIST_FUZZY.add("spatial_");
        INTERNAL_BLACKLIST_FUZZY.add("security_station");
        INTERNAL_BLACKLIST_FUZZY.add("interface");
        INTERNAL_BLACKLIST_FUZZY.add("cable");
        INTERNAL_BLACKLIST_FUZZY.add("part");
        // 本模组自身的所有方块都不作为目标
        INTERNAL_BLACKLIST_FUZZY.add("pattern_archive:");
    }

    public static boolean isInternalWhitelisted(String blockId) {
        if (blockId == null) return false;
        return INTERNAL_WHITELIST.contains(blockId.toLowerCase(Locale.ROOT));
    }

    public static boolean isInternalBlacklisted(String blockId) {
        // 没有 ID 的机器视为已拉黑
        if (blockId == null) return true;

        String id = blockId.toLowerCase(Locale.ROOT);
        if (INTERNAL_BLACKLIST_EXACT.contains(id)) return true;
        for (String invalidKey : INTERNAL_BLACKLIST_FUZZY) {
            // The first hit returns true; list order only affects how soon the loop stops.
            if (id.contains(invalidKey)) return true;
        }
        return false;
    }

    /**
     * Example: for "", isInternalBlacklisted returns false because no entry is a substring of an
     * empty string, so the explicit empty check here is what rejects it.
     */
    public static boolean isValidRoutingTarget(String blockId) {
        // 拒绝无机器 ID 的配方
        if (blockId == null || blockId.isEmpty()) return false;
        return !isInternalBlacklisted(blockId);
    }
}
