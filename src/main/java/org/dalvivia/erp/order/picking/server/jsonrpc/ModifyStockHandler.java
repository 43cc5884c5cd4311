package org.dalvivia.erp.order.picking.server.jsonrpc;

import org.dordanex.json.JSONObject;
import org.dordanex.jsonrpc.APIUser;
import org.dordanex.jsonrpc.JSONRPCError;
import org.dordanex.jsonrpc.JSONRPCResponse;
import org.dordanex.jsonrpc.JSONRPCResult;
import org.dordanex.jsonrpc.RPCMethodHandler;
import org.dordanex.sql.element.SQLElementDirectory;
import org.dordanex.sql.model.DBRoot;

/**
 * Sets or changes the stock of a product in a warehouse
 */
public class ModifyStockHandler implements RPCMethodHandler {
    private final DBRoot rootCompany;
    private final int idCompany;

    public ModifyStockHandler(DBRoot rootCompany, SQLElementDirectory dir, int idCompany) {
        this.rootCompany = rootCompany;
        this.idCompany = idCompany;
    }

    /**
     * Params "product-id", "warehouse-id" and either "quantity", the counted real stock, or
     * "delta", added to the real stock (negative to remove). The virtual stock moves by the same
     * amount as the real one. Returns the new stock {"product-id", "warehouse-id", "real",
     * "virtual"}. Any other "company-id" than this handler's returns error -32500.
     */
    @Override
    public JSONRPCResponse process(APIUser user, JSONObject request, JSONObject params) {
        int idCompany = this.idCompany;
        if (params.has("company-id")) {
            idCompany = params.getInt("company-id");
        }
        if (idCompany != this.idCompany) {
            return new JSONRPCError(-32500, "access to company " + idCompany + " not supported");
        }
        final int idProduct = params.getInt("product-id");
        final int idWarehouse = params.getInt("warehouse-id");
        final float delta;
        // "quantity" wins when both keys are present. It becomes a delta against the current
        // QTE_REEL: real 7 and quantity 10 give a delta of 3, so QTE_TH also rises by 3.
        if (params.has("quantity")) {
            delta = (float) params.getDouble("quantity") - StockUpdater.get(this.rootCompany, idProduct, idWarehouse).getFloat("QTE_REEL");
        } else {
            // JSON numbers are narrowed from double to float, as the STOCK quantities are handled
            // as floats.
            delta = (float) params.getDouble("delta");
        }
        // Real and virtual get the same delta, so the gap between them is kept.
        return new JSONRPCResult(request, StockUpdater.add(this.rootCompany, idProduct, idWarehouse, delta, delta));
    }

    @Override
    public String getMethodName() {
        return "modifyStock";
    }

}
