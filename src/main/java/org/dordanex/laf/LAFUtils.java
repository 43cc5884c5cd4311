package org.dordanex.laf;

import java.awt.Color;

import javax.swing.UIManager;

/**
 * Swing look-and-feel settings shared by the applications.
 */
public class LAFUtils {

    /**
     * The key of the background of every other table row, see
     * {@link org.dordanex.ui.table.AlternateTableCellRenderer}.
     */
    public static final String TABLE_ALTERNATE_ROW_COLOR = "Table.alternateRowColor";

    /**
     * Complete the current look and feel with the settings the applications rely on: the colour
     * of alternate table rows, and the rounded buttons, fields and scroll bars.
     */
    public static void setupLookAndFeel() {
        // A colour the look and feel already defines is kept. Only a missing key is filled in.
        if (UIManager.getColor(TABLE_ALTERNATE_ROW_COLOR) == null) {
            UIManager.put(TABLE_ALTERNATE_ROW_COLOR, new Color(242, 245, 250));
        }
        // These keys are always set and override whatever the look and feel defines.
        UIManager.put("Button.arc", 6);
        UIManager.put("Component.arc", 6);
        UIManager.put("TextComponent.arc", 4);
        UIManager.put("ScrollBar.showButtons", false);
        UIManager.put("ScrollBar.thumbArc", 999);
    }
}
