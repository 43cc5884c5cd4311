package org.dordanex.sql.component.factory;

import org.dordanex.sql.component.FormRVUI;
import org.dordanex.sql.component.RVUI;
import org.dordanex.sql.ui.UIType;

/**
 * Supplies the UI pieces for one UIType; SQLComponentUIProviders holds at most one provider per
 * type.
 */
public interface
SQLComponentUIProvider<C>
{
    UIType<C> getUIType();

    /**
     * Create a raw RV UI with this provider.
     * @return a new raw RV UI
     */
    RVUI<C> createRVUI();

    FormRVUI.FormRVUIConstructor<C> getFormConstructor();

}
