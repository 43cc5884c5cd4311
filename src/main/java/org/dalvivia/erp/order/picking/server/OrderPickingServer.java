/*
 * Reads a properties file for the port, company id, user id and keystore password, opens a
 * headless session for that company, then starts a Jetty server on one TLS connector. The server
 * serves JSON-RPC methods plus four plain handlers. main must set keyStorePassword and
 * ServerUtils.directory before calling startWebServer, since the SSL setup reads the field and the
 * directory is passed in as dir. JSON-RPC callers are authenticated by matching a login and
 * password hash against the user table of the common root from Configuration.
 */
package org.dalvivia.erp.order.picking.server;

import org.dordanex.jsonrpc.APIUser;
import org.dordanex.jsonrpc.Authenticator;
import org.dordanex.jsonrpc.JSONRPCHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;

import org.eclipse.jetty.server.ConnectionFactory;
import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.server.handler.HandlerCollection;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.dalvivia.erp.order.picking.server.jsonrpc.CreateSupplierReceiptHandler;
import org.dalvivia.erp.order.picking.server.jsonrpc.GetAllowedCompaniesHandler;
import org.dalvivia.erp.order.picking.server.jsonrpc.GetPendingSupplierOrdersHandler;
import org.dalvivia.erp.order.picking.server.jsonrpc.GetProductsHandler;
import org.dalvivia.erp.order.picking.server.jsonrpc.GetStocks;
import org.dalvivia.erp.order.picking.server.jsonrpc.GetWarehousesHandler;
import org.dalvivia.erp.order.picking.server.jsonrpc.LoginMethodHandler;
import org.dalvivia.erp.order.picking.server.jsonrpc.ModifyStockHandler;
import org.dalvivia.erp.order.picking.server.jsonrpc.SetSupplierOrderStateHandler;
import org.dalvivia.erp.order.picking.server.jsonrpc.TransferProductHandler;
import org.dordanex.sql.Configuration;
import org.dordanex.sql.element.SQLElementDirectory;
import org.dordanex.sql.model.DBRoot;
import org.dordanex.sql.model.SQLRow;
import org.dordanex.sql.model.SQLSelect;
import org.dordanex.sql.model.SQLSelectHandlerBuilder;
import org.dordanex.sql.model.SQLTable;
import org.dordanex.sql.model.Where;
import org.dordanex.sql.ui.Login;

public class OrderPickingServer {

    Logger LOGGER = Logger.getLogger("orderpicking");
    /**
     * Company id handed to every JSON-RPC method handler that takes one; set only by the
     * constructor.
     */
    int idCompany;
    /**
     * Read by startWebServer as the keystore password; main assigns it from the properties file
     * after construction, so it is null when that key is absent.
     */
    String keyStorePassword;

    public OrderPickingServer(int idCompany) {
        this.idCompany = idCompany;
    }

