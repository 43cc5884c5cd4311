/*
 * Supplies the Swing UI type with raw and form RV UIs through one instance. That instance
 * registers itself in the shared provider registry when the class is initialized, and calling
 * register() forces that initialization. The registry throws on a second provider for the same UI
 * type, so a second instance could not register.
 */
package org.dordanex.sql.component.factory;

import javax.swing.JComponent;

import org.dordanex.sql.component.FormRVUI;
import org.dordanex.sql.component.SwingFormRVUI;
import org.dordanex.sql.component.SwingRVUI;
import org.dordanex.sql.ui.SwingUIType;
import org.dordanex.sql.ui.UIType;

public final class
SQLComponentSwingProvider
implements SQLComponentUIProvider<JComponent>
{
    public static final SQLComponentSwingProvider INSTANCE = new SQLComponentSwingProvider();

    static {
        // INSTANCE is declared above this block, so it is already assigned here; reversing the
        // order would register null.
        SQLComponentUIProviders.INSTANCE.register(INSTANCE);
    }

    // calling this method loads the class, thus creating
    // and registering INSTANCE
    public static final void register() {

    }

    private final FormRVUI.FormRVUIConstructor<JComponent> formCtor = new FormRVUI.FormRVUIConstructor<JComponent>() {

        @Override
        public FormRVUI<JComponent> create(final int width, final int def) {
            // Each call builds a fresh SwingRVUI to back the new form.
            return new SwingFormRVUI(createRVUI(), width, def);

        }

    };

    private SQLComponentSwingProvider() {
        super();
    }

    @Override
    public final UIType<JComponent> getUIType() {
        return SwingUIType.INSTANCE;
    }

    @Override
    public final SwingRVUI createRVUI() {
        return new SwingRVUI(getUIType());
    }

    @Override
    public final FormRVUI.FormRVUIConstructor<JComponent> getFormConstructor() {
        return formCtor;
    }

}
