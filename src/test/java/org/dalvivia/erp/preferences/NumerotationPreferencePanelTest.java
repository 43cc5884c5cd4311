/*
 * Checks that the numbering preferences panel loads its values from a test database, writes edited
 * values into a single table row, and aborts the store with an error message when a start number
 * does not parse. The panel is put in a frame shown through a window-less Swing context. That
 * context gathers error messages in a list so the test can assert on them. Both stores act on the
 * same row, so the second assertion on it shows that a failed store leaves earlier values
 * untouched.
 */
package org.dalvivia.erp.preferences;

import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.CopyOnWriteArrayList;

import org.dalvivia.erp.config.ComptaPropsConfiguration;
import org.dalvivia.erp.config.TestDatabase;
import org.dalvivia.lightui.LightUICheckBox;
import org.dalvivia.lightui.LightUIElement;
import org.dalvivia.lightui.LightUIFrame;
import org.dalvivia.lightui.LightUILine;
import org.dalvivia.lightui.LightUITextField;
import org.dalvivia.lightui.swing.SwingUIContext;
import org.dordanex.sql.model.SQLTable;
import org.junit.Test;

public class NumerotationPreferencePanelTest {

    @Test
    public void storesRow2() throws Exception {
        final ComptaPropsConfiguration conf = TestDatabase.create("NumCommon", "NumCompany");
        try {
            // The company connection is set up on conf before the panel is built from it.
            conf.setUpSocieteDataBaseConnexion(1);
            final NumerotationPreferencePanel panel = new NumerotationPreferencePanel(conf);
            final LightUIFrame f = new LightUIFrame("numerotation");
            f.setContentPanel(panel);
            // a context without window, which keeps the error messages
            final List<String> errors = new CopyOnWriteArrayList<>();
            // Showing the frame through this context is what routes the error raised by the later
            // storeValues into the errors list; the overridden _showFrame completes at once
            // without opening anything.
            new SwingUIContext() {
                @Override
                protected CompletionStage<Void> _showFrame(final LightUIFrame frame) {
                    return CompletableFuture.completedFuture(null);
                }

                @Override
                public void showErrorMessage(final LightUIElement comp, final String txt, final String title, final Throwable t) {
                    errors.add(txt);
                }
            }.showFrame(f);
            // the supplier orders line : label, format, "Début", start, monthly reset
            final LightUILine line = panel.getChild(0, LightUILine.class);
            final LightUITextField format = line.getChild(1, LightUITextField.class);
            // Indexes 1 and 3 follow the layout described above: the format field and the start
            // field, with the label and the "Début" text at 0 and 2.
            final LightUITextField start = line.getChild(3, LightUITextField.class);
            assertEquals("'CF'yyyy0000", format.getText());
            assertEquals("12", start.getText());

            format.setText("'CMD'yy000");
            // The padded " 40 " is stored as 40, so the start text is trimmed before it is parsed.
            start.setText(" 40 ");
            line.getChild(4, LightUICheckBox.class).setChecked(true);
            // The field at index 1 of the second line holds the lettering code, stored as
            // CODE_LETTRAGE.
            panel.getChild(1, LightUILine.class).getChild(1, LightUITextField.class).setText("AB");
            panel.storeValues();
            final SQLTable t = conf.getRootSociete().getTable("NUMEROTATION_AUTO");
            final String stored = "{ID=2, COMMANDE_FORMAT='CMD'yy000, COMMANDE_START=40, COMMANDE_AUTO_MONTH=true, CODE_LETTRAGE=AB}";
            // All these preferences live in row 2 of NUMEROTATION_AUTO.
            assertEquals(stored, t.getRow(2).getAllValues().toString());

            // A valid format paired with an unparsable start: the expected error quotes the bad
            // text, and the row check below shows that "X" was not written either, so one invalid
            // value stops the whole store.
            format.setText("X");
            start.setText("abc");
            panel.storeValues();
            assertEquals(List.of("Le numéro de début \"abc\" n'est pas un nombre valide."), errors);
            assertEquals(stored, t.getRow(2).getAllValues().toString());
        } finally {
            // The test database is destroyed even when an assertion fails.
            conf.destroy();
        }
    }
}
