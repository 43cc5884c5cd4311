package org.dalvivia.lightui;

import java.awt.Color;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.Function;

import org.dordanex.json.JSONObject;
import org.dordanex.ui.component.InteractionMode;
import org.dordanex.utils.io.Transferable;
import org.dalvivia.lightui.listener.ActionEvent;
import org.dalvivia.lightui.listener.ActionListener;
import org.dalvivia.lightui.spreadsheet.LightUISpreadsheet;

/**
 * Base of every LightUI element: identity, place in the tree, layout hints, value and listeners.
 * The element only describes the user interface, a {@link UIContext} renders it.
 */
public class LightUIElement implements Transferable, InteractionMode.InteractionComponent {

    private static final long serialVersionUID = 1L;

    // Element type codes, shared by setType(), the UI contexts and the component factories.
    public static final int TYPE_LABEL = 0;
    public static final int TYPE_TEXT_FIELD = 1;
    public static final int TYPE_DATE = 2;
    public static final int TYPE_COMBOBOX = 3;
    public static final int TYPE_TABLE = 4;
    public static final int TYPE_CHECKBOX = 5;
    public static final int TYPE_TABBED_UI = 6;
    public static final int TYPE_PANEL = 8;
    public static final int TYPE_TREE = 9;
    public static final int TYPE_TEXT = 10;
    public static final int TYPE_LIST = 11;
    public static final int TYPE_DROPDOWN_BUTTON = 12;
    public static final int TYPE_FRAME = 13;
    public static final int TYPE_IMAGE = 14;
    public static final int TYPE_LINE = 16;
    public static final int TYPE_PROGRESS_BAR = 17;
    public static final int TYPE_SLIDER = 18;
    public static final int TYPE_BUTTON = 20;
    /** A button closing its frame. */
    public static final int TYPE_BUTTON_CANCEL = 22;
    public static final int TYPE_BADGE = 26;
    public static final int TYPE_TEXT_AREA = 27;
    public static final int TYPE_SEPARATOR = 28;
    public static final int TYPE_TAB = 29;
    public static final int TYPE_AUTOCOMPLETE_COMBOBOX = 31;
    public static final int TYPE_COLOR_PICKER = 32;
    public static final int TYPE_COMBOBOX_MENU_ITEM = 33;
    public static final int TYPE_RADIO_BUTTONS = 34;
    public static final int TYPE_PASSWORD_FIELD = 35;
    public static final int TYPE_SPREADSHEET = 40;

    // Values of get/setHorizontalAlignment() and get/setVerticalAlignment(), as LightPanel reads
    // them.
    public static final int HALIGN_RIGHT = 0;
    public static final int HALIGN_CENTER = 1;
    public static final int HALIGN_LEFT = 2;
    public static final int VALIGN_TOP = 0;
    public static final int VALIGN_CENTER = 1;
    public static final int VALIGN_BOTTOM = 2;

    public static enum AlertLevel {
        /** No alert display at all. */
        OFF, NO_ALERT, INFO, WARNING, SEVERE
    }

    /**
     * The element itself if o is one.
     * 
     * @param o any object.
     * @return o as an element, <code>null</code> if it isn't one.
     */
    public static LightUIElement getOrNull(Object o) {
        // Null also gives null.
        return o instanceof LightUIElement ? (LightUIElement) o : null;
    }

