package org.dalvivia.erp.order.picking;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import org.dalvivia.erp.core.sales.pos.ui.BarcodeReader;
import org.dordanex.ui.FrameUtil;

/**
 * The picking client: its settings, its barcode reader and the picking of an order.
 * <p>
 * The settings are read from the properties file {@value #SETTINGS_FILE} in the working folder
 * (or the file named by the system property {@value #SETTINGS_PROPERTY}): <code>server</code>, the
 * address of the picking server (host:port, default 127.0.0.1:8443), and <code>userId</code>, the
 * user of this client (default 1).
 */
public class OrderPicking {

    public static final String SETTINGS_FILE = "Configuration/pickingclient.properties";
    public static final String SETTINGS_PROPERTY = "pickingclient.settings";

    private static OrderPicking instance;

    private final String serverAddress;
    private final int userId;
    private final BarcodeReader barcodeReader;

    /**
     * Built on first call only. It is synchronized so that concurrent first calls create one
     * instance and start one barcode reader. An absent or unreadable file falls back to the
     * defaults. A userId that isn't an integer throws NumberFormatException from here, and
     * instance stays null, so the next call reads the settings again.
     */
    public static synchronized OrderPicking getInstance() {
        if (instance == null) {
            final Properties settings = new Properties();
            final String file = System.getProperty(SETTINGS_PROPERTY, SETTINGS_FILE);
            // The stream is closed even when load fails.
            try (InputStream in = new FileInputStream(file)) {
                settings.load(in);
            } catch (IOException e) {
                System.err.println("OrderPicking : no settings read from " + file + ", using the defaults (" + e.getMessage() + ")");
            }
            // Both values are trimmed because a properties file keeps trailing spaces in values.
            instance = new OrderPicking(settings.getProperty("server", "127.0.0.1:8443").trim(), Integer.parseInt(settings.getProperty("userId", "1").trim()));
        }
        return instance;
    }

    private OrderPicking(String serverAddress, int userId) {
        this.serverAddress = serverAddress;
        this.userId = userId;
        // scanners type a key every few ms, people much slower
        this.barcodeReader = new BarcodeReader(50, 3);
        // Started once, as there is one instance per client.
        this.barcodeReader.start();
    }

    /**
     * @return host:port of the picking server.
     */
    public String getServerAddress() {
        return this.serverAddress;
    }

    public int getUserId() {
        return this.userId;
    }

    public BarcodeReader getBarcodeReader() {
        return this.barcodeReader;
    }

    /**
     * Takes an order from the server and shows its reference and lines. Closing that window, or
     * failing to take an order, goes back to the orders waiting.
     * 
     * @param ref the reference of the order, <code>null</code> for the next one.
     */
    public void startPicking(final String ref) {
        // The server call runs off the event dispatch thread so the screen stays usable while
        // waiting. With a null ref the thread is named "Picking null".
        final Thread t = new Thread("Picking " + ref) {
            @Override
            public void run() {
                Order order = null;
                String error = null;
                try {
                    order = Order.takeNext(ref);
                    // A null order means there is nothing to take. The message tells "no order
                    // waits at all" apart from "that reference is no longer waiting".
                    if (order == null) {
                        error = ref == null ? "Aucune commande à préparer" : "La commande " + ref + " n'est plus à préparer";
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    error = "Erreur de communication avec le serveur";
                }
                // Copied into finals for the Runnable. All Swing work is done back on the event
                // dispatch thread.
                final Order o = order;
                final String message = error;
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        if (o == null) {
                            // The message dialog is modal, so the waiting list only reopens once
                            // it is dismissed. In every case the user ends up with a window.
                            JOptionPane.showMessageDialog(null, message);
                            showWaitingFrame();
                        } else {
                            showOrderFrame(o);
                        }
                    }
                });
            }
        };
        t.start();
    }

    private void showOrderFrame(final Order order) {
        final JFrame frame = new JFrame("Préparation de la commande " + order.getRef());
        final JPanel panel = new JPanel(new BorderLayout(10, 10));
        panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        final JLabel title = new JLabel("Commande " + order.getRef());
        title.setFont(title.getFont().deriveFont(18f));
        panel.add(title, BorderLayout.NORTH);
        // The lines are copied into an array, so the list won't follow later changes of the order.
        final JScrollPane scroll = new JScrollPane(new JList<String>(order.getLines().toArray(new String[0])));
        scroll.setPreferredSize(new Dimension(450, 300));
        panel.add(scroll, BorderLayout.CENTER);
        final JButton bDone = new JButton("Terminer");
        bDone.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // dispose() doesn't fire windowClosing, so the waiting frame is opened here and
                // not twice.
                frame.dispose();
                showWaitingFrame();
            }
        });
        final JPanel buttons = new JPanel();
        buttons.add(bDone);
        panel.add(buttons, BorderLayout.SOUTH);
        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        // This covers closing by the title bar. DISPOSE_ON_CLOSE then disposes the frame.
        frame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                showWaitingFrame();
            }
        });
        frame.setContentPane(panel);
        FrameUtil.showPacked(frame);
    }

    /**
     * Each call builds a new frame and panel. The panel is started only after the frame is shown.
     */
    private void showWaitingFrame() {
        final JFrame frame = new JFrame("Commandes à préparer");
        final NewOrderWaitingPanel panel = new NewOrderWaitingPanel();
        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        frame.setContentPane(panel);
        FrameUtil.showPacked(frame);
        panel.start();
    }
}
