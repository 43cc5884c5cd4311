/*
 * Checks the six read methods and login of the picking server, started once by a class rule for
 * company 1 and called over HTTPS under several logins. Each test calls the server and compares
 * the JSON answer with the fixture data, including which companies, parameters and users are
 * refused. The first test checks the headless setup directly, without going through HTTP.
 */
package org.dalvivia.erp.order.picking.server.jsonrpc;

import static org.dalvivia.erp.config.TestPickingServer.params;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;

import org.dalvivia.erp.config.TestPickingServer;
import org.dalvivia.erp.order.picking.server.HeadlessDalviVia;
import org.dordanex.json.JSONArray;
import org.dordanex.json.JSONObject;
import org.dordanex.utils.jsonrpc.JSONRPCAuthenticationException;
import org.junit.ClassRule;
import org.junit.Test;

/**
 * The six methods that read, on OrderPickingServer started by its main for company 1 of the
 * schemas TestCommon and TestCompany, called over HTTPS with a login and a password hash.
 */
public class OrderPickingHandlersTest {

    /**
     * One server is shared by every test in the class.
     */
    @ClassRule
    public static final TestPickingServer SERVER = new TestPickingServer("TestCommon", "TestCompany");

    @Test
    public void testStartWithDisabledUser() {
        // OrderPickingServer.main stops when there's no company root
        assertNull(new HeadlessDalviVia(SERVER.getConf(), 3, 1).getCompanyRoot());
    }

    @Test
    public void testLogin() throws Exception {
        // The login under test is granted in the picking context.
        assertEquals("granted", SERVER.call("anne", "login", params("context", "picking")).getString("status"));
        // another company than the server's, or one the user may not open
        SERVER.assertRefused("anne", "login", params("company-id", 2));
        // A second login is refused even without naming another company.
        SERVER.assertRefused("paul", "login", params());
        // a disabled user is refused by the authenticator
        try {
            SERVER.call("luc", "login", params());
            fail("Not refused");
        } catch (JSONRPCAuthenticationException e) {
            // expected
        }
    }

    @Test
    public void testGetAllowedCompanies() throws Exception {
        // The first login may open two companies, the second login only the company named Sud.
        assertEquals(2, SERVER.call("anne", "getAllowedCompanies", params()).getJSONArray("companies").size());
        final JSONArray paulCompanies = SERVER.call("paul", "getAllowedCompanies", params()).getJSONArray("companies");
        assertEquals(1, paulCompanies.size());
        assertEquals("Sud", paulCompanies.getJSONObject(0).getString("name"));
    }

    @Test
    public void testGetPendingSupplierOrders() throws Exception {
        // Only one supplier order is pending in this fixture.
        final JSONArray orders = SERVER.call("anne", "getPendingSupplierOrders", params()).getJSONArray("orders");
        assertEquals(1, orders.size());
        final JSONObject order = orders.getJSONObject(0);
        assertEquals("CF-001", order.getString("number"));
        assertEquals("Bois et Co", order.getString("supplier-name"));
        assertEquals(125.5, order.getDouble("total-without-tax"), 0);
        // The date is sent as ISO text that includes a time part.
        assertTrue(order.getString("date").startsWith("2026-03-01T"));
        final JSONArray items = order.getJSONArray("items");
        assertEquals(2, items.size());
        // a piece-counted line has no unit quantity
        assertFalse(items.getJSONObject(0).has("unit-quantity"));
        assertTrue(items.getJSONObject(0).getBoolean("useby-date-required"));
        // The weighed line carries 2.5 kg and requires a batch.
        assertEquals(2.5, items.getJSONObject(1).getDouble("unit-quantity"), 0);
        assertEquals("kg", items.getJSONObject(1).getString("unit-name"));
        assertTrue(items.getJSONObject(1).getBoolean("batch-required"));
        SERVER.assertRefused("anne", "getPendingSupplierOrders", params("company-id", 2));
    }

    @Test
    public void testGetProducts() throws Exception {
        // the obsolete product is left out
        assertEquals(3, SERVER.call("anne", "getProducts", params()).getJSONArray("products").size());
        // A barcode filter finds the kit, which is flagged as having a bill of materials.
        final JSONObject kit = SERVER.call("anne", "getProducts", params("barcode", "3760003")).getJSONArray("products").getJSONObject(0);
        assertEquals("KIT", kit.getString("code"));
        assertTrue(kit.getBoolean("has-bom"));
        // Optional attributes that are unset, such as size and the bill-of-materials flag, are
        // left out of the JSON rather than sent as false or empty.
        final JSONObject screw = SERVER.call("anne", "getProducts", params("code", "VIS-4")).getJSONArray("products").getJSONObject(0);
        assertEquals("Rouge", screw.getString("color"));
        assertFalse(screw.has("size"));
        assertFalse(screw.has("has-bom"));
        // A name and a code given together must both match: with PLANCHE the plank is found, while
        // with KIT nothing is.
        final JSONArray planks = SERVER.call("anne", "getProducts", params("name", "Planche chene", "code", "PLANCHE")).getJSONArray("products");
        assertEquals("XL", planks.getJSONObject(0).getString("size"));
        assertEquals(0, SERVER.call("anne", "getProducts", params("name", "Planche chene", "code", "KIT")).getJSONArray("products").size());
    }

    @Test
    public void testGetWarehouses() throws Exception {
        // Warehouse ids are sent as strings.
        final JSONArray warehouses = SERVER.call("anne", "getWarehouses", params()).getJSONArray("warehouses");
        assertEquals(2, warehouses.size());
        assertEquals("1", warehouses.getJSONObject(0).getString("id"));
        assertEquals("Annexe", warehouses.getJSONObject(1).getString("name"));
    }

    @Test
    public void testGetStocks() throws Exception {
        // Without filters, one entry is returned per warehouse, two in all.
        final JSONArray all = SERVER.call("anne", "getStocks", params()).getJSONArray("stocks");
        assertEquals(2, all.size());
        // Filtering on product 1 and warehouse 2 yields that warehouse alone, with its products
        // listed inside it.
        final JSONArray stocks = SERVER.call("anne", "getStocks", params("products-ids", new JSONArray(Arrays.asList(1)), "warehouses-ids", new JSONArray(Arrays.asList(2)))).getJSONArray("stocks");
        assertEquals(1, stocks.size());
        assertEquals("Annexe", stocks.getJSONObject(0).getString("name"));
        final JSONObject product = stocks.getJSONObject(0).getJSONArray("products").getJSONObject(0);
        assertEquals(1, product.getInt("id"));
        assertEquals(10, product.getDouble("real"), 0);
        // An empty warehouse list is refused instead of returning nothing.
        SERVER.assertRefused("anne", "getStocks", params("warehouses-ids", new JSONArray()));
    }
}
