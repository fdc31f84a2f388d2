package ru.lorlara.launcher.gui.components;

import java.awt.Component;
import java.awt.Dimension;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import ru.lorlara.launcher.gui.Theme;
import ru.lorlara.launcher.utils.LogHelper;

/**
 * Выбор дополнительных модов из mods/optional перед запуском: x.jar включён, x.jar.disabled нет.
 */
public class ModsDialog extends ConfirmDialog {
    private static final String DISABLED = ".disabled";

    private final List<JCheckBox> modBoxes;

    public ModsDialog(JFrame owner, File modsDir) {
        this(owner, modsDir, new ArrayList<>());
    }

    private ModsDialog(JFrame owner, File modsDir, List<JCheckBox> modBoxes) {
        super(owner, "Дополнительные моды", modsList(modsDir, modBoxes), Theme.ACCENT_PRIMARY, "Запустить", "Отмена");
        this.modBoxes = modBoxes;
    }

    private static JComponent modsList(File modsDir, List<JCheckBox> modBoxes) {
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
        return scrollPane;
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
