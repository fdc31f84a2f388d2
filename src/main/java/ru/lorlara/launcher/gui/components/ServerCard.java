package ru.lorlara.launcher.gui.components;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.RoundRectangle2D;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import ru.lorlara.launcher.client.ClientProfile;
import ru.lorlara.launcher.gui.Theme;
import ru.lorlara.launcher.security.ClientIntegrityChecker;

/**
 * Карточка сервера: название, версия, описание, моды, онлайн и доступность сервера.
 */
public class ServerCard extends JPanel {
    private static final int CHECK_TIMEOUT = 3000;

    private final ClientProfile profile;
    private final List<ActionListener> selectListeners = new ArrayList<>();
    private volatile boolean serverOnline = false;
    private volatile boolean checking = true;
    private boolean selected = false;
    private boolean hover = false;
    private int modsCount;

    public ServerCard(ClientProfile profile) {
        this.profile = profile;
        setOpaque(false);
        setPreferredSize(new Dimension(400, 260));
        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        refreshModsCount();

        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (!isEnabled()) return;
                ActionEvent event = new ActionEvent(ServerCard.this, ActionEvent.ACTION_PERFORMED, "select");
                for (ActionListener listener : selectListeners) listener.actionPerformed(event);
            }
            @Override
            public void mouseEntered(MouseEvent e) { hover = true; repaint(); }
            @Override
            public void mouseExited(MouseEvent e) { hover = false; repaint(); }
        });

        Thread check = new Thread(() -> {
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress(profile.getServerIp(), profile.getServerPort()), CHECK_TIMEOUT);
                serverOnline = true;
            } catch (Exception e) {
                serverOnline = false;
            }
            checking = false;
            SwingUtilities.invokeLater(this::repaint);
        }, "ServerCheck-" + profile.getTitle());
        check.setDaemon(true);
        check.start();
    }

    @Override
    protected void paintComponent(Graphics g) {
        Graphics2D g2d = (Graphics2D) g.create();
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        int w = getWidth(), h = getHeight();

        // Свечение выбранной карточки
        if (selected) {
            for (int i = 6; i > 0; i--) {
                g2d.setColor(new Color(56, 189, 248, 8 * (7 - i)));
                g2d.setStroke(new BasicStroke(i * 2));
                g2d.draw(new RoundRectangle2D.Double(4, 4, w - 9, h - 9, 18, 18));
            }
        }
        g2d.setColor(hover && isEnabled() ? new Color(22, 32, 54, 220) : new Color(15, 23, 42, 200));
        g2d.fill(new RoundRectangle2D.Double(4, 4, w - 9, h - 9, 18, 18));
        g2d.setStroke(new BasicStroke(selected ? 2.5f : 1.5f));
        g2d.setColor(selected ? Theme.ACCENT_PRIMARY : new Color(71, 85, 105, 150));
        g2d.draw(new RoundRectangle2D.Double(4, 4, w - 9, h - 9, 18, 18));

        int x = 28;
        g2d.setFont(Theme.FONT_TITLE);
        g2d.setColor(isEnabled() ? Theme.TEXT_PRIMARY : Theme.TEXT_SECONDARY);
        g2d.drawString(profile.getTitle(), x, 52);

        g2d.setFont(Theme.FONT_REGULAR);
        g2d.setColor(Theme.ACCENT_PRIMARY);
        g2d.drawString("Minecraft " + profile.getVersion(), x, 80);

        g2d.setColor(Theme.TEXT_SECONDARY);
        g2d.drawString(profile.getDescription(), x, 115);

        g2d.setColor(Theme.TEXT_PRIMARY);
        g2d.drawString("Модов: " + modsCount, x, 155);
        g2d.drawString("Онлайн: " + profile.getOnline(), x, 180);

        // Состояние сервера
        Color statusColor = checking ? Theme.WARNING : serverOnline ? Theme.ONLINE : Theme.OFFLINE;
        String statusText = checking ? "Проверка..." : serverOnline ? "Сервер доступен" : "Сервер недоступен";
        g2d.setColor(statusColor);
        g2d.fillOval(x, h - 45, 10, 10);
        g2d.setFont(Theme.FONT_SMALL);
        g2d.drawString(statusText, x + 18, h - 35);

        g2d.dispose();
    }

    public void addSelectListener(ActionListener listener) {
        selectListeners.add(listener);
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
        repaint();
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        repaint();
    }

    public ClientProfile getProfile() {
        return profile;
    }

    public boolean isServerOnline() {
        return serverOnline;
    }

    /**
     * Число модов из папки клиента, если она уже скачана, иначе из профиля.
     */
    public void refreshModsCount() {
        modsCount = profile.getClientDir().exists()
                ? new ClientIntegrityChecker(profile.getClientDir(), profile).countMods()
                : profile.getModsCount();
        repaint();
    }
}
