/*
 * Keeps an ordered, synchronized list of child elements and keeps each child's parent link in step
 * with that list: insert, remove, clear and replace each set or clear the parent pointer.
 * Traversal, destroy, dump and JSON writing loop over the copy returned by getChildren(), so a
 * callback that changes the list does not disturb the loop. toJSON adds the children under
 * "children" after the base fields. fromJSON reads the base fields, drops the current children,
 * then rebuilds each child in order through createFromJSON.
 */
package org.dalvivia.lightui;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.dordanex.json.JSONArray;
import org.dordanex.json.JSONObject;

/**
 * An element holding an ordered list of child elements. A child has one parent : adding it here
 * makes this its parent.
 */
public class LightUIContainer extends LightUIElement {

    private static final long serialVersionUID = 1L;

    private final List<LightUIElement> children = new ArrayList<>();

    public LightUIContainer() {
        super();
    }

    public LightUIContainer(String id) {
        super(id);
    }

    public synchronized int getChildrenCount() {
        return this.children.size();
    }

    public synchronized LightUIElement getChild(int index) {
        return this.children.get(index);
    }

    /**
     * The child at index, which must be of class c.
     * 
     * @throws ClassCastException if the child isn't a T.
     */
    public <T extends LightUIElement> T getChild(int index, Class<T> c) {
        return c.cast(this.getChild(index));
    }

    /**
     * @return a copy of the children list.
     */
    public synchronized List<LightUIElement> getChildren() {
        return new ArrayList<>(this.children);
    }

    public synchronized void addChild(LightUIElement child) {
        // Appends by inserting at the current count; the nested call takes the same monitor, which
        // Java allows because it is reentrant.
        this.insertChild(this.getChildrenCount(), child);
    }

    public synchronized void insertChild(int index, LightUIElement child) {
        if (child == null) {
            throw new IllegalArgumentException("null child");
        }
        // The list insert runs before setParent, so an index below 0 or above the count throws
        // before the child's parent is touched.
        this.children.add(index, child);
        child.setParent(this);
    }

    public synchronized boolean removeChild(LightUIElement child) {
        // Uses equals(); if child is absent, the result is false and its parent stays as it was.
        final boolean res = this.children.remove(child);
        if (res) {
            child.setParent(null);
        }
        return res;
    }

    /**
     * Remove all the children.
     */
    public synchronized void clear() {
        // Each child is detached before the list is emptied, so none keeps pointing at this
        // container.
        for (final LightUIElement child : this.children) {
            child.setParent(null);
        }
        this.children.clear();
    }

    /**
     * Put newChild at the place of oldChild, which is detached.
     * 
     * @throws IllegalArgumentException if oldChild isn't a child of this.
     */
    synchronized void replaceChild(LightUIElement oldChild, LightUIElement newChild) {
        final int index = this.children.indexOf(oldChild);
        if (index < 0) {
            throw new IllegalArgumentException(oldChild + " is not a child of " + this);
        }
        // The new child takes the same slot, so order is kept: replacing b in [a, b, c] with d
        // gives [a, d, c].
        this.children.set(index, newChild);
        oldChild.setParent(null);
        newChild.setParent(this);
    }

    @Override
    public void forEachDescendant(Consumer<? super LightUIElement> c) {
        super.forEachDescendant(c);
        // Pre-order: the base call passes this element first, then each child's subtree follows in
        // list order.
        for (final LightUIElement child : this.getChildren()) {
            child.forEachDescendant(c);
        }
    }

    @Override
    public void destroy() {
        for (final LightUIElement child : this.getChildren()) {
            // Children are destroyed before this element, bottom-up.
            child.destroy();
        }
        super.destroy();
    }

    @Override
    public void dump(PrintStream out, int depth, boolean layout) {
        super.dump(out, depth, layout);
        for (final LightUIElement child : this.getChildren()) {
            // depth + 1 indents each child two more spaces than this element.
            child.dump(out, depth + 1, layout);
        }
    }

    @Override
    public JSONObject toJSON() {
        final JSONObject o = super.toJSON();
        final JSONArray array = new JSONArray();
        for (final LightUIElement child : this.getChildren()) {
            array.add(child.toJSON());
        }
        o.put("children", array);
        return o;
    }

    @Override
    public void fromJSON(JSONObject o) {
        super.fromJSON(o);
        // Clearing first keeps no earlier children; with no "children" key the container ends up
        // empty.
        this.clear();
        final JSONArray array = o.optJSONArray("children");
        if (array != null) {
            final int size = array.size();
            for (int i = 0; i < size; i++) {
                this.addChild(createFromJSON(array.getJSONObject(i)));
            }
        }
    }
}
