/*
 * Swing panel shown while a picker waits for work: a daemon thread asks the server every ten
 * seconds for the remaining order count and for the current user's orders, and hands each result
 * to the event thread through invokeLater. Picking starts from the button or from a scanned code
 * beginning with "PREP". In auto mode no order is named; in manual mode the reference comes from
 * the list selection. Before handing over to OrderPicking, setToClose(true) unregisters the
 * barcode listener, interrupts the poller and disposes the window, so start must have run first.
 */
package org.dalvivia.erp.order.picking;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.dalvivia.erp.core.sales.pos.ui.BarcodeListener;
import org.dordanex.ui.DefaultGridBagConstraints;
import org.dordanex.ui.FrameUtil;
import org.dordanex.ui.ReloadPanel;
import org.dordanex.utils.JImage;

public class NewOrderWaitingPanel extends JPanel implements BarcodeListener {

    /**
     * Button caption whenever no specific order reference is shown.
     */
    private static final String PREPARER_UNE_COMMANDE = "Préparer une commande";
    private ReloadPanel reloadPanel;
    private JLabel title = new JLabel("Récupération des commandes depuis le serveur");
    private JButton bOrder = new JButton(PREPARER_UNE_COMMANDE);

    /**
     * Guarded by the panel's monitor through isToClosed and setToClose; the polling thread reads
     * it once per round.
     */
    private boolean isToClose = false;
    private Thread thread;
    /**
     * Static, so the chosen mode carries over to every panel created later in the same JVM.
     */
    private static boolean modeAuto = true;

    private OrderToPrepareList orderToPrepareList;

