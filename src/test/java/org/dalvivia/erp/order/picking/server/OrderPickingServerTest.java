/*
 * Calls the picking server's JSON-RPC write methods under one login and checks their effects
 * directly in the PickCompany tables through the server's own configuration. The class rule starts
 * a single server for all tests, so the tests share data, and each compares against values read
 * before its own call rather than fixed totals. The last test also covers the plain HTTP order
 * endpoints.
 */
package org.dalvivia.erp.order.picking.server;

import static org.dalvivia.erp.config.TestPickingServer.params;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.dalvivia.erp.config.TestPickingServer;
import org.dordanex.json.JSONArray;
import org.dordanex.json.JSONObject;
import org.junit.ClassRule;
import org.junit.Test;

/**
 * OrderPickingServer started by its main in a working folder holding its settings and key store,
 * for company 1 of the schemas PickCommon and PickCompany, called over HTTPS on 127.0.0.1.
 */
public class OrderPickingServerTest {

    @ClassRule
    public static final TestPickingServer SERVER = new TestPickingServer("PickCommon", "PickCompany");

    /**
     * Every call in this class uses the same login.
     */
    private static JSONObject call(final String method, final JSONObject params) throws Exception {
        return SERVER.call("anne", method, params);
    }

    /**
     * Reads one column of the STOCK row for a product and warehouse; a missing row counts as 0, so
     * a first movement into an empty warehouse can still be checked.
     */
    private static float stock(final String field, final int idProduct, final int idWarehouse) {
        final Object res = SERVER.getConf().getSystemRoot().getDataSource().executeScalar("SELECT \"" + field + "\" FROM \"PickCompany\".\"STOCK\" WHERE \"ID_ARTICLE\" = ? AND \"ID_DEPOT_STOCK\" = ?",
                idProduct, idWarehouse);
        return res == null ? 0 : ((Number) res).floatValue();
    }

    @Test
    public void testCreateSupplierReceipt() throws Exception {
        final float before = stock("QTE_REEL", 1, 1);
        final JSONObject item = params("id", 1, "product-id", 1, "quantity", 40, "useby-date", "2027-01-31T00:00Z");
        final int idReceipt = call("createSupplierReceipt", params("supplier-order-id", 1, "warehouse-id", 1, "items", new JSONArray(Arrays.asList(item)))).getInt("supplier-receipt-id");
        // Real stock rises by exactly the 40 received.
        assertEquals(before + 40, stock("QTE_REEL", 1, 1), 0);
        // The reception lines of the returned receipt carrying the sent use-by date add up to 40;
        // sum over integers yields a bigint, hence the Long.
        assertEquals(40L, ((Number) SERVER.getConf().getSystemRoot().getDataSource()
                .executeScalar("SELECT sum(\"QTE\") FROM \"PickCompany\".\"BON_RECEPTION_ELEMENT\" WHERE \"ID_BON_RECEPTION\" = ? AND \"DLC\" = '2027-01-31'", idReceipt)).longValue());
    }

    @Test
    public void testTransferProduct() throws Exception {
        final float from = stock("QTE_REEL", 2, 1);
        final float to = stock("QTE_REEL", 2, 2);
        // Moves a fractional 1.5 from warehouse 1 to warehouse 2; the response's "to" object
        // carries the new real quantity of the destination.
        final JSONObject res = call("transferProduct", params("product-id", 2, "from-warehouse-id", 1, "to-warehouse-id", 2, "quantity", 1.5));
        assertEquals(from - 1.5, stock("QTE_REEL", 2, 1), 0.001);
        assertEquals(to + 1.5, stock("QTE_REEL", 2, 2), 0.001);
        assertEquals(to + 1.5, res.getJSONObject("to").getDouble("real"), 0.001);
    }

    @Test
    public void testModifyStock() throws Exception {
        final float virtual = stock("QTE_TH", 1, 2);
        final float real = stock("QTE_REEL", 1, 2);
        // "quantity" sets real stock outright, and virtual stock moves by the same difference: for
        // example, real 3 and virtual 5 become real 7 and virtual 9.
        call("modifyStock", params("product-id", 1, "warehouse-id", 2, "quantity", 7));
        assertEquals(7, stock("QTE_REEL", 1, 2), 0);
        assertEquals(virtual + 7 - real, stock("QTE_TH", 1, 2), 0.001);
        // "delta" adjusts real stock relative to its current value: 7 - 2 = 5.
        assertEquals(5, call("modifyStock", params("product-id", 1, "warehouse-id", 2, "delta", -2)).getDouble("real"), 0);
    }

    @Test
    public void testSetSupplierOrderState() throws Exception {
        // The state name ANNULEE is stored in ETAT_COMMANDE as the number 4.
        call("setSupplierOrderState", params("supplier-order-id", 2, "state", "ANNULEE"));
        assertEquals(4, ((Number) SERVER.getConf().getSystemRoot().getDataSource().executeScalar("SELECT \"ETAT_COMMANDE\" FROM \"PickCompany\".\"COMMANDE\" WHERE \"ID\" = 2")).intValue());
    }

    @Test
    public void testOtherCompanyRefused() throws Exception {
        // Each of the four write methods refuses company 2, which is not the server's company.
        for (final String method : Arrays.asList("createSupplierReceipt", "transferProduct", "modifyStock", "setSupplierOrderState")) {
            SERVER.assertRefused("anne", method, params("company-id", 2));
        }
    }

    @Test
    public void testBadOrdersRefused() throws Exception {
        // Truncated XML is answered with 500.
        assertTrue(SERVER.http("/notifyOrder", "<order ref=\"CMD-2\"").startsWith("500 "));
        // not a number : blocked
        assertTrue(SERVER.http("/notifyOrder", "<order ref=\"CMD-3\" userId=\"x\" />").startsWith("500 "));
        assertEquals("200 OK", SERVER.http("/test", null));
        // Neither rejected order was queued, and no other test in this class notifies one, so the
        // count is 0.
        assertTrue(SERVER.http("/orderCount", null).contains("count=\"0\""));
    }
}
