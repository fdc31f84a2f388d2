/*
 * Shows a modal, undecorated vote prompt with an animated diamond reward, and opens a vote URL
 * from Config in the system browser. The constructor reads the URL, builds the panels and starts a
 * Swing timer whose ticks advance time, sparklePhase and diamondScale; the custom paint methods
 * read these fields on every repaint. The static shouldShow and markVoted keep a per-username
 * timestamp in user Preferences, so callers can limit the prompt to once per 24 hours. The dialog
 * never calls markVoted itself, so that and any reward handling are left to the onVoteClick
 * callback or the caller.
 */
package ru.lorlara.launcher.gui.components;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.LinearGradientPaint;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.RoundRectangle2D;
import java.net.URI;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.Timer;

import ru.lorlara.launcher.utils.Config;
import ru.lorlara.launcher.utils.LogHelper;

public class VoteDialog extends JDialog {
    
    /**
     * Palette shared by the animated border, the diamond glow and facets, and the reward text
     * gradient.
     */
    private static final Color CYAN = new Color(56, 189, 248);
    private static final Color PURPLE = new Color(139, 92, 246);
    private static final Color DIAMOND_BLUE = new Color(30, 180, 255);
    private static final Color DIAMOND_LIGHT = new Color(150, 220, 255);
    
    private Timer animTimer;
    /**
     * Grows by a fixed 0.016 per timer tick whatever time really passed, and serves as the phase
     * for every sine-driven effect.
     */
    private double time = 0;
    private double diamondRotation = 0;
    private double diamondScale = 1.0;
    /**
     * Grows 0.02 radians per tick, so the sparkles complete a full orbit in about 314 ticks.
     */
    private double sparklePhase = 0;
    
    private String voteUrl;
    private Config config;
    /**
     * Optional; null means nothing extra happens after the browser opens.
     */
    private Runnable onVoteClick;
    
    public VoteDialog(JFrame parent, Config config) {
        // Modal, so setVisible(true) blocks the caller until the dialog is disposed.
        super(parent, true);
        this.config = config;
        // This fallback URL is used only when the config has no value for the key.
        this.voteUrl = config.get("vote.url", "https://minecraft-servers.ru/project/sampleserver");
        
        setUndecorated(true);
        setSize(380, 320);
        // Called after setSize so the dialog is centred using its final 380x320 size.
        setLocationRelativeTo(parent);
        // A fully transparent window background lets the area outside the painted rounded
        // rectangle show through.
        setBackground(new Color(0, 0, 0, 0));
        
        initUI();
        // The UI is built before the timer starts because each tick repaints the dialog.
        startAnimation();
    }
    
    // The dialog is offered at most once a day per user
    public static boolean shouldShow(String username) {
        // The node belongs to the current OS user, and the key embeds the username, so each
        // launcher account has its own timestamp.
        Preferences prefs = Preferences.userNodeForPackage(VoteDialog.class);
        String key = "lastVote_" + username;
        // The default of 0 stands for "never voted", which makes now - 0 exceed a day and returns
        // true.
        long lastVote = prefs.getLong(key, 0);
        long now = System.currentTimeMillis();
        // 86,400,000 fits in an int, so the multiplication does not overflow. Example: stored
        // 10:00, checked 09:59 the next day gives 86,340,000 ms, below dayMs, so false. If the
        // clock goes backwards the difference is negative and the result stays false.
        long dayMs = 24 * 60 * 60 * 1000;
        return (now - lastVote) >= dayMs;
    }
    
    public static void markVoted(String username) {
        Preferences prefs = Preferences.userNodeForPackage(VoteDialog.class);
        String key = "lastVote_" + username;
        // Overwrites any earlier timestamp for this username with the current time.
        prefs.putLong(key, System.currentTimeMillis());
    }
    
