/*
 * Renders a MIME type column as a French label. The value is looked up in a static table; if no
 * entry is found, the raw value is kept. The cell then gets grey text and the same selection,
 * hover or white background as the other renderers of the attachment list.
 */
package org.dalvivia.erp.core.edm;

import java.awt.Color;
import java.awt.Component;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

public class MimeTypeCellRenderer extends DefaultTableCellRenderer {

    /**
     * Shared by every instance and filled once when the class loads. Lookups are exact and
     * case-sensitive, so a type carrying parameters, such as a charset suffix, finds no entry.
     */
    private static Map<String, String> map = new HashMap<>();
    static {
        // Generic binary content maps to an empty label, so its cell shows blank instead of the
        // MIME string.
        map.put("application/octet-stream", "");

        map.put("application/msword", "Document Word");
        map.put("application/vnd.openxmlformats-officedocument.wordprocessingml.document", "Document Word");
        map.put("application/vnd.oasis.opendocument.text", "Texte OpenDocument");
        map.put("application/pdf", "Fichier PDF");
        map.put("image/jpeg", "Image JPEG");
        map.put("image/png", "Image PNG");
        map.put("text/plain", "Texte");
        map.put("application/vnd.oasis.opendocument.spreadsheet", "Classer OpenDocument");

        map.put("application/msexcel", "Classeur Excel");
        map.put("application/vnd.ms-excel", "Classeur Excel");
        map.put("application/xls", "Classeur Excel");
        map.put("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", "Classeur Excel");

        map.put("inode/directory", "Dossier");

        map.put("application/url-mime-type", "URL");
        map.put("application/x-mswinurl", "URL");

    }

    AttachmentListView view;

    MimeTypeCellRenderer(AttachmentListView view) {
        this.view = view;
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, final int row, int column) {

        // A null or unknown value gets no entry and is shown by the default renderer as it is.
        String translation = map.get(value);
        if (translation != null) {
            value = translation;
        }
        Component component = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        // Set after the superclass call so it replaces the colour chosen by the default renderer.
        component.setForeground(AttachmentListView.GREY_COLOR);

        if (isSelected) {
            component.setBackground(AttachmentListView.SELECTION_COLOR);
        } else if (view.getRollOverRowIndex() == row) {
            component.setBackground(AttachmentListView.HOVER_COLOR);
        } else {
            component.setBackground(Color.WHITE);
        }

        return component;
    }

}
