package ru.lorlara.launcher.gui.components;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.KeyEvent;
import java.awt.geom.RoundRectangle2D;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;

import ru.lorlara.launcher.gui.Theme;
import ru.lorlara.launcher.utils.LogHelper;

/**
 * Выбор дополнительных модов из mods/optional перед запуском: x.jar включён, x.jar.disabled нет.
 */
public class ModsDialog extends JDialog {
    private static final String DISABLED = ".disabled";

    private final List<JCheckBox> modBoxes = new ArrayList<>();
    private boolean confirmed = false;

    public ModsDialog(JFrame owner, File modsDir) {
        super(owner, "Дополнительные моды", true);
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
                g2d.setPaint(new GradientPaint(0, 0, Theme.ACCENT_PRIMARY, w, h, Theme.ACCENT_SECONDARY));
                g2d.setStroke(new BasicStroke(2f));
                g2d.draw(new RoundRectangle2D.Double(1, 1, w - 2, h - 2, 20, 20));
                g2d.dispose();
            }
        };
        mainPanel.setOpaque(false);
        mainPanel.setBorder(BorderFactory.createEmptyBorder(22, 30, 22, 30));

        JLabel titleLabel = new JLabel("Дополнительные моды");
        titleLabel.setFont(Theme.FONT_SUBTITLE);
        titleLabel.setForeground(Theme.ACCENT_PRIMARY);
        mainPanel.add(titleLabel, BorderLayout.NORTH);

        JPanel listPanel = new JPanel();
        listPanel.setOpaque(false);
        listPanel.setLayout(new BoxLayout(listPanel, BoxLayout.Y_AXIS));
        File[] files = new File(modsDir, "optional").listFiles(
                (d, name) -> name.endsWith(".jar") || name.endsWith(".jar" + DISABLED));
        if (files != null) Arrays.sort(files);
        if (files == null || files.length == 0) {
            JLabel emptyLabel = new JLabel("Дополнительных модов нет");
            emptyLabel.setFont(Theme.FONT_REGULAR);
            emptyLabel.setForeground(Theme.TEXT_SECONDARY);
            listPanel.add(emptyLabel);
        } else {
            for (File file : files) {
                boolean enabled = !file.getName().endsWith(DISABLED);
                JCheckBox box = new JCheckBox(enabled ? file.getName()
                        : file.getName().substring(0, file.getName().length() - DISABLED.length()), enabled);
                box.setFont(Theme.FONT_REGULAR);
                box.setForeground(Theme.TEXT_PRIMARY);
                box.setOpaque(false);
                box.setFocusPainted(false);
                box.setAlignmentX(Component.LEFT_ALIGNMENT);
                modBoxes.add(box);
                listPanel.add(box);
            }
        }
        JScrollPane scrollPane = new JScrollPane(listPanel);
        scrollPane.setOpaque(false);
        scrollPane.getViewport().setOpaque(false);
        scrollPane.setBorder(null);
        scrollPane.setPreferredSize(new Dimension(360, Math.min(240, Math.max(40, modBoxes.size() * 28))));
        mainPanel.add(scrollPane, BorderLayout.CENTER);

        JPanel buttonsPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 10, 0));
        buttonsPanel.setOpaque(false);
        ModernButton cancelButton = new ModernButton("Отмена", ModernButton.ButtonType.SECONDARY);
        cancelButton.setPreferredSize(new Dimension(120, 40));
        cancelButton.addActionListener(e -> dispose());
        buttonsPanel.add(cancelButton);
        ModernButton playButton = new ModernButton("Запустить", ModernButton.ButtonType.PRIMARY);
        playButton.setPreferredSize(new Dimension(120, 40));
        playButton.addActionListener(e -> {
            confirmed = true;
            dispose();
        });
        buttonsPanel.add(playButton);
        mainPanel.add(buttonsPanel, BorderLayout.SOUTH);

        setContentPane(mainPanel);
        getRootPane().registerKeyboardAction(e -> dispose(),
                KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
        pack();
        setLocationRelativeTo(owner);
    }

    /**
     * true только если игрок нажал "Запустить".
     */
    public boolean showDialog() {
        setVisible(true);
        return confirmed;
    }

    /**
     * Переименовывает каждый мод из списка в x.jar или x.jar.disabled, как отмечено.
     */
    public void applyChanges(File modsDir) {
        File optionalDir = new File(modsDir, "optional");
        for (JCheckBox box : modBoxes) {
            File enabledFile = new File(optionalDir, box.getText());
            File disabledFile = new File(optionalDir, box.getText() + DISABLED);
            File from = box.isSelected() ? disabledFile : enabledFile;
            File to = box.isSelected() ? enabledFile : disabledFile;
            if (from.exists() && !from.renameTo(to)) {
                LogHelper.warning("Failed to rename mod: " + from.getName());
            }
        }
    }
}
