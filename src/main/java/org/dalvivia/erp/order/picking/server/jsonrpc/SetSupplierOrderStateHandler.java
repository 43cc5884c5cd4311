/*
 * JSON-RPC method that sets the state of one supplier order. After the company check it turns the
 * state name into an EtatCommandeFournisseur constant, commits COMMANDE values holding the order
 * ID and that constant's id, and echoes the order ID and the constant's name.
 */
package org.dalvivia.erp.order.picking.server.jsonrpc;

import org.dalvivia.erp.core.supplychain.order.ui.EtatCommandeFournisseur;
import org.dordanex.json.JSONObject;
import org.dordanex.jsonrpc.APIUser;
import org.dordanex.jsonrpc.JSONRPCError;
import org.dordanex.jsonrpc.JSONRPCResponse;
import org.dordanex.jsonrpc.JSONRPCResult;
import org.dordanex.jsonrpc.RPCMethodHandler;
import org.dordanex.sql.model.DBRoot;
import org.dordanex.sql.model.SQLRowValues;

/**
 * Changes the state of a supplier order
 */
public class SetSupplierOrderStateHandler implements RPCMethodHandler {
    private final DBRoot rootCompany;
    private final int idCompany;

    public SetSupplierOrderStateHandler(DBRoot rootCompany, int idCompany) {
        this.rootCompany = rootCompany;
        this.idCompany = idCompany;
    }

    /**
     * Params "supplier-order-id" and "state", the name of an {@link EtatCommandeFournisseur} (e.g.
     * "RECEPTIONNEE"), stored in COMMANDE.ETAT_COMMANDE. Returns {"supplier-order-id", "state"}.
     * Any other "company-id" than this handler's returns error -32500.
     */
    @Override
    public JSONRPCResponse process(APIUser user, JSONObject request, JSONObject params) {
        // With no "company-id" the handler's own id is used; any other value is refused with
        // -32500 before the database is touched.
        int idCompany = this.idCompany;
        if (params.has("company-id")) {
            idCompany = params.getInt("company-id");
        }
        if (idCompany != this.idCompany) {
            return new JSONRPCError(-32500, "access to company " + idCompany + " not supported");
        }
        final int idOrder = params.getInt("supplier-order-id");
        // Enum valueOf is case-sensitive and throws IllegalArgumentException for an unknown name,
        // so "receptionnee" fails before any write.
        final EtatCommandeFournisseur state = EtatCommandeFournisseur.valueOf(params.getString("state"));
        final SQLRowValues rCommande = new SQLRowValues(this.rootCompany.getTable("COMMANDE"));
        rCommande.put("ID", idOrder);
        // The column receives state.getId(), not the name that the request and the reply use.
        rCommande.put("ETAT_COMMANDE", state.getId());
        rCommande.commit();
        final JSONObject result = new JSONObject();
        result.put("supplier-order-id", idOrder);
        result.put("state", state.name());
        return new JSONRPCResult(request, result);
    }

    @Override
    public String getMethodName() {
        return "setSupplierOrderState";
    }

}