    NewOrderWaitingPanel() {
        setOpaque(true);
        setBackground(Color.WHITE);
        setLayout(new GridBagLayout());

        DefaultGridBagConstraints constraints = new DefaultGridBagConstraints();
        constraints.gridwidth = 3;
        constraints.fill = GridBagConstraints.NONE;
        constraints.anchor = GridBagConstraints.CENTER;

        JImage logoComponent;
        // A logo.png in the working directory takes precedence over the resource packaged beside
        // this class.
        File customerIconFile = new File("logo.png");
        if (customerIconFile.exists()) {
            logoComponent = new JImage("logo.png");
        } else {
            logoComponent = new JImage(this.getClass().getResource("logo.png"));
        }
        logoComponent.setOpaque(false);
        constraints.insets = new Insets(20, 20, 20, 20);
        add(logoComponent, constraints);
        constraints.gridy++;

        constraints.insets = new Insets(10, 20, 10, 20);

        reloadPanel = new ReloadPanel();
        add(reloadPanel, constraints);
        constraints.gridy++;

        title.setForeground(Color.BLACK);
        title.setFont(title.getFont().deriveFont(18f));
        add(title, constraints);

        orderToPrepareList = new OrderToPrepareList();
        constraints.gridx = 0;
        constraints.gridy++;
        constraints.weightx = 1;
        constraints.weighty = 1;
        constraints.fill = GridBagConstraints.BOTH;
        final JScrollPane scroll = new JScrollPane(orderToPrepareList);
        scroll.setPreferredSize(new Dimension(450, 300));
        // The list is selectable only in manual mode.
        orderToPrepareList.setEnabled(!modeAuto);
        // Each "selection" change rewrites the button caption with the chosen reference.
        orderToPrepareList.addPropertyChangeListener("selection", new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                updateButton();
            }
        });

        add(scroll, constraints);
        constraints.fill = GridBagConstraints.NONE;

        constraints.gridy++;
        constraints.gridx = 0;
        constraints.anchor = GridBagConstraints.SOUTHEAST;
        constraints.gridwidth = 1;
        constraints.weightx = 1;
        constraints.weighty = 0;
        constraints.insets = new Insets(10, 10, 10, 10);

        // Mode auto

        final JCheckBox manualMode = new JCheckBox("Mode manuel");
        // The checkbox means manual mode, so its inverse is passed as the auto flag.
        manualMode.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                setModeAuto(!manualMode.isSelected());
            }
        });

        manualMode.setOpaque(false);
        manualMode.setSelected(!modeAuto);
        add(manualMode, constraints);

        constraints.weightx = 0;
        constraints.gridx++;
        bOrder.setOpaque(false);
        add(bOrder, constraints);
        JButton bQuit = new JButton("Quitter");
        bQuit.setOpaque(false);
        bQuit.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                // Ends the whole JVM, not only this window.
                System.exit(0);
            }
        });
        constraints.gridx++;
        add(bQuit, constraints);

        bOrder.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                startPicking();
            }
        });

    }

    /**
     * Stores the static flag, toggles the list and relays out the panel. Switching back to auto
     * resets the caption here because updateButton leaves the text alone in auto mode.
     */
    protected void setModeAuto(boolean auto) {
        modeAuto = auto;
        invalidate();
        orderToPrepareList.setEnabled(!modeAuto);
        revalidate();
        repaint();
        if (auto) {
            bOrder.setText(PREPARER_UNE_COMMANDE);
        }

        updateButton();

    }

    /**
     * Registers this panel for scans, then starts the polling loop. The thread is a daemon so it
     * never keeps the JVM alive on its own.
     */
    public void start() {
        OrderPicking.getInstance().getBarcodeReader().addBarcodeListener(this);

        thread = new Thread("Loading...") {
            @Override
            public void run() {

                System.out.println("Polling new order");
                // not optimal, should use wait/notify, but its fine since its a daemon
                // thread
                boolean stop = false;
                int count = 0;
                while (!stop) {
                    // Each round first disables the button so a stale count cannot start picking
                    // while the refresh runs; the reload panel is put in mode 0 during the fetch,
                    // 2 after success and 1 after failure.
                    SwingUtilities.invokeLater(new Runnable() {

                        @Override
                        public void run() {
                            bOrder.setEnabled(false);
                            reloadPanel.setMode(0);
                        }
                    });
                    try {
                        count = Order.getRemainingOrderCount();
                        String txt;
                        // For example, a count of 3 gives "3 commandes à préparer !".
                        if (count == 0) {
                            txt = "Aucune commande à préparer";
                        } else if (count == 1) {
                            txt = "Une commande à préparer !";
                        } else {
                            txt = count + " commandes à préparer !";
                        }
                        // The order list is fetched separately from the count, so the title and
                        // the list can come from two different server reads.
                        final List<Order> orders = Order.getOrdersToPrepare(OrderPicking.getInstance().getUserId());
                        SwingUtilities.invokeLater(new Runnable() {

                            @Override
                            public void run() {
                                orderToPrepareList.setOrders(orders);
                            }
                        });

                        // count is reassigned every round, so a final copy is needed for the
                        // anonymous Runnable to capture it.
                        final int nb = count;
                        SwingUtilities.invokeLater(new Runnable() {

                            @Override
                            public void run() {
                                // With zero orders the button stays disabled from the start of the
                                // round.
                                if (nb > 0) {
                                    bOrder.setEnabled(true);
                                }
                                title.setText(txt);
                                reloadPanel.setMode(2);
                            }
                        });
                    } catch (Exception e1) {
                        SwingUtilities.invokeLater(new Runnable() {

                            @Override
                            public void run() {
                                title.setText("Erreur de communication avec le serveur");
                                reloadPanel.setMode(1);
                            }
                        });
                        e1.printStackTrace();
                    }

                    // The flag is checked after each round. setToClose interrupts the thread,
                    // which cuts the ten-second sleep short (the exception is ignored), so the
                    // loop ends promptly instead of after a full wait.
                    if (isToClosed()) {
                        stop = true;
                    } else {
                        try {
                            Thread.sleep(10 * 1000);
                        } catch (InterruptedException e) {
                        }
                    }
                }
                System.out.println("Polling new order END");
            }
        };
        thread.setDaemon(true);
        thread.start();
    }

    protected synchronized boolean isToClosed() {
        return isToClose;
    }

    /**
     * Setting true unregisters the scanner, stops the poller and disposes the enclosing window;
     * setting false only clears the flag. Calling it with true requires start to have created the
     * thread and the panel to sit in a window.
     */
    public synchronized void setToClose(boolean isToClose) {
        this.isToClose = isToClose;
        if (isToClose) {
            OrderPicking.getInstance().getBarcodeReader().removeBarcodeListener(this);
            thread.interrupt();
            SwingUtilities.getWindowAncestor(this).dispose();
        }
    }

    public static void main(String[] args) {
        System.setProperty("file.encoding", "UTF-8");
        SwingUtilities.invokeLater(new Runnable() {

            @Override
            public void run() {
                try {
                    UIManager.setLookAndFeel(
                            UIManager.getSystemLookAndFeelClassName());
                } catch (Exception e) {
                    e.printStackTrace();
                }

                JFrame frame = new JFrame("Commandes à préparer");
                NewOrderWaitingPanel panel = new NewOrderWaitingPanel();
                // Closing the window disposes it; the polling thread, being a daemon, does not
                // hold the JVM open.
                frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
                frame.setContentPane(panel);
                frame.setLocationRelativeTo(null);
                FrameUtil.showPacked(frame);
                // Called after the frame is shown so that setToClose later finds a window ancestor
                // to dispose.
                panel.start();

            }
        });

    }

    @Override
    public void barcodeRead(String code) {

        System.out.println("NewOrderWaitingPanel.barcodeRead() : " + code);
        // A "PREP" scan acts like pressing the button, honoured only while the button is enabled,
        // that is after a round that found at least one order.
        if (code.startsWith("PREP")) {
            if (bOrder.isEnabled()) {
                startPicking();
            }
        }
    }

    /**
     * Raw key events are not used by this panel.
     */
    @Override
    public void keyReceived(KeyEvent keyEvent) {

    }

    /**
     * Manual mode needs a non-empty selected reference; without one a message appears and the
     * panel stays open with polling still running. Auto mode passes null to OrderPicking.
     * setToClose runs before startPicking so the scanner listener and poller are stopped before
     * picking begins.
     */
    private void startPicking() {
        System.out.println("Start picking");
        if (!modeAuto) {
            String selectedOrderRef = orderToPrepareList.getSelectedOrderRef();
            if (selectedOrderRef != null && !selectedOrderRef.isEmpty()) {
                setToClose(true);
                OrderPicking.getInstance().startPicking(selectedOrderRef);
            } else {
                // keep the panel open so that an order can still be selected
                JOptionPane.showMessageDialog(this, "Merci de sélectionener une commande");
            }
        } else {
            setToClose(true);
            OrderPicking.getInstance().startPicking(null);
        }
    }

    /**
     * Only manual mode changes the caption; a null selection falls back to the generic text.
     */
    public void updateButton() {
        if (!modeAuto) {
            final String ref = orderToPrepareList.getSelectedOrderRef();
            if (ref != null) {
                bOrder.setText("Préparer la commande " + ref);
            } else {
                bOrder.setText(PREPARER_UNE_COMMANDE);
            }
        }
    }

}
