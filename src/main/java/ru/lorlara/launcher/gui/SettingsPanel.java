/*
 * Builds the launcher's settings screen. A header holds a back button, and a scrollable column
 * holds four sections: Java memory, graphics, launcher behaviour and data management. A save
 * button sits underneath. The constructor measures physical memory once and builds every widget,
 * then loadSettings copies config values into the controls; saveSettings writes them back and
 * persists them, and both the back button and the save button call it. The RAM slider's listener
 * keeps its value label and hint in step. The data actions delete folders under the launcher work
 * directory after confirmation dialogs, and they report space that was measured before each
 * deletion.
 */
package ru.lorlara.launcher.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.RoundRectangle2D;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.SwingConstants;

import ru.lorlara.launcher.LorlaRaLauncher;
import ru.lorlara.launcher.gui.components.ConfirmDialog;
import ru.lorlara.launcher.gui.components.ModernButton;
import ru.lorlara.launcher.utils.Config;
import ru.lorlara.launcher.utils.LogHelper;

/**
 * Holds references to the controls so loadSettings and saveSettings can read and write them after
 * createContentPanel has built them.
 */
public class SettingsPanel extends JPanel {

    private MainFrame mainFrame;
    private Config config;

    // Элементы управления
    private JSlider ramSlider;
    private JLabel ramValueLabel;
    private JLabel ramHintLabel;
    private JCheckBox fullscreenCheckbox;
    private JCheckBox hideLauncherCheckbox;

    /**
     * Total physical memory in MB, read once; it sets the slider's upper bound, the default RAM
     * value and the info label.
     */
    private int systemRamMB;

    public SettingsPanel(MainFrame mainFrame) {
        this.mainFrame = mainFrame;
        this.config = LorlaRaLauncher.getInstance().getConfig();
        // Must be set before init, because getDefaultRam and createContentPanel both read it.
        this.systemRamMB = getSystemMemoryMB();
        init();
    }

    /**
     * Reads physical memory through the com.sun.management bean; if the cast or the call throws,
     * it estimates from the JVM heap limit instead, and 8192 is the last resort.
     */
    private int getSystemMemoryMB() {
        try {
            com.sun.management.OperatingSystemMXBean os =
                    (com.sun.management.OperatingSystemMXBean)
                            java.lang.management.ManagementFactory.getOperatingSystemMXBean();
            long totalMemory = os.getTotalPhysicalMemorySize();
            // Converts bytes to MB with integer division, e.g. 17179869184 bytes gives 16384.
            return (int) (totalMemory / (1024 * 1024));
        } catch (Exception e) {
            try {
                long maxMemory = Runtime.getRuntime().maxMemory();
                // Twice the heap limit in MB, but at least 4096: a 1024 MB heap gives 2048, raised
                // to 4096, and a 3072 MB heap gives 6144.
                return Math.max(4096, (int)(maxMemory / (1024 * 1024)) * 2);
            } catch (Exception ex) {
                return 8192;
            }
        }
    }

    /**
     * Systems with at least 6144 MB get 4096 MB by default; all others get 2048.
     */
    private int getDefaultRam() {
        if (systemRamMB >= 6144) return 4096;
        return 2048;
    }

    /**
     * The bands are: below 2048, exactly 2048 (the earlier branch already took smaller values),
     * 2049 to 4096, 4097 to 8192, and above 8192.
     */
    private String getRamHint(int ramMB) {
        if (ramMB < 2048) return "Недостаточно памяти для комфортной игры";
        else if (ramMB <= 2048) return "Нормально (минимум для модов)";
        else if (ramMB <= 4096) return "Отлично (рекомендуется)";
        else if (ramMB <= 8192) return "Достаточно";
        else return "Слишком много (может замедлить GC)";
    }

    /**
     * Uses the same cut points as getRamHint, but 2049 to 8192 share the success colour and
     * anything above 8192 falls back to the warning colour.
     */
    private Color getRamHintColor(int ramMB) {
        if (ramMB < 2048) return Theme.ERROR;
        else if (ramMB <= 2048) return Theme.WARNING;
        else if (ramMB <= 8192) return Theme.SUCCESS;
        else return Theme.WARNING;
    }

