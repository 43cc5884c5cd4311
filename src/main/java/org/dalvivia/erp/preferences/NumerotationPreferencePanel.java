/*
 * Builds a preference panel that edits the numbering settings stored in the row with ID 2 of the
 * NumerotationAutoSQLElement table. The constructor loads that row into rowVals, then adds one
 * grid line per distinct field prefix whose table has both a _FORMAT and a _START column, plus a
 * monthly-reset box when a _AUTO_MONTH column exists. The widgets are kept in maps keyed by
 * prefix, and storeValues reads them back into the same rowVals before updating the database. main
 * shows the panel on its own with an apply button.
 */
package org.dalvivia.erp.preferences;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import javax.swing.SwingConstants;

import org.dordanex.sql.element.SQLElement;
import org.dordanex.sql.model.SQLRow;
import org.dordanex.sql.model.SQLRowValues;
import org.dordanex.sql.model.SQLTable;
import org.dordanex.utils.StringUtils;
import org.dalvivia.erp.config.ComptaPropsConfiguration;
import org.dalvivia.erp.core.common.element.NumerotationAutoSQLElement;
import org.dalvivia.lightui.LightUIButton;
import org.dalvivia.lightui.LightUICheckBox;
import org.dalvivia.lightui.LightUIFrame;
import org.dalvivia.lightui.LightUILabel;
import org.dalvivia.lightui.LightUILine;
import org.dalvivia.lightui.LightUILine.GridAlign;
import org.dalvivia.lightui.LightUITextField;
import org.dalvivia.lightui.preferences.DefaultPreferencePanel;
import org.dalvivia.lightui.swing.SwingUIContext;

public class NumerotationPreferencePanel extends DefaultPreferencePanel {

    /**
     * Suffixes appended to a prefix to form column names, e.g. prefix P gives P_FORMAT, P_START
     * and P_AUTO_MONTH.
     */
    private static final String FORMAT = "_FORMAT";
    private static final String START = "_START";
    private static final String AUTO_MONTH = "_AUTO_MONTH";

    /**
     * Shared by the constructor, which fills the widgets from it, and storeValues, which writes
     * the widget values back into it and updates the database.
     */
    private final SQLRowValues rowVals;
    /**
     * Keys are bare prefixes, not column names; storeValues appends the suffix again when writing.
     */
    private final Map<String, LightUITextField> formatFields;
    private final Map<String, LightUITextField> startFields;
    /**
     * Holds only the prefixes whose table has a _AUTO_MONTH column.
     */
    private final Map<String, LightUICheckBox> autoMonthBoxes;
    private final LightUITextField textCodeLettrage;

    public NumerotationPreferencePanel(ComptaPropsConfiguration conf) {
        this.formatFields = new HashMap<>();
        this.startFields = new HashMap<>();
        this.autoMonthBoxes = new HashMap<>();
        this.textCodeLettrage = new LightUITextField();

        NumerotationAutoSQLElement element = conf.getDirectory().getElement(NumerotationAutoSQLElement.class);
        SQLTable table = element.getTable();
        SQLRow row = table.getRow(2);

        this.rowVals = new SQLRowValues(table);
        if (row != null) {
            this.rowVals.loadAbsolutelyAll(row);
        }

        Map<SQLElement, String> fieldNames = element.getFieldPrefixes();
        List<Entry<SQLElement, String>> fieldNamesList = new ArrayList<>(fieldNames.entrySet());
        // Sorts by plural name ignoring case, so the lines appear alphabetically whatever order
        // the prefix map returns.
        Collections.sort(fieldNamesList, new Comparator<Entry<SQLElement, String>>() {

            @Override
            public int compare(Entry<SQLElement, String> o1, Entry<SQLElement, String> o2) {
                return o1.getKey().getPluralName().compareToIgnoreCase(o2.getKey().getPluralName());
            }
        });

        // Several elements can share one prefix; only the first in sorted order gets a line,
        // labelled with its plural name.
        List<String> addedPrefix = new ArrayList<>();
        for (Entry<SQLElement, String> entry : fieldNamesList) {
            String prefix = entry.getValue();
            if (!addedPrefix.contains(prefix) && table.getFieldsNames().contains(prefix + FORMAT) && table.getFieldsNames().contains(prefix + START)) {
                addedPrefix.add(prefix);

                LightUILine line = new LightUILine();
                line.setGridAlignment(GridAlign.GRID);
                LightUILabel label = new LightUILabel(StringUtils.firstUp(entry.getKey().getPluralName()));
                label.setHorizontalAlignment(SwingConstants.CENTER);
                label.setMarginRight(5);
                line.addChild(label);

                LightUITextField fieldFormat = new LightUITextField();
                fieldFormat.setWeightX(1);
                fieldFormat.setFillWidth(true);
                fieldFormat.setMarginRight(5);
                fieldFormat.setText(this.rowVals.getString(prefix + FORMAT));
                this.formatFields.put(prefix, fieldFormat);
                line.addChild(fieldFormat);

                LightUILabel labelStart = new LightUILabel("Début");
                labelStart.setMarginRight(5);
                line.addChild(labelStart);

                LightUITextField fieldStart = new LightUITextField();
                // The start field keeps a fixed minimum size with weight 0, while the format field
                // (weight 1) takes the extra width.
                fieldStart.setMinInputSize(8);
                fieldStart.setMinWidth(80);
                fieldStart.setWeightX(0);
                Object start = this.rowVals.getObject(prefix + START);
                // A null start value is shown as an empty field instead of the text "null".
                fieldStart.setText(start == null ? "" : start.toString());
                this.startFields.put(prefix, fieldStart);
                line.addChild(fieldStart);

                if (table.getFieldsNames().contains(prefix + AUTO_MONTH)) {
                    LightUICheckBox boxAuto = new LightUICheckBox("Remise à zéro mensuelle");
                    boxAuto.setMarginLeft(5);
                    boxAuto.setWeightX(0);
                    // Boolean.TRUE.equals leaves the box unchecked when the value is null or not a
                    // Boolean.
                    boxAuto.setChecked(Boolean.TRUE.equals(this.rowVals.getObject(prefix + AUTO_MONTH)));
                    this.autoMonthBoxes.put(prefix, boxAuto);
                    line.addChild(boxAuto);
                }

                addLine(line);
            }
        }
        // The lettering field object always exists, but it is only shown here, and only written in
        // storeValues, when the table has a CODE_LETTRAGE column.
        if (table.getFieldsNames().contains("CODE_LETTRAGE")) {
            LightUILine lineLettrage = new LightUILine();
            lineLettrage.setGridAlignment(GridAlign.GRID);
            LightUILabel labelLettrage = new LightUILabel("Code de lettrage");
            labelLettrage.setHorizontalAlignment(SwingConstants.CENTER);
            labelLettrage.setMarginRight(5);
            lineLettrage.addChild(labelLettrage);
            this.textCodeLettrage.setText(this.rowVals.getString("CODE_LETTRAGE"));
            lineLettrage.addChild(this.textCodeLettrage);
            addLine(lineLettrage);
        }
        LightUILine lineExample = new LightUILine();
        lineExample.setGridAlignment(GridAlign.LEFT);
        lineExample.setVerticalAlignment(SwingConstants.CENTER);
        // Weight 1 makes this example line take the remaining vertical space below the settings
        // lines.
        lineExample.setWeightY(1);
        lineExample.addChild(new LightUILabel("Exemple de format : 'Fact'yyyy0000"));
        addLine(lineExample);
    }

