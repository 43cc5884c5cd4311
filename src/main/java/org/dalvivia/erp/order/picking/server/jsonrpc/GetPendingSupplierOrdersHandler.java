/*
 * Returns the supplier orders whose ETAT_COMMANDE is the waiting state, with their lines, for the
 * single company this handler is bound to. process first rejects any company-id other than the
 * bound one. It then builds one row-values graph (order, supplier, order lines, product, sales
 * unit), so a single fetch brings back each order with its lines. Each fetched order is copied
 * into a SupplierOrder with SupplierOrderLine children and serialised with toJSON into the orders
 * array.
 */
package org.dalvivia.erp.order.picking.server.jsonrpc;

import org.dordanex.jsonrpc.APIUser;
import org.dordanex.jsonrpc.JSONRPCError;
import org.dordanex.jsonrpc.JSONRPCResponse;
import org.dordanex.jsonrpc.JSONRPCResult;
import org.dordanex.jsonrpc.RPCMethodHandler;

import java.math.BigDecimal;
import java.util.List;

import org.dordanex.json.JSONArray;
import org.dordanex.json.JSONObject;

import org.dalvivia.erp.core.supplychain.order.ui.EtatCommandeFournisseur;
import org.dalvivia.erp.order.picking.server.SupplierOrder;
import org.dalvivia.erp.order.picking.server.SupplierOrderLine;
import org.dordanex.sql.model.DBRoot;
import org.dordanex.sql.model.SQLRowAccessor;
import org.dordanex.sql.model.SQLRowValues;
import org.dordanex.sql.model.SQLRowValuesListFetcher;
import org.dordanex.sql.model.SQLTable;
import org.dordanex.sql.model.Where;

/**
 * Get pending supplier orders
 */
public class GetPendingSupplierOrdersHandler implements RPCMethodHandler {
    /**
     * Database root of the one company served here; idCompany is the only company-id value this
     * handler accepts.
     */
    private final DBRoot rootCompany;
    private final int idCompany;

    public GetPendingSupplierOrdersHandler(DBRoot rootCompany, int idCompany) {
        this.rootCompany = rootCompany;
        this.idCompany = idCompany;
    }

    @Override
    public JSONRPCResponse process(APIUser user, JSONObject request, JSONObject params) {
        // company-id is optional. When it is absent the bound company is assumed, so a missing
        // parameter always passes the check below.
        int idCompany = this.idCompany;
        if (params.has("company-id")) {
            idCompany = params.getInt("company-id");
        }
        if (idCompany != this.idCompany) {
            return new JSONRPCError(-32500, "access to company " + idCompany + " not supported");
        }
        final SQLTable tableCommande = rootCompany.getTable("COMMANDE");
        final SQLTable tableElt = rootCompany.getTable("COMMANDE_ELEMENT");
        final JSONObject result = new JSONObject();
        // The SQLRowValues graph is a fetch template: fields set to null name the columns to load,
        // and linked row values name the foreign keys the fetcher follows.
        final SQLRowValues rCommande = new SQLRowValues(tableCommande);
        rCommande.putNulls("NOM", "DATE", "NUMERO", "T_HT");
        final SQLRowValues rowVals = new SQLRowValues(tableElt);
        rowVals.put("ID", null);
        rowVals.put("NOM", null);
        rowVals.put("QTE_UNITAIRE", null);
        rowVals.put("QTE", null);
        rowVals.putRowValues("ID_ARTICLE").putNulls("CODE_BARRE", "SKU", "DLC_REQUIS", "DLUO_REQUIS", "NUMERO_SERIE_REQUIS", "NUMERO_LOT_REQUIS");
        // Linking the line to the order makes the lines referents of the order, which
        // getReferentRows(tableElt) reads back further down.
        rowVals.put("ID_COMMANDE", rCommande);
        rowVals.putRowValues("ID_UNITE_VENTE").putNulls("NOM", "A_LA_PIECE");
        rCommande.putRowValues("ID_FOURNISSEUR").putNulls("NOM");
        // Only the order template is fetched with the state filter; lines, products, units and
        // supplier come along through the graph.
        final List<SQLRowValues> cmds = SQLRowValuesListFetcher.create(rCommande).fetch(new Where(tableCommande.getField("ETAT_COMMANDE"), "=", EtatCommandeFournisseur.EN_ATTENTE.getId()));
        JSONArray orders = new JSONArray();
        for (SQLRowValues rCmd : cmds) {
            final SupplierOrder order = new SupplierOrder();
            order.setOrderId(rCmd.getID());
            order.setName(rCmd.getString("NOM"));
            order.setNumber(rCmd.getString("NUMERO"));
            // The total conversion below turns cents into currency units: a T_HT of 12345 gives
            // 123.45. Dividing by 100 always terminates, so divide needs no rounding mode here.
            order.setDate(rCmd.getDate("DATE").getTime());
            // T_HT is stored in cents
            order.setTotalWithoutTax(new BigDecimal(rCmd.getLong("T_HT")).divide(new BigDecimal(100)));
            order.setSupplierId(rCmd.getForeign("ID_FOURNISSEUR").getID());
            order.setSupplierName(rCmd.getForeign("ID_FOURNISSEUR").getString("NOM"));
            // Iterates the lines the fetcher attached to this order in the graph; product tracking
            // flags are copied from each line's article.
            for (SQLRowValues rCmdElement : rCmd.getReferentRows(tableElt)) {
                final SupplierOrderLine line = new SupplierOrderLine();
                line.setId(rCmdElement.getID());
                line.setName(rCmdElement.getString("NOM"));
                line.setQuantity(rCmdElement.getInt("QTE"));
                final SQLRowAccessor rArticle = rCmdElement.getForeign("ID_ARTICLE");
                line.setBarcode(rArticle.getString("CODE_BARRE"));
                line.setProductId(rArticle.getID());
                line.setSKU(rArticle.getString("SKU"));
                line.setUseByDateRequired(rArticle.getBoolean("DLC_REQUIS"));
                line.setBestBeforeDateRequired(rArticle.getBoolean("DLUO_REQUIS"));
                line.setSerialRequired(rArticle.getBoolean("NUMERO_SERIE_REQUIS"));
                line.setBatchRequired(rArticle.getBoolean("NUMERO_LOT_REQUIS"));
                // A sales unit flagged A_LA_PIECE counts whole pieces, so the per-unit quantity is
                // sent as null; otherwise QTE_UNITAIRE is passed on unchanged.
                boolean byUnit = rCmdElement.getForeign("ID_UNITE_VENTE").getBoolean("A_LA_PIECE");
                if (byUnit) {
                    line.setUnitQuantity(null);
                } else {
                    line.setUnitQuantity(rCmdElement.getBigDecimal("QTE_UNITAIRE"));
                }
                line.setUnitName(rCmdElement.getForeign("ID_UNITE_VENTE").getString("NOM"));
                order.addLine(line);
            }
            // Each order is serialised once all its lines are added, so the array follows the
            // order in which the fetch returned the orders.
            orders.add(order.toJSON());
        }
        result.put("orders", orders);
        return new JSONRPCResult(request, result);
    }

    @Override
    public String getMethodName() {
        // Method name string this handler reports to the JSON-RPC layer.
        return "getPendingSupplierOrders";
    }

}
