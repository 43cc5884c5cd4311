/*
 * Searchable combo over plain strings: the typed text is parsed as itself, and the empty value is
 * the empty string instead of null.
 */
package org.dalvivia.lightui.ext;

import java.util.function.Function;

import org.dordanex.ui.component.ComboLockedMode;

public class LightUISearchableTextComboBox extends LightUISearchableComboBox<String> {

    public LightUISearchableTextComboBox(ComboLockedMode mode) {
        this(mode, 0);
    }

    public LightUISearchableTextComboBox(ComboLockedMode mode, int columns) {
        super(mode, columns);
        setParser(Function.identity());
    }

    @Override
    protected String getEmptyValue() {
        return "";
    }

}
