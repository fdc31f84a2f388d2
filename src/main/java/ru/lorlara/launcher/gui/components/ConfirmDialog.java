package ru.lorlara.launcher.gui.components;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.KeyEvent;
import java.awt.geom.RoundRectangle2D;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

import ru.lorlara.launcher.gui.Theme;

/**
 * Модальные диалоги сообщений и подтверждения в тёмном стиле лаунчера.
 */
public class ConfirmDialog extends JDialog {
    protected boolean confirmed = false;

    private ConfirmDialog(Frame owner, String title, String message, Color accent, String confirmText,
                          String cancelText) {
        this(owner, title, messagePanel(message), accent, confirmText, cancelText);
    }

    protected ConfirmDialog(Frame owner, String title, JComponent content, Color accent, String confirmText,
                            String cancelText) {
        super(owner, title, true);
        setUndecorated(true);
        setBackground(new Color(0, 0, 0, 0));

        JPanel mainPanel = new JPanel(new BorderLayout(0, 15)) {
            @Override
            protected void paintComponent(Graphics g) {
                Graphics2D g2d = (Graphics2D) g.create();
                g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                int w = getWidth(), h = getHeight();
                g2d.setPaint(new GradientPaint(0, 0, new Color(16, 22, 36), 0, h, new Color(10, 14, 24)));
                g2d.fill(new RoundRectangle2D.Double(0, 0, w, h, 20, 20));
                g2d.setColor(accent);
                g2d.setStroke(new BasicStroke(2f));
                g2d.draw(new RoundRectangle2D.Double(1, 1, w - 2, h - 2, 20, 20));
                g2d.dispose();
            }
        };
        mainPanel.setOpaque(false);
        mainPanel.setBorder(BorderFactory.createEmptyBorder(22, 30, 22, 30));

        JLabel titleLabel = new JLabel(title);
        titleLabel.setFont(Theme.FONT_SUBTITLE);
        titleLabel.setForeground(accent);
        mainPanel.add(titleLabel, BorderLayout.NORTH);

        mainPanel.add(content, BorderLayout.CENTER);

        JPanel buttonsPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 10, 0));
        buttonsPanel.setOpaque(false);
        if (cancelText != null) {
            ModernButton cancelButton = new ModernButton(cancelText, ModernButton.ButtonType.SECONDARY);
            cancelButton.setPreferredSize(new Dimension(120, 40));
            cancelButton.addActionListener(e -> dispose());
            buttonsPanel.add(cancelButton);
        }
        ModernButton confirmButton = new ModernButton(confirmText, ModernButton.ButtonType.PRIMARY);
        confirmButton.setPreferredSize(new Dimension(120, 40));
        confirmButton.addActionListener(e -> {
            confirmed = true;
            dispose();
        });
        buttonsPanel.add(confirmButton);
        mainPanel.add(buttonsPanel, BorderLayout.SOUTH);

        setContentPane(mainPanel);
        // Escape закрывает диалог без подтверждения
        getRootPane().registerKeyboardAction(e -> dispose(),
                KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
        pack();
        setSize(Math.max(getWidth(), 400), getHeight());
        setLocationRelativeTo(owner);
    }

    private static JPanel messagePanel(String message) {
        JPanel messagePanel = new JPanel();
        messagePanel.setOpaque(false);
        messagePanel.setLayout(new BoxLayout(messagePanel, BoxLayout.Y_AXIS));
        for (String line : message.split("\n")) {
            // Пустая строка даёт отступ той же высоты
            JLabel lineLabel = new JLabel(line.isEmpty() ? " " : line);
            lineLabel.setFont(Theme.FONT_REGULAR);
            lineLabel.setForeground(Theme.TEXT_SECONDARY);
            lineLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
            messagePanel.add(lineLabel);
        }
        return messagePanel;
    }

    public static void showInfo(Frame owner, String title, String message) {
        new ConfirmDialog(owner, title, message, Theme.ACCENT_PRIMARY, "OK", null).setVisible(true);
    }

    public static void showError(Frame owner, String title, String message) {
        new ConfirmDialog(owner, title, message, Theme.ERROR, "OK", null).setVisible(true);
    }

    /**
     * true только при нажатии "Да"; "Отмена" и Escape дают false.
     */
    public static boolean showWarningConfirm(Frame owner, String title, String message) {
        ConfirmDialog dialog = new ConfirmDialog(owner, title, message, Theme.WARNING, "Да", "Отмена");
        dialog.setVisible(true);
        return dialog.confirmed;
    }
}
