/*
 * Decides whether the calling user may work on the company served here, answering either status
 * granted or a JSON-RPC error. process reads the user's ACCES_SOCIETE rows from the common root.
 * It then rejects any company-id other than the one this server is bound to. Access is granted
 * when the user has no access row at all or has a row for that company.
 */
package org.dalvivia.erp.order.picking.server.jsonrpc;

import org.dordanex.jsonrpc.APIUser;
import org.dordanex.jsonrpc.JSONRPCError;
import org.dordanex.jsonrpc.JSONRPCResponse;
import org.dordanex.jsonrpc.JSONRPCResult;
import org.dordanex.jsonrpc.RPCMethodHandler;

import java.util.List;
import java.util.logging.Logger;

import org.dordanex.json.JSONObject;

import org.dordanex.sql.model.DBRoot;
import org.dordanex.sql.model.SQLRow;
import org.dordanex.sql.model.SQLSelect;
import org.dordanex.sql.model.SQLSelectHandlerBuilder;
import org.dordanex.sql.model.SQLTable;
import org.dordanex.sql.model.Where;

public class LoginMethodHandler implements RPCMethodHandler {

    /**
     * Common root holding the access table for all companies, while idCompany is the single
     * company this server serves.
     */
    private final DBRoot rootCommon;
    private final int idCompany;
    private static final Logger LOGGER = Logger.getLogger("orderpicking");

    public LoginMethodHandler(DBRoot rootCommon, int idCompany) {
        this.rootCommon = rootCommon;
        this.idCompany = idCompany;
    }

    @Override
    public JSONRPCResponse process(APIUser user, JSONObject request, JSONObject params) {
        final String context = params.optString("context", "");
        // company-id is optional and defaults to the bound company.
        int idCompany = this.idCompany;
        if (params.has("company-id")) {
            idCompany = params.getInt("company-id");
        }
        final SQLSelect selAccess = new SQLSelect();
        final SQLTable accesTable = rootCommon.getTable("ACCES_SOCIETE");
        selAccess.addSelect(accesTable.getField("ID_USER_COMMON"));
        selAccess.addSelect(accesTable.getField("ID_SOCIETE_COMMON"));
        Where w = new Where(accesTable.getField("ID_USER_COMMON"), "=", user.getId());
        selAccess.setWhere(w);
        final List<SQLRow> access = new SQLSelectHandlerBuilder(selAccess).execute();
        // A request for another company is refused before the access rows are examined, whatever
        // the user's rights.
        if (idCompany != this.idCompany) {
            boolean granted = false;
            LOGGER.severe("Only company id +" + this.idCompany + " is supported on this server");
            return new JSONRPCError(-32500, "access to company " + idCompany + " not supported");
        }
        // without access restriction, all companies are allowed
        boolean granted = access.isEmpty();
        // Example: with the server bound to company 3, access rows for 3 and 7 grant access, a
        // single row for 7 refuses it, and no rows at all grant it.
        for (SQLRow r : access) {
            if (r.getInt("ID_SOCIETE_COMMON") == idCompany) {
                granted = true;
                break;
            }
        }
        if (granted) {
            final JSONObject result = new JSONObject();
            result.put("status", "granted");
            return new JSONRPCResult(request, result);
        }
        // The same error code -32500 is used for a refused company and for an unsupported one;
        // only the message differs.
        return new JSONRPCError(-32500, "access to company " + idCompany + " refused");
    }

    @Override
    public String getMethodName() {
        // Method name string this handler reports to the JSON-RPC layer.
        return "login";
    }
}