    /**
     * Create an empty element of the class matching the type code of json, then fill it.
     * 
     * @param json the result of {@link #toJSON()}.
     * @return the new element.
     */
    public static LightUIElement createFromJSON(JSONObject json) {
        final LightUIElement res;
        // A missing type reads as -1, which matches no case. Like any unknown code it yields a
        // plain LightUIElement, so a new type code needs its own case here.
        switch (json.optInt("type", -1)) {
        case TYPE_LABEL:
            res = new LightUILabel("");
            break;
        case TYPE_TEXT_FIELD:
            res = new LightUITextField();
            break;
        case TYPE_DATE:
            res = new LightUIDate();
            break;
        case TYPE_COMBOBOX:
            res = new LightUIComboBox();
            break;
        case TYPE_TABLE:
            res = new LightUITable();
            break;
        case TYPE_CHECKBOX:
            res = new LightUICheckBox();
            break;
        case TYPE_TABBED_UI:
            res = new LightUITabbed();
            break;
        case TYPE_PANEL:
            res = new LightUIPanel();
            break;
        case TYPE_TREE:
            res = new LightUITree(null);
            break;
        case TYPE_TEXT:
            res = new LightUIText("");
            break;
        case TYPE_LIST:
            res = new LightUIList(new ArrayList<>());
            break;
        case TYPE_DROPDOWN_BUTTON:
            res = new LightUIDropDownButton(null);
            break;
        case TYPE_FRAME:
            res = new LightUIFrame();
            break;
        case TYPE_IMAGE:
            res = new LightUIImage(null);
            break;
        case TYPE_LINE:
            res = new LightUILine();
            break;
        case TYPE_PROGRESS_BAR:
            res = new LightUIProgressBar();
            break;
        case TYPE_SLIDER:
            res = new LightUISlider();
            break;
        case TYPE_BUTTON:
        case TYPE_BUTTON_CANCEL:
            // Both button codes share these classes. The "url" key alone decides between a link
            // and a plain button.
            res = json.has("url") ? new LightUIButtonLink(null, false) : new LightUIButton();
            break;
        case TYPE_BADGE:
            res = new LightUIBadge(null);
            break;
        case TYPE_TEXT_AREA:
            res = new LightUITextArea();
            break;
        case TYPE_SEPARATOR:
            res = new LightUISeparator();
            break;
        case TYPE_TAB:
            res = new LightUITab(null);
            break;
        case TYPE_AUTOCOMPLETE_COMBOBOX:
            res = new LightUIAutoCompleteComboBox();
            break;
        case TYPE_COLOR_PICKER:
            res = new LightUIColorPicker();
            break;
        case TYPE_COMBOBOX_MENU_ITEM:
            res = new LightUIComboBoxMenuItem(null);
            break;
        case TYPE_RADIO_BUTTONS:
            res = new LightUIRadioButtons(null, new ArrayList<>(), -1);
            break;
        case TYPE_PASSWORD_FIELD:
            res = new LightUIPasswordField();
            break;
        case TYPE_SPREADSHEET:
            res = new LightUISpreadsheet();
            break;
        default:
            res = new LightUIElement();
            break;
        }
        // The base fromJSON() overwrites what the constructor set, so a stored code such as
        // TYPE_BUTTON_CANCEL replaces the type the constructor chose.
        res.fromJSON(json);
        return res;
    }

    private String id;
    /**
     * Random for each new instance. fromJSON() replaces it with the stored one, so a rebuilt
     * element keeps the key the UI contexts know it by.
     */
    private String uuid = UUID.randomUUID().toString();
    /**
     * Null until setType() is called. toJSON() then writes no type, and createFromJSON() rebuilds
     * a plain LightUIElement.
     */
    private Integer type;
    private LightUIContainer parent;
    /**
     * Not serialized. After deserialization, getContext() falls back to the contexts of the
     * ancestors.
     */
    private transient UIContext context;

    private AlertLevel alertLevel = AlertLevel.OFF;
    private Color backgroundColor;
    private Color foreColor;

    private int gridWidth = 1;
    private int weightX = 0;
    /**
     * Set explicitly because the int default 0 would be HALIGN_RIGHT.
     */
    private int horizontalAlignment = HALIGN_LEFT;
    /**
     * Likewise, 0 would be VALIGN_TOP.
     */
    private int verticalAlignment = VALIGN_CENTER;
    private boolean fillWidth;
    private boolean fillHeight;
    private Integer marginTop, marginBottom, marginLeft, marginRight;
    private Integer paddingTop, paddingBottom, paddingLeft, paddingRight;
    private Integer minWidth, minHeight, width, height;
    private Integer minInputSize;

    private String label;
    private boolean enabled = true;
    private boolean fontBold;
    private String stringValue;
    private InteractionMode interactionMode;

    /**
     * Copy-on-write so a listener may add listeners while they are fired. The loop goes on over
     * the list as it was when the loop started.
     */
    private transient final List<ActionListener> actionListeners = new CopyOnWriteArrayList<>();
    private transient final List<MouseListener> mouseListeners = new CopyOnWriteArrayList<>();
    private transient final List<Function<MouseEvent, List<MenuItem>>> popupListeners = new CopyOnWriteArrayList<>();
    /**
     * Volatile so isDestroyed() sees a destroy() from another thread without the lock.
     */
    private volatile boolean destroyed;
    /**
     * Only the root's lock is ever taken, by runWithLock().
     */
    private transient final Object lock = new Object();

    public LightUIElement() {
        this(null);
    }

    public LightUIElement(String id) {
        this.id = id;
    }

    // identity and place in the tree

