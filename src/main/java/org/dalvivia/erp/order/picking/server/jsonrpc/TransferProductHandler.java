package org.dalvivia.erp.order.picking.server.jsonrpc;

import java.sql.SQLException;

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
import org.dordanex.sql.utils.SQLUtils;

/**
 * Moves a quantity of a product from a warehouse to another
 */
public class TransferProductHandler implements RPCMethodHandler {
    private final DBRoot rootCompany;
    private final int idCompany;

    public TransferProductHandler(DBRoot rootCompany, SQLElementDirectory dir, int idCompany) {
        this.rootCompany = rootCompany;
        this.idCompany = idCompany;
    }

    /**
     * Params "product-id", "from-warehouse-id", "to-warehouse-id" and "quantity" : the real and
     * virtual stocks of the product go down by the quantity in the first warehouse and up in the
     * second, both or none. Returns the new stocks {"from": {...}, "to": {...}}, each
     * {"product-id", "warehouse-id", "real", "virtual"}. Any other "company-id" than this
     * handler's returns error -32500.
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
        final int idFrom = params.getInt("from-warehouse-id");
        final int idTo = params.getInt("to-warehouse-id");
        // This is narrowed to float like all STOCK quantities. A negative quantity moves stock
        // from "to" back to "from".
        final float quantity = (float) params.getDouble("quantity");
        final JSONObject result;
        try {
            // Both StockUpdater.add calls run in one transaction, so the source and destination
            // changes commit or roll back together.
            result = SQLUtils.executeAtomic(this.rootCompany.getDBSystemRoot().getDataSource(), new ConnectionHandlerNoSetup<JSONObject, SQLException>() {
                @Override
                public JSONObject handle(SQLDataSource ds) {
                    final JSONObject res = new JSONObject();
                    // Source availability is not checked: real 2 with quantity 5 leaves -3 there.
                    res.put("from", StockUpdater.add(rootCompany, idProduct, idFrom, -quantity, -quantity));
                    res.put("to", StockUpdater.add(rootCompany, idProduct, idTo, quantity, quantity));
                    return res;
                }
            });
        } catch (SQLException e) {
            // SQL failures leave the handler as an unchecked exception, not as a JSON-RPC error
            // object.
            throw new IllegalStateException("transfer failed", e);
        }
        return new JSONRPCResult(request, result);
    }

    @Override
    public String getMethodName() {
        return "transferProduct";
    }

}
