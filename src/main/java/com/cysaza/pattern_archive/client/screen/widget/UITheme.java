/*
 * Shared colour constants for the popup widgets. Background and border values carry an explicit
 * alpha byte as 0xAARRGGBB, and the overlay is partly transparent. Text colours are written as
 * plain 0xRRGGBB.
 */
package com.cysaza.pattern_archive.client.screen.widget;

public class UITheme {
    // --- Backgrounds ---

    public static final int OVERLAY_BACKGROUND = 0xAA000000;
    public static final int POPUP_BG_DARK = 0xFF2B2D30;
    public static final int POPUP_BG_WARNING = 0xFF351515;

    // --- Borders ---
    public static final int BORDER_NORMAL = 0xFF505050;

    // --- Text Colors ---
    public static final int TEXT_TITLE = 0xFFFFFF;
    public static final int TEXT_SUB = 0xAAAAAA;
    public static final int TEXT_SUCCESS = 0x55FF55;
    public static final int TEXT_WARNING = 0xFFFFAA;
    public static final int TEXT_ERROR = 0xFF5555;
}
