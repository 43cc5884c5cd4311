/*
 * JSON-RPC method that records a goods receipt for a supplier order. After checking the company,
 * it builds the receipt header in memory and then, inside one atomic unit on the company data
 * source, inserts one line row per item linked to that header and raises each product's real stock
 * through StockUpdater. The header's ID is returned to the caller.
 */
package org.dalvivia.erp.order.picking.server.jsonrpc;

import java.sql.SQLException;
import java.text.ParseException;

import org.dalvivia.erp.order.picking.server.ServerUtils;
import org.dordanex.json.JSONArray;
import org.dordanex.json.JSONObject;
import org.dordanex.jsonrpc.APIUser;
import org.dordanex.jsonrpc.JSONRPCError;
import org.dordanex.jsonrpc.JSONRPCResponse;
import org.dordanex.jsonrpc.JSONRPCResult;
import org.dordanex.jsonrpc.RPCMethodHandler;
import org.dordanex.sql.element.SQLElementDirectory;
import org.dordanex.sql.model.ConnectionHandlerNoSetup;
import org.dordanex.sql.model.DBRoot;
import org.dordanex.sql.model.SQLDataSource;
import org.dordanex.sql.model.SQLRowValues;
import org.dordanex.sql.utils.SQLUtils;

/**
 * Receives goods of a supplier order into stock
 */
public class CreateSupplierReceiptHandler implements RPCMethodHandler {
    /**
     * Schema where the receipt rows and stock rows are written; its data source also runs the
     * atomic unit.
     */
    private final DBRoot rootCompany;
    private final int idCompany;

    public CreateSupplierReceiptHandler(SQLElementDirectory dir, DBRoot rootCompany, int idCompany) {
        this.rootCompany = rootCompany;
        this.idCompany = idCompany;
    }

    /**
     * Params "supplier-order-id", "warehouse-id" and "items", the received lines : {"product-id",
     * "quantity", "id" (the supplier order line, optional), "serial", "batch", "useby-date",
     * "bestbefore-date" (optional, dates as in {@link ServerUtils#convertDateToISO})}. Stores a
     * BON_RECEPTION with one BON_RECEPTION_ELEMENT per line and raises the real stock (QTE_REEL) of
     * each product in the warehouse by its quantity; the virtual stock already counts the ordered
     * goods. All or nothing is stored. Returns {"supplier-receipt-id"}. Any other "company-id" than
     * this handler's returns error -32500.
     */
    @Override
    public JSONRPCResponse process(APIUser user, JSONObject request, JSONObject params) {
        // Without a "company-id" param the handler's own id is used, so the check passes; with
        // company-id 2 on a handler built for company 1, the error is returned before anything is
        // read or written.
        int idCompany = this.idCompany;
        if (params.has("company-id")) {
            idCompany = params.getInt("company-id");
        }
        if (idCompany != this.idCompany) {
            return new JSONRPCError(-32500, "access to company " + idCompany + " not supported");
        }
        final int idOrder = params.getInt("supplier-order-id");
        final int idWarehouse = params.getInt("warehouse-id");
        final JSONArray items = params.getJSONArray("items");
        final int idReceipt;
        try {
            idReceipt = SQLUtils.executeAtomic(this.rootCompany.getDBSystemRoot().getDataSource(), new ConnectionHandlerNoSetup<Integer, ParseException>() {
                @Override
                public Integer handle(SQLDataSource ds) throws ParseException {
                    final SQLRowValues rReceipt = new SQLRowValues(rootCompany.getTable("BON_RECEPTION"));
                    rReceipt.put("ID_COMMANDE", idOrder);
                    rReceipt.put("ID_DEPOT_STOCK", idWarehouse);
                    for (Object o : items) {
                        final JSONObject item = (JSONObject) o;
                        final SQLRowValues rElt = new SQLRowValues(rootCompany.getTable("BON_RECEPTION_ELEMENT"));
                        // Linking each line to the unsaved header values means the first line
                        // insert also stores the header, which is why the header only lacks an ID
                        // afterwards when "items" is empty.
                        rElt.put("ID_BON_RECEPTION", rReceipt);
                        // Without "id" the line is stored with no link to a supplier order line.
                        if (item.has("id")) {
                            rElt.put("ID_COMMANDE_ELEMENT", item.getInt("id"));
                        }
                        final int idProduct = item.getInt("product-id");
                        final int quantity = item.getInt("quantity");
                        rElt.put("ID_ARTICLE", idProduct);
                        rElt.put("QTE", quantity);
                        // Absent serial and batch are stored as empty strings, not null.
                        rElt.put("NUMERO_SERIE", item.optString("serial", ""));
                        rElt.put("NUMERO_LOT", item.optString("batch", ""));
                        rElt.put("DLC", toDate(item, "useby-date"));
                        rElt.put("DLUO", toDate(item, "bestbefore-date"));
                        rElt.insert();
                        // Only the real stock moves, the virtual delta is 0: receiving 5 with real
                        // 10 and virtual 15 gives real 15 and virtual 15.
                        StockUpdater.add(rootCompany, idProduct, idWarehouse, quantity, 0);
                    }
                    // a receipt without line
                    if (!rReceipt.hasID()) {
                        // With an empty "items" array the header is inserted alone, so an ID can
                        // still be returned.
                        rReceipt.insert();
                    }
                    return rReceipt.getID();
                }
            });
        } catch (ParseException | SQLException e) {
            // Bad dates and database failures reach the caller as an unchecked exception, not as a
            // JSON-RPC error response.
            throw new IllegalStateException("receipt failed", e);
        }
        final JSONObject result = new JSONObject();
        result.put("supplier-receipt-id", idReceipt);
        return new JSONRPCResult(request, result);
    }

    /**
     * An absent key gives a null date; a present string is parsed by
     * ServerUtils.convertFromISODate, and a ParseException aborts the whole receipt.
     */
    private static java.sql.Date toDate(JSONObject item, String key) throws ParseException {
        final String s = item.optString(key, null);
        return s == null ? null : new java.sql.Date(ServerUtils.convertFromISODate(s).getTime());
    }

    @Override
    public String getMethodName() {
        return "createSupplierReceipt";
    }

}