    private void initUI() {
        JPanel mainPanel = new JPanel() {
            @Override
            protected void paintComponent(Graphics g) {
                super.paintComponent(g);
                Graphics2D g2d = (Graphics2D) g.create();
                g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                
                int w = getWidth(), h = getHeight();
                
                for (int i = 12; i > 0; i--) {
                    g2d.setColor(new Color(0, 0, 0, 15 - i));
                    g2d.fill(new RoundRectangle2D.Double(i, i, w - i*2, h - i*2, 24, 24));
                }
                
                // The dark vertical gradient fills the whole panel with 22 px corner arcs.
                g2d.setPaint(new GradientPaint(0, 0, new Color(16, 22, 36), 0, h, new Color(10, 14, 24)));
                g2d.fill(new RoundRectangle2D.Double(0, 0, w, h, 22, 22));
                
                // The sine is mapped from -1..1 onto a 0..1 blend ratio, and one full colour cycle
                // takes 2π/0.4 ≈ 15.7 time units. At time 0 the ratio is 0.5, so bc1 = (97, 140,
                // 247) after truncation.
                double borderPhase = time * 0.4;
                Color bc1 = blendColors(CYAN, PURPLE, (float)(Math.sin(borderPhase) * 0.5 + 0.5));
                Color bc2 = blendColors(PURPLE, DIAMOND_BLUE, (float)(Math.sin(borderPhase + 1.5) * 0.5 + 0.5));
                
                // Symmetric stops bc1-bc2-bc1 along the diagonal make both corners share the same
                // colour.
                g2d.setPaint(new LinearGradientPaint(0, 0, w, h, new float[]{0, 0.5f, 1}, new Color[]{bc1, bc2, bc1}));
                g2d.setStroke(new BasicStroke(2f));
                // The outline is inset by 1 px so the 2 px stroke stays inside the panel bounds.
                g2d.draw(new RoundRectangle2D.Double(1, 1, w - 2, h - 2, 22, 22));
                
                // A gloss over the top quarter fades from white at alpha 20 to transparent.
                g2d.setPaint(new GradientPaint(0, 0, new Color(255, 255, 255, 20), 0, h*0.25f, new Color(255, 255, 255, 0)));
                g2d.fill(new RoundRectangle2D.Double(2, 2, w - 4, h*0.25, 20, 20));
                
                g2d.dispose();
            }
        };
        mainPanel.setOpaque(false);
        mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
        mainPanel.setBorder(BorderFactory.createEmptyBorder(20, 30, 20, 30));
        
        JPanel topPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
        topPanel.setOpaque(false);
        
        JButton closeBtn = new JButton() {
            // Set only by the mouse listener below, and read only for painting.
            private boolean hover = false;
            {
                setPreferredSize(new Dimension(28, 28));
                setContentAreaFilled(false);
                setBorderPainted(false);
                setFocusPainted(false);
                setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                addMouseListener(new MouseAdapter() {
                    @Override public void mouseEntered(MouseEvent e) { hover = true; repaint(); }
                    @Override public void mouseExited(MouseEvent e) { hover = false; repaint(); }
                });
            }
            @Override
            protected void paintComponent(Graphics g) {
                Graphics2D g2d = (Graphics2D) g.create();
                g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                int w = getWidth(), h = getHeight();
                if (hover) { g2d.setColor(new Color(255, 100, 100, 50)); g2d.fillOval(2, 2, w - 4, h - 4); }
                g2d.setColor(hover ? new Color(255, 120, 120) : new Color(120, 130, 150));
                g2d.setStroke(new BasicStroke(2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                // Padding for the cross: on the 28x28 button the strokes run from 8 to 20 on each
                // axis.
                int p = 8;
                g2d.drawLine(p, p, w - p, h - p);
                g2d.drawLine(w - p, p, p, h - p);
                g2d.dispose();
            }
        };
        // Closing skips both the callback and markVoted.
        closeBtn.addActionListener(e -> dispose());
        topPanel.add(closeBtn);
        // Caps the width so BoxLayout does not stretch the row; 320 equals the 380 px dialog minus
        // the 30 px side borders.
        topPanel.setMaximumSize(new Dimension(320, 30));
        mainPanel.add(topPanel);
        
        JLabel title = new JLabel("Проголосуй за нас!");
        title.setFont(new Font("Segoe UI", Font.BOLD, 20));
        title.setForeground(Color.WHITE);
        title.setAlignmentX(Component.CENTER_ALIGNMENT);
        mainPanel.add(title);
        
        mainPanel.add(Box.createVerticalStrut(8));
        
        JLabel desc = new JLabel("<html><center>Голосуй каждый день<br>и получай бонусы!</center></html>");
        desc.setFont(new Font("Segoe UI", Font.PLAIN, 13));
        desc.setForeground(new Color(160, 170, 190));
        desc.setAlignmentX(Component.CENTER_ALIGNMENT);
        mainPanel.add(desc);
        
        mainPanel.add(Box.createVerticalStrut(15));
        
        JPanel rewardPanel = new JPanel() {
            @Override
            protected void paintComponent(Graphics g) {
                super.paintComponent(g);
                Graphics2D g2d = (Graphics2D) g.create();
                g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                int w = getWidth(), h = getHeight();
                // The diamond centre is moved 40 px left of the panel centre to leave room for the
                // text drawn to its right.
                int cx = w / 2 - 40, cy = h / 2;
                
                drawAnimatedDiamond(g2d, cx, cy);
                
                g2d.setFont(new Font("Segoe UI", Font.BOLD, 28));
                FontMetrics fm = g2d.getFontMetrics();
                String reward = "+50";
                String currency = " ЭМ";
                int textX = cx + 55;
                // Lowers the baseline by a third of the ascent to roughly centre the text
                // vertically; with h = 90, cy = 45.
                int textY = cy + fm.getAscent() / 3;
                
                // Two faint cyan copies, offset by ±1 px, form a soft halo behind the main text.
                g2d.setColor(new Color(CYAN.getRed(), CYAN.getGreen(), CYAN.getBlue(), 40));
                g2d.drawString(reward, textX + 1, textY + 1);
                g2d.drawString(reward, textX - 1, textY - 1);
                
                g2d.setPaint(new LinearGradientPaint(textX, textY - 20, textX + 60, textY + 10,
                    new float[]{0, 0.5f, 1}, new Color[]{CYAN, DIAMOND_LIGHT, CYAN}));
                g2d.drawString(reward, textX, textY);
                
                g2d.setFont(new Font("Segoe UI", Font.BOLD, 18));
                g2d.setColor(new Color(180, 200, 220));
                // fm was captured with the 28 pt font, so the x-offset uses the width of "+50" at
                // 28 pt, pulled back 15 px.
                g2d.drawString(currency, textX + fm.stringWidth(reward) - 15, textY);
                
                g2d.dispose();
            }
            
            private void drawAnimatedDiamond(Graphics2D g, int cx, int cy) {
                // Ranges from 0.2 to 0.8 and repeats every π time units.
                double glowPulse = 0.5 + Math.sin(time * 2) * 0.3;
                for (int i = 20; i > 0; i--) {
                    // Rings are drawn from largest to smallest with rising alpha: the ring at i =
                    // 20 has alpha 0, and the one at i = 1 reaches about 58 when glowPulse is 0.8.
                    // The overlapping fills make the centre brightest.
                    float alpha = (float)(glowPulse * 0.015 * (20 - i));
                    g.setColor(new Color(DIAMOND_BLUE.getRed(), DIAMOND_BLUE.getGreen(), DIAMOND_BLUE.getBlue(), 
                        Math.min(255, Math.max(0, (int)(alpha * 255)))));
                    // Ring diameters run from 100 (i = 20) down to 43 (i = 1).
                    int size = 40 + i * 3;
                    g.fillOval(cx - size/2, cy - size/2, size, size);
                }
                
                // The transform is saved so the translate, rotate and scale apply only to the
                // diamond and not to the text drawn afterwards; it is restored at the end.
                AffineTransform old = g.getTransform();
                g.translate(cx, cy);
                
                // Rocks the diamond by up to ±0.1 radians.
                double wobble = Math.sin(time * 1.5) * 0.1;
                g.rotate(wobble);
                g.scale(diamondScale, diamondScale);
                
                // The facet coordinates use integer division: w/3 = 12, h/4 = 11 and -h/2+5 = -17,
                // with the shape centred on the origin.
                int w = 36, h = 44;
                
                int[] topX = {0, -w/2, -w/3, w/3, w/2};
                int[] topY = {-h/2+5, -h/4, -h/2, -h/2, -h/4};
                g.setPaint(new GradientPaint(-w/2, -h/2, DIAMOND_LIGHT, w/2, -h/4, DIAMOND_BLUE));
                g.fillPolygon(topX, topY, 5);
                
                int[] leftX = {-w/2, -w/3, 0, 0};
                int[] leftY = {-h/4, -h/2, -h/2+5, h/2};
                g.setPaint(new GradientPaint(-w/2, 0, new Color(20, 140, 220), 0, h/2, new Color(10, 80, 160)));
                g.fillPolygon(leftX, leftY, 4);
                
                int[] rightX = {w/2, w/3, 0, 0};
                int[] rightY = {-h/4, -h/2, -h/2+5, h/2};
                g.setPaint(new GradientPaint(0, -h/4, DIAMOND_BLUE, w/2, h/2, new Color(40, 160, 240)));
                g.fillPolygon(rightX, rightY, 4);
                
                int[] centerX = {0, -w/3, 0, w/3};
                int[] centerY = {-h/2+5, -h/2, -h/3, -h/2};
                g.setPaint(new GradientPaint(0, -h/2, DIAMOND_LIGHT, 0, -h/3, new Color(100, 200, 255)));
                g.fillPolygon(centerX, centerY, 4);
                
                g.setColor(new Color(255, 255, 255, 180));
                g.setStroke(new BasicStroke(1.5f));
                g.drawLine(-w/4, -h/3, -w/6, -h/4);
                
                g.setColor(new Color(80, 180, 255, 150));
                g.setStroke(new BasicStroke(1));
                g.drawPolygon(topX, topY, 5);
                g.drawPolygon(leftX, leftY, 4);
                g.drawPolygon(rightX, rightY, 4);
                
                // The sparkles are drawn inside the diamond transform, so they wobble and scale
                // with it.
                drawSparkles(g, w, h);
                
                g.setTransform(old);
            }
            
            private void drawSparkles(Graphics2D g, int w, int h) {
                g.setColor(new Color(255, 255, 255, 200));
                
                for (int i = 0; i < 4; i++) {
                    // Four sparkles sit 90° apart and orbit together as sparklePhase grows.
                    double angle = sparklePhase + i * Math.PI / 2;
                    // The orbit radius breathes between 25 and 35 px, with a separate phase for
                    // each sparkle.
                    double dist = 30 + Math.sin(time * 3 + i) * 5;
                    int sx = (int)(Math.cos(angle) * dist);
                    int sy = (int)(Math.sin(angle) * dist);
                    
                    float alpha = (float)(0.5 + Math.sin(time * 4 + i * 1.5) * 0.5);
                    // alpha spans 0..1, which maps onto 0..200 opacity.
                    g.setColor(new Color(255, 255, 255, (int)(alpha * 200)));
                    
                    // The (int) cast truncates toward zero, so the arm length stays within 1..5; a
                    // sine of -0.9 gives -1.8, then -1, so the size is 2.
                    int size = 3 + (int)(Math.sin(time * 5 + i) * 2);
                    g.setStroke(new BasicStroke(1.5f));
                    g.drawLine(sx - size, sy, sx + size, sy);
                    g.drawLine(sx, sy - size, sx, sy + size);
                }
            }
        };
        rewardPanel.setOpaque(false);
        // Equal preferred and maximum sizes keep BoxLayout from resizing the panel.
        rewardPanel.setPreferredSize(new Dimension(300, 90));
        rewardPanel.setMaximumSize(new Dimension(300, 90));
        rewardPanel.setAlignmentX(Component.CENTER_ALIGNMENT);
        mainPanel.add(rewardPanel);
        
        mainPanel.add(Box.createVerticalStrut(20));
        
        ModernButton voteButton = new ModernButton("ГОЛОСОВАТЬ", ModernButton.ButtonType.PRIMARY);
        voteButton.setMaximumSize(new Dimension(200, 46));
        voteButton.setFont(new Font("Segoe UI", Font.BOLD, 14));
        voteButton.setAlignmentX(Component.CENTER_ALIGNMENT);
        voteButton.addActionListener(e -> {
            try {
                // Browsing can fail on a platform without desktop support or on a malformed URL.
                // The callback and dispose run only if browse returns, so on failure the player is
                // told and the dialog stays open.
                Desktop.getDesktop().browse(new URI(voteUrl));
                // The callback runs before dispose, while the dialog is still displayable.
                if (onVoteClick != null) onVoteClick.run();
                dispose();
            } catch (Exception ex) {
                LogHelper.error("Failed to open vote URL: " + voteUrl, ex);
                // getOwner is the JFrame passed to the constructor, so the cast to Frame holds.
                ConfirmDialog.showError((Frame) getOwner(), "Ошибка", "Не удалось открыть браузер:\n" + voteUrl);
            }
        });
        mainPanel.add(voteButton);
        
        mainPanel.add(Box.createVerticalStrut(12));
        
        JLabel hint = new JLabel("Открыть в браузере");
        hint.setFont(new Font("Segoe UI", Font.PLAIN, 11));
        hint.setForeground(new Color(100, 110, 130));
        hint.setAlignmentX(Component.CENTER_ALIGNMENT);
        mainPanel.add(hint);
        
        setContentPane(mainPanel);
    }
    
    private void startAnimation() {
        // A 16 ms delay gives about 60 ticks a second. Swing timers fire on the event dispatch
        // thread, so the fields are updated on the same thread that paints.
        animTimer = new Timer(16, e -> {
            time += 0.016;
            sparklePhase += 0.02;
            // Oscillates between 0.95 and 1.05 at the same frequency as the glow pulse.
            diamondScale = 1.0 + Math.sin(time * 2) * 0.05;
            // Repainting the dialog also repaints the custom-painted child panels.
            repaint();
        });
        animTimer.start();
    }
    
    /**
     * Must be set before setVisible(true), because that call blocks while the modal dialog is
     * open.
     */
    public void setOnVoteClick(Runnable callback) {
        this.onVoteClick = callback;
    }
    
    private Color blendColors(Color c1, Color c2, float r) {
        // The ratio is clamped to 0..1: 0 returns c1, 1 returns c2, and channel values in between
        // are truncated.
        r = Math.max(0, Math.min(1, r));
        float ir = 1 - r;
        return new Color(
            (int)(c1.getRed() * ir + c2.getRed() * r),
            (int)(c1.getGreen() * ir + c2.getGreen() * r),
            (int)(c1.getBlue() * ir + c2.getBlue() * r)
        );
    }
    
    @Override
    public void dispose() {
        // Stopping the timer ends the repaint ticks once the dialog is gone; the null check covers
        // disposal before startAnimation has run.
        if (animTimer != null) animTimer.stop();
        super.dispose();
    }
}
