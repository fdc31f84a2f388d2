/*
 * Draws a round button near the bottom centre of the panel that, while the pointer is inside the
 * panel, fans four labelled circles out along an upper arc and opens the hovered circle's link in
 * the desktop browser on click. The mouse handlers only set the expanded, hovered and hoveredItem
 * flags. A 20 ms Swing timer calls updateAnimation to ease expandProgress and each item's scale
 * toward those flags, then repaints. Painting and the hit test both place items through
 * getItemPos, which scales the arc radius by the item's current scale, so an item is hit-tested
 * where it is drawn mid-animation. The timer starts in the constructor and runs until dispose is
 * called.
 */
package ru.lorlara.launcher.gui.components;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Arc2D;
import java.net.URI;

import javax.swing.JPanel;
import javax.swing.Timer;

import ru.lorlara.launcher.utils.LogHelper;

/**
 * Radial expanding menu.
 * Button expands in arc, items listed from left to right.
 */
public class RadialMenuButton extends JPanel {

    private static final String URL_LK = "https://portal.example/cabinet/";
    private static final String URL_SHOP = "https://portal.example/shop/";
    private static final String URL_FORUM = "https://portal.example/forum/";
    private static final String URL_VK = "https://vk.com/examplegroup";

    /**
     * These arrays are read in parallel: index i gives item i's label, link, tooltip, colour and
     * slot on the arc; the loops below assume exactly four items.
     */
    private static final String[] ITEM_NAMES = {"ЛК", "Магазин", "Форум", "VK"};
    private static final String[] ITEM_URLS = {URL_LK, URL_SHOP, URL_FORUM, URL_VK};
    private static final String[] ITEM_TOOLTIPS = {"Личный кабинет", "Магазин", "Форум", "Наша группа"};
    private static final Color[] ITEM_COLORS = {
        new Color(56, 189, 248),   // Teal
        new Color(139, 92, 246),   // Purple
        new Color(52, 211, 153),   // Green
        new Color(77, 133, 209)    // VK Blue
    };

    /**
     * Written by the mouse handlers and read by the timer tick and painting; hoveredItem is -1
     * when no item is under the pointer.
     */
    private volatile boolean expanded = false;
    private volatile boolean hovered = false;
    private volatile int hoveredItem = -1;
    private float expandProgress = 0f;
    private float pulsePhase = 0f;
    private float glowPhase = 0f;
    /**
     * Each item's growth from 0 to 1; it multiplies both its distance from the button centre and
     * its drawn size.
     */
    private float[] itemScale = {0f, 0f, 0f, 0f};

    private static final int BUTTON_SIZE = 46;
    private static final int MENU_RADIUS = 65; // Radius of arc
    private static final int ITEM_SIZE = 36;

    private Timer animTimer;

