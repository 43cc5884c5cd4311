/*
 * Lists every warehouse (DEPOT_STOCK row) of the bound company as id and name. process checks only
 * that company-id, when given, matches the bound company, then fetches all rows without any
 * filter.
 */
package org.dalvivia.erp.order.picking.server.jsonrpc;

import org.dordanex.jsonrpc.APIUser;
import org.dordanex.jsonrpc.JSONRPCError;
import org.dordanex.jsonrpc.JSONRPCResponse;
import org.dordanex.jsonrpc.JSONRPCResult;
import org.dordanex.jsonrpc.RPCMethodHandler;

import java.util.List;

import org.dordanex.json.JSONArray;
import org.dordanex.json.JSONObject;

import org.dordanex.sql.model.DBRoot;
import org.dordanex.sql.model.SQLRowValues;
import org.dordanex.sql.model.SQLRowValuesListFetcher;
import org.dordanex.sql.model.SQLTable;

/**
 * Get warehouses
 */
public class GetWarehousesHandler implements RPCMethodHandler {
    /**
     * Database root of the one company served; idCompany is the only company-id value accepted.
     */
    private final DBRoot rootCompany;
    private final int idCompany;

    public GetWarehousesHandler(DBRoot rootCompany, int idCompany) {
        this.rootCompany = rootCompany;
        this.idCompany = idCompany;
    }

    @Override
    public JSONRPCResponse process(APIUser user, JSONObject request, JSONObject params) {
        int idCompany = this.idCompany;
        // Without company-id the bound company is assumed; any other value is refused with error
        // -32500.
        if (params.has("company-id")) {
            idCompany = params.getInt("company-id");
        }
        if (idCompany != this.idCompany) {
            return new JSONRPCError(-32500, "access to company " + idCompany + " not supported");
        }
        final SQLTable table = rootCompany.getTable("DEPOT_STOCK");
        // The template loads only the key and name columns.
        final SQLRowValues rProduct = new SQLRowValues(table);
        rProduct.putNulls("ID", "NOM");
        final List<SQLRowValues> rows = SQLRowValuesListFetcher.create(rProduct).fetch();
        final JSONObject result = new JSONObject();
        final JSONArray array = new JSONArray();
        for (SQLRowValues r : rows) {
            final JSONObject o = new JSONObject();
            o.put("id", r.getString("ID"));
            o.put("name", r.getString("NOM"));
            array.add(o);
        }
        result.put("warehouses", array);
        return new JSONRPCResult(request, result);
    }

    @Override
    public String getMethodName() {
        // Method name string this handler reports to the JSON-RPC layer.
        return "getWarehouses";
    }

}
