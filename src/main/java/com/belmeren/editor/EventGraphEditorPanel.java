/*
 * Shows an EventGraph as boxes placed at points kept in locations, and turns mouse gestures into
 * calls on the graph. A press chooses between a pin, a node or empty space, a drag moves the node
 * or draws a pending link, and the release connects the pins or ends the move. Each change goes
 * through changed, which notifies the listeners of "graph" and adds a check point: a full JSON
 * export of the graph with the node locations appended. undo drops the newest check point and
 * rebuilds the graph and the locations from the one before. Box and pin geometry is recomputed
 * from a node's location and pin counts by getBounds and getLocation, used both for painting and
 * for hit testing.
 */
package com.belmeren.editor;

import com.belmeren.Engine;
import com.belmeren.EventGraph;
import com.belmeren.ExecutionPin;
import com.belmeren.Node;
import com.belmeren.Pin;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.CubicCurve2D;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;

import org.dordanex.json.JSONArray;
import org.dordanex.json.JSONObject;

/**
 * Draws the nodes of an event graph with their pins and connections, and edits it with the mouse:
 * dragging a node moves it, dragging from a pin to another connects them, the context menu adds a
 * node of the engine's types, removes a node or the connections of a pin, and runs the graph when
 * execution is allowed. The panel of the {@link NodeEditor} registered for the class of the
 * selected node is shown under it. Each change makes a check point, Ctrl+Z goes back to the
 * previous one.
 */
public class EventGraphEditorPanel extends JPanel {

    /**
     * Box width, header height above the first pin row, height of one pin row, and half the size
     * of a pin mark.
     */
    private static final int WIDTH = 180;
    private static final int HEADER = 22;
    private static final int ROW = 18;
    /**
     * Hit testing accepts a pin within PIN + 2 = 7 pixels of its centre.
     */
    private static final int PIN = 5;

    private final Engine engine;
    /**
     * Looked up by the node's exact class, so a subclass needs its own registration.
     */
    private final Map<Class<? extends Node>, Class<? extends NodeEditor>> nodeEditors = new HashMap<>();
    /**
     * Top-left corner of each node's box; every node of the graph needs an entry, since getBounds
     * reads it without a check.
     */
    private final Map<Node, Point> locations = new HashMap<>();
    /**
     * undo treats the last entry as the current state, so it needs at least two entries to go
     * back.
     */
    private final List<JSONObject> checkPoints = new ArrayList<>();
    private EventGraph graph = new EventGraph();
    private boolean executionAllowed = true;
    private Node selectedNode;
    private JPanel nodeEditor;
    // the pin a connection is dragged from, or the offset of the node being moved
    private Pin draggedPin;
    /**
     * Offset from the node's corner to the point grabbed; non-null only while a node is being
     * moved.
     */
    private Point moveOffset;
    /**
     * Last mouse point, which is also the loose end of the link drawn while dragging from a pin.
     */
    private Point mouse;

    public EventGraphEditorPanel(Engine engine) {
        // No layout manager: the node editor panel is placed by setBounds.
        super(null);
        this.engine = engine;
        setBackground(Color.LIGHT_GRAY);
        final MouseAdapter mouseAdapter = new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                mouse = e.getPoint();
                moveOffset = null;
                // Checked on press and again on release, since platforms raise the popup trigger
                // at either moment.
                if (e.isPopupTrigger()) {
                    showMenu(e.getPoint());
                    return;
                }
                // Pins are tested first, so a press on a pin mark at the box edge starts a link
                // rather than a move.
                draggedPin = pinAt(mouse);
                if (draggedPin == null) {
                    setSelectedNode(nodeAt(mouse));
                    if (selectedNode != null) {
                        final Point location = locations.get(selectedNode);
                        // Example: a box at (20,40) pressed at (50,45) gives the offset (30,5);
                        // dragging to (100,100) then puts the box at (70,95).
                        moveOffset = new Point(mouse.x - location.x, mouse.y - location.y);
                    }
                }
            }

