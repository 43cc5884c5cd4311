package org.dalvivia.erp.order.picking.server.jsonrpc;

import static org.dalvivia.erp.config.TestPickingServer.params;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;

import org.dalvivia.erp.config.ComptaPropsConfiguration;
import org.dalvivia.erp.config.TestDatabase;
import org.dalvivia.erp.order.picking.server.HeadlessDalviVia;
import org.dordanex.json.JSONArray;
import org.dordanex.json.JSONObject;
import org.dordanex.jsonrpc.APIUser;
import org.dordanex.jsonrpc.Authenticator;
import org.dordanex.jsonrpc.JSONRPCHandler;
import org.dordanex.sql.Configuration;
import org.dordanex.sql.model.DBRoot;
import org.dordanex.sql.model.SQLRow;
import org.dordanex.sql.model.SQLSelect;
import org.dordanex.sql.model.SQLSelectHandlerBuilder;
import org.dordanex.sql.model.SQLTable;
import org.dordanex.sql.model.Where;
import org.dordanex.sql.ui.Login;
import org.dordanex.utils.jsonrpc.JSONRPCAuthenticationException;
import org.dordanex.utils.jsonrpc.JSONRPCClient;
import org.dordanex.utils.jsonrpc.JSONRPCException;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The six methods registered as OrderPickingServer.startWebServer registers them, for company 1,
 * called over HTTP with a login and a password hash.
 */
public class OrderPickingHandlersTest {

    private static ComptaPropsConfiguration conf;
    private static Server server;
    private static String url;

    @BeforeClass
    public static void setUp() throws Exception {
        conf = TestDatabase.create();
        final HeadlessDalviVia h = new HeadlessDalviVia(conf, 1, 1);
        final DBRoot root = Configuration.getInstance().getRoot();
        final DBRoot rootCompany = h.getCompanyRoot();
        // the request of the authenticator of startWebServer
        final SQLTable userT = new Login(root).getUserTable();
        final JSONRPCHandler jsonrpcHandler = new JSONRPCHandler("/jsonrpc", new Authenticator() {
            @Override
            public APIUser getAuthenticatedUserFromToken(String token) {
                return null;
            }

            @Override
            public APIUser getAuthenticatedUserFromClearPassword(String login, String password) {
                return null;
            }

            @Override
            public APIUser getAuthenticatedUser(String login, String passwordHash) {
                final SQLSelect selUser = new SQLSelect().addSelect(userT.getField("ID")).addSelect(userT.getField("NOM")).addSelect(userT.getField("PRENOM"));
                selUser.setWhere(new Where(userT.getField("DISABLED"), "=", Boolean.FALSE).and(new Where(userT.getField("LOGIN"), "=", login)).and(new Where(userT.getField("PASSWORD"), "=", passwordHash)));
                final List<SQLRow> users = new SQLSelectHandlerBuilder(selUser).execute();
                return users.size() == 1 ? new APIUser(users.get(0).getID(), users.get(0).getString("PRENOM"), users.get(0).getString("NOM")) : null;
            }
        });
        jsonrpcHandler.addMethod(new LoginMethodHandler(root, 1));
        jsonrpcHandler.addMethod(new GetAllowedCompaniesHandler(root));
        jsonrpcHandler.addMethod(new GetPendingSupplierOrdersHandler(rootCompany, 1));
        jsonrpcHandler.addMethod(new GetProductsHandler(rootCompany, 1));
        jsonrpcHandler.addMethod(new GetWarehousesHandler(rootCompany, 1));
        jsonrpcHandler.addMethod(new GetStocks(rootCompany, 1));
        server = new Server(new InetSocketAddress("127.0.0.1", 0));
        server.setHandler(jsonrpcHandler);
        server.start();
        url = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/jsonrpc";
    }

    @AfterClass
    public static void tearDown() throws Exception {
        server.stop();
        conf.destroy();
    }

    private static JSONObject call(final String login, final String method, final JSONObject params) throws Exception {
        final JSONRPCClient client = new JSONRPCClient(false);
        client.setDefaultUrl(url);
        client.setCredentials(login, "hash-" + login);
        return (JSONObject) client.rpcCall(method, params);
    }

    private static void assertRefused(final String login, final String method, final JSONObject params) throws Exception {
        try {
            call(login, method, params);
            fail("Not refused");
        } catch (JSONRPCException e) {
            assertEquals(-32500, e.getCode());
        }
    }

