/*
 * Demo window placing one LightUISearchableComboBox per ComboLockedMode value on a panel, all fed
 * by a single mutable provider over one shared list of strings. Each combo prints its action,
 * value and validity events to standard error, together with its selection and value, so the modes
 * can be compared side by side. Two buttons either change the shared list or set a value on every
 * combo, then refresh all of them. main builds the panel, installs the FlatLaf light look and
 * waits until the frame's completion stage finishes.
 */
package org.dalvivia.lightui.ext;

import com.formdev.flatlaf.FlatLightLaf;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import org.dordanex.ui.SwingThreadUtils;
import org.dordanex.ui.component.ComboLockedMode;
import org.dordanex.ui.component.combo.ISearchableComboCompletionThread;
import org.dordanex.ui.component.combo.ISearchableComboItem;
import org.dordanex.ui.component.combo.ISearchableTextCombo;
import org.dordanex.ui.component.combo.MutableSearchableComboProvider;
import org.dordanex.ui.component.combo.SearchMode;
import org.dordanex.ui.component.combo.SearchableComboProvider;
import org.dordanex.utils.cc.TruncatableList;
import org.dordanex.utils.checks.ValidListener;
import org.dordanex.utils.checks.ValidObject;
import org.dordanex.utils.checks.ValidState;
import org.dalvivia.lightui.LightUIActionListener;
import org.dalvivia.lightui.LightUIButton;
import org.dalvivia.lightui.LightUIFrame;
import org.dalvivia.lightui.LightUILabel;
import org.dalvivia.lightui.LightUILine;
import org.dalvivia.lightui.LightUIPanel;
import org.dalvivia.lightui.UIContext;
import org.dalvivia.lightui.swing.SwingUIContext;

public class LightUISearchableComboBoxDemo {

    public static void main(String[] args) throws Exception {

        // Deboging freezed window
        SwingThreadUtils.preventDebugFreeze();

        // Content panel
        final LightUIPanel panel = createPanel();

        // Frame
        final LightUIFrame frame = new LightUIFrame();
        frame.setTitle("LightUISearchableComboBox");
        frame.setContentPanel(panel);

        // Show frame
        FlatLightLaf.setup();
        final SwingUIContext context = new SwingUIContext();
        // get() keeps main waiting until the stage returned by showFrame completes, and rethrows a
        // failure wrapped in ExecutionException.
        context.showFrame(frame).toCompletableFuture().get();
    }

