/*
 * Builds the launcher's main screen after login. It has a top bar with the player avatar, name and
 * buttons, a row of server cards, and a bottom bar with status text, speed, progress and the play
 * button. Selecting a card stores the chosen profile and enables play. Play then runs a chain of
 * steps: an optional offline warning, a background client download that reports progress, the mods
 * dialog, then background integrity setup and game launch, and finally a thread that waits for the
 * game to exit and restores the window. The volatile flags isDownloading and isLaunching link
 * these steps: while either is set, new selections and a second start are ignored. Callers fill in
 * the player with setPlayerData after construction, which also loads the avatar.
 */
package ru.lorlara.launcher.gui;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.RenderingHints;
import java.awt.geom.Ellipse2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import ru.lorlara.launcher.LorlaRaLauncher;
import ru.lorlara.launcher.client.ClientLauncher;
import ru.lorlara.launcher.client.ClientProfile;
import ru.lorlara.launcher.download.DownloadManager;
import ru.lorlara.launcher.gui.components.ModernButton;
import ru.lorlara.launcher.gui.components.ModernProgressBar;
import ru.lorlara.launcher.gui.components.ModsDialog;
import ru.lorlara.launcher.gui.components.RadialMenuButton;
import ru.lorlara.launcher.gui.components.ServerCard;
import ru.lorlara.launcher.gui.components.ServerOfflineDialog;
import ru.lorlara.launcher.gui.components.SnowfallPanel;
import ru.lorlara.launcher.gui.components.VoteDialog;
import ru.lorlara.launcher.security.ClientIntegrityChecker;
import ru.lorlara.launcher.utils.Config;
import ru.lorlara.launcher.utils.LogHelper;

/**
 * Everything is placed inside one SnowfallPanel. Selection and download or launch state are kept
 * in fields so the separate event handlers and worker callbacks can share them.
 */
public class MainPanel extends JPanel {
    /**
     * Used to switch panels by name ("settings", "login"), as the owner of the dialogs, and to
     * hide and show the window around a game run.
     */
    private MainFrame mainFrame;
    
    // Данные пользователя
    private String username;
    private String sessionId;
    /**
     * accessToken and uuid are handed to the profile's launcher in launchGame; the three-argument
     * setPlayerData leaves both null.
     */
    private String accessToken;
    private String uuid;
    private String skinUrl;
    
    // UI компоненты
    private JLabel playerNameLabel;
    /**
     * Kept as a field so the skin worker can repaint it once skinHead arrives.
     */
    private JLabel avatarLabel;
    private JPanel serversPanel;
    /**
     * Cards are kept in the order they are added. The list is walked to clear the selection, to
     * lock and unlock the cards, and to find the card whose profile is the selected one.
     */
    private List<ServerCard> serverCards;
    /**
     * Stays null until the first card is clicked. startGame refuses to run while it is null, and
     * resetUI re-enables play only when it is set.
     */
    private ClientProfile selectedProfile;
    
    private ModernButton playButton;
    private ModernProgressBar progressBar;
    private JLabel statusLabel;
    /**
     * Holds a single space rather than an empty string when idle, so the label keeps its line
     * height in the vertical BoxLayout.
     */
    private JLabel speedLabel;
    
    private SnowfallPanel snowfallPanel;
    
    // Загрузка
    private DownloadManager downloadManager;
    /**
     * Assigned on the launch worker's background thread and read later in that worker's done() and
     * in the thread that waits for the game.
     */
    private ClientLauncher currentLauncher;
    /**
     * Created per launch in the launch worker. It is monitored while the game runs, then queried
     * for the files it removed.
     */
    private ClientIntegrityChecker integrityChecker;
    
    /**
     * isDownloading spans from the play click to the download worker's done(); isLaunching spans
     * from launchGame to the launch worker's done(). They are volatile so any thread reading them
     * sees the latest write.
     */
    private volatile boolean isDownloading = false;
    private volatile boolean isLaunching = false;
    
    // Аватар
    private BufferedImage skinHead;

    /**
     * serverCards must exist before init(), because init builds the centre panel, which adds the
     * cards to this list.
     */
    public MainPanel(MainFrame mainFrame) {
        this.mainFrame = mainFrame;
        this.serverCards = new ArrayList<>();
        this.downloadManager = new DownloadManager();
        init();
    }

