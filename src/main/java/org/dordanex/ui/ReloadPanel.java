package org.dordanex.ui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JComponent;
import javax.swing.Timer;

/**
 * Small indicator of a reload: a turning arc while loading, a red cross after an error, a green
 * disc once loaded.
 */
public class ReloadPanel extends JComponent {

    public static final int MODE_LOADING = 0;
    public static final int MODE_ERROR = 1;
    public static final int MODE_DONE = 2;

    private static final int SIZE = 24;

    private int mode = MODE_LOADING;
    private int angle = 0;
    private final Timer timer;

    public ReloadPanel() {
        this.setPreferredSize(new Dimension(SIZE, SIZE));
        this.setMinimumSize(new Dimension(SIZE, SIZE));
        // 80 ms and 30 degrees per tick: one turn every 12 ticks, about a second.
        this.timer = new Timer(80, e -> {
            this.angle = (this.angle + 30) % 360;
            repaint();
        });
    }

    /**
     * @param mode {@link #MODE_LOADING}, {@link #MODE_ERROR} or {@link #MODE_DONE}.
     */
    public void setMode(int mode) {
        this.mode = mode;
        updateTimer();
        repaint();
    }

    // the arc only turns while loading and shown, so that a closed window lets the program end
    private void updateTimer() {
        if (this.mode == MODE_LOADING && isDisplayable()) {
            this.timer.start();
        } else {
            this.timer.stop();
        }
    }

    @Override
    public void addNotify() {
        super.addNotify();
        // After super.addNotify(), so that isDisplayable() is already true.
        updateTimer();
    }

    @Override
    public void removeNotify() {
        super.removeNotify();
        // After super.removeNotify(), so that isDisplayable() is already false and the timer
        // stops.
        updateTimer();
    }

    @Override
    protected void paintComponent(Graphics g) {
        // A copy, so the hints and stroke do not leak into the caller's graphics.
        final Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        // Leaves 2 pixels on each side for the 3 pixel stroke: at 24x24, s is 20 at 2,2.
        final int s = Math.min(getWidth(), getHeight()) - 4;
        final int x = (getWidth() - s) / 2;
        final int y = (getHeight() - s) / 2;
        g2.setStroke(new BasicStroke(3));
        if (this.mode == MODE_LOADING) {
            g2.setColor(Color.GRAY);
            // A negative start angle moves clockwise as angle grows.
            g2.drawArc(x, y, s, s, -this.angle, 270);
        } else if (this.mode == MODE_ERROR) {
            g2.setColor(new Color(200, 0, 0));
            g2.drawLine(x, y, x + s, y + s);
            g2.drawLine(x + s, y, x, y + s);
        } else {
            // Any mode other than loading or error is drawn as done.
            g2.setColor(new Color(0, 160, 0));
            g2.fillOval(x, y, s, s);
        }
        g2.dispose();
    }
}
