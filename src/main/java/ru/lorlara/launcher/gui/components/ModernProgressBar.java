package ru.lorlara.launcher.gui.components;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RadialGradientPaint;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.RoundRectangle2D;

import javax.swing.JProgressBar;
import javax.swing.Timer;

import ru.lorlara.launcher.gui.Theme;

/**
 * Modern progress bar with gradient, glow effect, particle stream, and shimmer animation.
 *
 * Visual features:
 * - Smooth gradient fill between the theme accent colors
 * - Animated shimmer/light stream moving across the bar
 * - Particle effects at the progress edge
 * - Glow on the leading edge
 * - Percentage text in center
 */
public class ModernProgressBar extends JProgressBar {

    private String statusText = "";

    // Animation state
    private float displayedValue = 0f;
    private float shimmerPhase = 0f;
    private Timer animTimer;
    private Timer shimmerTimer;

    // Particle state
    private float[] particles = new float[5]; // phases along the particle path (0..1)
    private float[] particleSpeeds = {1.2f, 0.8f, 1.5f, 1.0f, 1.3f};

    /**
     * Both timers fire on the Swing event thread every 16 ms and 30 ms, so their handlers may
     * touch component state without locking.
     */
    public ModernProgressBar() {
        super(0, 100);
        setOpaque(false);
        setBorderPainted(false);
        setPreferredSize(new Dimension(300, 28));
        setFont(Theme.FONT_SMALL);

        // Smooth value interpolation timer
        animTimer = new Timer(16, e -> {
            // The label and fill follow displayedValue, which moves 10% of the remaining gap per
            // tick, e.g. 0 toward 100 gives 10, 19, 27.1. Within 0.5 of the target it snaps onto
            // it, so a reset to 0 leaves no fill.
            float target = getValue();
            if (Math.abs(displayedValue - target) > 0.5f) {
                displayedValue += (target - displayedValue) * 0.1f;
                repaint();
            } else if (displayedValue != target) {
                displayedValue = target;
                repaint();
            }
        });
        animTimer.start();

        // Shimmer animation timer
        shimmerTimer = new Timer(30, e -> {
            // The phase runs from -0.3 to 1 in steps of 0.03, about 44 ticks or 1.3 s per cycle.
            // The negative part keeps the shimmer off-screen as a pause.
            shimmerPhase += 0.03f;
            if (shimmerPhase > 1f) {
                shimmerPhase = -0.3f; // Pause before next shimmer
            }

            // Update particles
            for (int i = 0; i < particles.length; i++) {
                // At speed 1.0 a particle moves 0.02 per tick, so it wraps to 0 after 50 ticks,
                // about 1.5 s.
                particles[i] += particleSpeeds[i] * 0.02f;
                if (particles[i] > 1f) {
                    particles[i] = 0f;
                }
            }

            // Shimmer and particles are drawn only strictly between 0 and 100, so repaints are
            // skipped at the ends. animTimer still repaints while the value is easing.
            if (getValue() > 0 && getValue() < 100) {
                repaint();
            }
        });
        shimmerTimer.start();
    }

