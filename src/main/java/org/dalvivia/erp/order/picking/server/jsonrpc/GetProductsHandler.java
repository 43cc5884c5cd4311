/*
 * Looks up the non-obsolete products of the bound company and reports for each one its code, name,
 * barcode, colour and size, stock flag, tracking requirements and whether it has a bill of
 * materials. The lookup can be narrowed by exact barcode, code and name. process fetches the
 * products first, then queries ARTICLE_ELEMENT for the fetched ids to find those that are parents
 * of components, and finally merges both into the products array. Optional boolean keys are
 * written only when true, so a client must read a missing key as false.
 */
package org.dalvivia.erp.order.picking.server.jsonrpc;

import org.dordanex.jsonrpc.APIUser;
import org.dordanex.jsonrpc.JSONRPCError;
import org.dordanex.jsonrpc.JSONRPCResponse;
import org.dordanex.jsonrpc.JSONRPCResult;
import org.dordanex.jsonrpc.RPCMethodHandler;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.dordanex.json.JSONArray;
import org.dordanex.json.JSONObject;

import org.dordanex.sql.model.DBRoot;
import org.dordanex.sql.model.SQLRow;
import org.dordanex.sql.model.SQLRowValues;
import org.dordanex.sql.model.SQLRowValuesListFetcher;
import org.dordanex.sql.model.SQLSelect;
import org.dordanex.sql.model.SQLSelectHandlerBuilder;
import org.dordanex.sql.model.SQLTable;
import org.dordanex.sql.model.Where;

/**
 * Get products information (name, code, barcode, attributes, has BOM, tracking)
 */
public class GetProductsHandler implements RPCMethodHandler {
    /**
     * Database root of the one company served; idCompany is the only company-id accepted.
     */
    private final DBRoot rootCompany;
    private final int idCompany;

    public GetProductsHandler(DBRoot rootCompany, int idCompany) {
        this.rootCompany = rootCompany;
        this.idCompany = idCompany;
    }

    @Override
    public JSONRPCResponse process(APIUser user, JSONObject request, JSONObject params) {
        // company-id defaults to the bound company, and any other value gets error -32500 before
        // any query runs.
        int idCompany = this.idCompany;
        if (params.has("company-id")) {
            idCompany = params.getInt("company-id");
        }
        if (idCompany != this.idCompany) {
            return new JSONRPCError(-32500, "access to company " + idCompany + " not supported");
        }
        final SQLTable tProduct = rootCompany.getTable("ARTICLE");
        // The two variant foreign keys are followed in the template, so colour and size names come
        // back in the same fetch as the product.
        final SQLRowValues rProduct = new SQLRowValues(tProduct);
        rProduct.putNulls("ID", "CODE", "NOM", "CODE_BARRE", "GESTION_STOCK", "NUMERO_LOT_REQUIS", "NUMERO_SERIE_REQUIS", "DLC_REQUIS", "DLUO_REQUIS");
        rProduct.putRowValues("ID_ARTICLE_DECLINAISON_COULEUR").putNulls("NOM");
        rProduct.putRowValues("ID_ARTICLE_DECLINAISON_TAILLE").putNulls("NOM");
        // The filters combine with AND. With barcode and code both given, only products matching
        // both exactly are returned; with no filter given, every non-obsolete product is returned.
        Where where = new Where(tProduct.getField("OBSOLETE"), "=", Boolean.FALSE);
        if (params.has("barcode")) {
            final String barcode = params.getString("barcode");
            where = where.and(new Where(tProduct.getField("CODE_BARRE"), "=", barcode));
        }
        if (params.has("code")) {
            final String barcode = params.getString("code");
            where = where.and(new Where(tProduct.getField("CODE"), "=", barcode));
        }
        if (params.has("name")) {
            final String barcode = params.getString("name");
            where = where.and(new Where(tProduct.getField("NOM"), "=", barcode));
        }
        final List<SQLRowValues> rows = SQLRowValuesListFetcher.create(rProduct).fetch(where);
        // The collected ids limit the bill-of-materials query to components of the products being
        // returned.
        List<Integer> productIds = new ArrayList<>();
        for (SQLRowValues r : rows) {
            productIds.add(r.getID());
        }
        // products having a bill of materials
        final SQLTable tableArticleElement = rootCompany.getTable("ARTICLE_ELEMENT");
        final SQLSelect s = new SQLSelect();
        s.addSelect(tableArticleElement.getKey());
        s.addSelect(tableArticleElement.getField("ID_ARTICLE_PARENT"));
        s.setWhere(Where.inValues(tableArticleElement.getField("ID_ARTICLE_PARENT"), productIds));
        final List<SQLRow> bomProducts = new SQLSelectHandlerBuilder(s).execute();
        // A parent appears once per component row; the set reduces that to one entry per product,
        // used below as a membership test.
        final Set<Integer> bomProductsIds = new HashSet<>();
        for (SQLRow r : bomProducts) {
            bomProductsIds.add(r.getInt("ID_ARTICLE_PARENT"));
        }
        final JSONObject result = new JSONObject();
        final JSONArray array = new JSONArray();
        for (SQLRowValues r : rows) {
            final JSONObject o = new JSONObject();
            o.put("id", r.getID());
            o.put("name", r.getString("NOM"));
            o.put("code", r.getString("CODE"));
            o.put("barcode", r.getString("CODE_BARRE"));
            // has-bom is present only for a product that is the parent of at least one
            // ARTICLE_ELEMENT row.
            if (bomProductsIds.contains(r.getID())) {
                o.put("has-bom", true);
            }
            // A product without a colour variant gets no color key; the size key below works the
            // same way.
            if (r.getForeign("ID_ARTICLE_DECLINAISON_COULEUR") != null) {
                o.put("color", r.getForeign("ID_ARTICLE_DECLINAISON_COULEUR").getString("NOM"));
            }
            if (r.getForeign("ID_ARTICLE_DECLINAISON_TAILLE") != null) {
                o.put("size", r.getForeign("ID_ARTICLE_DECLINAISON_TAILLE").getString("NOM"));
            }
            // stock
            o.put("stock-enabled", r.getBoolean("GESTION_STOCK"));
            // stock-enabled is always written, true or false, whereas each of the tracking flags
            // that follow appears only when it is required.
            if (r.getBoolean("DLC_REQUIS")) {
                o.put("useby-date-required", true);
            }
            if (r.getBoolean("DLUO_REQUIS")) {
                o.put("bestbefore-date-required", true);
            }
            if (r.getBoolean("NUMERO_SERIE_REQUIS")) {
                o.put("serial-required", true);
            }
            if (r.getBoolean("NUMERO_LOT_REQUIS")) {
                o.put("batch-required", true);
            }
            array.add(o);
        }
        result.put("products", array);
        return new JSONRPCResult(request, result);
    }

    @Override
    public String getMethodName() {
        // Method name string this handler reports to the JSON-RPC layer.
        return "getProducts";
    }

}
