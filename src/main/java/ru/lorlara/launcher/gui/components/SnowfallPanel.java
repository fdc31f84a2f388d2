/*
 * Draws animated snow over whatever lies behind this transparent panel. A fixed set of 150 flakes
 * is created up front, and a 25 ms Swing timer moves them and repaints while the snow flag is on.
 * A flake that falls past the bottom is recycled to the top with a fresh size, speed, opacity and
 * style, and one that drifts past a side wraps to the other side, so the list never grows or
 * shrinks. Each flake is painted in one of four styles chosen by its type.
 */
package ru.lorlara.launcher.gui.components;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RadialGradientPaint;
import java.awt.RenderingHints;
import java.awt.geom.Ellipse2D;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javax.swing.JPanel;
import javax.swing.Timer;

public class SnowfallPanel extends JPanel {

    private List<Snowflake> snowflakes;
    private Timer animationTimer;
    private Random random;
    /**
     * Read by both the timer and paintComponent; when it is false nothing moves or paints, but the
     * timer keeps running and the flakes resume from where they stopped.
     */
    private boolean enabled = true;

    private static final int SNOWFLAKE_COUNT = 150;

    public SnowfallPanel() {
        setOpaque(false);
        random = new Random();
        snowflakes = new ArrayList<>();

        for (int i = 0; i < SNOWFLAKE_COUNT; i++) {
            snowflakes.add(createSnowflake(true));
        }

        animationTimer = new Timer(25, e -> {
            if (enabled) {
                updateSnowflakes();
                repaint();
            }
        });
        animationTimer.start();
    }

    private Snowflake createSnowflake(boolean randomY) {
        Snowflake s = new Snowflake();
        // Before layout the panel has zero size, so 1200 by 700 is used instead; Math.max keeps
        // the bound passed to nextInt positive.
        s.x = random.nextInt(Math.max(1, getWidth() > 0 ? getWidth() : 1200));
        // When randomY is true the flakes are scattered over the whole height, as if already
        // falling; otherwise a flake starts up to 49 px above the top.
        s.y = randomY ? random.nextInt(Math.max(1, getHeight() > 0 ? getHeight() : 700)) : -random.nextInt(50);
        // Size is 1.5..6.5 px, speed 0.4..2.2 px per tick and opacity 0.25..1; rotationSpeed below
        // is -1.5..1.5 degrees per tick, and type 0..3 picks the drawing style.
        s.size = 1.5 + random.nextDouble() * 5;
        s.speed = 0.4 + random.nextDouble() * 1.8;
        s.opacity = 0.25f + random.nextFloat() * 0.75f;
        s.wobbleAmplitude = random.nextDouble() * 2;
        s.wobbleSpeed = 0.015 + random.nextDouble() * 0.025;
        s.wobbleOffset = random.nextDouble() * Math.PI * 2;
        s.rotation = random.nextDouble() * 360;
        s.rotationSpeed = random.nextDouble() * 3 - 1.5;
        s.type = random.nextInt(4);
        s.glowSize = s.size * (1.5 + random.nextDouble());
        return s;
    }

    private void updateSnowflakes() {
        int width = getWidth();
        int height = getHeight();

        // Skipped until the panel has a real size, because respawning calls nextInt(width), which
        // needs a positive bound.
        if (width <= 0 || height <= 0) return;

        for (Snowflake s : snowflakes) {
            s.y += s.speed;
            s.wobbleOffset += s.wobbleSpeed;
            // Horizontal sway: x moves by sin of the advancing offset times the amplitude, at most
            // 2 px per tick.
            s.x += Math.sin(s.wobbleOffset) * s.wobbleAmplitude;
            s.rotation += s.rotationSpeed;

            // A flake is recycled only once its top is 15 px below the bottom edge, so even the
            // largest flake has left view; its wobble, rotation and glow size carry over.
            if (s.y > height + 15) {
                s.x = random.nextInt(width);
                s.y = -random.nextInt(30);
                s.size = 1.5 + random.nextDouble() * 5;
                s.speed = 0.4 + random.nextDouble() * 1.8;
                s.opacity = 0.25f + random.nextFloat() * 0.75f;
                s.type = random.nextInt(4);
            }

            // The margin lets a flake leave the view before it jumps to the opposite side.
            if (s.x < -15) s.x = width + 10;
            if (s.x > width + 15) s.x = -10;
        }
    }

    @Override
    protected void paintComponent(Graphics g) {
        // The panel is not opaque, so this paints no background and the snow lands over the
        // content behind.
        super.paintComponent(g);

        if (!enabled) return;

        Graphics2D g2d = (Graphics2D) g.create();
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        for (Snowflake s : snowflakes) {
            drawSnowflake(g2d, s);
        }

        g2d.dispose();
    }

