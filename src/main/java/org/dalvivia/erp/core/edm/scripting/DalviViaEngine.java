package org.dalvivia.erp.core.edm.scripting;

import com.belmeren.Engine;

/**
 * The flow engine of the EDM workflows: the desktop nodes, and the user, supplier and data
 * extraction nodes.
 */
public class DalviViaEngine extends Engine {

    /**
     * Each node class is registered under its own fixed name, one name per class, alongside
     * whatever the base engine already provides.
     */
    public DalviViaEngine() {
        register("User", UserNode.class);
        register("Supplier", SupplierNode.class);
        register("ExtractData", ExtractDataNode.class);
    }
}
