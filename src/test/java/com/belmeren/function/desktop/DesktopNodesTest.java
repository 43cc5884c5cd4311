package com.belmeren.function.desktop;

import static org.junit.Assert.assertTrue;

import com.belmeren.EventGraph;

import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.Assume;
import org.junit.Test;

public class DesktopNodesTest {

    @Test
    public void openAndEditWithoutFileSucceed() {
        assertTrue(new OpenFile().execute());
        assertTrue(new EditFile().execute());
    }

    @Test(timeout = 20000)
    public void showMessageRunsUntilItsDialogIsClosed() {
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        ShowMessage show = new ShowMessage();
        show.getInputDataPin(1).setValue("Hello");
        EventGraph graph = new EventGraph();
        graph.addNode(show);
        Timer timer = new Timer(true);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                SwingUtilities.invokeLater(() -> {
                    for (Window w : Window.getWindows()) {
                        if (w instanceof JDialog && w.isShowing()) {
                            w.dispose();
                        }
                    }
                });
            }
        }, 300, 300);
        graph.start();
        timer.cancel();
        assertTrue(graph.isEnded());
    }
}