    private void drawSnowflake(Graphics2D g2d, Snowflake s) {
        // Each flake sets its own composite first, so the previous flake's opacity on the shared
        // graphics never carries over.
        g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, s.opacity));
        int x = (int) s.x;
        int y = (int) s.y;
        int size = (int) s.size;

        switch (s.type) {
            case 0:
                // Type 0 draws a faint glow disc at 30% of the flake's opacity, offset by a
                // quarter of glowSize so it sits roughly centred on the white dot drawn next.
                g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, s.opacity * 0.3f));
                g2d.setColor(new Color(200, 220, 255));
                g2d.fill(new Ellipse2D.Double(x - s.glowSize / 4, y - s.glowSize / 4, s.glowSize, s.glowSize));
                g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, s.opacity));
                g2d.setColor(Color.WHITE);
                g2d.fill(new Ellipse2D.Double(x, y, size, size));
                break;

            case 1:
                g2d.setColor(Color.WHITE);
                // Type 1 rotates about the flake's centre; translate and rotate are undone in
                // reverse order so the next flake starts from the panel's own transform.
                g2d.translate(x + size / 2, y + size / 2);
                g2d.rotate(Math.toRadians(s.rotation));
                // Integer division gives a 3 px flake an outer radius of 2 and an inner radius of
                // 0, which makes a sharp six-pointed star.
                drawStar(g2d, 0, 0, size / 2 + 1, size / 4, 6);
                g2d.rotate(-Math.toRadians(s.rotation));
                g2d.translate(-(x + size / 2), -(y + size / 2));
                break;

            case 2:
                g2d.setColor(Color.WHITE);
                g2d.setStroke(new BasicStroke(1f));
                g2d.translate(x + size / 2, y + size / 2);
                g2d.rotate(Math.toRadians(s.rotation));
                // Type 2 draws six spokes 60 degrees apart; flakes over 3 px also get two side
                // branches per spoke, placed at 60% of its length, angled ±0.5 rad and 30% as
                // long.
                int len = size / 2 + 1;
                for (int i = 0; i < 6; i++) {
                    double angle = Math.PI / 3 * i;
                    int x2 = (int) (Math.cos(angle) * len);
                    int y2 = (int) (Math.sin(angle) * len);
                    g2d.drawLine(0, 0, x2, y2);

                    if (size > 3) {
                        int mx = (int) (Math.cos(angle) * len * 0.6);
                        int my = (int) (Math.sin(angle) * len * 0.6);
                        int bx = (int) (Math.cos(angle + 0.5) * len * 0.3);
                        int by = (int) (Math.sin(angle + 0.5) * len * 0.3);
                        g2d.drawLine(mx, my, mx + bx, my + by);
                        bx = (int) (Math.cos(angle - 0.5) * len * 0.3);
                        by = (int) (Math.sin(angle - 0.5) * len * 0.3);
                        g2d.drawLine(mx, my, mx + bx, my + by);
                    }
                }
                g2d.rotate(-Math.toRadians(s.rotation));
                g2d.translate(-(x + size / 2), -(y + size / 2));
                break;

            case 3:
                // Type 3 fills a radial gradient of radius size, centred on the flake and fading
                // to transparent; its stop alphas are scaled by opacity and the composite set
                // above scales them again, so an opacity of 0.5 gives a centre alpha of about 64.
                RadialGradientPaint rgp = new RadialGradientPaint(
                        x + size / 2f, y + size / 2f, size,
                        new float[]{0f, 0.5f, 1f},
                        new Color[]{
                                new Color(255, 255, 255, (int)(s.opacity * 255)),
                                new Color(200, 220, 255, (int)(s.opacity * 150)),
                                new Color(180, 200, 255, 0)
                        }
                );
                g2d.setPaint(rgp);
                // The disc spans twice the size, so the gradient's full radius fits inside it.
                g2d.fill(new Ellipse2D.Double(x - size / 2, y - size / 2, size * 2, size * 2));
                break;
        }
    }

    private void drawStar(Graphics2D g, int cx, int cy, int outerR, int innerR, int points) {
        int[] xPoints = new int[points * 2];
        int[] yPoints = new int[points * 2];

        for (int i = 0; i < points * 2; i++) {
            // Vertices alternate between the outer and inner radius every pi/points radians,
            // starting straight up; for 6 points that is 12 vertices 30 degrees apart.
            double angle = Math.PI / points * i - Math.PI / 2;
            int r = (i % 2 == 0) ? outerR : innerR;
            xPoints[i] = cx + (int) (Math.cos(angle) * r);
            yPoints[i] = cy + (int) (Math.sin(angle) * r);
        }

        g.fillPolygon(xPoints, yPoints, points * 2);
    }

    public void setSnowEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Routes the standard enabled property to the same snow flag as setSnowEnabled; the
        // superclass method is not called.
        this.enabled = enabled;
    }

    /**
     * Mutable state for one flake: x and y are the top-left in pixels, rotation is in degrees, and
     * type selects drawing style 0..3.
     */
    private static class Snowflake {
        double x, y, size, speed, wobbleAmplitude, wobbleSpeed, wobbleOffset;
        double rotation, rotationSpeed, glowSize;
        float opacity;
        int type;
    }
}