    public RadialMenuButton() {
        setOpaque(false);
        setPreferredSize(new Dimension(220, 130));
        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

        // Single animation timer
        animTimer = new Timer(20, new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                updateAnimation();
                repaint();
            }
        });
        animTimer.start();

        MouseAdapter mouseHandler = new MouseAdapter() {
            @Override
            public void mouseEntered(MouseEvent e) {
                hovered = true;
                expanded = true;
            }

            @Override
            public void mouseExited(MouseEvent e) {
                hovered = false;
                expanded = false;
                hoveredItem = -1;
            }

            @Override
            public void mouseClicked(MouseEvent e) {
                // A click away from every item leaves hoveredItem at -1 and does nothing.
                if (hoveredItem >= 0 && hoveredItem < ITEM_URLS.length) {
                    openUrl(ITEM_URLS[hoveredItem]);
                }
            }

            @Override
            public void mouseMoved(MouseEvent e) {
                checkHoveredItem(e.getX(), e.getY());
            }

            @Override
            public void mouseDragged(MouseEvent e) {
                checkHoveredItem(e.getX(), e.getY());
            }
        };

        addMouseListener(mouseHandler);
        addMouseMotionListener(mouseHandler);
    }

    private void updateAnimation() {
        // The phases grow without bound; they only feed sin calls and arc start angles.
        pulsePhase += 0.06f;
        glowPhase += 0.04f;

        // Smooth expand/collapse
        float target = expanded ? 1f : 0f;
        // Moves 15% of the remaining gap per tick, e.g. 0 toward 1 gives 0.15, 0.2775, 0.386,
        // 0.478; it approaches the target rather than snapping to it.
        expandProgress += (target - expandProgress) * 0.15f;

        // Items expand from left to right with delay
        for (int i = 0; i < 4; i++) {
            // Item i starts growing only once expandProgress passes i*0.15, so items 0 to 3 start
            // on ticks 1, 2, 3 and 4 and appear left to right; collapsing shrinks all of them at
            // once.
            float delay = i * 0.15f;
            if (expanded && expandProgress > delay) {
                itemScale[i] += (1f - itemScale[i]) * 0.2f;
            } else if (!expanded) {
                itemScale[i] += (0f - itemScale[i]) * 0.2f;
            }
        }
    }

    private void checkHoveredItem(int mx, int my) {
        int cx = getWidth() / 2;
        // The button centre sits 5 px plus its 23 px radius above the bottom edge, e.g. a height
        // of 130 gives cy = 102.
        int cy = getHeight() - BUTTON_SIZE / 2 - 5;

        hoveredItem = -1;
        // Hits count only once the menu is more than half open, within 23 px of an item's centre;
        // where circles overlap, the lowest index wins.
        if (expandProgress > 0.5f) {
            for (int i = 0; i < 4; i++) {
                Point p = getItemPos(i, cx, cy);
                double dist = Math.sqrt(Math.pow(mx - p.x, 2) + Math.pow(my - p.y, 2));
                if (dist < ITEM_SIZE / 2f + 5) {
                    hoveredItem = i;
                    return;
                }
            }
        }
    }

    /**
     * Angles are in radians measured from the right, and y is subtracted because screen y grows
     * downward; item 0 at full scale lands at cos*65 = -57 and sin*65 = 29 after truncation, i.e.
     * (cx - 57, cy - 29).
     */
    private Point getItemPos(int index, int cx, int cy) {
        // Arc from left to right over the top semicircle
        double[] angles = {
            Math.PI * 0.85,   // ~153° (left)
            Math.PI * 0.62,   // ~112°  
            Math.PI * 0.38,   // ~68°
            Math.PI * 0.15    // ~27° (right)
        };

        double angle = angles[index];
        float r = MENU_RADIUS * itemScale[index];

        int x = cx + (int) (Math.cos(angle) * r);
        int y = cy - (int) (Math.sin(angle) * r);
        return new Point(x, y);
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

        int cx = getWidth() / 2;
        int cy = getHeight() - BUTTON_SIZE / 2 - 5;

        // Barely grown items are skipped here, and drawMenuItem also returns when its size is
        // under 5 px.
        if (expandProgress > 0.1f) {
            // Draw menu items
            for (int i = 0; i < 4; i++) {
                if (itemScale[i] > 0.05f) {
                    drawMenuItem(g2, i, cx, cy);
                }
            }
        }

        // Draw center button
        drawCenterButton(g2, cx, cy);

        g2.dispose();
    }

    private void drawCenterButton(Graphics2D g2, int cx, int cy) {
        // pulse swings between 0.4 and 1.0, glow between 0 and 1.
        float pulse = (float) (Math.sin(pulsePhase) * 0.3 + 0.7);
        float glow = (float) (Math.sin(glowPhase * 1.5) * 0.5 + 0.5);
        
        int r = BUTTON_SIZE / 2;

        // Outer glow
        for (int i = 12; i > 0; i--) {
            // Ring i gets alpha pulse*(12-i)*2, so the outermost ring is transparent and the
            // innermost at most 22; painting largest first lets the smaller rings build up toward
            // the button.
            int alpha = (int) (pulse * (12 - i) * 2);
            g2.setColor(new Color(56, 189, 248, alpha));
            int s = BUTTON_SIZE + i * 3;
            g2.fillOval(cx - s/2, cy - s/2, s, s);
        }

        // Main gradient circle
        GradientPaint gp = new GradientPaint(
            cx - r, cy - r, new Color(56, 189, 248),
            cx + r, cy + r, new Color(139, 92, 246)
        );
        g2.setPaint(gp);
        g2.fillOval(cx - r, cy - r, BUTTON_SIZE, BUTTON_SIZE);

        // Highlight
        g2.setPaint(new GradientPaint(cx, cy - r, new Color(255, 255, 255, 70),
            cx, cy, new Color(255, 255, 255, 0)));
        g2.fillOval(cx - r + 3, cy - r + 3, BUTTON_SIZE - 6, BUTTON_SIZE / 2);

        // Hamburger icon (animated to X)
        g2.setColor(Color.WHITE);
        g2.setStroke(new BasicStroke(2.5f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        
        if (expandProgress < 0.5f) {
            // Hamburger lines
            g2.drawLine(cx - 7, cy - 5, cx + 7, cy - 5);
            g2.drawLine(cx - 7, cy, cx + 7, cy);
            g2.drawLine(cx - 7, cy + 5, cx + 7, cy + 5);
        } else {
            // Morph to X
            float t = (expandProgress - 0.5f) * 2f;
            int o = (int)(7 * t);
            g2.drawLine(cx - o, cy - o, cx + o, cy + o);
            g2.drawLine(cx - o, cy + o, cx + o, cy - o);
        }

        // Spinning ring
        g2.setStroke(new BasicStroke(2f));
        g2.setColor(new Color(255, 255, 255, (int)(80 + 50 * glow)));
        // Two 80-degree arcs drawn opposite each other; the start angle advances 2 degrees per
        // tick (0.04 * 50).
        double arc = glowPhase * 50;
        g2.draw(new Arc2D.Double(cx - r - 4, cy - r - 4, BUTTON_SIZE + 8, BUTTON_SIZE + 8, arc, 80, Arc2D.OPEN));
        g2.draw(new Arc2D.Double(cx - r - 4, cy - r - 4, BUTTON_SIZE + 8, BUTTON_SIZE + 8, arc + 180, 80, Arc2D.OPEN));
    }

    private void drawMenuItem(Graphics2D g2, int index, int cx, int cy) {
        Point pos = getItemPos(index, cx, cy);
        float scale = itemScale[index];
        boolean isHovered = (hoveredItem == index);

        // A hovered item is drawn 15% larger, e.g. a fully grown 36 px circle becomes 41 px.
        int size = (int) (ITEM_SIZE * scale * (isHovered ? 1.15f : 1f));
        if (size < 5) return;

        Color color = ITEM_COLORS[index];

        // Glow when hovered
        if (isHovered) {
            for (int i = 8; i > 0; i--) {
                g2.setColor(new Color(color.getRed(), color.getGreen(), color.getBlue(), (8 - i) * 4));
                int gs = size + i * 3;
                g2.fillOval(pos.x - gs/2, pos.y - gs/2, gs, gs);
            }
        }

        // Main circle
        Color bg = isHovered ? color : new Color(40, 50, 65);
        g2.setColor(bg);
        g2.fillOval(pos.x - size/2, pos.y - size/2, size, size);

        // Border
        g2.setColor(color);
        g2.setStroke(new BasicStroke(2f));
        g2.drawOval(pos.x - size/2, pos.y - size/2, size, size);

        // Text
        g2.setColor(Color.WHITE);
        g2.setFont(new Font("Segoe UI", Font.BOLD, isHovered ? 11 : 10));
        FontMetrics fm = g2.getFontMetrics();
        String text = ITEM_NAMES[index];
        // Centred horizontally by the measured width; the baseline is shifted down by half the
        // ascent, minus 2 px, to sit near the centre vertically.
        g2.drawString(text, pos.x - fm.stringWidth(text)/2, pos.y + fm.getAscent()/2 - 2);

        // Tooltip below on hover
        if (isHovered && scale > 0.8f) {
            g2.setFont(new Font("Segoe UI", Font.PLAIN, 9));
            g2.setColor(new Color(200, 200, 200));
            fm = g2.getFontMetrics();
            String tip = ITEM_TOOLTIPS[index];
            g2.drawString(tip, pos.x - fm.stringWidth(tip)/2, pos.y + size/2 + 12);
        }
    }

    private void openUrl(String url) {
        try {
            Desktop.getDesktop().browse(new URI(url));
        } catch (Exception e) {
            // Any failure, including a desktop without browse support or a malformed URI, is
            // logged and swallowed.
            LogHelper.error("Failed to open URL: " + url, e);
        }
    }

    /**
     * After this the panel no longer animates or repaints itself, and nothing here starts the
     * timer again.
     */
    public void dispose() {
        if (animTimer != null) animTimer.stop();
    }
}