    /**
     * loadSettings runs last because it writes into the slider, labels and checkboxes that
     * createContentPanel creates.
     */
    private void init() {
        setOpaque(false);
        setLayout(new BorderLayout(20, 20));
        setBorder(BorderFactory.createEmptyBorder(20, 30, 30, 30));

        JPanel headerPanel = createHeaderPanel();
        add(headerPanel, BorderLayout.NORTH);

        JPanel contentPanel = createContentPanel();
        JScrollPane scrollPane = new JScrollPane(contentPanel);
        scrollPane.setOpaque(false);
        scrollPane.getViewport().setOpaque(false);
        scrollPane.setBorder(null);
        // With no horizontal scrollbar, content width follows the viewport, and the vertical bar
        // moves 16 pixels per step.
        scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        scrollPane.getVerticalScrollBar().setUnitIncrement(16);
        add(scrollPane, BorderLayout.CENTER);

        JPanel buttonsPanel = createButtonsPanel();
        add(buttonsPanel, BorderLayout.SOUTH);

        loadSettings();
    }

    private JPanel createHeaderPanel() {
        JPanel panel = new JPanel(new BorderLayout());
        panel.setOpaque(false);

        ModernButton backButton = new ModernButton("< Назад", ModernButton.ButtonType.GHOST);
        backButton.setPreferredSize(new Dimension(120, 40));
        // Leaving by this button saves silently before switching to the panel registered as
        // "main", so changes are kept without the confirmation dialog.
        backButton.addActionListener(e -> {
            saveSettings();
            mainFrame.showPanel("main");
        });
        panel.add(backButton, BorderLayout.WEST);

        JLabel titleLabel = new JLabel("Настройки", SwingConstants.CENTER);
        titleLabel.setFont(Theme.FONT_TITLE);
        titleLabel.setForeground(Theme.TEXT_PRIMARY);
        panel.add(titleLabel, BorderLayout.CENTER);

        // Same size as the back button, so the centred title stays centred across the whole
        // header.
        JPanel placeholder = new JPanel();
        placeholder.setOpaque(false);
        placeholder.setPreferredSize(new Dimension(120, 40));
        panel.add(placeholder, BorderLayout.EAST);

        return panel;
    }