    @Override
    protected void paintComponent(Graphics g) {
        // This works on a copy, so the hints, stroke and clip set below do not leak to the caller.
        // It is released by dispose() at the end.
        Graphics2D g2d = (Graphics2D) g.create();
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

        int width = getWidth();
        int height = getHeight();
        // An arc equal to the height gives fully round pill ends.
        int arc = height;

        // === Background track ===
        // Outer shadow
        g2d.setColor(new Color(0, 0, 0, 30));
        g2d.fill(new RoundRectangle2D.Double(2, 4, width - 4, height - 4, arc, arc));

        // Track background with gradient
        GradientPaint trackBg = new GradientPaint(
            0, 0, new Color(30, 38, 52),
            0, height, new Color(20, 26, 36)
        );
        g2d.setPaint(trackBg);
        g2d.fill(new RoundRectangle2D.Double(0, 0, width, height, arc, arc));

        // Inner shadow on track
        g2d.setColor(new Color(0, 0, 0, 40));
        g2d.setStroke(new BasicStroke(2f));
        g2d.draw(new RoundRectangle2D.Double(1, 1, width - 2, height - 2, arc - 2, arc - 2));

        // === Progress fill ===
        if (displayedValue > 0) {
            // This assumes a minimum of 0 and a 2 px inset on each side, e.g. width 300 at 50%
            // gives 148 px.
            int progressWidth = (int) ((width - 4) * (displayedValue / getMaximum()));
            // Even a tiny value shows a full circle, 24 px wide at the default height of 28.
            progressWidth = Math.max(progressWidth, height - 4); // Minimum width = fill height (circle)

            // Main gradient fill
            GradientPaint gradient = new GradientPaint(
                0, 0, Theme.ACCENT_SECONDARY,
                progressWidth, 0, Theme.ACCENT_PRIMARY
            );
            g2d.setPaint(gradient);
            g2d.fill(new RoundRectangle2D.Double(2, 2, progressWidth, height - 4, arc - 4, arc - 4));

            // Top shine effect
            GradientPaint shine = new GradientPaint(
                0, 2, new Color(255, 255, 255, 80),
                0, height / 2, new Color(255, 255, 255, 0)
            );
            g2d.setPaint(shine);
            g2d.fill(new RoundRectangle2D.Double(2, 2, progressWidth, (height - 4) / 2, arc - 4, arc - 4));

            // === Shimmer effect ===
            if (getValue() < 100) {
                // Phase 0..1 sweeps shimmerX from -30 to progressWidth+30, e.g. phase 0.5 with
                // width 200 gives 100.
                int shimmerX = (int) (shimmerPhase * (progressWidth + 60)) - 30;
                if (shimmerX > 0 && shimmerX < progressWidth) {
                    // The cyclic gradient with a 30 px period fades in and then out across the 60
                    // px band.
                    GradientPaint shimmer = new GradientPaint(
                        shimmerX - 30, 0, new Color(255, 255, 255, 0),
                        shimmerX, 0, new Color(255, 255, 255, 60),
                        true
                    );
                    g2d.setPaint(shimmer);
                    // The clip keeps the band inside the rounded fill so it does not spill past
                    // the ends; Swing's own clip is put back afterwards.
                    Shape swingClip = g2d.getClip();
                    g2d.clip(new RoundRectangle2D.Double(2, 2, progressWidth, height - 4, arc - 4, arc - 4));
                    g2d.fillRect(shimmerX - 30, 2, 60, height - 4);
                    g2d.setClip(swingClip);
                }
            }

            // === Particles ===
            if (getValue() > 0 && getValue() < 100) {
                for (int i = 0; i < particles.length; i++) {
                    float p = particles[i];
                    // Each particle drifts 20 px from just behind the edge and arcs up and back
                    // down via the sine. It fades from alpha 150 to 0.
                    int px = progressWidth - 5 + (int)(p * 20);
                    int py = 4 + (int)(Math.sin(p * Math.PI) * (height - 12));
                    float alpha = 1f - p;
                    g2d.setColor(new Color(255, 255, 255, (int)(alpha * 150)));
                    g2d.fillOval(px, py, 3, 3);
                }
            }

            // === Leading edge glow ===
            if (progressWidth > 10) {
                RadialGradientPaint glow = new RadialGradientPaint(
                    progressWidth, height / 2f, 20,
                    new float[]{0f, 1f},
                    new Color[]{
                        new Color(Theme.ACCENT_PRIMARY.getRed(), 
                                 Theme.ACCENT_PRIMARY.getGreen(), 
                                 Theme.ACCENT_PRIMARY.getBlue(), 100),
                        new Color(Theme.ACCENT_PRIMARY.getRed(), 
                                 Theme.ACCENT_PRIMARY.getGreen(), 
                                 Theme.ACCENT_PRIMARY.getBlue(), 0)
                    }
                );
                g2d.setPaint(glow);
                g2d.fillOval(progressWidth - 15, -5, 30, height + 10);
            }
        }

        // Border
        g2d.setColor(new Color(80, 90, 110, 100));
        g2d.setStroke(new BasicStroke(1f));
        g2d.draw(new RoundRectangle2D.Double(0, 0, width - 1, height - 1, arc, arc));

        // === Text ===
        g2d.setFont(new Font("Segoe UI", Font.BOLD, 11));
        // statusText must be non-null, since isEmpty() is called on it during every paint.
        String text = statusText.isEmpty()
            ? String.format("%.0f%%", displayedValue)
            : statusText + " • " + String.format("%.0f%%", displayedValue);

        FontMetrics fm = g2d.getFontMetrics();
        int textX = (width - fm.stringWidth(text)) / 2;
        // This baseline centres the text vertically between its ascent and descent.
        int textY = (height + fm.getAscent() - fm.getDescent()) / 2;

        // Text shadow
        g2d.setColor(new Color(0, 0, 0, 100));
        g2d.drawString(text, textX + 1, textY + 1);

        // Text
        g2d.setColor(Theme.TEXT_PRIMARY);
        g2d.drawString(text, textX, textY);

        g2d.dispose();
    }

    /**
     * Set status text displayed alongside percentage
     */
    public void setStatusText(String statusText) {
        this.statusText = statusText;
        repaint();
    }

    // The timers run only while the bar is in a window, so a removed bar is not kept alive
    @Override
    public void addNotify() {
        super.addNotify();
        animTimer.start();
        shimmerTimer.start();
    }

    @Override
    public void removeNotify() {
        animTimer.stop();
        shimmerTimer.stop();
        super.removeNotify();
    }

    @Override
    public void setValue(int n) {
        // Only the model changes here; displayedValue catches up over the following animTimer
        // ticks.
        super.setValue(n);
    }
}
