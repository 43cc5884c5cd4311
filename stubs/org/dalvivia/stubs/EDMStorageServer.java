// STAND-IN: a small stand-in for the EDM storage server, which is not part of this code (README, "Stand-ins").
package org.dalvivia.stubs;

import java.io.File;

import org.dalvivia.erp.config.ComptaPropsConfiguration;
import org.dordanex.json.JSONArray;
import org.dordanex.json.JSONObject;
import org.dordanex.jsonrpc.APIUser;
import org.dordanex.jsonrpc.Authenticator;
import org.dordanex.jsonrpc.JSONRPCError;
import org.dordanex.jsonrpc.JSONRPCHandler;
import org.dordanex.jsonrpc.JSONRPCResponse;
import org.dordanex.jsonrpc.JSONRPCResult;
import org.dordanex.jsonrpc.RPCMethodHandler;
import org.dordanex.sql.model.DBRoot;
import org.dordanex.sql.model.SQLRow;
import org.dordanex.sql.model.SQLSelect;
import org.dordanex.sql.model.SQLSelectHandlerBuilder;
import org.dordanex.sql.model.SQLTable;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.util.ssl.SslContextFactory;

/**
 * Stand-in for the EDM storage server. It answers the two JSON-RPC methods the workflow editor
 * calls, over HTTPS at https://&lt;storageServer&gt;/edm/jsonrpc, to callers sending the
 * configuration's token: getUsers {} -&gt; {users: [{id, name, firstname, email}]} from
 * USER_COMMON, getSuppliers {schema} -&gt; {suppliers: [{id, name, email, siret}]} from
 * FOURNISSEUR of that schema. The ERP tables hold no mail nor SIRET: they are empty strings.
 * Settings: those of {@link ComptaPropsConfiguration#PROPS_FILE} (database, token,
 * storageServer=host:port listened to), and the key store keys/self.keystore of the order-picking
 * server (password dalvivia).
 */
public class EDMStorageServer {

    private final Server server;

    public EDMStorageServer(final ComptaPropsConfiguration conf, final File keyStore) {
        final String token = conf.getToken();
        final JSONRPCHandler handler = new JSONRPCHandler("/edm/jsonrpc", new Authenticator() {
            @Override
            public APIUser getAuthenticatedUserFromToken(String t) {
                return token.equals(t) ? new APIUser(0, "", "") : null;
            }

            @Override
            public APIUser getAuthenticatedUserFromClearPassword(String login, String password) {
                return null;
            }

            @Override
            public APIUser getAuthenticatedUser(String login, String passwordHash) {
                return null;
            }
        });
        handler.addMethod(new RPCMethodHandler() {
            @Override
            public String getMethodName() {
                return "getUsers";
            }

            @Override
            public JSONRPCResponse process(APIUser user, JSONObject request, JSONObject params) {
                final JSONArray users = new JSONArray();
                for (SQLRow row : select(conf.getRoot().getTable("USER_COMMON"), "PRENOM")) {
                    final JSONObject u = toJSON(row);
                    u.put("firstname", row.getString("PRENOM"));
                    users.add(u);
                }
                final JSONObject result = new JSONObject();
                result.put("users", users);
                return new JSONRPCResult(request, result);
            }
        });
        handler.addMethod(new RPCMethodHandler() {
            @Override
            public String getMethodName() {
                return "getSuppliers";
            }

            @Override
            public JSONRPCResponse process(APIUser user, JSONObject request, JSONObject params) {
                final DBRoot root = conf.getSystemRoot().getRoot(params.getString("schema"));
                if (root == null) {
                    return new JSONRPCError(JSONRPCError.INTERNAL_ERROR, "no schema " + params.getString("schema"));
                }
                final JSONArray suppliers = new JSONArray();
                for (SQLRow row : select(root.getTable("FOURNISSEUR"))) {
                    final JSONObject s = toJSON(row);
                    s.put("siret", "");
                    suppliers.add(s);
                }
                final JSONObject result = new JSONObject();
                result.put("suppliers", suppliers);
                return new JSONRPCResult(request, result);
            }
        });

        this.server = new Server();
        final SslContextFactory.Server ssl = new SslContextFactory.Server();
        ssl.setKeyStorePath(keyStore.getPath());
        ssl.setKeyStorePassword("dalvivia");
        final ServerConnector connector = new ServerConnector(this.server, ssl);
        final String storageServer = conf.getStorageServer();
        connector.setHost(storageServer.substring(0, storageServer.lastIndexOf(':')));
        connector.setPort(Integer.parseInt(storageServer.substring(storageServer.lastIndexOf(':') + 1)));
        this.server.addConnector(connector);
        this.server.setHandler(handler);
    }

    /**
     * @return ID and NOM (and the other fields) of the rows of a table, by NOM.
     */
    private static Iterable<SQLRow> select(final SQLTable t, final String... fields) {
        final SQLSelect sel = new SQLSelect();
        sel.addSelect(t.getKey());
        sel.addSelect(t.getField("NOM"));
        for (String f : fields) {
            sel.addSelect(t.getField(f));
        }
        sel.addFieldOrder(t.getField("NOM"));
        return new SQLSelectHandlerBuilder(sel).execute();
    }

    private static JSONObject toJSON(final SQLRow row) {
        final JSONObject res = new JSONObject();
        res.put("id", row.getID());
        res.put("name", row.getString("NOM"));
        res.put("email", "");
        return res;
    }

    public void start() throws Exception {
        this.server.start();
    }

    public void stop() throws Exception {
        this.server.stop();
    }

    public static void main(String[] args) throws Exception {
        final ComptaPropsConfiguration conf = ComptaPropsConfiguration.create();
        final EDMStorageServer s = new EDMStorageServer(conf, new File("keys/self.keystore"));
        s.start();
        System.out.println("EDM storage stand-in listening on https://" + conf.getStorageServer() + "/edm/jsonrpc");
        s.server.join();
    }
}
