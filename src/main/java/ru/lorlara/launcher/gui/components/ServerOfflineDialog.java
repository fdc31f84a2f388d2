/*
 * Shows a modal, borderless warning that a named server is unreachable and asks whether to load
 * its client anyway, then returns the answer as a boolean. One timer fades the window in from zero
 * opacity. A second timer advances a shared pulse phase, which the custom-painted panels read to
 * throb the border, the glow and the warning icon. The no button, the yes button and Escape each
 * record the answer in confirmed and start a fade-out; its last tick stops the pulse and disposes
 * the window, which releases the blocked setVisible call in showDialog. The static show method
 * builds the dialog and waits for that answer.
 */
package ru.lorlara.launcher.gui.components;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.KeyEvent;
import java.awt.geom.RoundRectangle2D;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.Timer;

import ru.lorlara.launcher.gui.Theme;

public class ServerOfflineDialog extends JDialog {
    /**
     * Stays false unless the yes button is pressed, so closing the window by any other path
     * reports a refusal.
     */
    private boolean confirmed = false;
    /**
     * Current window opacity, shared by the fade-in and fade-out timers, so a fade-out starts from
     * whatever level the fade-in has reached.
     */
    private float fadeAlpha = 0f;
    /**
     * Phase in radians for the pulsing effects; it grows without bound and is only ever passed to
     * Math.sin.
     */
    private float pulsePhase = 0f;
    private Timer animTimer;
    private Timer fadeTimer;

    public ServerOfflineDialog(Frame owner, String serverName) {
        super(owner, "Сервер не доступен", true);
        initUI(serverName);

        // Must come after initUI, because initUI makes the window undecorated and AWT accepts an
        // opacity below one only on undecorated windows. The fade timer is created here but
        // started by showDialog.
        setOpacity(0f);
        fadeTimer = new Timer(16, e -> {
            // At 0.08 per 16 ms tick the window reaches full opacity on the 13th tick, about 0.2
            // s; the value is then clamped to 1 and the timer stops itself.
            fadeAlpha += 0.08f;
            if (fadeAlpha >= 1f) {
                fadeAlpha = 1f;
                fadeTimer.stop();
            }
            setOpacity(fadeAlpha);
        });

        animTimer = new Timer(16, e -> {
            // At 0.05 rad per tick the pulse repeats about every 126 ticks, roughly two seconds;
            // the timer runs from construction so the first frames are already animated.
            pulsePhase += 0.05f;
            repaint();
        });
        animTimer.start();
    }

    private void initUI(String serverName) {
        setUndecorated(true);
        setSize(420, 260);
        setLocationRelativeTo(getOwner());
        // A fully transparent background lets the rounded corners and the shadow painted by
        // mainPanel show through to whatever lies beneath.
        setBackground(new Color(0, 0, 0, 0));

        JPanel mainPanel = new JPanel(new BorderLayout()) {
            @Override
            protected void paintComponent(Graphics g) {
                Graphics2D g2d = (Graphics2D) g.create();
                g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                        RenderingHints.VALUE_ANTIALIAS_ON);

                int w = getWidth();
                int h = getHeight();

                // Fakes a soft shadow with 15 nested rounded rectangles, each inset one more
                // pixel, with alpha dropping from 25 to 11, so the edge darkens gradually.
                for (int i = 0; i < 15; i++) {
                    g2d.setColor(new Color(0, 0, 0, 25 - i));
                    g2d.fill(new RoundRectangle2D.Double(i, i, w - i * 2, h - i * 2, 25, 25));
                }

                GradientPaint bg = new GradientPaint(
                        0, 0, new Color(30, 25, 35),
                        0, h, new Color(20, 18, 25)
                );
                g2d.setPaint(bg);
                // The card itself is inset 8 px, which leaves the outer shadow rings visible
                // around it.
                g2d.fill(new RoundRectangle2D.Double(8, 8, w - 16, h - 16, 20, 20));

                // Maps sin into 0.4..1.0, so the border alpha swings between 80 and 200 at the
                // top-left corner and between 60 and 150 at the bottom-right.
                float pulse = (float) (Math.sin(pulsePhase) * 0.3 + 0.7);
                GradientPaint border = new GradientPaint(
                        0, 0, new Color(248, 86, 86, (int)(200 * pulse)),
                        w, h, new Color(180, 60, 100, (int)(150 * pulse))
                );
                g2d.setPaint(border);
                g2d.setStroke(new BasicStroke(2.5f));
                g2d.draw(new RoundRectangle2D.Double(8, 8, w - 16, h - 16, 20, 20));

                GradientPaint topGlow = new GradientPaint(
                        0, 8, new Color(248, 86, 86, (int)(40 * pulse)),
                        0, 60, new Color(248, 86, 86, 0)
                );
                g2d.setPaint(topGlow);
                // Tints the top 52 px of the card, fading from red to transparent between y 8 and
                // 60.
                g2d.fill(new RoundRectangle2D.Double(8, 8, w - 16, 52, 20, 20));

                g2d.dispose();
            }
        };
        mainPanel.setOpaque(false);
        mainPanel.setBorder(BorderFactory.createEmptyBorder(25, 30, 25, 30));

