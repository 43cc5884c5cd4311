package org.dalvivia.erp.core.edm.scripting;

import com.belmeren.DataPin;
import com.belmeren.FlowNode;
import com.belmeren.Pin;

/**
 * Flow node giving a supplier of the company, the ID of its FOURNISSEUR row, on its data output.
 */
public class SupplierNode extends FlowNode {

    public SupplierNode() {
        super("Fournisseur");

        outputs.add(new DataPin(this, "Fournisseur", Pin.PinMode.OUTPUT));
    }

    /**
     * @return the ID of the supplier, -1 if none is chosen.
     */
    public int getIdSupplier() {
        // Any Number stored in the pin is narrowed to int, and an unset pin reads as -1.
        final Object id = getOutputDataPin(0).getValue();
        return id == null ? -1 : ((Number) id).intValue();
    }

    /**
     * The int is boxed into the pin value that getIdSupplier reads back.
     */
    public void setIdSupplier(int id) {
        getOutputDataPin(0).setValue(id);
    }
}
