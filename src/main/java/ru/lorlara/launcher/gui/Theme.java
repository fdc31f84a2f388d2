package ru.lorlara.launcher.gui;

import java.awt.Color;
import java.awt.Font;

/**
 * Цвета и шрифты лаунчера.
 */
public class Theme {
    public static final Color ACCENT_PRIMARY = new Color(56, 189, 248);
    public static final Color ACCENT_SECONDARY = new Color(139, 92, 246);
    public static final Color ACCENT_GLOW = new Color(56, 189, 248, 60);

    public static final Color TEXT_PRIMARY = new Color(241, 245, 249);
    public static final Color TEXT_SECONDARY = new Color(148, 163, 184);
    public static final Color TEXT_DISABLED = new Color(71, 85, 105);

    public static final Color ONLINE = new Color(52, 211, 153);
    public static final Color OFFLINE = new Color(248, 86, 86);
    public static final Color ERROR = new Color(248, 113, 113);
    public static final Color WARNING = new Color(251, 191, 36);
    public static final Color SUCCESS = new Color(52, 211, 153);

    public static final Font FONT_TITLE = new Font("Segoe UI", Font.BOLD, 24);
    public static final Font FONT_SUBTITLE = new Font("Segoe UI", Font.BOLD, 16);
    public static final Font FONT_REGULAR = new Font("Segoe UI", Font.PLAIN, 14);
    public static final Font FONT_SMALL = new Font("Segoe UI", Font.PLAIN, 12);
    public static final Font FONT_BUTTON = new Font("Segoe UI", Font.BOLD, 14);
}
