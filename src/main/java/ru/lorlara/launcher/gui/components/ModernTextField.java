package ru.lorlara.launcher.gui.components;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.geom.RoundRectangle2D;

import javax.swing.BorderFactory;
import javax.swing.JTextField;
import javax.swing.text.JTextComponent;

import ru.lorlara.launcher.gui.Theme;

/**
 * Тёмное поле ввода с подсказкой, пока оно пустое.
 */
public class ModernTextField extends JTextField {
    private final String placeholder;

    public ModernTextField(String placeholder) {
        this.placeholder = placeholder;
        style(this);
    }

    @Override
    protected void paintComponent(Graphics g) {
        paintBackground(this, g);
        super.paintComponent(g);
        paintPlaceholder(this, g, placeholder, getText().isEmpty());
    }

    static void style(JTextComponent field) {
        field.setOpaque(false);
        field.setFont(Theme.FONT_REGULAR);
        field.setForeground(Theme.TEXT_PRIMARY);
        field.setCaretColor(Theme.ACCENT_PRIMARY);
        field.setSelectionColor(new Color(56, 189, 248, 90));
        field.setBorder(BorderFactory.createEmptyBorder(0, 16, 0, 16));
        field.setPreferredSize(new Dimension(310, 46));
        field.addFocusListener(new FocusAdapter() {
            @Override
            public void focusGained(FocusEvent e) { field.repaint(); }
            @Override
            public void focusLost(FocusEvent e) { field.repaint(); }
        });
    }

    static void paintBackground(JTextComponent field, Graphics g) {
        Graphics2D g2d = (Graphics2D) g.create();
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        int w = field.getWidth(), h = field.getHeight();
        g2d.setColor(field.isEnabled() ? new Color(15, 23, 42, 230) : new Color(15, 23, 42, 140));
        g2d.fill(new RoundRectangle2D.Double(0, 0, w - 1, h - 1, 12, 12));
        g2d.setStroke(new BasicStroke(1.5f));
        g2d.setColor(field.hasFocus() ? Theme.ACCENT_PRIMARY : new Color(71, 85, 105, 160));
        g2d.draw(new RoundRectangle2D.Double(1, 1, w - 3, h - 3, 12, 12));
        g2d.dispose();
    }

    static void paintPlaceholder(JTextComponent field, Graphics g, String placeholder, boolean empty) {
        if (!empty || placeholder == null) return;
        Graphics2D g2d = (Graphics2D) g.create();
        g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g2d.setFont(field.getFont());
        g2d.setColor(Theme.TEXT_DISABLED);
        int y = (field.getHeight() + g2d.getFontMetrics().getAscent() - g2d.getFontMetrics().getDescent()) / 2;
        g2d.drawString(placeholder, field.getInsets().left, y);
        g2d.dispose();
    }
}
