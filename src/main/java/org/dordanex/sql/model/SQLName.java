package org.dordanex.sql.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A qualified SQL name, e.g. schema, table and field.
 */
public final class SQLName {

    /**
     * Parses a dotted name, whose items may be double-quoted.
     * 
     * @param name the name, e.g. <code>"Common".USER_COMMON</code>.
     * @return the parsed name, e.g. [Common, USER_COMMON].
     */
    public static SQLName parse(final String name) {
        final List<String> items = new ArrayList<String>();
        final StringBuilder item = new StringBuilder();
        boolean quoted = false;
        // Dots inside double quotes don't split, and a doubled quote inside quotes gives one
        // quote. For example, "a""b".c gives [a"b, c].
        for (int i = 0; i < name.length(); i++) {
            final char c = name.charAt(i);
            if (c == '"') {
                // A doubled quote only counts inside quotes; outside, each quote just toggles the
                // mode.
                if (quoted && i + 1 < name.length() && name.charAt(i + 1) == '"') {
                    item.append(c);
                    i++;
                } else {
                    quoted = !quoted;
                }
            } else if (c == '.' && !quoted) {
                items.add(item.toString());
                item.setLength(0);
            } else {
                item.append(c);
            }
        }
        // The last item is always added, so the result has at least one item: "" gives [""] and
        // "a." gives [a, ""].
        items.add(item.toString());
        return new SQLName(items);
    }

    private final List<String> items;

    public SQLName(final String... items) {
        this(Arrays.asList(items));
    }

    public SQLName(final List<String> items) {
        // Copied, so later changes to the caller's list or array don't change this name.
        this.items = Collections.unmodifiableList(new ArrayList<String>(items));
    }

    public final int getItemCount() {
        return this.items.size();
    }

    public final String getFirst() {
        return this.items.get(0);
    }

    /**
     * This name without its first item.
     * 
     * @return the rest, e.g. [USER_COMMON, ID] for [Common, USER_COMMON, ID].
     */
    public final SQLName getRest() {
        // A one-item name gives an empty name, on which getFirst and getName throw
        // IndexOutOfBoundsException.
        return new SQLName(this.items.subList(1, this.items.size()));
    }

    /**
     * The last item.
     * 
     * @return the last item, e.g. ID for [Common, USER_COMMON, ID].
     */
    public final String getName() {
        return this.items.get(this.items.size() - 1);
    }

    /**
     * The quoted name.
     * 
     * @return each item double-quoted, joined by dots, e.g. <code>"Common"."USER_COMMON"</code>.
     */
    public final String quote() {
        final StringBuilder sb = new StringBuilder();
        for (final String item : this.items) {
            if (sb.length() > 0)
                sb.append('.');
            // Inner quotes are doubled, so parse(quote()) gives the same items back, e.g. [a"b]
            // gives "a""b".
            sb.append('"').append(item.replace("\"", "\"\"")).append('"');
        }
        return sb.toString();
    }

    @Override
    public boolean equals(final Object obj) {
        return obj instanceof SQLName && ((SQLName) obj).items.equals(this.items);
    }

    @Override
    public int hashCode() {
        return this.items.hashCode();
    }

    @Override
    public String toString() {
        // Not quoted, so an item holding a dot doesn't parse back to the same items.
        return String.join(".", this.items);
    }
}
