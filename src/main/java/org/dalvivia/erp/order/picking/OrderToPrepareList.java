package org.dalvivia.erp.order.picking;

import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * List of the orders waiting to be prepared. A change of the selected order fires the property
 * "selection" with the old and new references.
 */
public class OrderToPrepareList extends JList<Order> {

    private final DefaultListModel<Order> model = new DefaultListModel<Order>();
    private String selectedRef = null;

    public OrderToPrepareList() {
        setModel(this.model);
        setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent e) {
                // Only the last event of a drag counts, so listeners get one "selection" change
                // per choice.
                if (!e.getValueIsAdjusting()) {
                    final Order o = getSelectedValue();
                    final String old = OrderToPrepareList.this.selectedRef;
                    OrderToPrepareList.this.selectedRef = o == null ? null : o.getRef();
                    // Nothing is fired when old and new are equal, e.g. when setOrders selects the
                    // same reference again.
                    firePropertyChange("selection", old, OrderToPrepareList.this.selectedRef);
                }
            }
        });
    }

    /**
     * Replaces the listed orders, keeping the selected order selected if it is still listed.
     */
    public void setOrders(List<Order> orders) {
        // Read before clear(). Clearing the model can fire a selection change that sets
        // selectedRef to null.
        final String ref = this.selectedRef;
        this.model.clear();
        int index = -1;
        for (Order o : orders) {
            // With no selection ref is null and equals(null) is false, so nothing is selected. If
            // references repeat, the last match wins.
            if (o.getRef().equals(ref)) {
                index = this.model.size();
            }
            this.model.addElement(o);
        }
        if (index >= 0) {
            setSelectedIndex(index);
        } else {
            clearSelection();
        }
    }

    /**
     * @return the reference of the selected order, <code>null</code> if none.
     */
    public String getSelectedOrderRef() {
        return this.selectedRef;
    }
}
