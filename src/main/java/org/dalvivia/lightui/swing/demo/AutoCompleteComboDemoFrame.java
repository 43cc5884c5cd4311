/*
 * Builds a frame holding an auto-complete combo box whose suggestions come from a provider that
 * filters a generated list of month and year labels, plus a button that sets a filter from code.
 * createPanel wires the combo's two menu items, its action and value listeners (which only print
 * to stdout) and the provider, then lays out the combo line and a tool line. The constructor puts
 * that panel in the frame, and main shows it through a SwingUIContext configured with setupFlat.
 */
package org.dalvivia.lightui.swing.demo;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import org.dalvivia.lightui.LightUIAutoCompleteComboBox;
import org.dalvivia.lightui.LightUIButton;
import org.dalvivia.lightui.LightUIComboBoxElement;
import org.dalvivia.lightui.LightUIComboBoxElementList;
import org.dalvivia.lightui.LightUIComboBoxElementProvider;
import org.dalvivia.lightui.LightUIComboBoxMenuItem;
import org.dalvivia.lightui.LightUIFrame;
import org.dalvivia.lightui.LightUILine;
import org.dalvivia.lightui.LightUIPanel;
import org.dalvivia.lightui.listener.ActionEvent;
import org.dalvivia.lightui.listener.ActionListener;
import org.dalvivia.lightui.swing.SwingUIContext;

public class AutoCompleteComboDemoFrame extends LightUIFrame {

    public AutoCompleteComboDemoFrame() {
        this.setTitle("Hello");
        // The panel is built by the static createPanel, so the same panel can also be obtained
        // without constructing this frame.
        final LightUIPanel panel = createPanel();
        this.setContentPanel(panel);

    }

    public static LightUIPanel createPanel() {
        LightUIPanel panel = new LightUIPanel();

        final LightUILine line2 = new LightUILine();
        final LightUIAutoCompleteComboBox combo = new LightUIAutoCompleteComboBox();

        final LightUIComboBoxMenuItem menuItemAdd = new LightUIComboBoxMenuItem("Ajouter");
        menuItemAdd.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent evt) {
                System.out.println("AutoCompleteComboDemoFrame.actionPerformed() ADD");

            }
        });
        // Each menu item is attached to the combo after its listener, and both listeners only log
        // which item was chosen.
        combo.addMenuItem(menuItemAdd);

        final LightUIComboBoxMenuItem menuItemRemove = new LightUIComboBoxMenuItem("Supprimer");
        menuItemRemove.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent evt) {
                System.out.println("AutoCompleteComboDemoFrame.actionPerformed() REMOVE");

            }
        });
        combo.addMenuItem(menuItemRemove);

        combo.setMinInputSize(80);
        // The provider is the combo's only source of items: getItems turns the current filter into
        // a list, and createFromComboBoxElementId rebuilds an element from an id alone.
        LightUIComboBoxElementProvider provider = new LightUIComboBoxElementProvider() {

            @Override
            public LightUIComboBoxElementList getItems(String filter) {

                List<LightUIComboBoxElement> result = new ArrayList<LightUIComboBoxElement>();

                // Six years (2016 to 2021, since 2022 is excluded) times twelve months gives 72
                // labels such as "janvier 2016" or "décembre 2021", rebuilt on every call.
                String[] months = new String[] { "janvier", "f\u00e9vrier", "mars", "avril", "mai", "juin", "juillet", "aout", "septembre", "octobre", "novembre", "d\u00e9cembre" };
                List<String> all = new ArrayList<String>();
                for (int i = 2016; i < 2022; i++) {
                    for (int j = 0; j < 12; j++) {
                        all.add(months[j] + " " + i);
                    }
                }

                // i is both the id given to the next match, starting at 1, and the match counter.
                // After the 15th match it becomes 16, truncated is set and the loop stops, so at
                // most 15 elements come back.
                int i = 1;
                boolean truncated = false;
                for (String string : all) {
                    // A null filter matches every label, and matching is a case-sensitive
                    // substring test. For example, "ma" matches only "mars" and "mai", giving 2
                    // per year and 12 in all, which stays under the cap, so truncated stays false.
                    // Ids follow match order, so the same label can get a different id under
                    // another filter.
                    if (filter == null || string.contains(filter)) {
                        // The third argument is the filter in brackets, which becomes "[null]"
                        // when the filter is null.
                        result.add(new LightUIComboBoxElement(i, string, "[" + filter + "]"));
                        i++;
                        if (i > 15) {
                            truncated = true;
                            break;
                        }
                    }
                }
                // The guard keeps get(0) from failing on an empty result, and only the first match
                // gets the two icons.
                if (result.size() > 0) {
                    LightUIComboBoxElement nextYear = result.get(0);
                    nextYear.setRightIcon("warning");
                    nextYear.setLeftIcon("reload");
                }

                // The truncated flag travels with the list, so the combo can tell that more
                // matches exist beyond the 15 returned.
                LightUIComboBoxElementList list = new LightUIComboBoxElementList(result, truncated);
                return list;
            }

            @Override
            public LightUIComboBoxElement createFromComboBoxElementId(Integer id) {
                return new LightUIComboBoxElement(id, "id " + id + " inconnu");
            }

        };

        boolean fillEmpty = false;

        combo.setItemProviderAndFill(provider);
        combo.setSearchIfEmpty(true);
        combo.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent evt) {
                // combo can be read here because it is a final local captured by the anonymous
                // listener.
                System.out.println("AutoCompleteComboDemoFrame actionPerformed() selected:" + combo.getSelectedValue());
            }
        });
        combo.addValueListener(new PropertyChangeListener() {

            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                System.out.println("AutoCompleteComboDemoFrame propertyChange()");
            }

        });

        line2.addChild(combo);

        panel.addChild(line2);

        final LightUILine lTools = new LightUILine();
        lTools.setGridAlignment(LightUILine.GridAlign.LEFT);

        final LightUIButton bOFX = new LightUIButton("Set filter");

        bOFX.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent evt) {
                // The filter is set first and then applied. With "ma", the provider returns the 12
                // "mars" and "mai" entries.
                combo.setFilter("ma");
                combo.applyFilter();
            }

        });
        lTools.addChild(bOFX);
        panel.addLine(lTools);

        return panel;
    }

    public static void main(String[] args) {
        SwingUIContext context = new SwingUIContext();
        context.setupFlat();
        LightUIFrameDemo.showFrame(context, new AutoCompleteComboDemoFrame());
    }
}
