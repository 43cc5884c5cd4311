package org.dordanex.ui.component.combo;

import java.util.function.Function;

/**
 * Constants of searchable combos whose values are texts.
 */
public interface ISearchableTextCombo {

    /**
     * Parser of text combos : the typed text is the value.
     */
    public static final Function<String, String> STRING_IDENTITY = (s) -> s;
}