    /**
     * Shows this panel for company 1 (or the company whose ID is the first argument) of the
     * database of {@link ComptaPropsConfiguration#PROPS_FILE}, with a button that applies it.
     * 
     * @param args the ID of the company in SOCIETE_COMMON, optional.
     * @throws IOException if the settings cannot be read.
     */
    public static void main(String[] args) throws IOException {
        final ComptaPropsConfiguration conf = ComptaPropsConfiguration.create();
        // Uses company ID 1 with no argument; a non-numeric argument makes parseInt throw
        // NumberFormatException.
        conf.setUpSocieteDataBaseConnexion(args.length == 0 ? 1 : Integer.parseInt(args[0]));
        final NumerotationPreferencePanel panel = new NumerotationPreferencePanel(conf);
        final LightUIButton button = new LightUIButton("Appliquer");
        // apply is inherited from DefaultPreferencePanel.
        button.addActionListener(evt -> panel.apply());
        panel.addNewLine(button);
        final LightUIFrame f = new LightUIFrame("numerotation");
        f.setTitle(panel.getTitleName());
        f.setContentPanel(panel);
        final SwingUIContext context = new SwingUIContext();
        context.setupFlat();
        // waits until the frame is shown, its window then keeps the program running
        context.showFrame(f).toCompletableFuture().join();
    }

    @Override
    public String getTitleName() {
        return "Numérotation";
    }

    @Override
    public void storeValues() {
        SQLTable table = this.rowVals.getTable();
        // Format texts are copied as typed, with no check.
        for (Map.Entry<String, LightUITextField> entry : this.formatFields.entrySet()) {
            this.rowVals.put(entry.getKey() + FORMAT, entry.getValue().getText());
        }

        for (Map.Entry<String, LightUITextField> entry : this.startFields.entrySet()) {
            // Trims the text, so " 150 " is stored as 150L. A null or empty text becomes "", which
            // Long.valueOf rejects, so a blank start field also triggers the error.
            String text = entry.getValue().getText() == null ? "" : entry.getValue().getText().trim();
            try {
                this.rowVals.put(entry.getKey() + START, Long.valueOf(text));
            } catch (NumberFormatException e) {
                getFrame().getContext().showErrorMessage(getFrame(), "Le numéro de début \"" + text + "\" n'est pas un nombre valide.", "Numérotation");
                // Returns before the update, so nothing reaches the database. The formats already
                // put stay in rowVals and are written by the next successful store.
                return;
            }
        }

        for (Map.Entry<String, LightUICheckBox> entry : this.autoMonthBoxes.entrySet()) {
            // An unchecked box is written as false, not null.
            this.rowVals.put(entry.getKey() + AUTO_MONTH, Boolean.valueOf(entry.getValue().isChecked()));
        }

        if (table.getFieldsNames().contains("CODE_LETTRAGE")) {
            this.rowVals.put("CODE_LETTRAGE", this.textCodeLettrage.getText());
        }
        try {
            // The SQLException is wrapped in an unchecked exception because the overridden
            // storeValues declares no checked exceptions.
            this.rowVals.update();
        } catch (SQLException e) {
            throw new IllegalStateException("Impossible de sauvegarder la numérotation", e);
        }
    }

    /**
     * Does nothing: neither the fields nor the stored row are changed.
     */
    @Override
    public void restoreToDefaults() {
    }
}
