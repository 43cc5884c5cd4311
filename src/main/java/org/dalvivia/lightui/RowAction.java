package org.dalvivia.lightui;

/**
 * An action on the rows of a table, offered in its menu.
 */
public class RowAction {

    private final String id;
    private final String name;
    private final boolean enabled;
    /**
     * Unlike the other fields this can change after construction; it starts false.
     */
    private boolean separated;

    public RowAction(String id, String name) {
        // Actions are enabled unless stated otherwise.
        this(id, name, true);
    }

    public RowAction(String id, String name, boolean enabled) {
        this.id = id;
        this.name = name;
        this.enabled = enabled;
    }

    public String getId() {
        return this.id;
    }

    public String getName() {
        return this.name;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    /**
     * @return <code>true</code> if a separator precedes this action in the menu.
     */
    public boolean isSeparated() {
        return this.separated;
    }

    public void setSeparated(boolean separated) {
        this.separated = separated;
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName() + " " + this.id + " '" + this.name + "'";
    }
}
