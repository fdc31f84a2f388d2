package ru.lorlara.launcher.gui;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JFrame;
import javax.swing.JPanel;

/**
 * Главное окно: экраны "login", "main" и "settings" в CardLayout.
 */
public class MainFrame extends JFrame {
    private final CardLayout cardLayout = new CardLayout();
    private final JPanel cards;
    private final MainPanel mainPanel;

    public MainFrame() {
        super("LorlaRa Launcher");
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        setMinimumSize(new Dimension(1000, 680));
        setSize(1100, 720);
        setLocationRelativeTo(null);

        // Тёмный фон под непрозрачными панелями
        cards = new JPanel(cardLayout) {
            @Override
            protected void paintComponent(Graphics g) {
                Graphics2D g2d = (Graphics2D) g.create();
                g2d.setPaint(new GradientPaint(0, 0, new Color(8, 12, 21), getWidth(), getHeight(), new Color(18, 24, 38)));
                g2d.fillRect(0, 0, getWidth(), getHeight());
                g2d.dispose();
            }
        };

        mainPanel = new MainPanel(this);
        cards.add(new LoginPanel(this), "login");
        cards.add(mainPanel, "main");
        cards.add(new SettingsPanel(this), "settings");
        setContentPane(cards);

        showPanel("login");
    }

    public void showPanel(String name) {
        cardLayout.show(cards, name);
    }

    public MainPanel getMainPanel() {
        return mainPanel;
    }
}
