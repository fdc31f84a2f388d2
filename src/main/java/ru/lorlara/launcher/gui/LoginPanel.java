/*
 * Builds the animated login screen: a background panel painted with a gradient, aurora bands,
 * faint rotating outlines and particles that move away from the mouse, and a centered card holding
 * the logo, a server status indicator, login and password fields, a remember checkbox and a login
 * button. A single 16 ms Swing timer advances the shared fields time, glowPhase and
 * borderProgress, moves the particles and shapes, then repaints, and every custom painter reads
 * those fields. A login goes from performLogin, which validates input, locks the inputs and opens
 * a modal progress dialog, to a SwingWorker that authenticates in the background. Its done() then
 * shows a check mark or an error, and after a short delay disposes the dialog, unlocks the inputs,
 * and either saves credentials and switches the main frame to the "main" panel or shows the error
 * under the button.
 */
package ru.lorlara.launcher.gui;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagLayout;
import java.awt.LinearGradientPaint;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.RoundRectangle2D;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Random;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.Timer;

import ru.lorlara.launcher.LorlaRaLauncher;
import ru.lorlara.launcher.auth.AuthManager;
import ru.lorlara.launcher.auth.AuthResponse;
import ru.lorlara.launcher.gui.components.ModernButton;
import ru.lorlara.launcher.gui.components.ModernPasswordField;
import ru.lorlara.launcher.gui.components.ModernTextField;
import ru.lorlara.launcher.security.LauncherGuard;
import ru.lorlara.launcher.utils.Config;

/**
 * Timer callbacks, listeners and SwingWorker.done() all run on the event dispatch thread, and they
 * are the code that reads and writes the animation and dialog fields below.
 */
public class LoginPanel extends JPanel {
    private MainFrame mainFrame;
    private ModernTextField loginField;
    private ModernPasswordField passwordField;
    private ModernButton loginButton;
    private JCheckBox rememberCheckbox;
    private JLabel statusLabel;
    private JLabel serverStatusLabel;
    /**
     * Blocks a second login while one is running. It is set true before the dialog opens and set
     * false only inside the delayed one-shot timers of showAuthSuccess and showAuthError.
     */
    private boolean isLoading = false;
    /**
     * showAuthDialog creates the dialog, its label and icon panel, and the spinner timer anew for
     * every login attempt.
     */
    private JDialog authDialog;
    private JLabel authStatusLabel;
    private JPanel authIconPanel;
    private Timer authAnimTimer;
    private int authAnimFrame = 0;
    /**
     * authSuccess switches the dialog icon from the spinner to the check mark. authCheckProgress
     * then grows by 0.1 per 25 ms tick, so the check is fully drawn after 10 ticks, about 250 ms.
     */
    private boolean authSuccess = false;
    private float authCheckProgress = 0f;
    
    private Timer masterAnimTimer;
    /**
     * Each tick adds 0.016 to time and 0.020 to glowPhase, and both grow without bound because
     * they are only fed to sin and cos. borderProgress is the fraction of the way around the card
     * outline and stays in [0, 1). At 0.002 per tick a lap takes 500 ticks, about 8 s at the
     * nominal 16 ms.
     */
    private double time = 0;
    private double glowPhase = 0;
    private double borderProgress = 0;
    
    /**
     * In background-panel coordinates, the same space the particles live in. It stays at (400,
     * 300) until the first mouse move.
     */
    private Point mousePos = new Point(400, 300);
    /**
     * The card's bounds grown by 40 px on every side, recomputed after each resize of the
     * background and handed to each particle update.
     */
    private Rectangle containerBounds = new Rectangle(0, 0, 1, 1);
    
    /**
     * Filled once by initParticles and never resized afterwards.
     */
    private List<Particle> particles = new ArrayList<>();
    private List<FloatingShape> shapes = new ArrayList<>();
    private List<AuroraWave> auroraWaves = new ArrayList<>();
    
    /**
     * Flattened card outline used by the running highlight, keyed on the card's width and height.
     * It is rebuilt only when one of them changes.
     */
    private List<Point2D> cachedBorderPoints = null;
    private int cachedWidth = 0;
    private int cachedHeight = 0;
    
    private static final Color CYAN = new Color(56, 189, 248);
    private static final Color PURPLE = new Color(139, 92, 246);
    private static final Color PINK = new Color(236, 72, 153);
    private static final Color BLUE = new Color(59, 130, 246);
    
    /**
     * The order matters: the particle lists must exist before the timer's first tick, and the
     * fields must be built by init() before loadSavedCredentials fills them.
     */
    public LoginPanel(MainFrame mainFrame) {
        this.mainFrame = mainFrame;
        initParticles();
        init();
        startAnimations();
        loadSavedCredentials();
        checkServerStatus();
    }
    
    /**
     * One shared Random seeds all 50 particles and 5 shapes. Each shape also gets its index, which
     * sets its bobbing phase. The 4 waves need no randomness.
     */
    private void initParticles() {
        Random rand = new Random();
        for (int i = 0; i < 50; i++) particles.add(new Particle(rand));
        for (int i = 0; i < 5; i++) shapes.add(new FloatingShape(rand, i));
        for (int i = 0; i < 4; i++) auroraWaves.add(new AuroraWave(i));
    }
    
    /**
     * Each tick advances the counters, updates the particles and then the shapes, and repaints
     * this panel and its children. The logo, separators, status dot and card border animate only
     * because of this repaint.
     */
    private void startAnimations() {
        masterAnimTimer = new Timer(16, e -> {
            time += 0.016;
            glowPhase += 0.020;
            borderProgress += 0.002;
            // Subtracting instead of resetting keeps the overshoot, so 1.001 becomes 0.001 and the
            // highlight moves at an even pace.
            if (borderProgress >= 1.0) borderProgress -= 1.0;
            for (Particle p : particles) p.update(mousePos, containerBounds);
            for (FloatingShape s : shapes) s.update(time);
            repaint();
        });
        masterAnimTimer.start();
    }
    