        JPanel headerPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 15, 0)) {
            @Override
            protected void paintComponent(Graphics g) {
                super.paintComponent(g);
                Graphics2D g2d = (Graphics2D) g.create();
                g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                        RenderingHints.VALUE_ANTIALIAS_ON);

                // The icon is painted at fixed panel coordinates rather than added as a child; the
                // 50 px strut added below reserves that space so the title does not cover it.
                int iconX = 30, iconY = 8, iconSize = 32;
                // The header pulse ranges 0.2..1.0, a deeper throb than the border's.
                float pulse = (float) (Math.sin(pulsePhase) * 0.4 + 0.6);

                // Glow layers go from the largest triangle, grown by 2*i px per side, inward;
                // alpha scales with (8 - i)/8, so the outermost layer at i = 8 is invisible and
                // the innermost at i = 1 reaches about 13 at full pulse.
                for (int i = 8; i > 0; i--) {
                    g2d.setColor(new Color(248, 86, 86, (int)(15 * pulse * (8 - i) / 8f)));
                    int offset = i * 2;
                    int[] xPoints = {iconX + iconSize/2, iconX - offset, iconX + iconSize + offset};
                    int[] yPoints = {iconY - offset, iconY + iconSize + offset, iconY + iconSize + offset};
                    g2d.fillPolygon(xPoints, yPoints, 3);
                }

                g2d.setColor(new Color(248, 86, 86));
                int[] xPoints = {iconX + iconSize/2, iconX, iconX + iconSize};
                int[] yPoints = {iconY, iconY + iconSize, iconY + iconSize};
                g2d.fillPolygon(xPoints, yPoints, 3);
                g2d.setColor(Color.WHITE);
                g2d.setFont(new Font("Segoe UI", Font.BOLD, 18));
                // The fixed offsets place the exclamation mark near the middle of the 32 px
                // triangle.
                g2d.drawString("!", iconX + iconSize/2 - 3, iconY + iconSize - 8);

                g2d.dispose();
            }
        };
        headerPanel.setOpaque(false);
        headerPanel.setPreferredSize(new Dimension(360, 50));

        JLabel titleLabel = new JLabel("Сервер не доступен");
        titleLabel.setFont(new Font("Segoe UI", Font.BOLD, 20));
        titleLabel.setForeground(new Color(248, 120, 120));

        headerPanel.add(Box.createHorizontalStrut(50));
        headerPanel.add(titleLabel);
        mainPanel.add(headerPanel, BorderLayout.NORTH);

        JPanel contentPanel = new JPanel();
        contentPanel.setOpaque(false);
        contentPanel.setLayout(new BoxLayout(contentPanel, BoxLayout.Y_AXIS));
        contentPanel.setBorder(BorderFactory.createEmptyBorder(15, 10, 15, 10));

        // JLabel renders the html markup, which centres the text and breaks it into lines.
        JLabel messageLabel = new JLabel(
                "<html><center>Сервер <b>" + serverName + "</b> в данный момент недоступен.<br><br>" +
                        "Вы уверены, что хотите загрузить данный клиент?</center></html>"
        );
        messageLabel.setFont(new Font("Segoe UI", Font.PLAIN, 14));
        messageLabel.setForeground(Theme.TEXT_SECONDARY);
        messageLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
        messageLabel.setHorizontalAlignment(SwingConstants.CENTER);
        contentPanel.add(messageLabel);

        mainPanel.add(contentPanel, BorderLayout.CENTER);

        JPanel buttonsPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 20, 0));
        buttonsPanel.setOpaque(false);

        ModernButton noBtn = new ModernButton("Нет, выберу другой", ModernButton.ButtonType.SECONDARY);
        noBtn.setPreferredSize(new Dimension(160, 42));
        noBtn.addActionListener(e -> {
            confirmed = false;
            fadeOut();
        });
        buttonsPanel.add(noBtn);

        // This anonymous subclass replaces the button's painting entirely and does not call super,
        // so every visual state of this button comes only from the code below.
        ModernButton yesBtn = new ModernButton("Да, загрузить", ModernButton.ButtonType.PRIMARY) {
            @Override
            protected void paintComponent(Graphics g) {
                Graphics2D g2d = (Graphics2D) g.create();
                g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                        RenderingHints.VALUE_ANTIALIAS_ON);

                int w = getWidth();
                int h = getHeight();

                GradientPaint gradient = new GradientPaint(
                        0, 0, new Color(248, 150, 86),
                        w, h, new Color(248, 86, 86)
                );
                g2d.setPaint(gradient);
                g2d.fill(new RoundRectangle2D.Double(0, 0, w, h, 12, 12));

                g2d.setPaint(new GradientPaint(
                        0, 0, new Color(255, 255, 255, 60),
                        0, h/2, new Color(255, 255, 255, 0)
                ));
                g2d.fill(new RoundRectangle2D.Double(0, 0, w, h/2, 12, 12));

                g2d.setColor(Color.WHITE);
                g2d.setFont(getFont());
                FontMetrics fm = g2d.getFontMetrics();
                String text = getText();
                // The baseline sits half of ascent minus descent below the middle; for h = 42,
                // ascent 13 and descent 3 that gives (42 + 10) / 2 = 26.
                int textX = (w - fm.stringWidth(text)) / 2;
                int textY = (h + fm.getAscent() - fm.getDescent()) / 2;
                g2d.drawString(text, textX, textY);

                g2d.dispose();
            }
        };
        yesBtn.setPreferredSize(new Dimension(140, 42));
        yesBtn.setFont(new Font("Segoe UI", Font.BOLD, 13));
        yesBtn.addActionListener(e -> {
            confirmed = true;
            fadeOut();
        });
        buttonsPanel.add(yesBtn);

        mainPanel.add(buttonsPanel, BorderLayout.SOUTH);

        setContentPane(mainPanel);
        // Escape anywhere in the window acts like the no button.
        getRootPane().registerKeyboardAction(e -> {
            confirmed = false;
            fadeOut();
        }, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
    }

    private void fadeOut() {
        // Created without a listener so that the lambda added next can refer to outTimer and stop
        // itself.
        Timer outTimer = new Timer(16, null);
        outTimer.addActionListener(e -> {
            // At 0.12 per tick a fully shown window reaches zero in 9 ticks; animTimer is stopped
            // and the window disposed only on that last tick, so the pulse keeps running while the
            // window fades.
            fadeAlpha -= 0.12f;
            if (fadeAlpha <= 0f) {
                fadeAlpha = 0f;
                outTimer.stop();
                animTimer.stop();
                dispose();
            }
            setOpacity(Math.max(0f, fadeAlpha));
        });
        outTimer.start();
    }

    public boolean showDialog() {
        // Started here rather than in the constructor so the fade-in begins only as the dialog
        // appears, and it must come before setVisible, which blocks.
        fadeTimer.start();
        // The dialog is modal, so setVisible does not return until dispose() runs at the end of
        // fadeOut, or the window system closes it. The timers keep firing on the event thread
        // meanwhile, and confirmed is read only after the dialog has closed.
        setVisible(true);
        // Also stops the pulse when the window closed without fadeOut, which would otherwise leave
        // the timer firing repaint.
        animTimer.stop();
        return confirmed;
    }

    /**
     * Returns true only when the yes button was pressed; no, Escape and any other close give
     * false.
     */
    public static boolean show(Frame owner, String serverName) {
        ServerOfflineDialog dialog = new ServerOfflineDialog(owner, serverName);
        return dialog.showDialog();
    }
}
