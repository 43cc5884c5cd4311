/*
 * Lists the companies a user may choose, as id and name pairs, from the common database root.
 * process first reads the calling user's rows in ACCES_SOCIETE. It then selects SOCIETE_COMMON,
 * either limited to the company ids found there or unrestricted when the user has no access row at
 * all. The rows are wrapped into a JSON-RPC result under the key companies.
 */
package org.dalvivia.erp.order.picking.server.jsonrpc;

import org.dordanex.jsonrpc.APIUser;
import org.dordanex.jsonrpc.JSONRPCResponse;
import org.dordanex.jsonrpc.JSONRPCResult;
import org.dordanex.jsonrpc.RPCMethodHandler;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.dordanex.json.JSONArray;
import org.dordanex.json.JSONObject;

import org.dordanex.sql.model.DBRoot;
import org.dordanex.sql.model.SQLRow;
import org.dordanex.sql.model.SQLSelect;
import org.dordanex.sql.model.SQLSelectHandlerBuilder;
import org.dordanex.sql.model.SQLTable;
import org.dordanex.sql.model.Where;

/**
 * Get allowed companies for a user
 */
public class GetAllowedCompaniesHandler implements RPCMethodHandler {
    /**
     * Common database root, not a per-company one; it holds both the access table and the company
     * table read by process.
     */
    private final DBRoot rootCommon;

    public GetAllowedCompaniesHandler(DBRoot rootCommon) {
        this.rootCommon = rootCommon;
    }

    @Override
    public JSONRPCResponse process(APIUser user, JSONObject request, JSONObject params) {
        final SQLSelect selAccess = new SQLSelect();
        final SQLTable accesTable = rootCommon.getTable("ACCES_SOCIETE");
        selAccess.addSelect(accesTable.getField("ID_USER_COMMON"));
        selAccess.addSelect(accesTable.getField("ID_SOCIETE_COMMON"));
        // Only the access rows of the calling user are read, matched on the id of the APIUser
        // passed in by the caller.
        Where w = new Where(accesTable.getField("ID_USER_COMMON"), "=", user.getId());
        selAccess.setWhere(w);
        final List<SQLRow> access = new SQLSelectHandlerBuilder(selAccess).execute();
        final SQLSelect selSociete = new SQLSelect();
        final SQLTable societeTable = rootCommon.getTable("SOCIETE_COMMON");
        selSociete.addSelect(societeTable.getKey());
        selSociete.addSelect(societeTable.getField("NOM"));
        // without access restriction, all companies are returned
        if (!access.isEmpty()) {
            // A set collapses duplicate access rows: rows for companies 2, 5 and 2 give the filter
            // {2, 5}, and only those two companies are returned.
            final Set<Integer> ids = new HashSet<>();
            for (SQLRow r : access) {
                ids.add(r.getInt("ID_SOCIETE_COMMON"));
            }
            selSociete.setWhere(new Where(societeTable.getKey(), ids));
        }
        final List<SQLRow> societes = new SQLSelectHandlerBuilder(selSociete).execute();
        final JSONObject result = new JSONObject();
        final JSONArray array = new JSONArray();
        for (SQLRow r : societes) {
            JSONObject company = new JSONObject();
            // The id is the SOCIETE_COMMON key, the same value stored in
            // ACCES_SOCIETE.ID_SOCIETE_COMMON and compared against company-id during login.
            company.put("id", r.getID());
            company.put("name", r.getString("NOM"));
            array.add(company);
        }
        result.put("companies", array);
        return new JSONRPCResult(request, result);
    }

    @Override
    public String getMethodName() {
        // Method name string this handler reports to the JSON-RPC layer.
        return "getAllowedCompanies";
    }

}