    /**
     * The three bars go into the snowfall panel's BorderLayout with 20-pixel gaps, and the
     * snowfall panel becomes this panel's only child, filling it.
     */
    private void init() {
        setOpaque(false);
        setLayout(new BorderLayout());

        // Основной контейнер со снегопадом
        snowfallPanel = new SnowfallPanel();
        snowfallPanel.setLayout(new BorderLayout(20, 20));
        snowfallPanel.setBorder(BorderFactory.createEmptyBorder(20, 30, 30, 30));

        // Верхняя панель
        JPanel topPanel = createTopPanel();
        snowfallPanel.add(topPanel, BorderLayout.NORTH);

        // Центр - серверы
        JPanel centerPanel = createCenterPanel();
        snowfallPanel.add(centerPanel, BorderLayout.CENTER);

        // Нижняя панель
        JPanel bottomPanel = createBottomPanel();
        snowfallPanel.add(bottomPanel, BorderLayout.SOUTH);

        add(snowfallPanel, BorderLayout.CENTER);
    }

    /**
     * The bar is non-opaque, so its translucent rounded backdrop is painted by hand in
     * paintComponent rather than by Swing.
     */
    private JPanel createTopPanel() {
        JPanel panel = new JPanel(new BorderLayout(20, 0)) {
            @Override
            protected void paintComponent(Graphics g) {
                super.paintComponent(g);
                // Drawing on a copy keeps the hints and colour from leaking into the Graphics that
                // Swing reuses for child components; dispose releases the copy.
                Graphics2D g2d = (Graphics2D) g.create();
                g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g2d.setColor(new Color(15, 23, 42, 180));
                g2d.fill(new RoundRectangle2D.Double(0, 0, getWidth(), getHeight(), 15, 15));
                g2d.dispose();
            }
        };
        panel.setOpaque(false);
        panel.setBorder(BorderFactory.createEmptyBorder(15, 20, 15, 20));

        // Левая часть - аватар и имя
        JPanel profilePanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 15, 0));
        profilePanel.setOpaque(false);

        // Draws the avatar itself instead of using a label icon: a glow, then either the round
        // skin head or a gradient circle with the name's first letter.
        avatarLabel = new JLabel() {
            @Override
            protected void paintComponent(Graphics g) {
                Graphics2D g2d = (Graphics2D) g.create();
                g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                
                // Свечение
                g2d.setColor(Theme.ACCENT_GLOW);
                // The 60-pixel glow is offset by -5, which is (60 - 50) / 2, so it is centred on
                // the 50-pixel avatar circle drawn over it.
                g2d.fillOval(-5, -5, 60, 60);
                
                if (skinHead != null) {
                    // Рисуем аватар игрока с круглой маской
                    g2d.setClip(new Ellipse2D.Double(0, 0, 50, 50));
                    g2d.drawImage(skinHead, 0, 0, 50, 50, null);
                    g2d.setClip(null);
                    
                    // Рамка
                    g2d.setColor(Theme.ACCENT_PRIMARY);
                    g2d.setStroke(new BasicStroke(2));
                    g2d.drawOval(0, 0, 50, 50);
                } else {
                    // Fallback - градиент с инициалом
                    GradientPaint gradient = new GradientPaint(
                        0, 0, Theme.ACCENT_PRIMARY,
                        50, 50, Theme.ACCENT_SECONDARY
                    );
                    g2d.setPaint(gradient);
                    g2d.fillOval(0, 0, 50, 50);
                    
                    // Буква
                    g2d.setColor(Color.WHITE);
                    g2d.setFont(new Font("Segoe UI", Font.BOLD, 20));
                    // Uses the first letter of the name in upper case, or "?" when setPlayerData
                    // has not yet supplied a name.
                    String initial = username != null ? username.substring(0, 1).toUpperCase() : "?";
                    FontMetrics fm = g2d.getFontMetrics();
                    int x = (50 - fm.stringWidth(initial)) / 2;
                    // Centres the letter: x = (50 - text width) / 2, and the baseline y = (50 +
                    // ascent - descent) / 2. For example, with ascent 20 and descent 6, y = (50 +
                    // 14) / 2 = 32.
                    int y = (50 + fm.getAscent() - fm.getDescent()) / 2;
                    g2d.drawString(initial, x, y);
                }
                
                g2d.dispose();
            }
        };
        avatarLabel.setPreferredSize(new Dimension(50, 50));
        profilePanel.add(avatarLabel);

        JPanel namePanel = new JPanel();
        namePanel.setOpaque(false);
        namePanel.setLayout(new BoxLayout(namePanel, BoxLayout.Y_AXIS));

        playerNameLabel = new JLabel("Игрок");
        playerNameLabel.setFont(Theme.FONT_SUBTITLE);
        playerNameLabel.setForeground(Theme.TEXT_PRIMARY);
        namePanel.add(playerNameLabel);

        // Показываем статус
        JLabel statusOnline = new JLabel("• В сети");
        statusOnline.setFont(Theme.FONT_SMALL);
        statusOnline.setForeground(Theme.ONLINE);
        namePanel.add(statusOnline);

        profilePanel.add(namePanel);
        panel.add(profilePanel, BorderLayout.WEST);

        // Центр - радиальное меню
        RadialMenuButton radialMenu = new RadialMenuButton();
        JPanel centerPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
        centerPanel.setOpaque(false);
        centerPanel.add(radialMenu);
        panel.add(centerPanel, BorderLayout.CENTER);

        // Правая часть - кнопки
        JPanel buttonsPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 10, 0));
        buttonsPanel.setOpaque(false);

        // The gear icon is a radius-6 ring with eight spokes every 45 degrees, running from radius
        // 6 to radius 10. At angle 0 a spoke goes from (cx+6, cy) to (cx+10, cy).
        ModernButton settingsBtn = new ModernButton("", ModernButton.ButtonType.GHOST) {
            @Override
            protected void paintComponent(Graphics g) {
                super.paintComponent(g);
                Graphics2D g2d = (Graphics2D) g.create();
                g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g2d.setColor(getForeground());
                int cx = getWidth() / 2;
                int cy = getHeight() / 2;
                g2d.setStroke(new BasicStroke(2));
                g2d.drawOval(cx - 6, cy - 6, 12, 12);
                for (int i = 0; i < 8; i++) {
                    double angle = i * Math.PI / 4;
                    int x1 = cx + (int)(6 * Math.cos(angle));
                    int y1 = cy + (int)(6 * Math.sin(angle));
                    int x2 = cx + (int)(10 * Math.cos(angle));
                    int y2 = cy + (int)(10 * Math.sin(angle));
                    g2d.drawLine(x1, y1, x2, y2);
                }
                g2d.dispose();
            }
        };
        settingsBtn.setPreferredSize(new Dimension(45, 45));
        settingsBtn.setForeground(Theme.TEXT_SECONDARY);
        settingsBtn.addActionListener(e -> mainFrame.showPanel("settings"));
        buttonsPanel.add(settingsBtn);

        // The logout icon is a left-pointing arrow from cx+5 to cx-8 with two 5-pixel arrowheads,
        // plus a vertical bar at cx+5 from cy-8 to cy+8.
        ModernButton logoutBtn = new ModernButton("", ModernButton.ButtonType.GHOST) {
            @Override
            protected void paintComponent(Graphics g) {
                super.paintComponent(g);
                Graphics2D g2d = (Graphics2D) g.create();
                g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g2d.setColor(getForeground());
                g2d.setStroke(new BasicStroke(2.5f));
                int cx = getWidth() / 2;
                int cy = getHeight() / 2;
                g2d.drawLine(cx + 5, cy, cx - 8, cy);
                g2d.drawLine(cx - 8, cy, cx - 3, cy - 5);
                g2d.drawLine(cx - 8, cy, cx - 3, cy + 5);
                g2d.drawLine(cx + 5, cy - 8, cx + 5, cy + 8);
                g2d.dispose();
            }
        };
        logoutBtn.setPreferredSize(new Dimension(45, 45));
        logoutBtn.setForeground(Theme.TEXT_SECONDARY);
        // A running download is asked to cancel before switching to the login panel, so it does
        // not keep running behind the login screen.
        logoutBtn.addActionListener(e -> {
            if (isDownloading) {
                downloadManager.cancel();
            }
            mainFrame.showPanel("login");
        });
        buttonsPanel.add(logoutBtn);

        panel.add(buttonsPanel, BorderLayout.EAST);

        return panel;
    }

    private JPanel createCenterPanel() {
        JPanel panel = new JPanel(new BorderLayout(0, 20));
        panel.setOpaque(false);

        // Заголовок
        JPanel headerPanel = new JPanel(new BorderLayout());
        headerPanel.setOpaque(false);

        JLabel titleLabel = new JLabel("Выберите сервер");
        titleLabel.setFont(Theme.FONT_TITLE);
        titleLabel.setForeground(Theme.TEXT_PRIMARY);
        headerPanel.add(titleLabel, BorderLayout.WEST);

        JLabel subtitleLabel = new JLabel("Зимний сезон 2026");
        subtitleLabel.setFont(Theme.FONT_REGULAR);
        subtitleLabel.setForeground(Theme.ACCENT_PRIMARY);
        headerPanel.add(subtitleLabel, BorderLayout.EAST);

        panel.add(headerPanel, BorderLayout.NORTH);

        // Панель серверов
        serversPanel = new JPanel(new GridLayout(1, 2, 20, 0));
        serversPanel.setOpaque(false);

        loadServers();

        panel.add(serversPanel, BorderLayout.CENTER);

        return panel;
    }

    /**
     * The bottom bar has the same hand-painted translucent rounded backdrop as the top bar.
     */
    private JPanel createBottomPanel() {
        JPanel panel = new JPanel() {
            @Override
            protected void paintComponent(Graphics g) {
                super.paintComponent(g);
                Graphics2D g2d = (Graphics2D) g.create();
                g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g2d.setColor(new Color(15, 23, 42, 180));
                g2d.fill(new RoundRectangle2D.Double(0, 0, getWidth(), getHeight(), 15, 15));
                g2d.dispose();
            }
        };
        panel.setOpaque(false);
        panel.setLayout(new BorderLayout(15, 10));
        panel.setBorder(BorderFactory.createEmptyBorder(15, 15, 15, 15));

        // Статус и прогресс
        JPanel statusPanel = new JPanel();
        statusPanel.setOpaque(false);
        statusPanel.setLayout(new BoxLayout(statusPanel, BoxLayout.Y_AXIS));

        statusLabel = new JLabel("Выберите сервер для игры");
        statusLabel.setFont(Theme.FONT_REGULAR);
        statusLabel.setForeground(Theme.TEXT_SECONDARY);
        statusLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
        statusPanel.add(statusLabel);
        statusPanel.add(Box.createVerticalStrut(3));

        speedLabel = new JLabel(" ");
        speedLabel.setFont(new Font("Segoe UI", Font.BOLD, 13));
        speedLabel.setForeground(Theme.ACCENT_PRIMARY);
        speedLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
        statusPanel.add(speedLabel);
        statusPanel.add(Box.createVerticalStrut(3));

        progressBar = new ModernProgressBar();
        progressBar.setAlignmentX(Component.LEFT_ALIGNMENT);
        progressBar.setMaximumSize(new Dimension(Integer.MAX_VALUE, 25));
        // Hidden until startGame begins a download; resetUI hides it again.
        progressBar.setVisible(false);
        statusPanel.add(progressBar);

        panel.add(statusPanel, BorderLayout.CENTER);

        // Кнопка Играть
        playButton = new ModernButton("ИГРАТЬ", ModernButton.ButtonType.PRIMARY) {
            @Override
            protected void paintComponent(Graphics g) {
                Graphics2D g2d = (Graphics2D) g.create();
                g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

                int width = getWidth();
                int height = getHeight();

                GradientPaint gradient = new GradientPaint(
                        0, 0, isEnabled() ? Theme.ACCENT_PRIMARY : Theme.TEXT_DISABLED,
                        width, height, isEnabled() ? Theme.ACCENT_SECONDARY : Theme.TEXT_DISABLED
                );
                g2d.setPaint(gradient);
                g2d.fill(new RoundRectangle2D.Double(0, 0, width, height, 12, 12));

                if (isEnabled()) {
                    // A 20% white layer over the top half of the button gives the highlight, and
                    // only while the button is enabled.
                    g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.2f));
                    g2d.setColor(Color.WHITE);
                    g2d.fill(new RoundRectangle2D.Double(0, 0, width, height / 2, 12, 12));
                    // Full opacity is restored so the label text is not drawn at 20% alpha.
                    g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1.0f));
                }

                g2d.setFont(getFont());
                g2d.setColor(Color.WHITE);
                FontMetrics fm = g2d.getFontMetrics();
                // Centres the text with the same width and ascent/descent arithmetic as the avatar
                // initial.
                int textX = (width - fm.stringWidth(getText())) / 2;
                int textY = (height + fm.getAscent() - fm.getDescent()) / 2;
                g2d.drawString(getText(), textX, textY);
                g2d.dispose();
            }
        };
        playButton.setPreferredSize(new Dimension(160, 55));
        playButton.setFont(new Font("Segoe UI", Font.BOLD, 16));
        playButton.addActionListener(e -> startGame());
        // Stays disabled until selectServer enables it.
        playButton.setEnabled(false);

        panel.add(playButton, BorderLayout.EAST);

        return panel;
    }

    /**
     * Creates the two server profiles shown on screen, with fixed connection data and online
     * counts, and turns each into a card. The cards appear left to right in call order.
     */
    private void loadServers() {
        ClientProfile hitech = new ClientProfile(
            "HiTech",
            "1.7.10",
            "Индустриальный сервер с техническими модами",
            45,
            "HiTech",
            "gameserver.example",
            25565
        );
        hitech.setOnline(42);

        ClientProfile magic = new ClientProfile(
            "TechnoMagic",
            "1.12.2",
            "Магические и технические моды в одной сборке",
            78,
            "TechnoMagic",
            "gameserver.example",
            25566
        );
        magic.setOnline(67);

        addServerCard(hitech);
        addServerCard(magic);
    }

    private void addServerCard(ClientProfile profile) {
        ServerCard card = new ServerCard(profile);
        // The listener captures this exact card, so selectServer receives the card that was
        // clicked.
        card.addSelectListener(e -> selectServer(card));
        serverCards.add(card);
        serversPanel.add(card);
    }

    /**
     * Ignored while a download or launch is running, so the profile cannot change mid-run.
     * Clearing every card before marking one keeps at most one card selected.
     */
    private void selectServer(ServerCard selectedCard) {
        if (isDownloading || isLaunching) return;

        for (ServerCard card : serverCards) {
            card.setSelected(false);
        }

        selectedCard.setSelected(true);
        selectedProfile = selectedCard.getProfile();

        statusLabel.setText("Выбран сервер: " + selectedProfile.getTitle());
        playButton.setEnabled(true);
        playButton.setText("ИГРАТЬ");

        // The selected title is stored under "last.server" in the shared config.
        LorlaRaLauncher.getInstance().getConfig().set("last.server", selectedProfile.getTitle());
        LogHelper.info("Selected server: " + selectedProfile.getTitle());
    }

    /**
     * Stores the session data, shows the name, and starts the asynchronous avatar load. The vote
     * check is deferred with invokeLater, so its dialog opens after the current event is handled.
     * Clicking vote in that dialog records the vote for this username through markVoted.
     */
    public void setPlayerData(String username, String sessionId, String accessToken, String uuid, String skinUrl) {
        this.username = username;
        this.sessionId = sessionId;
        this.accessToken = accessToken;
        this.uuid = uuid;
        this.skinUrl = skinUrl;
        
        // Обновляем UI - только ник
        playerNameLabel.setText(username);
        
        // Загружаем аватар игрока
        loadSkinHead();
        
        // Показываем диалог голосования
        SwingUtilities.invokeLater(() -> {
            if (VoteDialog.shouldShow(username)) {
                VoteDialog dialog = new VoteDialog(mainFrame, LorlaRaLauncher.getInstance().getConfig());
                
                // Обработчик нажатия на кнопку голосования
                dialog.setOnVoteClick(() -> {
                    VoteDialog.markVoted(username);
                });
                
                dialog.setVisible(true);
            }
        });
    }
    
    /**
     * Passes null for accessToken and uuid, and those values then reach createLauncher.
     */
    public void setPlayerData(String username, String sessionId, String skinUrl) {
        setPlayerData(username, sessionId, null, null, skinUrl);
    }
    
    /**
     * Загружает голову игрока из скина
     */
    private void loadSkinHead() {
        // With no username there is no URL to build, so the gradient-and-initial fallback stays.
        if (username == null) return;
        
        // The download and image work run on the worker thread, and done() hands the result back
        // on the event thread. Example URL: with a "skins.url" value ending in "/skins/" and the
        // user player1, the request goes to ".../skins/player1.png".
        new SwingWorker<BufferedImage, Void>() {
            @Override
            protected BufferedImage doInBackground() {
                try {
                    // URL скина игрока
                    String skinUrl = LorlaRaLauncher.getInstance().getConfig().get("skins.url", "https://gameserver.example/skins/") + username + ".png";
                    
                    LogHelper.info("Loading skin from: " + skinUrl);
                    
                    URL url = new URL(skinUrl);
                    BufferedImage fullSkin = ImageIO.read(url);
                    
                    // ImageIO.read returns null when no reader recognises the data, and the
                    // fallback avatar is kept.
                    if (fullSkin == null) {
                        return null;
                    }
                    
                    // Вырезаем голову (8x8 пикселей в координатах 8,8)
                    BufferedImage head = fullSkin.getSubimage(8, 8, 8, 8);
                    
                    // Увеличиваем в 8 раз (до 64x64)
                    BufferedImage scaledHead = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
                    // Nearest-neighbour scaling turns each source pixel of the 8x8 head into a
                    // sharp 8x8 block of the 64x64 image, instead of blurring it.
                    Graphics2D g = scaledHead.createGraphics();
                    g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
                    g.drawImage(head, 0, 0, 64, 64, null);
                    
                    // Добавляем слой головы (hat) если есть (координаты 40,8)
                    if (fullSkin.getWidth() >= 64 && fullSkin.getHeight() >= 16) {
                        BufferedImage overlay = fullSkin.getSubimage(40, 8, 8, 8);
                        g.drawImage(overlay, 0, 0, 64, 64, null);
                    }
                    
                    g.dispose();
                    
                    return scaledHead;
                    
                } catch (Exception e) {
                    // Any failure lands here and returns null: a bad URL, a network error, or an
                    // image too small for getSubimage (RasterFormatException). The fallback avatar
                    // is then kept.
                    LogHelper.warning("Failed to load skin: " + e.getMessage());
                    return null;
                }
            }
            
            @Override
            protected void done() {
                try {
                    skinHead = get();
                    avatarLabel.repaint();
                } catch (Exception e) {
                    // Будет использован fallback
                }
            }
        }.execute();
    }

    private void startGame() {
        if (selectedProfile == null) {
            statusLabel.setText("Сначала выберите сервер!");
            return;
        }

        // A second click while a download or launch is under way is ignored.
        if (isDownloading || isLaunching) return;

        // Проверяем статус сервера
        ServerCard selectedCard = null;
        for (ServerCard card : serverCards) {
            // The match is by identity, since selectedProfile was taken from a card's
            // getProfile().
            if (card.getProfile() == selectedProfile) {
                selectedCard = card;
                break;
            }
        }
        
        // An offline server needs the user's confirmation to continue. If no card matches, the
        // check is skipped.
        if (selectedCard != null && !selectedCard.isServerOnline()) {
            boolean proceed = ServerOfflineDialog.show(mainFrame, selectedProfile.getTitle());
            if (!proceed) {
                statusLabel.setText("Выберите другой сервер");
                return;
            }
        }

        // Начинаем загрузку
        isDownloading = true;
        progressBar.setVisible(true);
        progressBar.setValue(0);
        playButton.setEnabled(false);
        playButton.setText("ЗАГРУЗКА...");
        
        for (ServerCard card : serverCards) {
            card.setEnabled(false);
        }

        // The progress callback calls publish on the worker thread, and Swing batches the
        // published values into process() on the event thread.
        new SwingWorker<Boolean, DownloadManager.DownloadProgress>() {
            @Override
            protected Boolean doInBackground() {
                return downloadManager.downloadClient(selectedProfile, 
                    progress -> publish(progress));
            }

            @Override
            protected void process(List<DownloadManager.DownloadProgress> chunks) {
                if (!chunks.isEmpty()) {
                    // Only the newest progress in a batch is shown, because the earlier ones are
                    // already out of date.
                    DownloadManager.DownloadProgress progress = chunks.get(chunks.size() - 1);
                    
                    // Обновляем статус
                    String status = progress.status;
                    // Long statuses are shortened. If ": " is found, only the part after it is
                    // cut, to 32 characters plus "...". For example, a 10-character prefix with a
                    // 48-character name becomes 12 + 35 = 47 characters. Without a colon, the text
                    // becomes its first 47 characters plus "...", which is 50 in all.
                    if (status.length() > 50) {
                        // Обрезаем длинные имена файлов
                        int colonPos = status.lastIndexOf(": ");
                        if (colonPos > 0) {
                            String prefix = status.substring(0, colonPos + 2);
                            String fileName = status.substring(colonPos + 2);
                            if (fileName.length() > 35) {
                                fileName = fileName.substring(0, 32) + "...";
                            }
                            status = prefix + fileName;
                        } else if (status.length() > 50) {
                            status = status.substring(0, 47) + "...";
                        }
                    }
                    statusLabel.setText(status);
                    
                    // Обновляем скорость
                    String speedStr = progress.getFormattedSpeed();
                    // An empty speed string leaves the previously shown speed in place.
                    if (!speedStr.isEmpty()) {
                        speedLabel.setText(speedStr);
                    }
                    
                    // Обновляем прогресс-бар
                    progressBar.setValue(progress.percent);
                    // The file counter is shown only once the total file count is known.
                    if (progress.totalFiles > 0) {
                        progressBar.setStatusText(progress.currentFile + "/" + progress.totalFiles);
                    }
                }
            }

            @Override
            protected void done() {
                // Runs on the event thread. The flag is cleared before branching: a true result
                // goes on to the mods dialog, while false or an exception from the worker shows an
                // error and unlocks the UI.
                isDownloading = false;
                speedLabel.setText(" ");
                try {
                    boolean success = get();
                    if (success) {
                        showModsDialogAndLaunch();
                    } else {
                        statusLabel.setText("Ошибка загрузки клиента");
                        resetUI();
                    }
                } catch (Exception e) {
                    LogHelper.error("Download error", e);
                    statusLabel.setText("Ошибка: " + e.getMessage());
                    resetUI();
                }
            }
        }.execute();
    }

    /**
     * Creates mods/optional inside the client directory (mkdirs also creates mods) before opening
     * the dialog. Cancelling unlocks the UI; confirming applies the changes and then launches. The
     * controls stay locked while the dialog is open, because resetUI has not run yet.
     */
    private void showModsDialogAndLaunch() {
        File clientDir = selectedProfile.getClientDir();
        File modsDir = new File(clientDir, "mods");
        File optionalDir = new File(modsDir, "optional");
        
        if (!optionalDir.exists()) {
            optionalDir.mkdirs();
        }

        ModsDialog modsDialog = new ModsDialog(mainFrame, modsDir);
        boolean confirmed = modsDialog.showDialog();
        
        if (!confirmed) {
            statusLabel.setText("Запуск отменён");
            resetUI();
            return;
        }

        modsDialog.applyChanges(modsDir);
        launchGame();
    }

    private void launchGame() {
        // The launching flag keeps selectServer and startGame inert until the worker's done().
        isLaunching = true;
        statusLabel.setText("Запуск игры...");
        progressBar.setValue(100);
        progressBar.setStatusText("Запуск");
        playButton.setText("ЗАПУСК...");

        new SwingWorker<Boolean, String>() {
            @Override
            protected Boolean doInBackground() {
                // Инициализируем интегрити-чекер
                File clientDir = selectedProfile.getClientDir();
                // The integrity checker is built and initialised before the launcher is created.
                // Both run on the worker thread, so the event thread stays free.
                integrityChecker = new ClientIntegrityChecker(clientDir, selectedProfile);
                integrityChecker.initialize();
                
                publish("Запуск игры...");
                currentLauncher = selectedProfile.createLauncher(username, accessToken, uuid);
                // The launcher's own success flag becomes the worker's result, which done() reads
                // with get().
                return currentLauncher.launch();
            }

            @Override
            protected void process(List<String> chunks) {
                if (!chunks.isEmpty()) {
                    statusLabel.setText(chunks.get(chunks.size() - 1));
                }
            }

            @Override
            protected void done() {
                // The flag is cleared first, so the UI is no longer treated as launching even
                // while the game runs.
                isLaunching = false;
                try {
                    boolean success = get();
                    if (success) {
                        statusLabel.setText("Игра запущена! Проверка файлов...");
                        playButton.setText("ИГРАЕТ...");
                        
                        Config config = LorlaRaLauncher.getInstance().getConfig();
                        // "hide.launcher" defaults to true, so the window is hidden unless the
                        // config sets it to false.
                        if (config.getBoolean("hide.launcher", true)) {
                            mainFrame.setVisible(false);
                        }
                        
                        // Запускаем мониторинг файлов
                        Process gameProcess = currentLauncher.getGameProcess();
                        // Monitoring starts only when there is a game process and a checker. Each
                        // file the checker removes is logged through the callback.
                        if (gameProcess != null && integrityChecker != null) {
                            integrityChecker.startMonitoring(gameProcess, deletedFile -> {
                                LogHelper.warning("Deleted illegal mod: " + deletedFile);
                            });
                        }
                        
                        // Ожидаем завершения игры
                        new Thread(() -> {
                            try {
                                currentLauncher.waitFor();
                                
                                // Останавливаем мониторинг
                                if (integrityChecker != null) {
                                    // Monitoring is stopped before the removed-files list is read,
                                    // so the list is complete when it is shown.
                                    integrityChecker.stopMonitoring();
                                    
                                    // Проверяем удалённые файлы
                                    List<String> deleted = integrityChecker.getDeletedFiles();
                                    if (!deleted.isEmpty()) {
                                        // The warning dialog is built on the event thread, listing
                                        // each removed file on its own bullet line.
                                        SwingUtilities.invokeLater(() -> {
                                            StringBuilder msg = new StringBuilder("Во время игры были удалены подложенные моды:\n\n");
                                            for (String f : deleted) {
                                                msg.append("• ").append(f).append("\n");
                                            }
                                            JOptionPane.showMessageDialog(mainFrame, msg.toString(),
                                                "Удалены подложенные файлы", JOptionPane.WARNING_MESSAGE);
                                        });
                                    }
                                }
                                
                                // Shows the window again, unlocks the controls and refreshes every
                                // card's mod count, because the mods dialog or the checker may
                                // have changed the files.
                                SwingUtilities.invokeLater(() -> {
                                    mainFrame.setVisible(true);
                                    resetUI();
                                    statusLabel.setText("Игра завершена");
                                    
                                    // Обновляем счётчики модов на карточках
                                    for (ServerCard card : serverCards) {
                                        card.refreshModsCount();
                                    }
                                });
                            } catch (Exception e) {
                                LogHelper.error("Error waiting for game", e);
                            }
                        }).start();
                    } else {
                        statusLabel.setText("Ошибка запуска игры");
                        resetUI();
                    }
                } catch (Exception e) {
                    LogHelper.error("Launch error", e);
                    statusLabel.setText("Ошибка: " + e.getMessage());
                    resetUI();
                }
            }
        }.execute();
    }

    /**
     * Reverses the lock applied in startGame. It does not touch isDownloading or isLaunching,
     * which each worker's done() clears, or the status text, which each caller sets itself.
     */
    private void resetUI() {
        progressBar.setVisible(false);
        progressBar.setValue(0);
        // Play is re-enabled only when a server is still selected.
        playButton.setEnabled(selectedProfile != null);
        playButton.setText("ИГРАТЬ");
        
        for (ServerCard card : serverCards) {
            card.setEnabled(true);
        }
    }
}
