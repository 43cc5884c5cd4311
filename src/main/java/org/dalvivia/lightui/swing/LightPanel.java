/*
 * Turns a LightUIPanel description into a Swing panel, building one layout row per LightUILine and
 * creating each element's component through the context's ComponentCreator. fillFromLightUIPanel
 * works in three passes: it sizes the grid, assigns column and row weights, then places
 * components, either in grid cells or inside a nested panel for each flow line. Once all lines are
 * built it wires table-editing controllers to buttons. It also offers debug dumps, a combo cache
 * read only on the event dispatch thread, cache-change notification to listeners, and a recursive
 * flush of asynchronous child components.
 */
package org.dalvivia.lightui.swing;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.dordanex.ui.DefaultExtendedGridConstraints;
import org.dordanex.ui.ExtendedGridConstraints;
import org.dordanex.ui.ExtendedGridLayout;
import org.dordanex.ui.ScrollablePanel;
import org.dordanex.ui.WrapLayout;
import org.dordanex.utils.ui.StringWithId;
import org.dalvivia.lightui.LightController;
import org.dalvivia.lightui.LightUIElement;
import org.dalvivia.lightui.LightUILine;
import org.dalvivia.lightui.LightUIPanel;
import org.dalvivia.lightui.Row;
import org.dalvivia.lightui.RowSelectionSpec;
import org.dalvivia.lightui.TableContent;
import org.dalvivia.lightui.swing.fonts.Fonts;
import org.dalvivia.lightui.swing.table.CacheListener;
import org.dalvivia.lightui.swing.table.LightTable;
import org.dalvivia.lightui.swing.table.RowSelectionListener;

public class LightPanel extends ScrollablePanel {
	private static final long serialVersionUID = -5519751765299869393L;
    /**
     * UI context that maps elements to components, supplies the ComponentCreator and resolves
     * controller source and destination ids.
     */
    private final AbstractSwingUIContext client;
    private String uuid;
    /**
     * Combo contents keyed by combo id; transient, so it is not written when the panel is
     * serialized.
     */
    protected transient Map<String,List<StringWithId>> comboCache = new HashMap<String,List<StringWithId>>();
    /**
     * Notified in registration order by fireCacheChanged.
     */
    private transient List<CacheListener> cacheListeners = new ArrayList<CacheListener>();

	private static final boolean DEBUG_LAYOUT = false;

	public LightPanel(AbstractSwingUIContext context, LightUIPanel lightUIPanel) {
		super();
		this.setOpaque(false);
		this.client = context;
        this.setLocale(client.getLocale());
        this.uuid = lightUIPanel.getUUID();
        // The panel is mapped to its description before any child component is created.
        context.mapElement(lightUIPanel,this);
        fillFromLightUIPanel(this,lightUIPanel);
        // FIT makes the scrollable height follow the viewport instead of the panel's preferred
        // height.
        if (lightUIPanel.isVerticallyScrollable()){
            this.setScrollableHeight(ScrollablePanel.ScrollableSizeHint.FIT);
        }
	}

    /**
     * Prints one key : 'value' line per context entry, in the map's unspecified order; a
     * TableContent value is followed by one line per row, each prefixed with the same key.
     */
    protected void dumpContext(PrintStream out){
        Map<String,Object> context = getContext();
        List<String> keys = new ArrayList<String>(context.keySet());
        for (String string : keys) {
            out.print(string);
            out.print(" : '");
            Object obj = context.get(string);
            out.print(obj);
            out.println("'");
            if (obj instanceof TableContent){
                TableContent c = (TableContent)obj;
                int size = c.getRowsCount();
                for (int i = 0; i < size; i++) {
                    Row row = c.getRow(i);
                    out.print(string);
                    out.print(" : '");
                    out.print(row);
                    out.println("'");
                }
            }
        }
    }

    /**
     * Prints only the entries whose value is a RowSelectionSpec and silently skips every other
     * value.
     */
    protected void dumpSelectionContext(PrintStream out){
        Map<String,Object> context = getSelectionContext();
        List<String> keys = new ArrayList<String>(context.keySet());
        for (String string : keys) {
            Object obj = context.get(string);
            if (obj instanceof RowSelectionSpec){
                RowSelectionSpec c = (RowSelectionSpec)obj;
                out.print(string);
                out.print(" : '");
                out.print(c);
                out.println("'");
            }
        }
    }

