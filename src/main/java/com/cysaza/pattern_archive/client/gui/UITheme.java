/*
 * Shared color constants for screens, widgets and popups, stored as packed ints.
 */
package com.cysaza.pattern_archive.client.gui;

/**
 * 统一管理所有 Screen、Widget 与弹出窗口共用的颜色常量。
 */
public class UITheme {
    // ─── 背景 ────────────────────────────────────────────────────────────
    /** 全屏半透明遮罩（AARRGGBB） */
    public static final int OVERLAY_BACKGROUND      = 0xAA000000;
    /** 弹出窗口深色背景 */
    public static final int POPUP_BG_DARK           = 0xFF2B2B30;
    /** 警告/删除弹窗背景（偏红） */
    public static final int POPUP_BG_WARNING        = 0xFF351515;

    // ─── 边框 ────────────────────────────────────────────────────────────
    /** 普通灰色边框 */
    public static final int BORDER_NORMAL           = 0xFF505050;

    // ─── 文字 ────────────────────────────────────────────────────────────
    public static final int TEXT_TITLE              = 0xFFFFFF;
    /**
     * The text colors carry no alpha byte, unlike the AARRGGBB background values above; TEXT_SUB
     * is used for the fixing banner's hint line.
     */
    public static final int TEXT_SUB                = 0xAAAAAA;
    public static final int TEXT_SUCCESS            = 0x55FF55;
    public static final int TEXT_WARNING            = 0xFFFFAA;
    public static final int TEXT_ERROR              = 0xFF5555;

    // ─── 复选框 ──────────────────────────────────────────────────────────
    public static final int CHECKBOX_CHECKED        = 0xFF5555;
    /**
     * Same value as TEXT_SUB, while CHECKBOX_CHECKED shares TEXT_ERROR's value.
     */
    public static final int CHECKBOX_UNCHECKED      = 0xAAAAAA;
}