    public static LightUIPanel createPanel() {

        // Content panel
        final LightUIPanel panel = new LightUIPanel();

        // Model
        final List<String> model = new ArrayList<String>();
        // Shared by every combo through the provider, so an entry added or removed in one combo
        // appears in the others at their next query. The two "dup" entries both get the warning
        // icon from the item factory below.
        model.add("testtt");
        model.add("testtt after");
        model.add("c");
        model.add("d");
        model.add("dup");
        model.add("dup");

        // Combo model
        final SearchableComboProvider<String> provider = new MutableSearchableComboProvider<String>() {

            @Override
            public List<String> getItems(String filter, int maxCount) throws Exception {
                // An empty filter returns the first maxCount entries in list order; otherwise
                // entries containing the filter are matched with the contains matcher, up to
                // maxCount.
                final TruncatableList<String> edtList = new TruncatableList<String>(model, false);
                if (filter.isEmpty())
                    return edtList.truncate(maxCount).getList();

                final SearchMode.ComboMatcher matcher = ISearchableComboCompletionThread.createComboMatcher(SearchMode.MODE_CONTAINS, filter);
                return ISearchableComboCompletionThread.filter(edtList, (s) -> s, matcher, maxCount).getList();
            }

            @Override
            public boolean providesItem(String o) throws Exception {
                return model.contains(o);
            }

            @Override
            public void addItem(String item) {
                model.add(item);
            }

            @Override
            public void removeItem(String item) {
                // List.remove drops only the first equal entry, so removing "dup" once leaves the
                // other copy.
                model.remove(item);
            }
        };

        final List<LightUISearchableComboBox<String>> combos = new ArrayList<LightUISearchableComboBox<String>>();
        // One line per mode, in the enum's declaration order.
        for (final ComboLockedMode mode : ComboLockedMode.values()) {

            final LightUILine line = new LightUILine();
            line.setMarginLeft(5);
            line.setMarginRight(5);

            final LightUILabel label = new LightUILabel("Mode " + mode.toString());
            line.addChild(label);
            label.setMarginRight(5);

            final LightUISearchableComboBox<String> combo = new LightUISearchableComboBox<String>(mode);
            line.addChild(combo);
            panel.addLine(line);

            // The string is passed as both of the first two arguments; only "dup" gets an icon.
            combo.setItemFactory(s -> {
                final String icon = "dup".equals(s) ? "warning" : null;
                return new ISearchableComboItem<String>(s, s, icon);

            });
            combo.setParser(ISearchableTextCombo.STRING_IDENTITY);
            combo.setComboBoxFilterEnabled(false);
            // The same provider goes to every combo; modes with a mutable list get the add and
            // remove menu entries from setItemProvider.
            combo.setItemProvider(provider);
            combo.addActionListener(new LightUIActionListener() {
                @Override
                public void actionPerformed(UIContext ctx, Object source, String type, List<?> params) {
                    System.err.println();
                    System.err.println("LightUISearchableComboBoxTest " + combo.getMode() + ".actionPerformed() '" + source + " : " + type + " : " + params);
                    // getSelection is package-private and readable here because the demo shares
                    // the combo's package.
                    System.err.println("LightUISearchableComboBoxTest " + combo.getMode() + " selection: " + combo.getSelection() + " value: " + combo.getValue());
                }
            });
            combo.addValueListener(new PropertyChangeListener() {
                @Override
                public void propertyChange(final PropertyChangeEvent evt) {
                    System.err.println();
                    System.err.println("LightUISearchableComboBoxTest " + combo.getMode() + ".propertyChange() '" + evt.getPropertyName() + "' " + evt.getNewValue());
                    System.err.println("LightUISearchableComboBoxTest " + combo.getMode() + " selection: " + combo.getSelection() + " value: " + combo.getValue());
                }
            });
            combo.addValidListener(new ValidListener() {
                @Override
                public void validChange(ValidObject src, ValidState newValue) {
                    System.err.println();
                    System.err.println("LightUISearchableComboBoxTest " + combo.getMode() + ".validChange() " + newValue);
                    System.err.println("LightUISearchableComboBoxTest " + combo.getMode() + " selection: " + combo.getSelection() + " value: " + combo.getValue());
                }
            });

            combos.add(combo);
        }

        // Tools
        final LightUILine lineTools = new LightUILine();
        lineTools.setGridAlignment(LightUILine.GridAlign.LEFT);
        panel.addLine(lineTools);
        final LightUIButton replaceButton = new LightUIButton("Replace");
        lineTools.addChild(replaceButton);
        replaceButton.addActionListener(new LightUIActionListener() {
            @Override
            public void actionPerformed(UIContext ctx, Object source, String type, List<?> params) {
                // Overwrites the third entry, at first "c"; if removals left fewer than three
                // entries, List.set throws IndexOutOfBoundsException. Each combo's refresh then
                // re-runs its filter so the new text is listed.
                model.set(2, "REEEEEEEEEEPLACED");
                for (LightUISearchableComboBox<?> combo : combos)
                    combo.refresh();
            }
        });
        final LightUIButton setValueButton = new LightUIButton("Set Value");
        lineTools.addChild(setValueButton);
        setValueButton.addActionListener(new LightUIActionListener() {
            @Override
            public void actionPerformed(UIContext ctx, Object source, String type, List<?> params) {
                for (LightUISearchableComboBox<String> combo : combos) {
                    // A value absent from the shared list is set on every mode, so the printed
                    // events show how each mode treats a value outside the source.
                    combo.setValue("Nouvelle valeur");
                    combo.refresh();
                }
            }
        });

        return panel;
    }
}