    private void init() {
        // Non-opaque so that only the children's own painting shows.
        setOpaque(false);
        setLayout(new BorderLayout());
        
        // Layers are painted back to front: base gradient, aurora bands, floating outlines, then
        // particles. Particles therefore sit on top of everything in the background.
        JPanel backgroundPanel = new JPanel() {
            @Override
            protected void paintComponent(Graphics g) {
                super.paintComponent(g);
                Graphics2D g2d = (Graphics2D) g.create();
                g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                
                int w = getWidth(), h = getHeight();
                
                g2d.setPaint(new GradientPaint(0, 0, new Color(8, 12, 21), w, h, new Color(18, 24, 38)));
                g2d.fillRect(0, 0, w, h);
                
                // The 0.10 composite multiplies each wave's own gradient alpha (22 at the top), so
                // the bands stay very faint.
                g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.10f));
                for (AuroraWave wave : auroraWaves) wave.draw(g2d, w, h, time);
                
                // Restore full opacity. The shapes apply their own 0.045 composite on a copied
                // Graphics, and the particles draw at their own alpha.
                g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1.0f));
                for (FloatingShape shape : shapes) shape.draw(g2d);
                
                for (Particle p : particles) p.draw(g2d, w, h);
                
                g2d.dispose();
            }
        };
        // A GridBagLayout with one child and default constraints centers the card at its preferred
        // size.
        backgroundPanel.setLayout(new GridBagLayout());
        backgroundPanel.addMouseMotionListener(new MouseMotionAdapter() {
            @Override
            public void mouseMoved(MouseEvent e) { mousePos = e.getPoint(); }
            @Override
            public void mouseDragged(MouseEvent e) { mousePos = e.getPoint(); }
        });
        
        JPanel container = createLoginContainer();
        backgroundPanel.add(container);
        
        // The bounds are read in a later event so that the card's location and size reflect the
        // layout after the resize. Example: a card at (230, 90) sized 440x520 gives (190, 50, 520,
        // 600).
        backgroundPanel.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                SwingUtilities.invokeLater(() -> {
                    Point loc = container.getLocation();
                    Dimension size = container.getSize();
                    containerBounds = new Rectangle(loc.x - 40, loc.y - 40, size.width + 80, size.height + 80);
                });
            }
        });
        
        add(backgroundPanel, BorderLayout.CENTER);
    }
    
    /**
     * The card's painter draws, in order: outer glow, translucent body, top sheen, gradient
     * border, a light point running along the outline, and corner brackets. Its children are laid
     * out top to bottom with BoxLayout.
     */
    private JPanel createLoginContainer() {
        JPanel container = new JPanel() {
            @Override
            protected void paintComponent(Graphics g) {
                super.paintComponent(g);
                Graphics2D g2d = (Graphics2D) g.create();
                g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                
                int w = getWidth(), h = getHeight();
                // The outline is cheap to rebuild on every paint. Only its flattened point list is
                // cached.
                Shape shape = createShape(w, h);
                
                if (cachedBorderPoints == null || w != cachedWidth || h != cachedHeight) {
                    cachedBorderPoints = calcBorderPoints(shape);
                    cachedWidth = w;
                    cachedHeight = h;
                }
                
                // === ВНЕШНЕЕ СВЕЧЕНИЕ ===
                double intensity = 0.50 + Math.sin(glowPhase) * 0.25;
                // Draws 20 copies of the outline, from the largest to the smallest. Each copy is
                // moved and scaled so that it extends i px past every edge. For i = 20 and w = 440
                // the x scale is 480/440, so (0, 0) maps to (-20, -20) and (w, h) to (w + 20, h +
                // 20). Larger copies get a smaller alpha through (20 - i), and intensity swings
                // between 0.25 and 0.75 with glowPhase.
                for (int i = 20; i > 0; i--) {
                    float alpha = (float)(0.004 * intensity * (20 - i) / 20.0);
                    double cp = glowPhase * 0.4 + i * 0.04;
                    // The hue offset grows by 0.04 rad per ring, so neighboring rings differ
                    // slightly in color.
                    Color gc = blend(CYAN, PURPLE, (float)(Math.sin(cp) * 0.5 + 0.5));
                    g2d.setColor(new Color(gc.getRed(), gc.getGreen(), gc.getBlue(), clamp((int)(alpha * 255))));
                    
                    AffineTransform at = AffineTransform.getTranslateInstance(-i, -i);
                    at.scale((w + i * 2.0) / w, (h + i * 2.0) / h);
                    g2d.fill(at.createTransformedShape(shape));
                }
                
                // === ПРОЗРАЧНЫЙ КОНТЕЙНЕР ===
                g2d.setPaint(new GradientPaint(0, 0, new Color(18, 26, 42, 235), 0, h, new Color(10, 16, 28, 250)));
                // Fills the body with the vertical gradient set just above. Its alpha runs from
                // 235 at the top to 250 at the bottom, so the background barely shows through.
                g2d.fill(shape);
                
                // === ВЕРХНИЕ ОТБЛЕСКИ ===
                g2d.setClip(new Area(shape));
                // The sheen is clipped to the outline so it follows the top notch and the cut
                // corners. The clip is cleared right after, because the 2 px border below
                // straddles the outline and half of it would otherwise be cut off.
                g2d.setPaint(new GradientPaint(0, 0, new Color(255, 255, 255, 22), 0, h * 0.28f, new Color(255, 255, 255, 0)));
                g2d.fillRect(0, 0, w, (int)(h * 0.28f));
                g2d.setClip(null);
                
                // === БОРДЕР ===
                g2d.setStroke(new BasicStroke(2f));
                // bc1 and bc2 drift slowly with glowPhase. The gradient runs bc1 to bc2 and back
                // to bc1 along the diagonal, so the two far corners share a color.
                double co = glowPhase * 0.25;
                Color bc1 = blend(CYAN, PURPLE, (float)(Math.sin(co) * 0.5 + 0.5));
                Color bc2 = blend(PURPLE, PINK, (float)(Math.sin(co + 1.2) * 0.5 + 0.5));
                g2d.setPaint(new LinearGradientPaint(0, 0, w, h,
                        new float[]{0f, 0.5f, 1f}, new Color[]{bc1, bc2, bc1}));
                g2d.draw(shape);
                
                // === СВЕЧЕНИЕ КОНТУРА ===
                if (cachedBorderPoints != null && cachedBorderPoints.size() > 5) {
                    // Maps borderProgress onto the cached points and interpolates between
                    // neighbors. With 200 points and progress 0.3025, exactIdx is 60.5, so i1 =
                    // 60, i2 = 61, frac = 0.5 and the light sits halfway between them. At the last
                    // index i2 wraps to 0, which covers the closing edge. The light spends equal
                    // time per point, so it crosses long straight edges quickly and slows down
                    // through flattened curves.
                    double exactIdx = borderProgress * cachedBorderPoints.size();
                    int i1 = ((int)exactIdx) % cachedBorderPoints.size();
                    int i2 = (i1 + 1) % cachedBorderPoints.size();
                    double frac = exactIdx - (int)exactIdx;
                    
                    Point2D p1 = cachedBorderPoints.get(i1);
                    Point2D p2 = cachedBorderPoints.get(i2);
                    double px = p1.getX() + (p2.getX() - p1.getX()) * frac;
                    double py = p1.getY() + (p2.getY() - p1.getY()) * frac;
                    
                    // A halo of 10 circles with diameters from 30 down to 3 px. Alpha is 12·(10 -
                    // i)/10, so the outer circle gets 0 and the innermost about 10. A solid 6 px
                    // dot is drawn on top.
                    for (int i = 10; i > 0; i--) {
                        g2d.setColor(new Color(255, 255, 255, clamp((int)(12 * (10 - i) / 10.0))));
                        int sz = i * 3;
                        g2d.fillOval((int)(px - sz / 2), (int)(py - sz / 2), sz, sz);
                    }
                    g2d.setColor(new Color(255, 255, 255, 180));
                    g2d.fillOval((int)(px - 3), (int)(py - 3), 6, 6);
                }
                
                // Drawn last so the brackets sit above the border and the glow.
                drawCorners(g2d, w, h, intensity);
                
                g2d.dispose();
            }
            
            // Outline path: the top-left and top-right corners are cut diagonally by 22 px, the
            // top edge dips 14 to 18 px into a centered notch about 90 px wide, and the bottom
            // corners are rounded with quadratic curves 28 px deep. w / 2 uses integer division,
            // so an odd width puts the notch half a pixel left of center.
            private Shape createShape(int w, int h) {
                int cut = 22;
                Path2D p = new Path2D.Double();
                p.moveTo(cut, 0);
                p.lineTo(w / 2 - 45, 0);
                p.quadTo(w / 2 - 35, 0, w / 2 - 28, 10);
                p.lineTo(w / 2 - 18, 14);
                p.quadTo(w / 2, 18, w / 2 + 18, 14);
                p.lineTo(w / 2 + 28, 10);
                p.quadTo(w / 2 + 35, 0, w / 2 + 45, 0);
                p.lineTo(w - cut, 0);
                p.lineTo(w, cut);
                p.lineTo(w, h - 28);
                p.quadTo(w, h, w - 28, h);
                p.lineTo(28, h);
                p.quadTo(0, h, 0, h - 28);
                p.lineTo(0, cut);
                p.closePath();
                return p;
            }
            
            // Flattens the curves into straight segments that deviate at most 0.5 px, then keeps
            // each MOVETO and LINETO endpoint. SEG_CLOSE carries no coordinates, so the start
            // point is not repeated. The result is a list of vertices, not evenly spaced samples.
            private List<Point2D> calcBorderPoints(Shape shape) {
                List<Point2D> pts = new ArrayList<>();
                PathIterator pi = shape.getPathIterator(null, 0.5);
                double[] c = new double[6];
                while (!pi.isDone()) {
                    int t = pi.currentSegment(c);
                    if (t == PathIterator.SEG_MOVETO || t == PathIterator.SEG_LINETO) {
                        pts.add(new Point2D.Double(c[0], c[1]));
                    }
                    pi.next();
                }
                return pts;
            }
            
            // Alpha follows intensity, from 0.30·255 = 76 up to 0.40·255 = 102. The brackets are
            // cyan at top-left and bottom-right and purple at the other two corners, each with a 6
            // px dot where its two lines meet.
            private void drawCorners(Graphics2D g2d, int w, int h, double intensity) {
                g2d.setStroke(new BasicStroke(1.5f));
                int a = clamp((int)((0.25 + intensity * 0.2) * 255));
                
                g2d.setColor(new Color(CYAN.getRed(), CYAN.getGreen(), CYAN.getBlue(), a));
                g2d.drawLine(8, 28, 8, 50);
                g2d.drawLine(8, 28, 30, 28);
                g2d.fillOval(5, 25, 6, 6);
                
                g2d.setColor(new Color(PURPLE.getRed(), PURPLE.getGreen(), PURPLE.getBlue(), a));
                g2d.drawLine(w - 8, 28, w - 8, 50);
                g2d.drawLine(w - 8, 28, w - 30, 28);
                g2d.fillOval(w - 11, 25, 6, 6);
                
                g2d.drawLine(8, h - 28, 8, h - 50);
                g2d.drawLine(8, h - 28, 30, h - 28);
                g2d.fillOval(5, h - 31, 6, 6);
                
                g2d.setColor(new Color(CYAN.getRed(), CYAN.getGreen(), CYAN.getBlue(), a));
                g2d.drawLine(w - 8, h - 28, w - 8, h - 50);
                g2d.drawLine(w - 8, h - 28, w - 30, h - 28);
                g2d.fillOval(w - 11, h - 31, 6, 6);
            }
        };
        
        // Non-opaque, so super.paintComponent does not fill the bounding rectangle and the areas
        // outside the outline (cut corners, notch) stay transparent.
        container.setOpaque(false);
        container.setLayout(new BoxLayout(container, BoxLayout.Y_AXIS));
        // The insets keep children clear of the outline and the corner brackets.
        container.setBorder(BorderFactory.createEmptyBorder(30, 50, 28, 50));
        // GridBagLayout sizes the card from this preferred size.
        container.setPreferredSize(new Dimension(440, 520));
        
        container.add(Box.createVerticalStrut(18));
        
        // Paints the centered title with a soft glow, a slowly shifting gradient fill and a
        // highlight that sweeps across it.
        JPanel logoPanel = new JPanel() {
            @Override
            protected void paintComponent(Graphics g) {
                super.paintComponent(g);
                Graphics2D g2d = (Graphics2D) g.create();
                g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
                g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
                
                String text = "LORLARA";
                Font font = new Font("Segoe UI", Font.BOLD, 46);
                g2d.setFont(font);
                FontMetrics fm = g2d.getFontMetrics();
                int tw = fm.stringWidth(text);
                int x = (getWidth() - tw) / 2;
                // The baseline is set at mid-height plus a third of the ascent. With a height of
                // 75 this is 37 + ascent/3, which roughly centers the capitals vertically.
                int y = getHeight() / 2 + fm.getAscent() / 3;
                
                // Внешнее свечение
                double gi = 0.35 + Math.sin(glowPhase * 0.6) * 0.2;
                // Twelve copies shifted 0 to 4 px downward (i / 3) build a faint glow below the
                // text. cp does not depend on i, so all copies share one color per frame.
                for (int i = 12; i > 0; i--) {
                    float a = (float)(gi * 0.018 * (12 - i) / 12.0);
                    double cp = glowPhase * 0.2;
                    Color gc = blend(CYAN, PURPLE, (float)(Math.sin(cp) * 0.5 + 0.5));
                    g2d.setColor(new Color(gc.getRed(), gc.getGreen(), gc.getBlue(), clamp((int)(a * 255))));
                    g2d.drawString(text, x, y + i / 3);
                }
                
                // Основной градиент
                double go = time * 0.1;
                // The fill gradient spans exactly the text width, from x to x + tw, with the end
                // colors matching. Its colors drift at a tenth of the rate of time.
                Color c1 = blend(CYAN, PURPLE, (float)(Math.sin(go) * 0.5 + 0.5));
                Color c2 = blend(PURPLE, PINK, (float)(Math.sin(go + 0.8) * 0.5 + 0.5));
                g2d.setPaint(new LinearGradientPaint(x, 0, x + tw, 0,
                        new float[]{0f, 0.5f, 1f}, new Color[]{c1, c2, c1}));
                g2d.drawString(text, x, y);
                
                // Пробегающий по тексту блик
                double hp = (time * 0.25) % 1.4 - 0.2;
                // hp cycles over [-0.2, 1.2) every 1.4/0.25 = 5.6 units of time, about 350 ticks.
                // Only 0 to 1 is drawn, which leaves a pause between sweeps. The 24 px streak
                // starts 12 px left of the current point and is clipped to the text box. The 0.35
                // composite is never reset, since g2d is disposed right after.
                if (hp >= 0 && hp <= 1) {
                    int hx = x + (int)(hp * tw) - 12;
                    g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.35f));
                    g2d.setClip(x - 3, y - fm.getAscent(), tw + 6, fm.getHeight());
                    g2d.setPaint(new GradientPaint(hx, 0, new Color(255, 255, 255, 0),
                            hx + 12, 0, new Color(255, 255, 255, 255)));
                    g2d.fillRect(hx, y - fm.getAscent(), 24, fm.getHeight());
                    g2d.setClip(null);
                }
                
                g2d.dispose();
            }
            
            // A fixed height of 75 stops BoxLayout from stretching the logo vertically.
            @Override
            public Dimension getPreferredSize() { return new Dimension(380, 75); }
            @Override
            public Dimension getMaximumSize() { return new Dimension(480, 75); }
        };
        logoPanel.setOpaque(false);
        logoPanel.setAlignmentX(Component.CENTER_ALIGNMENT);
        container.add(logoPanel);
        
        container.add(Box.createVerticalStrut(12));
        
        // This label is never added to a container. Its text and foreground only hold the state
        // that serverPanel paints, and the 16 ms repaint picks up changes made by
        // checkServerStatus.
        serverStatusLabel = new JLabel("Проверка...");
        serverStatusLabel.setForeground(Theme.WARNING);
        
        JPanel serverPanel = new JPanel() {
            @Override
            protected void paintComponent(Graphics g) {
                super.paintComponent(g);
                Graphics2D g2d = (Graphics2D) g.create();
                g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
                
                g2d.setFont(Theme.FONT_SMALL);
                FontMetrics fm = g2d.getFontMetrics();
                String txt = serverStatusLabel.getText();
                Color sc = serverStatusLabel.getForeground();
                // tw counts 12 px for the dot plus the text width, so the dot and text are
                // centered together. The text itself starts at sx + 14.
                int tw = 12 + fm.stringWidth(txt);
                int sx = (getWidth() - tw) / 2;
                int sy = getHeight() / 2;
                
                // pulse runs from 0 to 1, giving a halo of 5 to 10 px around the dot with alpha
                // from 0 to 18.
                double pulse = Math.sin(time * 2.5) * 0.5 + 0.5;
                int ps = (int)(5 + pulse * 5);
                g2d.setColor(new Color(sc.getRed(), sc.getGreen(), sc.getBlue(), (int)(18 * pulse)));
                g2d.fillOval(sx + 3 - ps / 2, sy - ps / 2, ps, ps);
                
                g2d.setColor(sc);
                // A 7 px dot in the status color with a 3 px white highlight near its upper left.
                g2d.fillOval(sx, sy - 3, 7, 7);
                g2d.setColor(new Color(255, 255, 255, 90));
                g2d.fillOval(sx + 1, sy - 2, 3, 3);
                g2d.setColor(sc);
                g2d.drawString(txt, sx + 14, sy + fm.getAscent() / 2 - 1);
                
                g2d.dispose();
            }
            @Override
            public Dimension getPreferredSize() { return new Dimension(180, 26); }
        };
        serverPanel.setOpaque(false);
        serverPanel.setAlignmentX(Component.CENTER_ALIGNMENT);
        container.add(serverPanel);
        
        container.add(Box.createVerticalStrut(18));
        container.add(createSeparator());
        container.add(Box.createVerticalStrut(18));
        
        // Each field's maximum width is capped at 310 px, so BoxLayout keeps it at that width
        // inside the card's 340 px content area.
        container.add(createLabel("ЛОГИН"));
        container.add(Box.createVerticalStrut(6));
        loginField = new ModernTextField("Введите логин");
        loginField.setMaximumSize(new Dimension(310, 46));
        loginField.setAlignmentX(Component.CENTER_ALIGNMENT);
        container.add(loginField);
        
        container.add(Box.createVerticalStrut(14));
        container.add(createLabel("ПАРОЛЬ"));
        container.add(Box.createVerticalStrut(6));
        passwordField = new ModernPasswordField("Введите пароль");
        passwordField.setMaximumSize(new Dimension(310, 46));
        passwordField.setAlignmentX(Component.CENTER_ALIGNMENT);
        container.add(passwordField);
        
        container.add(Box.createVerticalStrut(12));
        // loadSavedCredentials sets this box, and saveCredentials reads it to decide between
        // storing and clearing the credentials.
        rememberCheckbox = new JCheckBox("Запомнить меня");
        rememberCheckbox.setFont(Theme.FONT_SMALL);
        rememberCheckbox.setForeground(new Color(150, 160, 180));
        rememberCheckbox.setOpaque(false);
        rememberCheckbox.setFocusPainted(false);
        rememberCheckbox.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        rememberCheckbox.setAlignmentX(Component.CENTER_ALIGNMENT);
        container.add(rememberCheckbox);
        
        container.add(Box.createVerticalStrut(18));
        
        // Both the button and the Enter key lead to performLogin. The isLoading check there stops
        // repeat clicks from starting a second request.
        loginButton = new ModernButton("ВОЙТИ В ИГРУ", ModernButton.ButtonType.PRIMARY);
        loginButton.setMaximumSize(new Dimension(310, 50));
        loginButton.setFont(new Font("Segoe UI", Font.BOLD, 14));
        loginButton.setAlignmentX(Component.CENTER_ALIGNMENT);
        loginButton.addActionListener(e -> performLogin());
        container.add(loginButton);
        
        container.add(Box.createVerticalStrut(12));
        
        // A single space keeps the label one line tall while no error is shown, so nothing shifts
        // when a message appears.
        statusLabel = new JLabel(" ");
        statusLabel.setFont(Theme.FONT_SMALL);
        statusLabel.setForeground(Theme.ERROR);
        statusLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
        container.add(statusLabel);
        
        container.add(Box.createVerticalStrut(14));
        container.add(createSeparator());
        container.add(Box.createVerticalStrut(12));
        
        // Links are centered with 22 px horizontal gaps and no vertical gap. createLink gives them
        // a hover color change.
        JPanel linksPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 22, 0));
        linksPanel.setOpaque(false);
        linksPanel.add(createLink("Регистрация"));
        linksPanel.add(createLink("Забыли пароль?"));
        linksPanel.setAlignmentX(Component.CENTER_ALIGNMENT);
        container.add(linksPanel);
        
        // One listener shared by both fields, so pressing Enter in either of them submits.
        KeyAdapter enterKey = new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_ENTER) performLogin();
            }
        };
        loginField.addKeyListener(enterKey);
        passwordField.addKeyListener(enterKey);
        
        return container;
    }
    
    /**
     * Small bold caption placed above a field.
     */
    private JLabel createLabel(String text) {
        JLabel l = new JLabel(text);
        l.setFont(new Font("Segoe UI", Font.BOLD, 10));
        l.setForeground(new Color(110, 130, 170));
        l.setAlignmentX(Component.CENTER_ALIGNMENT);
        return l;
    }
    
    /**
     * Two lines fade in from transparent at 25 px from the edges to the palette color at 35 px
     * from the center. A diamond 18x12 px sits in the 70 px gap. glow runs from 0.2 to 0.6, so the
     * fill alpha ranges from 51 to 153 and the outline alpha from 28 to 84.
     */
    private JPanel createSeparator() {
        JPanel sep = new JPanel() {
            @Override
            protected void paintComponent(Graphics g) {
                Graphics2D g2d = (Graphics2D) g.create();
                g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                int w = getWidth(), y = getHeight() / 2, cx = w / 2;
                
                g2d.setPaint(new GradientPaint(25, y, new Color(255, 255, 255, 0),
                        cx - 35, y, new Color(CYAN.getRed(), CYAN.getGreen(), CYAN.getBlue(), 45)));
                g2d.drawLine(25, y, cx - 35, y);
                g2d.setPaint(new GradientPaint(cx + 35, y, new Color(PURPLE.getRed(), PURPLE.getGreen(), PURPLE.getBlue(), 45),
                        w - 25, y, new Color(255, 255, 255, 0)));
                g2d.drawLine(cx + 35, y, w - 25, y);
                
                double glow = 0.4 + Math.sin(time * 1.5) * 0.2;
                Color gc = blend(CYAN, PURPLE, (float)(Math.sin(time * 0.4) * 0.5 + 0.5));
                g2d.setColor(new Color(gc.getRed(), gc.getGreen(), gc.getBlue(), clamp((int)(glow * 255))));
                int[] xp = {cx, cx + 9, cx, cx - 9};
                int[] yp = {y - 6, y, y + 6, y};
                g2d.fillPolygon(xp, yp, 4);
                g2d.setColor(new Color(255, 255, 255, clamp((int)(glow * 140))));
                g2d.setStroke(new BasicStroke(1));
                g2d.drawPolygon(xp, yp, 4);
                
                g2d.dispose();
            }
        };
        sep.setOpaque(false);
        // The same preferred and maximum size keeps BoxLayout from stretching the separator.
        sep.setPreferredSize(new Dimension(310, 16));
        sep.setMaximumSize(new Dimension(310, 16));
        sep.setAlignmentX(Component.CENTER_ALIGNMENT);
        return sep;
    }
    
    /**
     * The hover listener swaps the color to cyan on enter and back to the gray on exit.
     */
    private JLabel createLink(String text) {
        JLabel link = new JLabel(text);
        link.setFont(Theme.FONT_SMALL);
        link.setForeground(new Color(130, 145, 170));
        link.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        link.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseEntered(MouseEvent e) { link.setForeground(CYAN); }
            @Override
            public void mouseExited(MouseEvent e) { link.setForeground(new Color(130, 145, 170)); }
        });
        return link;
    }
    
    /**
     * r is clamped to [0, 1], then each channel is interpolated linearly and truncated. The result
     * is opaque, so callers rebuild the color with their own alpha. Example: CYAN and PURPLE at r
     * = 0.5 give (97, 140, 247).
     */
    private Color blend(Color c1, Color c2, float r) {
        r = Math.max(0, Math.min(1, r));
        float ir = 1 - r;
        return new Color(
                (int)(c1.getRed() * ir + c2.getRed() * r),
                (int)(c1.getGreen() * ir + c2.getGreen() * r),
                (int)(c1.getBlue() * ir + c2.getBlue() * r)
        );
    }
    
    /**
     * Keeps computed alphas in 0 to 255, since the Color constructor throws
     * IllegalArgumentException for values outside that range.
     */
    private int clamp(int v) { return Math.max(0, Math.min(255, v)); }
    
    /**
     * Inner class, so it reads the outer time field and the palette directly.
     */
    class Particle {
        double x, y, baseX, baseY, vx, vy;
        double size, alpha, phase;
        Color color;
        
        Particle(Random r) {
            // Base positions fall in a fixed 900x700 field whatever the panel's size. draw() skips
            // any particle more than 20 px outside the panel.
            baseX = r.nextDouble() * 900;
            baseY = r.nextDouble() * 700;
            x = baseX;
            y = baseY;
            vx = vy = 0;
            size = 2 + r.nextDouble() * 4;
            alpha = 0.2 + r.nextDouble() * 0.4;
            phase = r.nextDouble() * Math.PI * 2;
            color = r.nextBoolean() ? CYAN : PURPLE;
        }
        
        /**
         * The target drifts around the base point by up to 15 px in x and 12 px in y. Within 80 px
         * of the mouse, a push of up to 3 px/tick acts away from it: at 40 px the force is (80 -
         * 40)/80·3 = 1.5. Then a 0.02 spring pulls toward the target and 0.92 damping settles the
         * motion. The dist > 0 check avoids dividing by zero when the particle sits exactly on the
         * mouse.
         */
        void update(Point mouse, Rectangle forbidden) {
            double targetX = baseX + Math.sin(time * 0.3 + phase) * 15;
            double targetY = baseY + Math.cos(time * 0.25 + phase) * 12;
            
            double dx = x - mouse.x;
            double dy = y - mouse.y;
            double dist = Math.sqrt(dx * dx + dy * dy);
            double pushRadius = 80;
            
            if (dist < pushRadius && dist > 0) {
                double force = (pushRadius - dist) / pushRadius * 3;
                vx += (dx / dist) * force;
                vy += (dy / dist) * force;
            }
            
            vx += (targetX - x) * 0.02;
            vy += (targetY - y) * 0.02;
            vx *= 0.92;
            vy *= 0.92;
            
            x += vx;
            y += vy;
        }
        
        /**
         * alpha lies between 0.2 and 0.6, giving a halo 2.5 times the particle size at alpha 8 to
         * 24 under a core at alpha 51 to 153.
         */
        void draw(Graphics2D g, int w, int h) {
            if (x < -20 || x > w + 20 || y < -20 || y > h + 20) return;
            
            int glowSize = (int)(size * 2.5);
            g.setColor(new Color(color.getRed(), color.getGreen(), color.getBlue(), clamp((int)(alpha * 40))));
            g.fillOval((int)(x - glowSize / 2), (int)(y - glowSize / 2), glowSize, glowSize);
            
            g.setColor(new Color(color.getRed(), color.getGreen(), color.getBlue(), clamp((int)(alpha * 255))));
            g.fillOval((int)(x - size / 2), (int)(y - size / 2), (int)size, (int)size);
        }
    }
    
    /**
     * x lies in 60 to 740 and the base y in 100 to 600, sized 30 to 80 px, with rotation in
     * degrees and a speed of 0.08 to 0.28° per tick. type 0 is a hexagon, 1 a triangle, 2 a
     * diamond. The phase comes from the index, so the shapes bob out of step.
     */
    class FloatingShape {
        double x, y, baseY, size, rot, rotSpd, phase;
        int type;
        Color color;
        
        FloatingShape(Random r, int i) {
            x = 60 + r.nextDouble() * 680;
            baseY = 100 + r.nextDouble() * 500;
            y = baseY;
            size = 30 + r.nextDouble() * 50;
            rot = r.nextDouble() * 360;
            rotSpd = 0.08 + r.nextDouble() * 0.2;
            type = r.nextInt(3);
            phase = i * 0.9;
            
            Color[] cols = {CYAN, PURPLE, PINK, BLUE};
            color = cols[r.nextInt(cols.length)];
        }
        
        /**
         * y bobs 18 px above and below the base. rot grows without bound, which toRadians handles.
         */
        void update(double t) {
            y = baseY + Math.sin(t * 0.4 + phase) * 18;
            rot += rotSpd;
        }
        
        /**
         * Drawing on a copy keeps the translate, rotate and 0.045 composite from affecting the
         * particles drawn afterwards. The hexagon's vertices lie at radius s/2, starting straight
         * up at -π/2.
         */
        void draw(Graphics2D g) {
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.045f));
            g2.translate(x, y);
            g2.rotate(Math.toRadians(rot));
            g2.setColor(color);
            g2.setStroke(new BasicStroke(1.5f));
            
            int s = (int)size;
            if (type == 0) {
                int[] xp = new int[6], yp = new int[6];
                for (int i = 0; i < 6; i++) {
                    double a = Math.PI / 3 * i - Math.PI / 2;
                    xp[i] = (int)(Math.cos(a) * s / 2.0);
                    yp[i] = (int)(Math.sin(a) * s / 2.0);
                }
                g2.drawPolygon(xp, yp, 6);
            } else if (type == 1) {
                g2.drawPolygon(new int[]{0, -s / 2, s / 2}, new int[]{-s / 2, s / 2, s / 2}, 3);
            } else {
                g2.drawPolygon(new int[]{0, s / 2, 0, -s / 2}, new int[]{-s / 2, 0, s / 2, 0}, 4);
            }
            
            g2.dispose();
        }
    }
    
    /**
     * Each wave is shifted by i·1.4 rad and takes its color from the four-color array by index.
     */
    class AuroraWave {
        double offset;
        Color color;
        
        AuroraWave(int i) {
            offset = i * 1.4;
            Color[] c = {CYAN, PURPLE, BLUE, PINK};
            color = c[i % c.length];
        }
        
        /**
         * Builds a region from the bottom edge up to a wavy curve sampled every 10 px. The curve's
         * baseline is at 18% of the height, and two sine terms add up to ±180 px, so with h = 600
         * it spans -72 to 288 and can rise above the top. The last sample is the largest multiple
         * of 10 not over w, then the path drops to (w, h) and closes. Alpha fades from 22 at the
         * top to 0 at the bottom.
         */
        void draw(Graphics2D g, int w, int h, double t) {
            Path2D p = new Path2D.Double();
            p.moveTo(0, h);
            for (int x = 0; x <= w; x += 10) {
                double y = h * 0.18 +
                        Math.sin(t * 0.25 + x * 0.004 + offset) * 110 +
                        Math.sin(t * 0.15 + x * 0.002 + offset * 2) * 70;
                p.lineTo(x, y);
            }
            p.lineTo(w, h);
            p.closePath();
            
            g.setPaint(new GradientPaint(0, 0, new Color(color.getRed(), color.getGreen(), color.getBlue(), 22),
                    0, h, new Color(color.getRed(), color.getGreen(), color.getBlue(), 0)));
            g.fill(p);
        }
    }
    
    /**
     * A password is restored only when a login is also saved. Any decoding or decryption error is
     * swallowed and leaves the password field empty, while the login stays filled and the box
     * stays checked.
     */
    private void loadSavedCredentials() {
        Config cfg = LorlaRaLauncher.getInstance().getConfig();
        String savedLogin = cfg.get("saved.login", "");
        String savedPassword = cfg.get("saved.password", "");
        if (!savedLogin.isEmpty()) {
            loginField.setText(savedLogin);
            rememberCheckbox.setSelected(true);
            if (!savedPassword.isEmpty()) {
                // A password saved before encryption is plain Base64 and is read as before; the
                // next save encrypts it.
                try {
                    // substring(4) strips the four-character "aes:" marker before decrypting.
                    passwordField.setText(savedPassword.startsWith("aes:") ? LauncherGuard.decrypt(savedPassword.substring(4))
                            : new String(Base64.getDecoder().decode(savedPassword)));
                } catch (Exception e) {}
            }
        }
    }
    
    /**
     * Called only after a successful login. If encryption throws, the login is kept but the stored
     * password is emptied. Clearing the box wipes both keys, and the config is saved in every
     * case.
     */
    private void saveCredentials(String login, String password) {
        Config cfg = LorlaRaLauncher.getInstance().getConfig();
        if (rememberCheckbox.isSelected()) {
            cfg.set("saved.login", login);
            try { cfg.set("saved.password", "aes:" + LauncherGuard.encrypt(password)); } catch (Exception e) { cfg.set("saved.password", ""); }
        } else {
            cfg.set("saved.login", "");
            cfg.set("saved.password", "");
        }
        cfg.save();
    }
    
    /**
     * The check runs off the event thread, and done() updates the label on it. An exception thrown
     * in the background, or a null result failing to unbox, ends in the connection-error text.
     */
    private void checkServerStatus() {
        new SwingWorker<Boolean, Void>() {
            @Override
            protected Boolean doInBackground() { return AuthManager.checkServerStatus(); }
            @Override
            protected void done() {
                try {
                    boolean ok = get();
                    if (ok) {
                        serverStatusLabel.setText("Сервер доступен");
                        serverStatusLabel.setForeground(Theme.ONLINE);
                    } else {
                        serverStatusLabel.setText("Сервер недоступен");
                        serverStatusLabel.setForeground(Theme.OFFLINE);
                    }
                } catch (Exception e) {
                    serverStatusLabel.setText("Ошибка соединения");
                    serverStatusLabel.setForeground(Theme.ERROR);
                }
            }
        }.execute();
    }
    
    /**
     * The login is trimmed but the password is used exactly as typed. Empty input shows an inline
     * error without opening the dialog. setLoading comes before the dialog so the inputs are
     * locked first.
     */
    private void performLogin() {
        if (isLoading) return;
        String login = loginField.getText().trim();
        String password = new String(passwordField.getPassword());
        if (login.isEmpty()) { showError("Введите логин"); return; }
        if (password.isEmpty()) { showError("Введите пароль"); return; }
        
        setLoading(true);
        statusLabel.setText(" ");
        showAuthDialog();
        
        new SwingWorker<AuthResponse, Void>() {
            @Override
            protected AuthResponse doInBackground() {
                // The 500 ms pause before authenticate keeps the spinner on screen at least that
                // long, even when the reply is immediate.
                try { Thread.sleep(500); } catch (Exception e) {}
                return AuthManager.authenticate(login, password);
            }
            @Override
            protected void done() {
                // On success, the callback runs only after showAuthSuccess's 1.1 s delay, and it
                // saves credentials before passing the session data to the main panel and
                // switching to it. An exception from get(), or a null response, ends in the
                // generic connection-error message.
                try {
                    AuthResponse r = get();
                    if (r.isSuccess()) {
                        showAuthSuccess(() -> {
                            saveCredentials(login, password);
                            mainFrame.getMainPanel().setPlayerData(r.getUsername(), r.getSessionId(),
                                    r.getAccessToken(), r.getUuid(), r.getSkinUrl());
                            mainFrame.showPanel("main");
                        });
                    } else showAuthError(r.getErrorMessage());
                } catch (Exception e) { showAuthError("Ошибка соединения"); }
            }
        }.execute();
    }
    
    /**
     * The dialog is modal, so setVisible(true) blocks. Posting it with invokeLater lets
     * performLogin return and start the worker, and the modal loop keeps dispatching timer ticks
     * and done(). The dialog is undecorated with a fully transparent background so only the
     * rounded panel shows. Flags are reset here because the fields outlive each dialog.
     */
    private void showAuthDialog() {
        authDialog = new JDialog(mainFrame, true);
        authDialog.setUndecorated(true);
        authDialog.setSize(280, 155);
        authDialog.setLocationRelativeTo(mainFrame);
        authDialog.setBackground(new Color(0, 0, 0, 0));
        
        authSuccess = false;
        authCheckProgress = 0;
        authAnimFrame = 0;
        
        JPanel panel = new JPanel() {
            @Override
            protected void paintComponent(Graphics g) {
                Graphics2D g2d = (Graphics2D) g.create();
                g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                
                // Eight nested rounded rectangles, each inset by i px with alpha 12 - i (4 for the
                // outermost, 11 for the innermost), drawn before the body fill and the gradient
                // border.
                for (int i = 8; i > 0; i--) {
                    g2d.setColor(new Color(0, 0, 0, 12 - i));
                    g2d.fill(new RoundRectangle2D.Double(i, i, getWidth() - i * 2, getHeight() - i * 2, 20, 20));
                }
                
                g2d.setColor(new Color(18, 25, 38, 252));
                g2d.fill(new RoundRectangle2D.Double(0, 0, getWidth(), getHeight(), 18, 18));
                
                g2d.setPaint(new GradientPaint(0, 0, CYAN, getWidth(), getHeight(), PURPLE));
                g2d.setStroke(new BasicStroke(2));
                g2d.draw(new RoundRectangle2D.Double(1, 1, getWidth() - 2, getHeight() - 2, 18, 18));
                
                g2d.dispose();
            }
        };
        panel.setOpaque(false);
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.setBorder(BorderFactory.createEmptyBorder(26, 26, 26, 26));
        
        // After success the check is drawn in two legs: the first 40% of progress draws the short
        // stroke, the rest the long one. At p = 0.7 the second leg is half drawn. Before success,
        // 8 spokes 45° apart, from radius 8 to 16, rotate 8° per frame and fade from 255 to 32
        // alpha while shifting from cyan toward purple.
        authIconPanel = new JPanel() {
            @Override
            protected void paintComponent(Graphics g) {
                Graphics2D g2d = (Graphics2D) g.create();
                g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                int cx = getWidth() / 2, cy = getHeight() / 2;
                
                if (authSuccess) {
                    g2d.setColor(Theme.ONLINE);
                    g2d.fillOval(cx - 20, cy - 20, 40, 40);
                    g2d.setColor(Color.WHITE);
                    g2d.setStroke(new BasicStroke(3, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                    float p = Math.min(1.0f, authCheckProgress);
                    int x1 = cx - 10, y1 = cy + 2, x2 = cx - 3, y2 = cy + 9, x3 = cx + 11, y3 = cy - 7;
                    if (p < 0.4f) {
                        float t = p / 0.4f;
                        g2d.drawLine(x1, y1, (int)(x1 + (x2 - x1) * t), (int)(y1 + (y2 - y1) * t));
                    } else {
                        g2d.drawLine(x1, y1, x2, y2);
                        float t = (p - 0.4f) / 0.6f;
                        g2d.drawLine(x2, y2, (int)(x2 + (x3 - x2) * t), (int)(y2 + (y3 - y2) * t));
                    }
                } else {
                    g2d.setStroke(new BasicStroke(2.5f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                    for (int i = 0; i < 8; i++) {
                        double a = Math.PI / 4 * i + Math.toRadians(authAnimFrame * 8);
                        float al = (8 - i) / 8.0f;
                        Color c = blend(CYAN, PURPLE, i / 8.0f);
                        g2d.setColor(new Color(c.getRed(), c.getGreen(), c.getBlue(), (int)(al * 255)));
                        g2d.drawLine(cx + (int)(Math.cos(a) * 8), cy + (int)(Math.sin(a) * 8),
                                cx + (int)(Math.cos(a) * 16), cy + (int)(Math.sin(a) * 16));
                    }
                }
                g2d.dispose();
            }
        };
        authIconPanel.setOpaque(false);
        authIconPanel.setPreferredSize(new Dimension(50, 50));
        authIconPanel.setAlignmentX(Component.CENTER_ALIGNMENT);
        panel.add(authIconPanel);
        
        panel.add(Box.createVerticalStrut(12));
        
        authStatusLabel = new JLabel("Авторизация...");
        authStatusLabel.setFont(new Font("Segoe UI", Font.PLAIN, 14));
        authStatusLabel.setForeground(Color.WHITE);
        authStatusLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
        panel.add(authStatusLabel);
        
        authDialog.setContentPane(panel);
        
        // The timer keeps running after success to animate the check. The progress value can
        // overshoot 1, which the painter caps with Math.min.
        authAnimTimer = new Timer(25, e -> {
            authAnimFrame++;
            if (authSuccess) authCheckProgress += 0.1f;
            authIconPanel.repaint();
        });
        authAnimTimer.start();
        
        SwingUtilities.invokeLater(() -> authDialog.setVisible(true));
    }
    
    /**
     * After 1100 ms a one-shot timer stops the icon animation, disposes the dialog (ending its
     * modal loop), unlocks the inputs and runs onComplete.
     */
    private void showAuthSuccess(Runnable onComplete) {
        authSuccess = true;
        authCheckProgress = 0;
        authStatusLabel.setText("Добро пожаловать!");
        authStatusLabel.setForeground(Theme.ONLINE);
        Timer t = new Timer(1100, e -> {
            authAnimTimer.stop();
            authDialog.dispose();
            setLoading(false);
            onComplete.run();
        });
        t.setRepeats(false);
        t.start();
    }
    
    /**
     * The icon animation stops at once, leaving the spinner frozen while the message shows in the
     * dialog. After 1400 ms the dialog closes, the inputs unlock and the same text appears under
     * the button.
     */
    private void showAuthError(String msg) {
        authAnimTimer.stop();
        authStatusLabel.setText(msg);
        authStatusLabel.setForeground(Theme.ERROR);
        Timer t = new Timer(1400, e -> {
            authDialog.dispose();
            setLoading(false);
            showError(msg);
        });
        t.setRepeats(false);
        t.start();
    }
    
    /**
     * Sets the flag and toggles the button and both fields together. The checkbox stays enabled.
     */
    private void setLoading(boolean loading) {
        isLoading = loading;
        loginButton.setEnabled(!loading);
        loginField.setEnabled(!loading);
        passwordField.setEnabled(!loading);
    }
    
    /**
     * The color is set again every time, because the label's text is also cleared to a single
     * space between attempts.
     */
    private void showError(String message) { statusLabel.setText(message); statusLabel.setForeground(Theme.ERROR); }
}