    /**
     * Assembles handlers, HTTPS settings and the connector, then starts Jetty. The common root
     * serves login and the list of allowed companies, while rootCompany and dir serve the
     * company-specific methods.
     */
    public void startWebServer(int port, final SQLElementDirectory dir, DBRoot rootCompany) throws Exception {

        Server server = new Server();

        HandlerCollection handlerCollection = new HandlerCollection();

        final DBRoot root = Configuration.getInstance().getRoot();
        final Login userAuth = new Login(root);
        Authenticator authenticator = new Authenticator() {

            @Override
            public APIUser getAuthenticatedUserFromToken(String token) {

                return null;
            }

            @Override
            public APIUser getAuthenticatedUserFromClearPassword(String login, String password) {

                return null;
            }

            // Selects enabled users whose LOGIN and PASSWORD equal the given login and hash.
            // Exactly one matching row yields an APIUser built from ID, PRENOM as first name and
            // NOM as last name. Zero rows, or two rows sharing the same login and hash, give null.
            @Override
            public APIUser getAuthenticatedUser(String login, String passwordHash) {
                SQLSelect selUser = new SQLSelect();
                SQLTable userT = userAuth.getUserTable();
                selUser.addSelect(userT.getField("ID"));
                selUser.addSelect(userT.getField("NOM"));
                selUser.addSelect(userT.getField("PRENOM"));

                Where w = new Where(userT.getField("DISABLED"), "=", Boolean.FALSE);
                w = w.and(new Where(userT.getField("LOGIN"), "=", login));
                w = w.and(new Where(userT.getField("PASSWORD"), "=", passwordHash));
                selUser.setWhere(w);
                System.err.println("OrderPickingServer.startWebServer(...).new Authenticator() {...}.getAuthenticatedUser()" + login);
                List<SQLRow> users = new SQLSelectHandlerBuilder(selUser).execute();
                System.err.println("OrderPickingServer.startWebServer(...).new Authenticator() {...}.getAuthenticatedUser()" + users);
                if (users.size() == 1) {
                    int id = users.get(0).getID();
                    String firstName = users.get(0).getString("PRENOM");
                    String lastName = users.get(0).getString("NOM");
                    return new APIUser(id, firstName, lastName);
                }
                return null;
            }
        };
        // Requests under /jsonrpc are checked with the authenticator above; each addMethod call
        // registers one method handler on it.
        JSONRPCHandler jsonrpcHandler = new JSONRPCHandler("/jsonrpc", authenticator);

        jsonrpcHandler.addMethod(new LoginMethodHandler(root, idCompany));
        jsonrpcHandler.addMethod(new GetAllowedCompaniesHandler(root));
        jsonrpcHandler.addMethod(new CreateSupplierReceiptHandler(dir, rootCompany, idCompany));
        jsonrpcHandler.addMethod(new GetPendingSupplierOrdersHandler(rootCompany, idCompany));
        jsonrpcHandler.addMethod(new GetProductsHandler(rootCompany, idCompany));
        jsonrpcHandler.addMethod(new GetWarehousesHandler(rootCompany, idCompany));
        jsonrpcHandler.addMethod(new GetStocks(rootCompany, idCompany));
        jsonrpcHandler.addMethod(new TransferProductHandler(rootCompany, dir, idCompany));
        jsonrpcHandler.addMethod(new ModifyStockHandler(rootCompany, dir, idCompany));
        jsonrpcHandler.addMethod(new SetSupplierOrderStateHandler(rootCompany, idCompany));
        // HandlerCollection passes every request to all five handlers in array order, so each
        // handler sees each request whether or not an earlier one handled it.
        handlerCollection.setHandlers(new Handler[] { jsonrpcHandler, new GetNextOrderHandler(), new GetOrderCountHandler(), new PostNotifyOrderHandler(), new TestHandler() });
        server.setHandler(handlerCollection);

        HttpConfiguration https_config = new HttpConfiguration();
        https_config.setSecureScheme("https");
        // The secure port equals the listening port because the only connector is the TLS one
        // built below.
        https_config.setSecurePort(port);
        // Response output buffer of 32768 bytes, i.e. 32 KiB.
        https_config.setOutputBufferSize(32768);
        // Set Date header
        https_config.setSendDateHeader(true);
        https_config.addCustomizer(new SecureRequestCustomizer());

        // Set the Server header (Hide)
        https_config.setSendServerVersion(false);
        // 600000 ms gives connections ten minutes of idleness before they are closed.
        https_config.setIdleTimeout(600000L);

        SslContextFactory.Server sslContextFactory = new SslContextFactory.Server();
        String password = this.keyStorePassword;

        // The path is relative to the working directory; if the file is missing, no keystore path
        // is set and only the password is applied.
        if (new File("keys/self.keystore").exists()) {
            sslContextFactory.setKeyStorePath("keys/self.keystore");
        }
        sslContextFactory.setKeyStorePassword(password);

        // The SSL factory decrypts traffic and hands it to the "http/1.1" factory built from
        // https_config, so this port accepts HTTPS only.
        ServerConnector sslSocketConnector = new ServerConnector(server, new ConnectionFactory[] { new SslConnectionFactory(sslContextFactory, "http/1.1"), new HttpConnectionFactory(https_config) });
        sslSocketConnector.setPort(port);
        server.setConnectors(new Connector[] { sslSocketConnector });

        server.start();

    }

    public static void main(String[] args) {
        System.setProperty("file.encoding", "UTF-8");
        Properties properties = new Properties();
        // -1 marks each value as not yet read; the user id is checked against -1 again before the
        // server starts.
        int port = -1;
        int idCompany = -1;
        int idUser = -1;
        try {
            properties.load(new FileInputStream("Configuration/pickingserver.properties"));
            port = Integer.parseInt(properties.getProperty("port"));
            idCompany = Integer.parseInt(properties.getProperty("idCompany"));
            idUser = Integer.parseInt(properties.getProperty("idUser"));
        } catch (IOException ex) {
            // Only an IOException from opening or reading the file reaches this branch, and main
            // then returns without starting anything.
            System.out.println(ServerUtils.printLog("ERROR", "Impossible to find properties file. | Configuration/pickingserver.properties |"));
            return;
        }
        OrderPickingServer server = new OrderPickingServer(idCompany);
        // Must happen before startWebServer, which copies this field into the SSL context factory.
        server.keyStorePassword = properties.getProperty("keyStorePassword");

        System.out.println(ServerUtils.printLog("OK", "Connecting to company id:" + idCompany + ". | "));
        // Opens the session for the configured user and company; its company root is later passed
        // to the company-specific handlers.
        HeadlessDalviVia h = new HeadlessDalviVia(idUser, idCompany);
        // Stored in static ServerUtils fields so they can be reached without passing them around.
        ServerUtils.directory = Configuration.getInstance().getDirectory();
        ServerUtils.defaultUserId = idUser;
        // The server starts only when the session produced a company root, a directory exists and
        // a user id was read; otherwise main logs an error and returns.
        if (h.getCompanyRoot() != null && ServerUtils.directory != null && ServerUtils.defaultUserId != -1) {
            System.out.println(ServerUtils.printLog("OK", "Connected to company id:" + idCompany + " with user:" + idUser + ". | "));
        } else {
            System.out.println(ServerUtils.printLog("ERROR", "Dalvivia can't start. | "));
            return;
        }

        try {
            System.out.println(ServerUtils.printLog("OK", "Connecting to DalviVia webservice on port " + port + ". |"));
            // Returns once Jetty has started; the "ready" message below is printed only if no
            // exception was thrown.
            server.startWebServer(port, ServerUtils.directory, h.getCompanyRoot());
            System.out.println(ServerUtils.printLog("OK", "DalviVia webservices ready and listening on port " + port + ". |"));
        } catch (Exception ex) {
            System.out.println(ServerUtils.printLog("ERROR", "The server can't start. |"));
            ex.printStackTrace();
        }
    }

}