    @Test
    public void testStartWithDisabledUser() {
        // OrderPickingServer.main stops when there's no company root
        assertNull(new HeadlessDalviVia(conf, 3, 1).getCompanyRoot());
    }

    @Test
    public void testLogin() throws Exception {
        assertEquals("granted", call("anne", "login", params("context", "picking")).getString("status"));
        // another company than the server's, or one the user may not open
        assertRefused("anne", "login", params("company-id", 2));
        assertRefused("paul", "login", params());
        // a disabled user is refused by the authenticator
        try {
            call("luc", "login", params());
            fail("Not refused");
        } catch (JSONRPCAuthenticationException e) {
            // expected
        }
    }

    @Test
    public void testGetAllowedCompanies() throws Exception {
        assertEquals(2, call("anne", "getAllowedCompanies", params()).getJSONArray("companies").size());
        final JSONArray paulCompanies = call("paul", "getAllowedCompanies", params()).getJSONArray("companies");
        assertEquals(1, paulCompanies.size());
        assertEquals("Sud", paulCompanies.getJSONObject(0).getString("name"));
    }

    @Test
    public void testGetPendingSupplierOrders() throws Exception {
        final JSONArray orders = call("anne", "getPendingSupplierOrders", params()).getJSONArray("orders");
        assertEquals(1, orders.size());
        final JSONObject order = orders.getJSONObject(0);
        assertEquals("CF-001", order.getString("number"));
        assertEquals("Bois et Co", order.getString("supplier-name"));
        assertEquals(125.5, order.getDouble("total-without-tax"), 0);
        assertTrue(order.getString("date").startsWith("2026-03-01T"));
        final JSONArray items = order.getJSONArray("items");
        assertEquals(2, items.size());
        // a piece-counted line has no unit quantity
        assertFalse(items.getJSONObject(0).has("unit-quantity"));
        assertTrue(items.getJSONObject(0).getBoolean("useby-date-required"));
        assertEquals(2.5, items.getJSONObject(1).getDouble("unit-quantity"), 0);
        assertEquals("kg", items.getJSONObject(1).getString("unit-name"));
        assertTrue(items.getJSONObject(1).getBoolean("batch-required"));
        assertRefused("anne", "getPendingSupplierOrders", params("company-id", 2));
    }

    @Test
    public void testGetProducts() throws Exception {
        // the obsolete product is left out
        assertEquals(3, call("anne", "getProducts", params()).getJSONArray("products").size());
        final JSONObject kit = call("anne", "getProducts", params("barcode", "3760003")).getJSONArray("products").getJSONObject(0);
        assertEquals("KIT", kit.getString("code"));
        assertTrue(kit.getBoolean("has-bom"));
        final JSONObject screw = call("anne", "getProducts", params("code", "VIS-4")).getJSONArray("products").getJSONObject(0);
        assertEquals("Rouge", screw.getString("color"));
        assertFalse(screw.has("size"));
        assertFalse(screw.has("has-bom"));
        final JSONArray planks = call("anne", "getProducts", params("name", "Planche chene", "code", "PLANCHE")).getJSONArray("products");
        assertEquals("XL", planks.getJSONObject(0).getString("size"));
        assertEquals(0, call("anne", "getProducts", params("name", "Planche chene", "code", "KIT")).getJSONArray("products").size());
    }

    @Test
    public void testGetWarehouses() throws Exception {
        final JSONArray warehouses = call("anne", "getWarehouses", params()).getJSONArray("warehouses");
        assertEquals(2, warehouses.size());
        assertEquals("1", warehouses.getJSONObject(0).getString("id"));
        assertEquals("Annexe", warehouses.getJSONObject(1).getString("name"));
    }

    @Test
    public void testGetStocks() throws Exception {
        final JSONArray all = call("anne", "getStocks", params()).getJSONArray("stocks");
        assertEquals(2, all.size());
        final JSONArray stocks = call("anne", "getStocks", params("products-ids", new JSONArray(Arrays.asList(1)), "warehouses-ids", new JSONArray(Arrays.asList(2)))).getJSONArray("stocks");
        assertEquals(1, stocks.size());
        assertEquals("Annexe", stocks.getJSONObject(0).getString("name"));
        final JSONObject product = stocks.getJSONObject(0).getJSONArray("products").getJSONObject(0);
        assertEquals(1, product.getInt("id"));
        assertEquals(10, product.getDouble("real"), 0);
        assertRefused("anne", "getStocks", params("warehouses-ids", new JSONArray()));
    }
}
