package org.dalvivia.erp.order.picking.server.jsonrpc;

import ilm.web.jsonrpc.APIUser;
import ilm.web.jsonrpc.JSONRPCResponse;
import ilm.web.jsonrpc.JSONRPCResult;
import ilm.web.jsonrpc.RPCMethodHandler;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

import org.dalvivia.sql.model.DBRoot;
import org.dalvivia.sql.model.SQLRow;
import org.dalvivia.sql.model.SQLSelect;
import org.dalvivia.sql.model.SQLSelectHandlerBuilder;
import org.dalvivia.sql.model.SQLTable;
import org.dalvivia.sql.model.Where;

/**
 * Get allowed companies for a user
 */
public class GetAllowedCompaniesHandler implements RPCMethodHandler {
    private final DBRoot rootCommon;

    public GetAllowedCompaniesHandler(DBRoot rootCommon) {
        this.rootCommon = rootCommon;
    }

    /**
     * Lists the companies the calling user may open. A user with no ACCES_SOCIETE row is
     * unrestricted and gets every company. Otherwise the user gets only the companies listed for
     * them. Each entry holds only "id" and "name".
     */
    @Override
    public JSONRPCResponse process(APIUser user, JSONObject request) {
        final SQLSelect selAccess = new SQLSelect();
        final SQLTable accesTable = rootCommon.getTable("ACCES_SOCIETE");
        selAccess.addSelect(accesTable.getField("ID_USER_COMMON"));
        selAccess.addSelect(accesTable.getField("ID_SOCIETE_COMMON"));
        Where w = new Where(accesTable.getField("ID_USER_COMMON"), "=", user.getId());
        selAccess.setWhere(w);
        @SuppressWarnings("unchecked")
        final List<SQLRow> access = (List<SQLRow>) new SQLSelectHandlerBuilder(selAccess).execute();
        final SQLSelect selSociete = new SQLSelect();
        final SQLTable societeTable = rootCommon.getTable("SOCIETE_COMMON");
        selSociete.addSelect(societeTable.getKey());
        selSociete.addSelect(societeTable.getField("NOM"));
        // without access restriction, all companies are returned
        if (!access.isEmpty()) {
            // A set, so duplicate access rows for one company give a single id in the IN clause.
            final Set<Integer> ids = new HashSet<>();
            for (SQLRow r : access) {
                ids.add(r.getInt("ID_SOCIETE_COMMON"));
            }
            // The set is never empty here, because access is non-empty and each row adds one id.
            selSociete.setWhere(new Where(societeTable.getKey(), ids));
        }
        @SuppressWarnings("unchecked")
        final List<SQLRow> societes = (List<SQLRow>) new SQLSelectHandlerBuilder(selSociete).execute();
        final JSONObject result = new JSONObject();
        final JSONArray array = new JSONArray();
        for (SQLRow r : societes) {
            JSONObject company = new JSONObject();
            company.put("id", r.getID());
            company.put("name", r.getString("NOM"));
            array.add(company);
        }
        result.put("companies", array);
        return new JSONRPCResult(request, result);
    }

    @Override
    public String getMethodName() {
        return "getAllowedCompanies";
    }

}