            @Override
            public void mouseDragged(MouseEvent e) {
                mouse = e.getPoint();
                if (moveOffset != null) {
                    locations.put(selectedNode, new Point(mouse.x - moveOffset.x, mouse.y - moveOffset.y));
                    // Keeps the editor panel under the moving node.
                    placeNodeEditor();
                }
                repaint();
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                if (e.isPopupTrigger()) {
                    showMenu(e.getPoint());
                } else if (draggedPin != null) {
                    final Pin target = pinAt(e.getPoint());
                    // Dropping on the starting pin, or on no pin, leaves the graph unchanged.
                    if (target != null && target != draggedPin) {
                        try {
                            // The dragged pin is passed as the output when it is one; otherwise
                            // the target is, so a link can be drawn from either end.
                            if (draggedPin.getMode() == Pin.PinMode.OUTPUT) {
                                graph.connect(draggedPin, target);
                            } else {
                                graph.connect(target, draggedPin);
                            }
                            changed();
                        } catch (IllegalArgumentException ex) {
                            // pins that cannot be linked: nothing is connected
                        }
                    }
                } else if (moveOffset != null) {
                    // The end of a move makes a check point; a click without movement produces the
                    // same JSON, so it adds nothing.
                    createCheckPoint();
                }
                // Cleared on every release so the next press starts fresh.
                draggedPin = null;
                moveOffset = null;
                repaint();
            }
        };
        addMouseListener(mouseAdapter);
        addMouseMotionListener(mouseAdapter);
        // Bound for the whole focused window, so Ctrl+Z works even when this panel does not hold
        // the focus.
        getInputMap(WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("control Z"), "undo");
        getActionMap().put("undo", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                undo();
            }
        });
    }

    /**
     * @param editorClass the editor of the nodes of <code>nodeClass</code>, with a public
     *        constructor without argument.
     */
    public void registerNodeEditor(Class<? extends Node> nodeClass, Class<? extends NodeEditor> editorClass) {
        this.nodeEditors.put(nodeClass, editorClass);
    }

    /**
     * @param allowed whether the context menu offers to run the graph.
     */
    public void setExecutionAllowed(boolean allowed) {
        this.executionAllowed = allowed;
    }

    public EventGraph getGraph() {
        return this.graph;
    }

    /**
     * Edits a graph, its nodes laid out on a line.
     */
    public void setGraph(EventGraph graph) {
        // Deselecting first removes the editor panel of a node of the previous graph.
        setSelectedNode(null);
        this.graph = graph;
        this.locations.clear();
        final List<Node> nodes = graph.getNodes();
        for (int i = 0; i < nodes.size(); i++) {
            // Node i is placed at x = 20 + 260 i, y = 40, so the third node sits at (540, 40).
            this.locations.put(nodes.get(i), new Point(20 + i * (WIDTH + 80), 40));
        }
        // The first check point of a new graph is the earliest state undo can return to.
        this.checkPoints.clear();
        createCheckPoint();
        repaint();
    }

    /**
     * Tells the listeners of the property "graph" that the graph changed.
     */
    public void fireGraphChange() {
        // With null as the old value the event is fired even though the same graph object is
        // passed each time.
        firePropertyChange("graph", null, this.graph);
    }

    /**
     * Keeps the graph and the places of its nodes, for Ctrl+Z to come back to.
     */
    public void createCheckPoint() {
        // The export includes the run state, so an undo also restores the blocked and ended flags.
        final JSONObject checkPoint = this.graph.exportGraphAndState(this.engine);
        final JSONArray places = new JSONArray();
        for (Node node : this.graph.getNodes()) {
            final Point p = this.locations.get(node);
            // Written in node list order so undo can pair the places with the rebuilt nodes by
            // index.
            places.add(new JSONArray(List.of(p.x, p.y)));
        }
        checkPoint.put("locations", places);
        // Compares the text of the new check point with the newest stored one, so a change that
        // leaves the graph and the places as they were adds nothing.
        if (this.checkPoints.isEmpty() || !this.checkPoints.get(this.checkPoints.size() - 1).toString().equals(checkPoint.toString())) {
            this.checkPoints.add(checkPoint);
        }
    }

    private void undo() {
        if (this.checkPoints.size() < 2) {
            return;
        }
        // The newest entry is the current state: it is dropped, and the one before it becomes
        // current while staying in the list.
        this.checkPoints.remove(this.checkPoints.size() - 1);
        final JSONObject checkPoint = this.checkPoints.get(this.checkPoints.size() - 1);
        setSelectedNode(null);
        // The graph is rebuilt into the same EventGraph object with new node objects, so locations
        // is refilled for those new keys.
        this.graph.initFromJSON(checkPoint, this.engine);
        this.locations.clear();
        final JSONArray places = checkPoint.getJSONArray("locations");
        for (int i = 0; i < places.size(); i++) {
            final JSONArray p = (JSONArray) places.get(i);
            this.locations.put(this.graph.getNodes().get(i), new Point(((Number) p.get(0)).intValue(), ((Number) p.get(1)).intValue()));
        }
        // Notifies listeners without making a check point, since the restored state is already the
        // newest one.
        fireGraphChange();
        repaint();
    }

    private void changed() {
        fireGraphChange();
        createCheckPoint();
        repaint();
    }

    /**
     * Selects a node and shows the panel of its registered editor under it.
     * 
     * @param node the node, <code>null</code> to select none.
     */
    public void setSelectedNode(Node node) {
        // Selecting the already selected node again keeps its editor panel as it is.
        if (node == this.selectedNode) {
            return;
        }
        if (this.nodeEditor != null) {
            remove(this.nodeEditor);
            this.nodeEditor = null;
        }
        this.selectedNode = node;
        final Class<? extends NodeEditor> editorClass = node == null ? null : this.nodeEditors.get(node.getClass());
        if (editorClass != null) {
            final NodeEditor editor;
            try {
                // A new editor object is created each time a node is selected.
                editor = editorClass.getConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create " + editorClass, e);
            }
            this.nodeEditor = editor.createEditor(this, node);
            this.nodeEditor.setBorder(BorderFactory.createTitledBorder(editor.getName()));
            // clicks in the editor stay there instead of selecting under it
            this.nodeEditor.addMouseListener(new MouseAdapter() {
            });
            add(this.nodeEditor);
            placeNodeEditor();
        }
        repaint();
    }

    private void placeNodeEditor() {
        if (this.nodeEditor != null) {
            final Rectangle r = getBounds(this.selectedNode);
            // Placed right under the box and at least WIDTH wide. Example: a box at (20,40) with 3
            // rows is 80 high, so the editor starts at y = 120.
            this.nodeEditor.setBounds(r.x, r.y + r.height, Math.max(WIDTH, this.nodeEditor.getPreferredSize().width), this.nodeEditor.getPreferredSize().height);
            this.nodeEditor.validate();
        }
    }

    private void showMenu(Point p) {
        final JPopupMenu menu = new JPopupMenu();
        // The menu is chosen by priority: a pin gets the disconnect entry, otherwise a node gets
        // the delete entry, otherwise empty space gets the add and run entries.
        final Pin pin = pinAt(p);
        final Node node = nodeAt(p);
        if (pin != null) {
            menu.add("Déconnecter").addActionListener(e -> {
                // Removes every link of the pin, not only one.
                this.graph.disconnect(pin);
                changed();
            });
        } else if (node != null) {
            menu.add("Supprimer").addActionListener(e -> {
                // Deselected first so no editor panel stays open for a removed node.
                setSelectedNode(null);
                this.graph.removeNode(node);
                this.locations.remove(node);
                changed();
            });
        } else {
            final JMenu add = new JMenu("Ajouter");
            for (String type : this.engine.getTypeNames()) {
                add.add(type).addActionListener(e -> {
                    final Node newNode = this.engine.createNode(type);
                    this.graph.addNode(newNode);
                    // The new box's top-left corner is the point where the menu was opened.
                    this.locations.put(newNode, p);
                    changed();
                });
            }
            menu.add(add);
            if (this.executionAllowed) {
                // start runs on the Swing event thread that handles the click, holding it until
                // the graph ends or blocks; no check point is made.
                menu.add("Exécuter").addActionListener(e -> this.graph.start());
            }
        }
        menu.show(this, p.x, p.y);
    }

    private Rectangle getBounds(Node node) {
        final Point p = this.locations.get(node);
        // Height is 22 + 18 per row of the longer pin list + 4, so 2 inputs and 3 outputs give 80.
        return new Rectangle(p.x, p.y, WIDTH, HEADER + ROW * Math.max(node.getInputs().size(), node.getOutputs().size()) + 4);
    }

    private Point getLocation(Pin pin) {
        final Rectangle r = getBounds(pin.getNode());
        final boolean input = pin.getMode() == Pin.PinMode.INPUT;
        final int index = (input ? pin.getNode().getInputs() : pin.getNode().getOutputs()).indexOf(pin);
        // Inputs sit on the left edge and outputs on the right, each in the middle of its row:
        // index 1 is at r.y + 22 + 18 + 9 = r.y + 49.
        return new Point(input ? r.x : r.x + r.width, r.y + HEADER + ROW * index + ROW / 2);
    }

    private Pin pinAt(Point p) {
        for (Node node : this.graph.getNodes()) {
            // The first pin found within range is returned, inputs before outputs, nodes in list
            // order.
            for (List<Pin> pins : List.of(node.getInputs(), node.getOutputs())) {
                for (Pin pin : pins) {
                    if (getLocation(pin).distance(p) <= PIN + 2) {
                        return pin;
                    }
                }
            }
        }
        return null;
    }

    private Node nodeAt(Point p) {
        final List<Node> nodes = this.graph.getNodes();
        // Searched from the end because later nodes are painted over earlier ones, so the box on
        // top is the one found.
        for (int i = nodes.size() - 1; i >= 0; i--) {
            if (getBounds(nodes.get(i)).contains(p)) {
                return nodes.get(i);
            }
        }
        return null;
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        final Graphics2D g2 = (Graphics2D) g;
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setColor(Color.DARK_GRAY);
        // Links are drawn first so the boxes cover their ends; walking only the outputs draws each
        // link once.
        for (Node node : this.graph.getNodes()) {
            for (Pin output : node.getOutputs()) {
                for (Pin input : output.getConnectedPins()) {
                    drawLink(g2, getLocation(output), getLocation(input));
                }
            }
        }
        if (this.draggedPin != null) {
            drawLink(g2, getLocation(this.draggedPin), this.mouse);
        }
        for (Node node : this.graph.getNodes()) {
            final Rectangle r = getBounds(node);
            g2.setColor(Color.WHITE);
            g2.fill(r);
            g2.setColor(node == this.selectedNode ? Color.BLUE : Color.BLACK);
            g2.draw(r);
            // String.valueOf prints the text null for a node without a name.
            g2.drawString(String.valueOf(node.getName()), r.x + 6, r.y + 15);
            g2.setColor(Color.BLACK);
            for (List<Pin> pins : List.of(node.getInputs(), node.getOutputs())) {
                for (Pin pin : pins) {
                    final Point p = getLocation(pin);
                    // Squares mark execution pins, circles mark data pins.
                    if (pin instanceof ExecutionPin) {
                        g2.fillRect(p.x - PIN, p.y - PIN, 2 * PIN, 2 * PIN);
                    } else {
                        g2.fillOval(p.x - PIN, p.y - PIN, 2 * PIN, 2 * PIN);
                    }
                    final int width = g2.getFontMetrics().stringWidth(pin.getName());
                    // Labels are drawn inside the box, to the right of input marks and to the left
                    // of output marks.
                    g2.drawString(pin.getName(), pin.getMode() == Pin.PinMode.INPUT ? p.x + 2 * PIN : p.x - 2 * PIN - width, p.y + 4);
                }
            }
        }
        if (this.nodeEditor != null) {
            g2.setColor(new Color(255, 255, 220));
            g2.fill(this.nodeEditor.getBounds());
        }
    }

    private static void drawLink(Graphics2D g2, Point from, Point to) {
        // Control points extend horizontally from both ends, so the curve leaves an output
        // rightwards and enters an input from the left. Example: from (200,50) to (300,90), dx =
        // 70, giving the control points (270,50) and (230,90).
        final int dx = Math.abs(to.x - from.x) / 2 + 20;
        g2.draw(new CubicCurve2D.Float(from.x, from.y, from.x + dx, from.y, to.x - dx, to.y, to.x, to.y));
    }
}
