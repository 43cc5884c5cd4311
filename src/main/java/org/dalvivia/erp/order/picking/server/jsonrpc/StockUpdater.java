package org.dalvivia.erp.order.picking.server.jsonrpc;

import java.util.List;

import org.dordanex.json.JSONObject;
import org.dordanex.sql.model.DBRoot;
import org.dordanex.sql.model.SQLRowValues;
import org.dordanex.sql.model.SQLRowValuesListFetcher;
import org.dordanex.sql.model.SQLTable;
import org.dordanex.sql.model.Where;

/**
 * Changes the STOCK row of a product in a warehouse, creating it when the product has no stock
 * there yet.
 */
final class StockUpdater {

    private StockUpdater() {
    }

    /**
     * Adds quantities to the stock of a product.
     * 
     * @param rootCompany the company schema.
     * @param idProduct the ARTICLE.
     * @param idWarehouse the DEPOT_STOCK.
     * @param real added to QTE_REEL, negative to remove.
     * @param virtual added to QTE_TH, negative to remove.
     * @return the new stock : {"product-id", "warehouse-id", "real", "virtual"}.
     */
    static synchronized JSONObject add(final DBRoot rootCompany, final int idProduct, final int idWarehouse, final float real, final float virtual) {
        // The method is synchronized on the class, so concurrent add calls in this JVM run one at
        // a time from the read to the commit. A stock built by get for a missing row is first
        // written by this commit.
        final SQLRowValues stock = get(rootCompany, idProduct, idWarehouse);
        // Quantities are added, not set: QTE_REEL 2 with real 5 becomes 7, and with real -5 it
        // becomes -3, since nothing here keeps stock at zero or above.
        stock.put("QTE_REEL", stock.getFloat("QTE_REEL") + real);
        stock.put("QTE_TH", stock.getFloat("QTE_TH") + virtual);
        stock.commit();
        final JSONObject res = new JSONObject();
        res.put("product-id", idProduct);
        res.put("warehouse-id", idWarehouse);
        res.put("real", stock.getFloat("QTE_REEL"));
        res.put("virtual", stock.getFloat("QTE_TH"));
        return res;
    }

    /**
     * The stock of a product in a warehouse.
     * 
     * @return the fetched row, or new values with zero quantities.
     */
    static SQLRowValues get(final DBRoot rootCompany, final int idProduct, final int idWarehouse) {
        final SQLTable tStock = rootCompany.getTable("STOCK");
        final SQLRowValues model = new SQLRowValues(tStock);
        model.putNulls("QTE_REEL", "QTE_TH");
        final List<SQLRowValues> rows = SQLRowValuesListFetcher.create(model)
                .fetch(new Where(tStock.getField("ID_ARTICLE"), "=", idProduct).and(new Where(tStock.getField("ID_DEPOT_STOCK"), "=", idWarehouse)));
        if (!rows.isEmpty()) {
            // If several rows match, only the first one fetched is used.
            return rows.get(0);
        }
        // These values are not stored here; only add commits them.
        final SQLRowValues res = new SQLRowValues(tStock);
        res.put("ID_ARTICLE", idProduct);
        res.put("ID_DEPOT_STOCK", idWarehouse);
        res.put("QTE_REEL", 0f);
        res.put("QTE_TH", 0f);
        return res;
    }
}
