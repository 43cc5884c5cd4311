/*
 * On common roots, inserts the two rights that gate e-invoicing platform actions. One covers
 * accepting or refusing incoming supplier invoices, the other sending customer invoices. Each
 * right is committed to RIGHT first, because its generated ID is then needed for the matching
 * USER_RIGHT row. That row sets HAVE_RIGHT to TRUE for that right. There is no existence check, so
 * each run adds new rows.
 */
package org.dalvivia.erp.config.update._2026;

import java.sql.SQLException;

import org.dordanex.sql.model.DBRoot;
import org.dordanex.sql.model.SQLRow;
import org.dordanex.sql.model.SQLRowValues;
import org.dordanex.sql.model.SQLTable;
import org.dordanex.sql.refactor.ChangeSet;
import org.dalvivia.erp.config.ComptaPropsConfiguration;
import org.dalvivia.erp.config.update.SocieteChangeSet;
import org.dalvivia.erp.core.sales.invoice.ui.PDPPanel;

public class AddPDPCommonRights extends SocieteChangeSet {

    public AddPDPCommonRights(ComptaPropsConfiguration conf) {
        super("pdp.rigths.common", ChangeSet.ExecMode.ONCE, conf);
        this.setRootPredicate(createCommonRootPredicate(conf));
    }

    @Override
    public void execute(DBRoot root) throws SQLException {

        final SQLTable tableRight = root.getTable("RIGHT");
        final SQLRowValues rowVals = new SQLRowValues(tableRight);

        // The CODE comes from the PDPPanel constant so it matches the code that checks this right.
        rowVals.put("CODE", PDPPanel.ACCEPT_SUPPLIER_INVOICES);
        rowVals.put("NOM", "Autoriser l'utilisateur à accepter ou refuser les factures électroniques entrantes.");

        final String desc = "Autorise un utilisateur à accepter ou refuser une facture fournisseur recue via la plateforme agréée de facturation électronique.";
        rowVals.put("DESCRIPTION", desc);

        // Committing returns the stored row, whose ID the USER_RIGHT row below needs.
        final SQLRow row = rowVals.commit();

        // USER_RIGHT is resolved relative to the RIGHT table. Only ID_RIGHT and HAVE_RIGHT are set
        // on this row.
        final SQLRowValues rowValsUserRight = new SQLRowValues(tableRight.getTable("USER_RIGHT"));
        rowValsUserRight.put("ID_RIGHT", row.getID());
        rowValsUserRight.put("HAVE_RIGHT", Boolean.TRUE);
        rowValsUserRight.commit();

        // Looks up the same RIGHT table again, for the second right.
        final SQLTable tableRightSend = root.getTable("RIGHT");
        final SQLRowValues rowValsSend = new SQLRowValues(tableRightSend);

        rowValsSend.put("CODE", PDPPanel.SEND_CUSTOMERS_INVOICES);
        rowValsSend.put("NOM", "Autoriser l'utilisateur à envoyer les factures clients sur la plateforme agréée de facturation électronique.");

        final String descSend = "Autorise un utilisateur à envoyer les factures clients sur la plateforme agréée de facturation électronique.";
        rowValsSend.put("DESCRIPTION", descSend);

        // Must be committed before rowValsUserRightSend, which uses its ID.
        final SQLRow rowSend = rowValsSend.commit();

        final SQLRowValues rowValsUserRightSend = new SQLRowValues(tableRightSend.getTable("USER_RIGHT"));
        rowValsUserRightSend.put("ID_RIGHT", rowSend.getID());
        rowValsUserRightSend.put("HAVE_RIGHT", Boolean.TRUE);
        rowValsUserRightSend.commit();
    }
}