    public String getId() {
        return this.id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * Unique among all elements, the key used by the UI contexts.
     * 
     * @return the UUID.
     */
    public String getUUID() {
        return this.uuid;
    }

    public Integer getType() {
        return this.type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public LightUIContainer getParent() {
        return this.parent;
    }

    final void setParent(LightUIContainer parent) {
        this.parent = parent;
    }

    /**
     * The frame this element is in.
     * 
     * @return the nearest frame among this and its ancestors, <code>null</code> if none.
     */
    public LightUIFrame getFrame() {
        LightUIElement e = this;
        while (e != null && !(e instanceof LightUIFrame)) {
            e = e.getParent();
        }
        // Here e is null or a frame, so the cast cannot fail.
        return (LightUIFrame) e;
    }

    /**
     * The context displaying this element : its own (set when a frame is shown) or the one of its
     * nearest ancestor having one.
     * 
     * @return the context, <code>null</code> if this isn't displayed.
     */
    public UIContext getContext() {
        LightUIElement e = this;
        while (e != null) {
            // An element's own context takes precedence over those of its ancestors.
            if (e.context != null) {
                return e.context;
            }
            e = e.getParent();
        }
        return null;
    }

    final void setContext(UIContext context) {
        this.context = context;
    }

    // appearance

    public AlertLevel getAlertLevel() {
        return this.alertLevel;
    }

    public void setAlertLevel(AlertLevel alertLevel) {
        this.alertLevel = alertLevel;
    }

    public Color getBackgroundColor() {
        return this.backgroundColor;
    }

    public void setBackgroundColor(Color backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public Color getForeColor() {
        return this.foreColor;
    }

    public void setForeColor(Color foreColor) {
        this.foreColor = foreColor;
    }

    public boolean isFontBold() {
        return this.fontBold;
    }

    public void setFontBold(boolean fontBold) {
        this.fontBold = fontBold;
    }

    // layout

    /**
     * Number of grid columns this element spans in its line.
     */
    public int getGridWidth() {
        return this.gridWidth;
    }

    public void setGridWidth(int gridWidth) {
        this.gridWidth = gridWidth;
    }

    public int getWeightX() {
        return this.weightX;
    }

    public void setWeightX(int weightX) {
        this.weightX = weightX;
    }

    /**
     * @return one of {@link #HALIGN_RIGHT}, {@link #HALIGN_CENTER}, {@link #HALIGN_LEFT}.
     */
    public int getHorizontalAlignment() {
        return this.horizontalAlignment;
    }

    public void setHorizontalAlignment(int horizontalAlignment) {
        this.horizontalAlignment = horizontalAlignment;
    }

    /**
     * @return one of {@link #VALIGN_TOP}, {@link #VALIGN_CENTER}, {@link #VALIGN_BOTTOM}.
     */
    public int getVerticalAlignment() {
        return this.verticalAlignment;
    }

    public void setVerticalAlignment(int verticalAlignment) {
        this.verticalAlignment = verticalAlignment;
    }

    public boolean isFillWidth() {
        return this.fillWidth;
    }

    public void setFillWidth(boolean fillWidth) {
        this.fillWidth = fillWidth;
    }

    public boolean isFillHeight() {
        return this.fillHeight;
    }

    public void setFillHeight(boolean fillHeight) {
        this.fillHeight = fillHeight;
    }

    public Integer getMarginTop() {
        return this.marginTop;
    }

    public void setMarginTop(Integer marginTop) {
        this.marginTop = marginTop;
    }

    public Integer getMarginBottom() {
        return this.marginBottom;
    }

    public Integer getMarginLeft() {
        return this.marginLeft;
    }

    public void setMarginLeft(Integer marginLeft) {
        this.marginLeft = marginLeft;
    }

    public Integer getMarginRight() {
        return this.marginRight;
    }

    public void setMarginRight(Integer marginRight) {
        this.marginRight = marginRight;
    }

    /**
     * Set the four margins.
     */
    public void setMargin(Integer margin) {
        // Null clears all four margins.
        this.marginTop = margin;
        this.marginBottom = margin;
        this.marginLeft = margin;
        this.marginRight = margin;
    }

    public Integer getPaddingTop() {
        return this.paddingTop;
    }

    public Integer getPaddingBottom() {
        return this.paddingBottom;
    }

    public Integer getPaddingLeft() {
        return this.paddingLeft;
    }

    public void setPaddingLeft(Integer paddingLeft) {
        this.paddingLeft = paddingLeft;
    }

    public Integer getPaddingRight() {
        return this.paddingRight;
    }

    public Integer getMinWidth() {
        return this.minWidth;
    }

    public void setMinWidth(Integer minWidth) {
        this.minWidth = minWidth;
    }

    public Integer getMinHeight() {
        return this.minHeight;
    }

    public void setMinHeight(Integer minHeight) {
        this.minHeight = minHeight;
    }

    public Integer getWidth() {
        return this.width;
    }

    public void setWidth(Integer width) {
        this.width = width;
    }

    public Integer getHeight() {
        return this.height;
    }

    public void setHeight(Integer height) {
        this.height = height;
    }

    /**
     * Minimum size of the input, in characters.
     */
    public Integer getMinInputSize() {
        return this.minInputSize;
    }

    public void setMinInputSize(Integer minInputSize) {
        this.minInputSize = minInputSize;
    }

    // content and state

    public String getLabel() {
        return this.label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getStringValue() {
        return this.stringValue;
    }

    public void setStringValue(String stringValue) {
        this.stringValue = stringValue;
    }

    /**
     * Enabled elements are read-write unless a mode was set.
     */
    @Override
    public InteractionMode getInteractionMode() {
        return this.interactionMode != null ? this.interactionMode : InteractionMode.from(this.isEnabled());
    }

    @Override
    public void setInteractionMode(InteractionMode mode) {
        // The mode also sets enabled, but a later setEnabled() doesn't clear the mode, which
        // getInteractionMode() keeps returning. A null mode throws NullPointerException here.
        this.interactionMode = mode;
        this.setEnabled(mode.isEnabled());
    }

    // events

    public void addActionListener(ActionListener listener) {
        this.actionListeners.add(listener);
    }

    /**
     * Add a listener of the former API, called with the same values as the others.
     */
    public void addActionListener(final LightUIActionListener listener) {
        this.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                // Spreads the event over the four arguments of the former API.
                listener.actionPerformed(evt.getContext(), evt.getSource(), evt.getType(), evt.getParams());
            }
        });
    }

    /**
     * Tell the action listeners that the user acted on this element. Called by the UI context
     * once it has copied the new value into this element.
     * 
     * @param type the type of action, eg "selection-changed".
     * @param params the parameters of the action, may be <code>null</code>.
     */
    public void fireUserActionPerformed(String type, List<?> params) {
        // getContext() is null when the element isn't displayed; the event is still fired.
        this.fireActionEvent(new ActionEvent(this.getContext(), this, type, params, this));
    }

    final void fireActionEvent(ActionEvent evt) {
        // A listener that throws stops the remaining ones, and the exception reaches the caller.
        for (final ActionListener l : this.actionListeners) {
            l.actionPerformed(evt);
        }
    }

    public void addMouseListener(MouseListener l) {
        this.mouseListeners.add(l);
    }

    public boolean hasMouseListeners() {
        // True if either mouse listeners or popup providers are registered.
        return !this.mouseListeners.isEmpty() || !this.popupListeners.isEmpty();
    }

    public void fireMousePressed(MouseEvent e) {
        for (final MouseListener l : this.mouseListeners) {
            l.mousePressed(e);
        }
    }

    public void fireMouseReleased(MouseEvent e) {
        for (final MouseListener l : this.mouseListeners) {
            l.mouseReleased(e);
        }
    }

    public void fireMouseClicked(MouseEvent e) {
        for (final MouseListener l : this.mouseListeners) {
            l.mouseClicked(e);
        }
    }

    /**
     * Add a popup provider : on a popup trigger it returns the items to show, possibly none.
     */
    public void addPopupListener(Function<MouseEvent, List<MenuItem>> l) {
        this.popupListeners.add(l);
    }

    /**
     * Collect the items of all popup providers, separated by a <code>null</code> item between
     * providers, and ask the context to open them as a menu at the event location.
     */
    public void firePopupEvent(MouseEvent e) {
        final Menu menu = createPopupMenu(e);
        final UIContext ctxt = this.getContext();
        // Providers are still called when there is no context; the menu just isn't opened.
        if (!menu.getItems().isEmpty() && ctxt != null) {
            ctxt.openPopupMenu(this, menu, e.getX(), e.getY());
        }
    }

    final Menu createPopupMenu(MouseEvent e) {
        final Menu menu = new Menu();
        for (final Function<MouseEvent, List<MenuItem>> l : this.popupListeners) {
            final List<MenuItem> items = l.apply(e);
            // A provider returning null or an empty list adds nothing, not even a separator.
            if (items != null && !items.isEmpty()) {
                // A null item separates groups, and only between non-empty ones. Providers
                // returning [a], nothing and [b, c] give a, null, b, c.
                if (!menu.getItems().isEmpty()) {
                    menu.add(null);
                }
                for (final MenuItem item : items) {
                    menu.add(item);
                }
            }
        }
        return menu;
    }

    // life cycle

    /**
     * Put e in place of this in the parent, then in the displayed user interface if any.
     * 
     * @param e the new element.
     * @throws IllegalStateException if this has no parent.
     */
    public void replaceBy(LightUIElement e) {
        final LightUIContainer p = this.getParent();
        if (p == null) {
            throw new IllegalStateException("No parent for " + this);
        }
        // Looked up before replaceChild(), which may change the parent link that getContext()
        // climbs. Afterwards this could no longer reach the displayed context.
        final UIContext ctxt = this.getContext();
        p.replaceChild(this, e);
        if (ctxt != null) {
            ctxt.replace(this, e);
        }
    }

    /**
     * Refresh the displayed user interface with the current state of this element and its
     * descendants. Does nothing if this isn't displayed.
     */
    public void update() {
        final UIContext ctxt = this.getContext();
        if (ctxt != null) {
            ctxt.update(this, this);
        }
    }

    /**
     * Release this element : its listeners are dropped and it won't be displayed anymore.
     */
    public void destroy() {
        // The element stays in its parent and keeps its context. Only the listeners are dropped
        // here.
        this.destroyed = true;
        this.actionListeners.clear();
        this.mouseListeners.clear();
        this.popupListeners.clear();
    }

    public boolean isDestroyed() {
        return this.destroyed;
    }

    /**
     * Run r while holding the lock of the tree this element belongs to, so that no other thread
     * modifies the tree meanwhile.
     */
    public void runWithLock(Runnable r) {
        // Every element of a tree locks on the root's lock, so they exclude each other. A detached
        // element uses its own.
        LightUIElement root = this;
        while (root.getParent() != null) {
            root = root.getParent();
        }
        synchronized (root.lock) {
            r.run();
        }
    }

    /**
     * Pass this element then its descendants, depth first.
     */
    public void forEachDescendant(Consumer<? super LightUIElement> c) {
        // A plain element has no children, so only itself is passed.
        c.accept(this);
    }

    // dump

    public void dump(PrintStream out) {
        this.dump(out, 0);
    }

    public void dump(PrintStream out, int depth) {
        this.dump(out, depth, true);
    }

    /**
     * Print this element, and for containers their descendants, one per line indented by depth.
     * 
     * @param out where to print.
     * @param depth the indentation level of this element.
     * @param layout <code>true</code> to also print the layout hints.
     */
    public void dump(PrintStream out, int depth, boolean layout) {
        final StringBuilder b = new StringBuilder();
        // Two spaces per level, eg depth 3 gives six spaces.
        for (int i = 0; i < depth; i++) {
            b.append("  ");
        }
        b.append(this.toString());
        if (layout) {
            b.append(" [grid width:").append(this.gridWidth).append(" weightX:").append(this.weightX);
            // Prints "WH", "W", "H" or nothing.
            b.append(" fill:").append(this.fillWidth ? "W" : "").append(this.fillHeight ? "H" : "");
            // Raw codes, eg "2/1" for the defaults left and center.
            b.append(" align:").append(this.horizontalAlignment).append('/').append(this.verticalAlignment);
            if (this.alertLevel != AlertLevel.OFF) {
                b.append(" alert:").append(this.alertLevel);
            }
            b.append(']');
        }
        out.println(b);
    }

    @Override
    public String toString() {
        final StringBuilder b = new StringBuilder(this.getClass().getSimpleName());
        b.append(" type:").append(this.type);
        if (this.id != null) {
            b.append(" id:").append(this.id);
        }
        if (this.label != null) {
            b.append(" label:'").append(this.label).append('\'');
        }
        if (this.stringValue != null) {
            b.append(" value:'").append(this.stringValue).append('\'');
        }
        b.append(" uuid:").append(this.uuid);
        return b.toString();
    }

    // JSON

    @Override
    public JSONObject toJSON() {
        final JSONObject o = new JSONObject();
        // Null values are left out rather than written as JSON null.
        putIfNotNull(o, "type", this.type);
        // Always written so the rebuilt element keeps the same UUID.
        o.put("UUID", this.uuid);
        putIfNotNull(o, "id", this.id);
        putIfNotNull(o, "label", this.label);
        putIfNotNull(o, "value", this.stringValue);
        o.put("enabled", this.enabled);
        o.put("font-bold", this.fontBold);
        o.put("alert-level", this.alertLevel.name());
        if (this.backgroundColor != null) {
            // getRGB() packs alpha with the colour, which optColor() reads back.
            o.put("background-color", this.backgroundColor.getRGB());
        }
        if (this.foreColor != null) {
            o.put("fore-color", this.foreColor.getRGB());
        }
        o.put("grid-width", this.gridWidth);
        o.put("weight-x", this.weightX);
        o.put("horizontal-alignment", this.horizontalAlignment);
        o.put("vertical-alignment", this.verticalAlignment);
        o.put("fill-width", this.fillWidth);
        o.put("fill-height", this.fillHeight);
        putIfNotNull(o, "margin-top", this.marginTop);
        putIfNotNull(o, "margin-bottom", this.marginBottom);
        putIfNotNull(o, "margin-left", this.marginLeft);
        putIfNotNull(o, "margin-right", this.marginRight);
        putIfNotNull(o, "padding-top", this.paddingTop);
        putIfNotNull(o, "padding-bottom", this.paddingBottom);
        putIfNotNull(o, "padding-left", this.paddingLeft);
        putIfNotNull(o, "padding-right", this.paddingRight);
        putIfNotNull(o, "min-width", this.minWidth);
        putIfNotNull(o, "min-height", this.minHeight);
        putIfNotNull(o, "width", this.width);
        putIfNotNull(o, "height", this.height);
        putIfNotNull(o, "min-input-size", this.minInputSize);
        return o;
    }

    @Override
    public void fromJSON(JSONObject o) {
        // When "type" is null, the type set by the constructor is kept.
        if (!o.isNull("type")) {
            this.type = o.getInt("type");
        }
        if (o.has("UUID")) {
            this.uuid = o.getString("UUID");
        }
        // Unlike type and UUID, every other field is assigned here, with the same defaults as a
        // new element (eg grid width 1, left, center). fromJSON() thus replaces the whole state.
        this.id = optString(o, "id");
        this.label = optString(o, "label");
        this.stringValue = optString(o, "value");
        this.enabled = o.optBoolean("enabled", true);
        this.fontBold = o.optBoolean("font-bold", false);
        // A name that isn't an AlertLevel constant throws IllegalArgumentException.
        this.alertLevel = AlertLevel.valueOf(o.optString("alert-level", AlertLevel.OFF.name()));
        this.backgroundColor = optColor(o, "background-color");
        this.foreColor = optColor(o, "fore-color");
        this.gridWidth = o.optInt("grid-width", 1);
        this.weightX = o.optInt("weight-x", 0);
        this.horizontalAlignment = o.optInt("horizontal-alignment", HALIGN_LEFT);
        this.verticalAlignment = o.optInt("vertical-alignment", VALIGN_CENTER);
        this.fillWidth = o.optBoolean("fill-width", false);
        this.fillHeight = o.optBoolean("fill-height", false);
        this.marginTop = optInteger(o, "margin-top");
        this.marginBottom = optInteger(o, "margin-bottom");
        this.marginLeft = optInteger(o, "margin-left");
        this.marginRight = optInteger(o, "margin-right");
        this.paddingTop = optInteger(o, "padding-top");
        this.paddingBottom = optInteger(o, "padding-bottom");
        this.paddingLeft = optInteger(o, "padding-left");
        this.paddingRight = optInteger(o, "padding-right");
        this.minWidth = optInteger(o, "min-width");
        this.minHeight = optInteger(o, "min-height");
        this.width = optInteger(o, "width");
        this.height = optInteger(o, "height");
        this.minInputSize = optInteger(o, "min-input-size");
    }

    static void putIfNotNull(JSONObject o, String key, Object value) {
        if (value != null) {
            o.put(key, value);
        }
    }

    static String optString(JSONObject o, String key) {
        return o.isNull(key) ? null : o.getString(key);
    }

    static Integer optInteger(JSONObject o, String key) {
        // Kept as null, not 0, so an unset margin or size stays unset.
        return o.isNull(key) ? null : Integer.valueOf(o.getInt(key));
    }

    static Color optColor(JSONObject o, String key) {
        // the values are written by Color.getRGB(), so alpha is kept
        return o.isNull(key) ? null : new Color(o.getInt(key), true);
    }
}
