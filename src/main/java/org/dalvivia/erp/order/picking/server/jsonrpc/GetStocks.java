/*
 * Reports real and virtual stock quantities per warehouse for the bound company. process reads
 * optional products-ids and warehouses-ids arrays, and when no warehouses are requested it uses
 * every DEPOT_STOCK row. It fetches the matching STOCK rows joined to their warehouse, groups them
 * by warehouse id and emits one entry per group. A warehouse with no matching stock row therefore
 * does not appear in the stocks array.
 */
package org.dalvivia.erp.order.picking.server.jsonrpc;

import org.dordanex.jsonrpc.APIUser;
import org.dordanex.jsonrpc.JSONRPCError;
import org.dordanex.jsonrpc.JSONRPCResponse;
import org.dordanex.jsonrpc.JSONRPCResult;
import org.dordanex.jsonrpc.RPCMethodHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dordanex.json.JSONArray;
import org.dordanex.json.JSONObject;

import org.dordanex.sql.model.DBRoot;
import org.dordanex.sql.model.SQLRowValues;
import org.dordanex.sql.model.SQLRowValuesListFetcher;
import org.dordanex.sql.model.SQLTable;
import org.dordanex.sql.model.Where;

/**
 * Get Stock information of products
 */
public class GetStocks implements RPCMethodHandler {
    /**
     * Database root of the one company served; idCompany is the only company-id accepted.
     */
    private final DBRoot rootCompany;
    private final int idCompany;

    public GetStocks(DBRoot rootCompany, int idCompany) {
        this.rootCompany = rootCompany;
        this.idCompany = idCompany;
    }

    @Override
    public JSONRPCResponse process(APIUser user, JSONObject request, JSONObject params) {
        int idCompany = this.idCompany;
        if (params.has("company-id")) {
            idCompany = params.getInt("company-id");
        }
        if (idCompany != this.idCompany) {
            return new JSONRPCError(-32500, "access to company " + idCompany + " not supported");
        }
        // A set counts repeated ids in the request once. An element that is not a JSON number
        // fails the cast with a ClassCastException.
        Set<Integer> productsIds = new HashSet<>();
        if (params.has("products-ids")) {
            JSONArray array = params.getJSONArray("products-ids");
            for (Object o : array) {
                productsIds.add(((Number) o).intValue());
            }
        }
        final SQLTable tDepot = rootCompany.getTable("DEPOT_STOCK");
        final SQLRowValues rowVals = new SQLRowValues(tDepot);
        rowVals.putNulls("NOM");
        // All warehouses are loaded up front; they are used only as the default filter when
        // warehouses-ids is absent.
        final List<SQLRowValues> rowsDepots = SQLRowValuesListFetcher.create(rowVals).fetch();

        // all warehouses unless some are requested
        Set<Integer> warehousesIds = new HashSet<>();
        if (params.has("warehouses-ids")) {
            JSONArray array = params.getJSONArray("warehouses-ids");
            for (Object o : array) {
                warehousesIds.add(((Number) o).intValue());
            }
        } else {
            for (SQLRowValues o : rowsDepots) {
                warehousesIds.add(o.getID());
            }
        }
        // This is reached when the company has no warehouse or the request sends an empty
        // warehouses-ids array; an error is returned instead of running the stock query.
        if (warehousesIds.isEmpty()) {
            return new JSONRPCError(-32500, "no warehouse in company " + idCompany);
        }
        final SQLTable tStock = rootCompany.getTable("STOCK");
        final SQLRowValues rStock = new SQLRowValues(tStock);
        // Every STOCK column is loaded, and the warehouse foreign key is followed to get its name.
        rStock.putNulls(tStock.getFieldsName());
        final SQLRowValues rDepot = new SQLRowValues(tDepot);
        rDepot.putNulls("NOM");
        rStock.putForeignID("ID_DEPOT_STOCK", rDepot);
        Where where = null;
        // An empty product set means no product filter, so every product of the chosen warehouses
        // is returned. For example, products-ids [4] and warehouses-ids [1, 2] give ID_ARTICLE IN
        // (4) AND ID_DEPOT_STOCK IN (1, 2).
        if (!productsIds.isEmpty()) {
            where = Where.inValues(tStock.getField("ID_ARTICLE"), productsIds);
        }
        Where w2 = Where.inValues(tStock.getField("ID_DEPOT_STOCK"), warehousesIds);
        if (where == null) {
            where = w2;
        } else {
            where = where.and(w2);
        }
        List<SQLRowValues> rows = SQLRowValuesListFetcher.create(rStock).fetch(where);
        // group stock rows by warehouse
        final Map<Integer, List<SQLRowValues>> idDepotMap = new HashMap<>();
        for (SQLRowValues v : rows) {
            int idDepot = v.getForeignID("ID_DEPOT_STOCK");
            // A list is created only when its first row arrives, so every list in the map holds at
            // least one row; the get(0) below depends on this.
            List<SQLRowValues> list = idDepotMap.get(idDepot);
            if (list == null) {
                list = new ArrayList<>();
                idDepotMap.put(idDepot, list);
            }
            list.add(v);
        }
        final JSONObject result = new JSONObject();
        final JSONArray stocks = new JSONArray();
        // HashMap iteration order is unspecified, so warehouses come out in no fixed order.
        for (Map.Entry<Integer, List<SQLRowValues>> e : idDepotMap.entrySet()) {
            JSONObject stock = new JSONObject();
            SQLRowValues first = e.getValue().get(0);
            // The warehouse id and name are taken from the first row, since all rows in one list
            // share that warehouse.
            stock.put("id", first.getForeignID("ID_DEPOT_STOCK"));
            stock.put("name", first.getForeign("ID_DEPOT_STOCK").getString("NOM"));
            JSONArray products = new JSONArray();
            for (SQLRowValues r : e.getValue()) {
                JSONObject product = new JSONObject();
                product.put("id", r.getInt("ID_ARTICLE"));
                // real comes from QTE_REEL and virtual from QTE_TH, both sent as floats.
                product.put("real", r.getFloat("QTE_REEL"));
                product.put("virtual", r.getFloat("QTE_TH"));
                products.add(product);
            }
            stock.put("products", products);
            stocks.add(stock);
        }
        result.put("stocks", stocks);
        return new JSONRPCResult(request, result);
    }

    @Override
    public String getMethodName() {
        // Method name string this handler reports to the JSON-RPC layer.
        return "getStocks";
    }

}
