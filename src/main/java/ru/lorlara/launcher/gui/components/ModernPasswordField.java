package ru.lorlara.launcher.gui.components;

import java.awt.Graphics;

import javax.swing.JPasswordField;

/**
 * Тёмное поле пароля с подсказкой, пока оно пустое.
 */
public class ModernPasswordField extends JPasswordField {
    private final String placeholder;

    public ModernPasswordField(String placeholder) {
        this.placeholder = placeholder;
        ModernTextField.style(this);
    }

    @Override
    protected void paintComponent(Graphics g) {
        ModernTextField.paintBackground(this, g);
        super.paintComponent(g);
        ModernTextField.paintPlaceholder(this, g, placeholder, getPassword().length == 0);
    }
}