    private JPanel createContentPanel() {
        JPanel panel = new JPanel();
        panel.setOpaque(false);
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

        // ===== Секция: Память Java =====
        JPanel memoryPanel = createSectionPanel("Память Java");

        JLabel systemInfoLabel = new JLabel(
                "Доступно в системе: " + systemRamMB + " MB (" + (systemRamMB / 1024) + " GB)");
        systemInfoLabel.setFont(Theme.FONT_SMALL);
        systemInfoLabel.setForeground(Theme.TEXT_SECONDARY);
        systemInfoLabel.setAlignmentX(LEFT_ALIGNMENT);
        memoryPanel.add(systemInfoLabel);
        memoryPanel.add(Box.createVerticalStrut(15));

        // Leaves 2048 MB for the system, caps the result at 16384 and never goes below 2048. For
        // example, 16384 MB of RAM gives 14336, 32768 gives 16384, and 3000 gives 952, which is
        // raised to 2048.
        int maxSliderRam = Math.min(systemRamMB - 2048, 16384);
        maxSliderRam = Math.max(maxSliderRam, 2048);

        JPanel ramPanel = new JPanel(new BorderLayout(15, 0));
        ramPanel.setOpaque(false);
        ramPanel.setMaximumSize(new Dimension(Integer.MAX_VALUE, 50));
        ramPanel.setAlignmentX(LEFT_ALIGNMENT);

        JLabel ramTextLabel = new JLabel("Выделить RAM:");
        ramTextLabel.setFont(Theme.FONT_REGULAR);
        ramTextLabel.setForeground(Theme.TEXT_SECONDARY);
        ramTextLabel.setPreferredSize(new Dimension(150, 30));
        ramPanel.add(ramTextLabel, BorderLayout.WEST);

        // The default always fits the range: 4096 is only chosen when memory is at least 6144,
        // which makes the maximum at least 4096, and 2048 never exceeds the floored maximum.
        ramSlider = new JSlider(1024, maxSliderRam, getDefaultRam());
        ramSlider.setOpaque(false);
        ramSlider.setMajorTickSpacing(1024);
        // With snapping off, the slider value can be any whole number of MB between the bounds.
        ramSlider.setSnapToTicks(false);
        ramPanel.add(ramSlider, BorderLayout.CENTER);

        // The label text and hint start from the default; loadSettings overwrites them with the
        // saved value.
        ramValueLabel = new JLabel(getDefaultRam() + " MB");
        ramValueLabel.setFont(Theme.FONT_BUTTON);
        ramValueLabel.setForeground(Theme.ACCENT_PRIMARY);
        ramValueLabel.setPreferredSize(new Dimension(90, 30));
        ramPanel.add(ramValueLabel, BorderLayout.EAST);

        memoryPanel.add(ramPanel);
        memoryPanel.add(Box.createVerticalStrut(10));

        ramHintLabel = new JLabel(getRamHint(getDefaultRam()));
        ramHintLabel.setFont(Theme.FONT_REGULAR);
        ramHintLabel.setForeground(getRamHintColor(getDefaultRam()));
        ramHintLabel.setAlignmentX(LEFT_ALIGNMENT);
        memoryPanel.add(ramHintLabel);

        // Runs on every value change, including during a drag, so the label and hint track the
        // thumb live.
        ramSlider.addChangeListener(e -> {
            int value = ramSlider.getValue();
            ramValueLabel.setText(value + " MB");
            ramHintLabel.setText(getRamHint(value));
            ramHintLabel.setForeground(getRamHintColor(value));
        });

        panel.add(memoryPanel);
        panel.add(Box.createVerticalStrut(20));

        // ===== Секция: Графика =====
        JPanel graphicsPanel = createSectionPanel("Графика");

        fullscreenCheckbox = new JCheckBox("Полноэкранный режим");
        fullscreenCheckbox.setFont(Theme.FONT_REGULAR);
        fullscreenCheckbox.setForeground(Theme.TEXT_PRIMARY);
        fullscreenCheckbox.setOpaque(false);
        fullscreenCheckbox.setAlignmentX(LEFT_ALIGNMENT);
        graphicsPanel.add(fullscreenCheckbox);

        panel.add(graphicsPanel);
        panel.add(Box.createVerticalStrut(20));

        // ===== Секция: Лаунчер =====
        JPanel launcherPanel = createSectionPanel("Лаунчер");

        hideLauncherCheckbox = new JCheckBox("Скрывать при запуске игры");
        hideLauncherCheckbox.setFont(Theme.FONT_REGULAR);
        hideLauncherCheckbox.setForeground(Theme.TEXT_PRIMARY);
        hideLauncherCheckbox.setOpaque(false);
        hideLauncherCheckbox.setAlignmentX(LEFT_ALIGNMENT);
        launcherPanel.add(hideLauncherCheckbox);

        panel.add(launcherPanel);
        panel.add(Box.createVerticalStrut(20));

        // ===== Секция: Управление данными =====
        JPanel dataPanel = createSectionPanel("Управление данными");

        // Кнопки в ряд
        JPanel buttonsRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 10, 0));
        buttonsRow.setOpaque(false);
        buttonsRow.setAlignmentX(LEFT_ALIGNMENT);
        // The height cap stops the vertical BoxLayout from stretching the button row to fill spare
        // space.
        buttonsRow.setMaximumSize(new Dimension(Integer.MAX_VALUE, 45));

        ModernButton openFolderBtn = new ModernButton("Открыть папку", ModernButton.ButtonType.SECONDARY);
        openFolderBtn.setPreferredSize(new Dimension(140, 38));
        openFolderBtn.addActionListener(e -> openLauncherFolder());
        buttonsRow.add(openFolderBtn);

        ModernButton deleteClientsBtn = new ModernButton("Удалить клиенты", ModernButton.ButtonType.SECONDARY);
        deleteClientsBtn.setPreferredSize(new Dimension(150, 38));
        deleteClientsBtn.addActionListener(e -> deleteClients());
        buttonsRow.add(deleteClientsBtn);

        ModernButton clearCacheBtn = new ModernButton("Очистить кэш", ModernButton.ButtonType.SECONDARY);
        clearCacheBtn.setPreferredSize(new Dimension(140, 38));
        clearCacheBtn.addActionListener(e -> clearCache());
        buttonsRow.add(clearCacheBtn);

        dataPanel.add(buttonsRow);
        dataPanel.add(Box.createVerticalStrut(10));

        JLabel dataHintLabel = new JLabel("Удаление данных необратимо! Будет предложено подтверждение.");
        dataHintLabel.setFont(Theme.FONT_SMALL);
        dataHintLabel.setForeground(Theme.TEXT_SECONDARY);
        dataHintLabel.setAlignmentX(LEFT_ALIGNMENT);
        dataPanel.add(dataHintLabel);

        panel.add(dataPanel);
        // Glue absorbs extra height so the sections stay packed at the top when the viewport is
        // taller than the content.
        panel.add(Box.createVerticalGlue());

        return panel;
    }

    // Управление данными

    private void openLauncherFolder() {
        // Desktop.getDesktop or open can throw where desktop integration is unavailable; the catch
        // below logs the error and shows its message.
        try {
            File workDir = LorlaRaLauncher.getInstance().getWorkDir();
            if (workDir.exists()) {
                Desktop.getDesktop().open(workDir);
                LogHelper.info("Opened launcher folder: " + workDir.getAbsolutePath());
            } else {
                ConfirmDialog.showError(mainFrame, "Ошибка", "Папка лаунчера не найдена!");
            }
        } catch (Exception e) {
            LogHelper.error("Failed to open launcher folder", e);
            ConfirmDialog.showError(mainFrame, "Ошибка", "Не удалось открыть папку:\n" + e.getMessage());
        }
    }

    /**
     * Removes every entry in the clients folder except those whose names start with "assets" or
     * "jre", and counts the entries removed along with their combined size.
     */
    private void deleteClients() {
        boolean confirm = ConfirmDialog.showWarningConfirm(
                mainFrame,
                "Удаление клиентов",
                "Вы уверены что хотите удалить ВСЕ клиенты?\n\n" +
                        "Будут удалены:\n" +
                        "- Все скачанные клиенты игры\n" +
                        "- Настройки модов\n" +
                        "- Локальные миры (если есть)\n\n" +
                        "Assets и Java будут сохранены."
        );

        if (confirm) {
            try {
                File workDir = LorlaRaLauncher.getInstance().getWorkDir();
                File clientsDir = new File(workDir, "clients");

                if (clientsDir.exists()) {
                    File[] clients = clientsDir.listFiles();
                    // listFiles returns null when the path is not a readable directory; in that
                    // case no dialog is shown at all.
                    if (clients != null) {
                        int deleted = 0;
                        long freedSpace = 0;

                        for (File client : clients) {
                            // Lower-casing makes the skip test ignore case, so "Assets" and "JRE"
                            // entries are kept too.
                            String name = client.getName().toLowerCase();

                            // Пропускаем assets и jre
                            if (name.startsWith("assets") ||
                                    name.startsWith("jre")) {
                                continue;
                            }

                            // Size is measured before deletion, because afterwards there is
                            // nothing left to measure.
                            freedSpace += getFolderSize(client);
                            if (deleteRecursive(client)) {
                                // Counts only entries whose top-level delete reported success.
                                deleted++;
                            }
                        }

                        ConfirmDialog.showInfo(
                                mainFrame,
                                "Успешно",
                                "Удалено клиентов: " + deleted + "\n" +
                                        "Освобождено: " + formatSize(freedSpace) + "\n\n" +
                                        "Assets и Java сохранены."
                        );

                        LogHelper.info("Deleted " + deleted + " clients, freed: " + formatSize(freedSpace));
                    }
                } else {
                    ConfirmDialog.showInfo(
                            mainFrame,
                            "Информация",
                            "Папка клиентов не найдена."
                    );
                }

            } catch (Exception e) {
                LogHelper.error("Failed to delete clients", e);
                ConfirmDialog.showError(
                        mainFrame,
                        "Ошибка",
                        "Ошибка при удалении:\n" + e.getMessage()
                );
            }
        }
    }

    /**
     * Requires two confirmations in a row, then removes the whole clients and logs folders,
     * including the assets and jre entries that deleteClients keeps.
     */
    private void clearCache() {
        boolean confirm = ConfirmDialog.showWarningConfirm(
                mainFrame,
                "Полная очистка",
                "Вы уверены что хотите очистить ВЕСЬ кэш?\n\n" +
                        "Будут удалены:\n" +
                        "- Все клиенты игры\n" +
                        "- Assets (звуки, текстуры)\n" +
                        "- Скачанная Java\n\n" +
                        "ВСЁ придётся скачивать заново!"
        );

        if (confirm) {
            boolean finalConfirm = ConfirmDialog.showWarningConfirm(
                    mainFrame,
                    "Последнее предупреждение",
                    "ТОЧНО удалить ВСЁ?\n\n" +
                            "Это действие нельзя отменить!"
            );

            if (finalConfirm) {
                try {
                    File workDir = LorlaRaLauncher.getInstance().getWorkDir();
                    File clientsDir = new File(workDir, "clients");

                    long freedSpace = 0;

                    if (clientsDir.exists()) {
                        freedSpace = getFolderSize(clientsDir);
                        // The delete result is not checked, so the reported freed space is the
                        // size measured beforehand.
                        deleteRecursive(clientsDir);
                    }

                    // Logs live beside clients in the work directory and are added to the same
                    // total.
                    File logsDir = new File(workDir, "logs");
                    if (logsDir.exists()) {
                        freedSpace += getFolderSize(logsDir);
                        deleteRecursive(logsDir);
                    }

                    ConfirmDialog.showInfo(
                            mainFrame,
                            "Успешно",
                            "Кэш очищен!\n\n" +
                                    "Освобождено: " + formatSize(freedSpace) + "\n\n" +
                                    "При следующем запуске игры всё будет скачано заново."
                    );

                    LogHelper.info("Cache cleared, freed: " + formatSize(freedSpace));

                } catch (Exception e) {
                    LogHelper.error("Failed to clear cache", e);
                    ConfirmDialog.showError(
                            mainFrame,
                            "Ошибка",
                            "Ошибка при очистке:\n" + e.getMessage()
                    );
                }
            }
        }
    }

    // Вспомогательные методы

    private boolean deleteRecursive(File file) {
        // Deletes depth-first, because File.delete fails on a directory that still has children.
        // Failures on children are ignored, and the result reflects only the final delete of this
        // file.
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteRecursive(child);
                }
            }
        }
        return file.delete();
    }

    /**
     * Sums file lengths recursively. A path that is not a directory returns its own length, which
     * File.length gives as 0 for a missing path, and an unreadable directory adds nothing.
     */
    private long getFolderSize(File folder) {
        long size = 0;
        if (folder.isDirectory()) {
            File[] files = folder.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (file.isFile()) {
                        size += file.length();
                    } else {
                        size += getFolderSize(file);
                    }
                }
            }
        } else {
            size = folder.length();
        }
        return size;
    }

    /**
     * Uses binary units, e.g. 1536 gives "1.5 KB" and 1073741824 gives "1.00 GB". String.format
     * uses the default locale, so the decimal separator can be a comma.
     */
    private String formatSize(long bytes) {
        if (bytes < 1024) return bytes + " B";
        if (bytes < 1024 * 1024) return String.format("%.1f KB", bytes / 1024.0);
        // 1024 * 1024 * 1024 equals 1073741824, which still fits in an int, so the comparison does
        // not overflow.
        if (bytes < 1024 * 1024 * 1024) return String.format("%.1f MB", bytes / (1024.0 * 1024));
        return String.format("%.2f GB", bytes / (1024.0 * 1024 * 1024));
    }

    private JPanel createSectionPanel(String title) {
        // The panel is non-opaque, so super paints no background and this draws a translucent
        // rounded rectangle instead. Drawing on a copy of the Graphics keeps the antialiasing hint
        // from leaking to other painting.
        JPanel panel = new JPanel() {
            @Override
            protected void paintComponent(Graphics g) {
                super.paintComponent(g);
                Graphics2D g2d = (Graphics2D) g.create();
                g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

                g2d.setColor(new Color(25, 30, 40, 200));
                g2d.fill(new RoundRectangle2D.Double(0, 0, getWidth(), getHeight(), 15, 15));

                g2d.dispose();
            }
        };

        panel.setOpaque(false);
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.setBorder(BorderFactory.createEmptyBorder(20, 25, 20, 25));
        panel.setAlignmentX(LEFT_ALIGNMENT);
        // An unbounded maximum lets the section stretch to the full width of the vertical
        // BoxLayout column.
        panel.setMaximumSize(new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE));

        JLabel titleLabel = new JLabel(title);
        titleLabel.setFont(Theme.FONT_SUBTITLE);
        titleLabel.setForeground(Theme.ACCENT_PRIMARY);
        titleLabel.setAlignmentX(LEFT_ALIGNMENT);
        panel.add(titleLabel);
        panel.add(Box.createVerticalStrut(15));

        return panel;
    }

    private JPanel createButtonsPanel() {
        JPanel panel = new JPanel(new FlowLayout(FlowLayout.CENTER, 20, 0));
        panel.setOpaque(false);

        ModernButton saveButton = new ModernButton("Сохранить", ModernButton.ButtonType.PRIMARY);
        saveButton.setPreferredSize(new Dimension(180, 50));
        // Saving happens before the info dialog, so the config is already written when the user
        // sees the confirmation.
        saveButton.addActionListener(e -> {
            saveSettings();
            ConfirmDialog.showInfo(mainFrame, "Успешно", "Настройки сохранены!");
        });
        panel.add(saveButton);

        return panel;
    }

    private void loadSettings() {
        // Without a stored value, the slider falls back to the same default used when building it.
        int savedRam = config.getInt("ram.max", getDefaultRam());
        // The labels are set explicitly because the change listener only fires when the slider
        // value actually changes. A saved value equal to the default would leave them untouched.
        // They show the slider's value, which a saved value out of its range is clamped to.
        ramSlider.setValue(savedRam);
        savedRam = ramSlider.getValue();
        ramValueLabel.setText(savedRam + " MB");
        ramHintLabel.setText(getRamHint(savedRam));
        ramHintLabel.setForeground(getRamHintColor(savedRam));

        // Missing keys mean fullscreen is off and hiding the launcher is on.
        fullscreenCheckbox.setSelected(config.getBoolean("fullscreen", false));
        hideLauncherCheckbox.setSelected(config.getBoolean("hide.launcher", true));
    }

    private void saveSettings() {
        int ram = ramSlider.getValue();
        // Derives the minimum as half the maximum, but never below 512: 4096 gives 2048, and 1024
        // or 1025 give 512.
        int minRam = Math.max(512, ram / 2);

        // Every value is stored as a string; the two RAM keys are always written together, so they
        // stay consistent.
        config.set("ram.min", String.valueOf(minRam));
        config.set("ram.max", String.valueOf(ram));
        config.set("fullscreen", String.valueOf(fullscreenCheckbox.isSelected()));
        config.set("hide.launcher", String.valueOf(hideLauncherCheckbox.isSelected()));

        // Nothing is persisted until save runs; the set calls before it only pass values to the
        // shared Config.
        config.save();
    }
}
