package org.dalvivia.erp.core.edm.scripting;

import com.belmeren.DataPin;
import com.belmeren.FlowNode;
import com.belmeren.Pin;

/**
 * Flow node giving a user of the ERP, the ID of its USER_COMMON row, on its data output.
 */
public class UserNode extends FlowNode {

    public UserNode() {
        super("Utilisateur");

        outputs.add(new DataPin(this, "Utilisateur", Pin.PinMode.OUTPUT));
    }

    /**
     * @return the ID of the user, -1 if none is chosen.
     */
    public int getIdUserCommon() {
        // Any Number stored in the pin is narrowed to int, and an unset pin reads as -1.
        final Object id = getOutputDataPin(0).getValue();
        return id == null ? -1 : ((Number) id).intValue();
    }

    /**
     * The int is boxed into the pin value that getIdUserCommon reads back.
     */
    public void setIdUserCommon(int id) {
        getOutputDataPin(0).setValue(id);
    }
}