    /**
     * Opens a new frame titled with this panel's uuid that shows the text in a scrollable 12-point
     * text area, centred over this panel.
     */
    public void openTextAreaFrame(final String text){
        JFrame frame = new JFrame(getUUID());
        JTextArea textArea = new JTextArea();
        textArea.setFont(textArea.getFont().deriveFont(12f));
        textArea.setText(text);
        JScrollPane scrollPane = new JScrollPane(textArea);
        frame.setContentPane(scrollPane);
        frame.pack();
        frame.setLocationRelativeTo(this);
        frame.setVisible(true);
    }
		
	/**
	 * Lays out all lines of lightUIPanel into the given panel and returns the constraints left
	 * after the last line, whose gridy equals the line count. It returns null, leaving the panel's
	 * layout untouched, when there are no lines or when the computed column count is 0.
	 */
	public ExtendedGridConstraints fillFromLightUIPanel(JPanel panel,LightUIPanel lightUIPanel){
		int lineCount = lightUIPanel.getChildrenCount();
		if (lineCount == 0)
			return null;
		// Column count is the widest GRID line, measured as the sum of its elements' grid widths;
		// non-grid lines need only one column. E.g. GRID lines of widths 3 and 2 give 3 columns,
		// while a panel holding only flow lines gives 1.
		int columnCount = 0;
		for (int i = 0; i < lineCount; i++) {
            LightUILine line = lightUIPanel.getChild(i, LightUILine.class);
            int lineSize = line.getChildrenCount();
            if (line.getGridAlignment().equals(LightUILine.GridAlign.GRID)) {
                int count = 0;
                for (int j = 0; j < lineSize; j++) {
                    count += line.getChild(j).getGridWidth();
                }
                columnCount = Math.max(count, columnCount);
            } else {
                if (columnCount < 1) columnCount = 1;
            }
        }
		// Reached only when every line is a GRID line whose elements' grid widths sum to 0.
		if (columnCount == 0)
			return null;
		ExtendedGridLayout layout = new ExtendedGridLayout(lineCount,columnCount);
		panel.setLayout(layout);
        panel.setOpaque(false);
		
		ExtendedGridConstraints c = new DefaultExtendedGridConstraints();
		c.gridy = 0;
		ComponentCreator.applyBorder(panel,lightUIPanel, false);

		
		// we need to know how the weight of each children to know the weight of columns and rows 
		boolean[] weightXSet = new boolean[columnCount];
		for (int i = 0; i < lineCount; i++) {
            LightUILine line = lightUIPanel.getChild(i, LightUILine.class);
            int lineSize = line.getChildrenCount();
            layout.setWeightY(i,line.getWeightY());
            if (line.getGridAlignment().equals(LightUILine.GridAlign.GRID)){
                int col = 0;
                for (int j = 0; j < lineSize; j++) {
                    LightUIElement element = line.getChild(j);
                    int wx = element.getWeightX();
                    // Clamped so an element spanning past the last column cannot index beyond
                    // weightXSet.
                    int xMax = Math.min(col + element.getGridWidth(), columnCount);
                    for (int x = col; x < xMax; x++) {
                        int w = layout.getWeightX(x);
                        if (wx > w && !weightXSet[x]) {
                            layout.setWeightX(x, wx);
                            weightXSet[x] = true;
                        }
                        // if some components have no weight, than their colunn should have 0 weight
                        if (wx == 0) {
                            layout.setWeightX(x, wx);
                            weightXSet[x] = true;
                        }
                    }
                    col += element.getGridWidth();
                }
            } else {
                // if line are in flow, they should have same x weight
                // except if one try to stretch beyond the line
                if (!weightXSet[0]){
                    layout.setWeightX(0,1);
                    weightXSet[0] = true;
                }    
            }
		}
		
		for (int i = 0; i < lineCount; i++) {
			LightUILine line = lightUIPanel.getChild(i, LightUILine.class);
			int lineSize = line.getChildrenCount();
			c.gridx = 0;
			// Padding and margin of the line become the insets of every cell in that line.
			c.insets = getInsets(line);
            if (line.getGridAlignment().equals(LightUILine.GridAlign.GRID)) {
                for (int j = 0; j < lineSize; j++) {
                    LightUIElement element = line.getChild(j);
                    c.gridwidth = element.getGridWidth();
                    // if its a line the fill mode is force to one direction
                    if (line.isFillHeight()) {
                        if (element.isFillWidth()) {
                            c.fill = ExtendedGridConstraints.FillMode.BOTH;
                        } else {
                            c.fill = ExtendedGridConstraints.FillMode.VERTICAL;
                        }
                    } else if (element.isFillWidth()) {
                        c.fill = ExtendedGridConstraints.FillMode.HORIZONTAL;
                    } else {
                        c.fill = ExtendedGridConstraints.FillMode.NONE;
                    }
                    // Any horizontal alignment other than centre and right is the west side, any
                    // vertical alignment other than centre and bottom the top.
                    if (element.getHorizontalAlignment() == LightUIElement.HALIGN_CENTER) {
                        if (element.getVerticalAlignment() == LightUIElement.VALIGN_CENTER) {
                            c.anchor = ExtendedGridConstraints.Anchor.CENTER;
                        } else if (element.getVerticalAlignment() == LightUIElement.VALIGN_BOTTOM) {
                            c.anchor = ExtendedGridConstraints.Anchor.SOUTH;
                        } else {
                            c.anchor = ExtendedGridConstraints.Anchor.NORTH;
                        }
                    } else if (element.getHorizontalAlignment() == LightUIElement.HALIGN_RIGHT) {
                        if (element.getVerticalAlignment() == LightUIElement.VALIGN_CENTER) {
                            c.anchor = ExtendedGridConstraints.Anchor.EAST;
                        } else if (element.getVerticalAlignment() == LightUIElement.VALIGN_BOTTOM) {
                            c.anchor = ExtendedGridConstraints.Anchor.SOUTHEAST;
                        } else {
                            c.anchor = ExtendedGridConstraints.Anchor.NORTHEAST;
                        }
                    } else {
                        if (element.getVerticalAlignment() == LightUIElement.VALIGN_CENTER) {
                            c.anchor = ExtendedGridConstraints.Anchor.WEST;
                        } else if (element.getVerticalAlignment() == LightUIElement.VALIGN_BOTTOM) {
                            c.anchor = ExtendedGridConstraints.Anchor.SOUTHWEST;
                        } else {
                            c.anchor = ExtendedGridConstraints.Anchor.NORTHWEST;
                        }
                    }

                    // Components are created with this LightPanel as owner, even when the target
                    // panel is another one.
                    JComponent comp = client.getComponentCreator().createComponent(this, element);
                    panel.add(comp,c);
                    // Advancing by grid width keeps later elements aligned with the columns their
                    // predecessors span.
                    c.gridx += element.getGridWidth();
                }
			} else {
			    // if line is in a flow layout
			    boolean useFlowLayout = true;
			    for (int j = 0; j < lineSize; j++) {
                    LightUIElement element = line.getChild(j);
                    if (element.isFillWidth()){
                        useFlowLayout = false;
                        break;
                    }
                }
                
			    JPanel pLine = new JPanel(){
                    public Dimension getMinimumSize() {
                        // see WrapLayout for more infos
                        return super.getPreferredSize();
                    };
                };
                if (line.getBackgroundColor() != null){
                    pLine.setOpaque(true);
                    pLine.setBackground(line.getBackgroundColor());
                } else {
                    pLine.setOpaque(false);    
                }
                
			    if (useFlowLayout){
			        
			        // RIGHT alignment right-aligns the wrapped components; any other non-grid
			        // alignment aligns them left. The gaps are 0 in both directions.
			        if (line.getGridAlignment().equals(LightUILine.GridAlign.RIGHT)){
			            pLine.setLayout(new WrapLayout(FlowLayout.RIGHT,0,0));
			        } else {
			            pLine.setLayout(new WrapLayout(FlowLayout.LEFT,0,0));
			        }
                    for (int j = 0; j < lineSize; j++) {
                        LightUIElement element = line.getChild(j);
                        JComponent comp = client.getComponentCreator().createComponent(this, element);
                        pLine.add(comp);
                    }
			    } else {
                    // The one-row grid has as many columns as the elements' summed grid widths,
                    // independent of the outer panel's column count.
                    int lineColumnCount = 0;
                    for (int j = 0; j < lineSize; j++) {
                        lineColumnCount += line.getChild(j).getGridWidth();
                    }
                    
                    ExtendedGridLayout lineLayout = new ExtendedGridLayout(1, lineColumnCount);
                    pLine.setLayout(lineLayout);

                    lineLayout.setWeightY(0, line.getWeightY());

                    ExtendedGridConstraints cPanel = new ExtendedGridConstraints();
                    cPanel.gridx = 0;
                    cPanel.gridy = 0;
                    for (int j = 0; j < lineSize; j++) {
                        LightUIElement element = line.getChild(j);
                        if (element.isFillWidth() && element.isFillHeight()) {
                            cPanel.fill = ExtendedGridConstraints.FillMode.BOTH;
                        } else if (element.isFillWidth()) {
                            cPanel.fill = ExtendedGridConstraints.FillMode.HORIZONTAL;
                        } else if (element.isFillHeight()) {
                            cPanel.fill = ExtendedGridConstraints.FillMode.VERTICAL;
                        } else {
                            cPanel.fill = ExtendedGridConstraints.FillMode.NONE;
                        }
                        // Weight is set at index j, the element's position in the line.
                        lineLayout.setWeightX(j, element.getWeightX());
                        // its a one shot, without completion
                        if (lineSize == 1) {
                            lineLayout.setWeightX(0, 1);
                            lineLayout.setWeightY(0, 1);
                        }
                        cPanel.gridwidth = element.getGridWidth(); // for amount
                                                                   // of element
                                                                   // in the line
                        cPanel.gridheight = 1; // for weighty
                        JComponent comp = client.getComponentCreator().createComponent(this, element);
                        pLine.add(comp, cPanel);

                        cPanel.gridx += cPanel.gridwidth;
                    }
			    }
			    c.gridx = 0;
                // The line panel occupies only column 0 of the outer grid, whatever the column
                // count.
                c.gridwidth = 1;
                if (line.isFillHeight()){
                    c.fill = ExtendedGridConstraints.FillMode.BOTH;
                } else if (line.isFillWidth()) {
                    c.fill = ExtendedGridConstraints.FillMode.HORIZONTAL;
                } else {
                    c.fill = ExtendedGridConstraints.FillMode.NONE;
                }   
                // Flow lines always stretch horizontally, overriding the line's fill flags, so the
                // WrapLayout gets the full width to wrap into.
                if (useFlowLayout){
                    c.fill = ExtendedGridConstraints.FillMode.HORIZONTAL;
                }
                // Only the top and bottom vertical alignments set the anchor. For any other value,
                // c.anchor keeps whatever the previous line or element left in it.
                if (line.getVerticalAlignment() == LightUIElement.VALIGN_TOP){
                    c.anchor = ExtendedGridConstraints.Anchor.NORTHWEST;
                } else if (line.getVerticalAlignment() == LightUIElement.VALIGN_BOTTOM){
                    c.anchor = ExtendedGridConstraints.Anchor.SOUTHWEST;
                }
                
                // The border is applied to the nested line panel, not to the outer panel.
                ComponentCreator.applyBorder(pLine,line,true);
                panel.add(pLine, c);                
			}
			c.gridy++;
		}
		// Runs after every line is built, because controllers look their source and destination
		// components up by id through the UI context.
		registerControlers(lightUIPanel.getControlers());

		// Freezes the preferred size at the larger of preferred and minimum in each dimension.
		// E.g. preferred 300x120 and minimum 320x100 become 320x120. Later content changes will
		// not alter it unless it is reset.
		int prefW = Math.max(panel.getPreferredSize().width, panel.getMinimumSize().width); 
		int prefH = Math.max(panel.getPreferredSize().height, panel.getMinimumSize().height); 
		panel.setPreferredSize(new Dimension(prefW, prefH));
        ComponentCreator.registerMouseListener(client, lightUIPanel, panel);
		return c;
	}
	
	
	/**
	 * Each controller links a source component, cast to LightTable, with a destination component,
	 * cast to JButton. A controller is skipped when either id resolves to null, and unknown types
	 * are ignored.
	 */
	private void registerControlers(List<LightController> controlers) {
        AbstractSwingUIContext uiCtxt = this.getUIContext(); 
        for (LightController controler : controlers) {
            String type = controler.getType();
            // The button starts disabled and is re-enabled whenever the table reports at least one
            // selected row.
            if (type.equals("activationOnSelection")){
                final Component c = uiCtxt.getComponent(controler.getSrc());
                if (c != null){
                    final JButton button = (JButton)uiCtxt.getComponent(controler.getDest());
                    if (button != null){
                        final LightTable table = (LightTable)c;
                        button.setEnabled(false);
                        table.addRowSelectionListener(new RowSelectionListener() {
                            public void rowSelectionChanged(LightTable table) {
                                button.setEnabled(table.getSelectedRowCount() > 0);
                            }
                        });
                    }
                }
            } else if (controler.getType().equals("addDefault")){
                final Component c = uiCtxt.getComponent(controler.getSrc());
                if (c != null){
                    final JButton button = (JButton)uiCtxt.getComponent(controler.getDest());
                    if (button != null){
                        final LightTable table = (LightTable)c;
                        button.addActionListener(new ActionListener() {
                            public void actionPerformed(ActionEvent e) {
                                table.addDefaultRow();
                            }
                        });
                    }
                }
            } else if (controler.getType().equals("remove")){
                final Component c = uiCtxt.getComponent(controler.getSrc());
                if (c != null){
                    final JButton button = (JButton)uiCtxt.getComponent(controler.getDest());
                    if (button != null){
                        final LightTable table = (LightTable)c;
                        button.addActionListener(new ActionListener() {
                            public void actionPerformed(ActionEvent e) {
                                table.removeSelectedRows();
                            }
                        });
                    }
                }
            } else if (controler.getType().equals("insertDefault")){
                final Component c = uiCtxt.getComponent(controler.getSrc());
                if (c != null){
                    final JButton button = (JButton)uiCtxt.getComponent(controler.getDest());
                    if (button != null){
                        final LightTable table = (LightTable)c;
                        button.addActionListener(new ActionListener() {
                            public void actionPerformed(ActionEvent e) {
                                table.insertDefaultRow();
                            }
                        });
                    }
                }
            } else if (controler.getType().equals("copy")){
                final Component c = uiCtxt.getComponent(controler.getSrc());
                if (c != null){
                    final JButton button = (JButton)uiCtxt.getComponent(controler.getDest());
                    if (button != null){
                        final LightTable table = (LightTable)c;
                        button.addActionListener(new ActionListener() {
                            public void actionPerformed(ActionEvent e) {
                                table.cloneSelectedRows();
                            }
                        });
                    }
                }
            } else if (controler.getType().equals("up")){
                final Component c = uiCtxt.getComponent(controler.getSrc());
                if (c != null){
                    final JButton button = (JButton)uiCtxt.getComponent(controler.getDest());
                    if (button != null){
                        final LightTable table = (LightTable)c;
                        button.addActionListener(new ActionListener() {
                            public void actionPerformed(ActionEvent e) {
                                table.moveSelectedRowsUp();
                            }
                        });
                    }
                }
            } else if (controler.getType().equals("down")){
                final Component c = uiCtxt.getComponent(controler.getSrc());
                if (c != null){
                    final JButton button = (JButton)uiCtxt.getComponent(controler.getDest());
                    if (button != null){
                        final LightTable table = (LightTable)c;
                        button.addActionListener(new ActionListener() {
                            public void actionPerformed(ActionEvent e) {
                                table.moveSelectedRowsDown();
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * Each side is padding plus margin, with null counted as 0, multiplied by Fonts.getDPI() and
     * rounded. E.g. padding 2 and margin 3 with a factor of 1.5 give 7.5, which rounds to 8
     * pixels.
     */
    public static Insets getInsets(LightUILine line) {
        
        Integer paddingTop = line.getPaddingTop();
        if (paddingTop == null) { paddingTop = 0; }
        Integer paddingBottom = line.getPaddingBottom();
        if (paddingBottom == null) { paddingBottom = 0; }
        Integer paddingLeft = line.getPaddingLeft();
        if (paddingLeft == null) { paddingLeft = 0; }
        Integer paddingRight = line.getPaddingRight();
        if (paddingRight == null) { paddingRight = 0; }
        
        Integer marginTop = line.getMarginTop();
        if (marginTop == null) { marginTop = 0; }
        Integer marginBottom = line.getMarginBottom();
        if (marginBottom == null) { marginBottom = 0; }
        Integer marginLeft = line.getMarginLeft();
        if (marginLeft == null) { marginLeft = 0; }
        Integer marginRight = line.getMarginRight();
        if (marginRight == null) { marginRight = 0; }

        return new Insets(Math.round((paddingTop + marginTop) * Fonts.getDPI()),
                          Math.round((paddingLeft + marginLeft) * Fonts.getDPI()),
                          Math.round((paddingBottom + marginBottom) * Fonts.getDPI()),
                          Math.round((paddingRight + marginRight) * Fonts.getDPI()));
    }

	/**
	 * Returns a new, empty map on each call, so dumpSelectionContext prints nothing for this
	 * class.
	 */
	Map<String,Object> getSelectionContext(){
        Map<String, Object> values = new HashMap<String, Object>();       
        return values;
    }


    /**
     * Returns a new, empty map on each call, so dumpContext prints nothing for this class.
     */
    Map<String,Object> getContext(){
        Map<String, Object> values = new HashMap<String, Object>();       
        return values;
    }
    
    
    public String getUUID() {
        return this.uuid;
    }

    /**
     * Returns null for an id that has not been cached; throws unless called on the event dispatch
     * thread.
     */
    public List<StringWithId> getComboCache(String idCombo) {
        checkSwing();
        return comboCache.get(idCombo);
    }

    /**
     * IllegalAccessError is an Error, so callers are not forced to catch it.
     */
    private void checkSwing() throws IllegalAccessError {
        if (!SwingUtilities.isEventDispatchThread()) {
            throw new IllegalAccessError("Must be called in EventDispatchThread");
        }
    }

    public AbstractSwingUIContext getUIContext() {
        return this.client;
    }
    
    
    public void addCacheListener(CacheListener l){
        this.cacheListeners.add(l);
    }
	    
    /**
     * Calls each registered listener synchronously, on the caller's thread and in registration
     * order.
     */
    void fireCacheChanged(String id, Object cachedContent){
        for (int i = 0; i < cacheListeners.size(); i++) {
            cacheListeners.get(i).cacheUpdatedForId(id,cachedContent);
        }
    }
    
    public void flushValuesToServer(){
        flushValuesToServer(this);
    }

    /**
     * Depth-first walk that flushes a component before its children; since every Container is
     * descended into, nested panels are reached too.
     */
    private void flushValuesToServer(Component comp) {
        if (comp instanceof Asyncronous){
            ((Asyncronous)comp).flushAndSync();
        }
        if (comp instanceof Container){
         
            Container cont = (Container)comp;
            int size = cont.getComponentCount();
            for (int i = 0; i < size; i++) {
                Component c = cont.getComponent(i);
                flushValuesToServer(c);
            }
        }
    }

    /**
     * Checks only direct children, and compares by identity rather than equals.
     */
    public boolean hasChild(Component oldJComponent) {
        int size = getComponentCount();
        for (int i = 0; i < size; i++) {
            if (this.getComponent(i) == oldJComponent){
                return true;
            }
        }
        return false;
    }
    
    @Override
    public String toString() {
        return "LightPanel "+uuid+" : " + super.toString();
    }
	
}
