/*
 * Connects the ERP to a remote JSON-RPC electronic-invoicing (PDP) server, using credentials
 * stored on the current company row, and mirrors what the server reports into the local database.
 * Outgoing customer invoices and credit notes are selected by two parallel fetchers, rendered to
 * PDF and uploaded; the returned PDP id is stored on the row. A later status sync writes server
 * statuses back, matching rows by PDP id or, failing that, by invoice number. Incoming supplier
 * invoices can be listed (minus those already recorded locally), downloaded as PDF, and accepted
 * or refused. Sending and syncing each take a named lock row in PDP_DATA, expiring after a
 * timeout, so only one workstation runs them at a time.
 */
package org.dalvivia.erp.core.sales.invoice.ui;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.dordanex.json.JSONArray;
import org.dordanex.json.JSONObject;
import org.dordanex.sql.element.SQLElement;
import org.dordanex.sql.element.SQLElementDirectory;
import org.dordanex.sql.model.SQLRow;
import org.dordanex.sql.model.SQLRowValues;
import org.dordanex.sql.model.SQLRowValuesListFetcher;
import org.dordanex.sql.model.SQLSelect;
import org.dordanex.sql.model.SQLTable;
import org.dordanex.sql.model.TableRef;
import org.dordanex.sql.model.Where;
import org.dordanex.sql.model.graph.FKPath;
import org.dordanex.sql.request.UpdateBuilder;
import org.dordanex.sql.rows.TableValuesBuilder;
import org.dordanex.utils.Base64;
import org.dordanex.utils.FileUtils;
import org.dordanex.utils.jsonrpc.JSONRPCClient;
import org.dalvivia.erp.config.ComptaPropsConfiguration;
import org.dalvivia.erp.core.sales.credit.element.AvoirClientSQLElement;
import org.dalvivia.erp.core.sales.invoice.element.SaisieVenteFactureSQLElement;
import org.dalvivia.erp.core.sales.invoice.report.VenteFactureXmlSheet;
import org.dalvivia.erp.generationDoc.gestcomm.AvoirClientXmlSheet;

/**
 * Holds no per-call state beyond the configuration and element directory; every server call builds
 * a fresh JSON-RPC client from the company row, so credential changes take effect on the next
 * call.
 */
public class PDPClient {
    // url du serveur
    public static final String PDP_SERVER_URL = "https://pdp-server.example:4432/jsonrpc";
    /**
     * Values of the customer TYPE column; the fetchers only test for TYPE_PRO or an empty TYPE.
     */
    public static final String TYPE_PUBLIC = "public";
    public static final String TYPE_PRO = "pro";
    public static final String TYPE_INDIVIDUAL = "individual";
    private final ComptaPropsConfiguration conf;
    private final SQLElementDirectory directory;
    /**
     * Age after which a lock held in PDP_DATA may be taken over by another caller; it applies to
     * the sync lock and to every per-invoice send lock alike.
     */
    private static final int SYNC_LOCK_TIMEOUT_MINUTES = 15;
    /**
     * Send locks are named per table and row, so two different invoices can be sent at once and
     * only the same one is blocked.
     */
    private static final String SEND_LOCK_PREFIX = "invoice.send.lock.";

    /**
     * The constant names are sent as-is as the "decision" parameter, so renaming them changes the
     * wire value.
     */
    public enum SupplierInvoiceStatus {
        accept,
        refuse
    }

    public PDPClient(ComptaPropsConfiguration conf) {
        this.conf = conf;
        this.directory = conf.getDirectory();
    }

    /**
     * Applies the same non-blank test as createJSONRPCClient but returns false instead of
     * throwing, so callers can check the configuration before calling the server.
     */
    public boolean checkAccount() {
        final SQLRow rowSociete = this.conf.getRowSociete();
        final String identifiantPDP = rowSociete.getString("IDENTIFIANT_PDP");
        final String motDePassePDP = rowSociete.getString("MOT_DE_PASSE_PDP");
        if (identifiantPDP == null || identifiantPDP.trim().isEmpty()) {
            return false;
        }
        if (motDePassePDP == null || motDePassePDP.trim().isEmpty()) {
            return false;
        }
        return true;
    }

    /**
     * Extends IOException so it passes through the IOException-declaring sync path, while still
     * letting a caller catch it on its own to tell a busy lock from a network failure.
     */
    public static class PDPSyncAlreadyRunningException extends IOException {
        public PDPSyncAlreadyRunningException() {
            super("Synchronisation déjà lancée depuis un autre poste");
        }
    }

    /**
     * Also an IOException, thrown by sendInvoice when the send lock is busy or the row already
     * carries a PDP id.
     */
    public static class PDPInvoiceSendingException extends IOException {
        public PDPInvoiceSendingException(String message) {
            super(message);
        }
    }

    /**
     * Acknowledges or refuses a supplier invoice (incoming) on the PDP server, using the PDP invoice
     * identifier as returned by {@link #getSupplierInvoices(List)}.
     *
     * @param invoiceId PDP invoice identifier.
     * @param status accept or refuse.
     * @param reason optional refusal reason, may be <code>null</code>.
     *
     * @throws IOException if the PDP server cannot be reached or returns an invalid response.
     */
    public void setSupplierInvoiceStatus(String invoiceId, SupplierInvoiceStatus status, String reason) throws IOException {
        JSONRPCClient client = this.createJSONRPCClient();
        JSONObject params = new JSONObject();
        params.put("invoiceId", invoiceId);
        // Sends the enum constant name, i.e. "accept" or "refuse".
        params.put("decision", status.name());
        // A blank reason is left out of the request entirely rather than sent as an empty string.
        if (reason != null && !reason.trim().isEmpty()) {
            params.put("reason", reason);
        }

        // Only the type of the reply is checked; its content is not read.
        Object result = client.rpcCall("setInvoiceDecision", params);
        if (!(result instanceof JSONObject)) {
            throw new IOException("invalid setInvoiceDecision result for invoice " + invoiceId + " : " + result);
        }
    }

    /**
     * Return the PDF of the invoice on the remote server.
     * 
     * @param invoiceID the invoice ID.
     * @return the PDF as {@link File}.
     * @throws IOException if an error occurred.
     */
    public File getInvoicePDF(String invoiceID) throws IOException {
        JSONRPCClient client = this.createJSONRPCClient();
        JSONObject params = new JSONObject();
        params.put("invoiceId", invoiceID);
        Object result = client.rpcCall("getInvoice", params);
        if (!(result instanceof JSONObject)) {
            throw new IOException("invalid getInvoice result for invoice " + invoiceID + " : " + result);
        }

        final JSONObject jsonResult = (JSONObject) result;
        // The PDF arrives Base64-encoded in "content"; a missing or empty value ends in the
        // IOException below rather than writing an empty file.
        String content = jsonResult.optString("content", null);
        if (content != null && !content.isEmpty()) {

            byte[] pdf = Base64.decode(content);
            // On prend le nom de fichier fourni dans le JSON
            String fileName = jsonResult.optString("fileName", null);

            // Falls back to the invoice id, e.g. id "A12" gives "A12.pdf".
            if (fileName == null || fileName.trim().isEmpty()) {
                fileName = invoiceID + ".pdf";
            }

            // Sécurité : neutraliser les caractères interdits sur certains systèmes/fichiers
            // (guillemet simple notamment)
            fileName = fileName.replaceAll("[^A-Za-z0-9._-]", "_");
            // By this point any character outside letters, digits, dot, underscore and dash has
            // become an underscore, e.g. "Facture n°12.pdf" becomes "Facture_n_12.pdf". A new
            // temporary directory per call keeps two downloads with the same name from overwriting
            // each other.
            File dir = Files.createTempDirectory("pdp").toFile();

            File pdfFile = new File(dir, fileName);
            Files.write(pdfFile.toPath(), pdf);

            return pdfFile;
        } else {
            throw new IOException("empty content in getInvoice result for invoice " + invoiceID);
        }
    }

    /**
     * Throws IllegalStateException, not IOException, when the identifier or password is blank, so
     * public methods fail before any network access if the company is not configured.
     */
    private JSONRPCClient createJSONRPCClient() {
        final SQLRow rowSociete = this.conf.getRowSociete();

        final String identifiantPDP = rowSociete.getString("IDENTIFIANT_PDP");
        final String motDePassePDP = rowSociete.getString("MOT_DE_PASSE_PDP");

        if (identifiantPDP == null || identifiantPDP.trim().isEmpty()) {
            throw new IllegalStateException("IDENTIFIANT_PDP manquant dans la société");
        }

        if (motDePassePDP == null || motDePassePDP.trim().isEmpty()) {
            throw new IllegalStateException("MOT_DE_PASSE_PDP manquant dans la société");
        }

        // Both credentials are trimmed before use, so surrounding spaces in the stored values do
        // not reach the server.
        final JSONRPCClient client = new JSONRPCClient(true);

        client.setDefaultUrl(PDP_SERVER_URL);
        System.err.println("Connect with credentials " + identifiantPDP.trim());
        client.setRawCredentials(identifiantPDP.trim(), motDePassePDP.trim());

        return client;
    }

    /**
     * Gets the list of supplier invoices known by the PDP server.
     *
     * @param status filter on the invoice statuses.
     * @return the list of supplier invoices, never <code>null</code>.
     *
     * @throws IOException if the request fails or the server returns an invalid response.
     */
    public List<PDPFactureEntrante> getSupplierInvoices(List<String> status) throws IOException {
        // The status filter is forwarded as-is; null or an empty list asks for incoming invoices
        // of any status.
        final JSONArray invoices = getInvoicesStatusFromServer("incoming", status, null);
        final int size = invoices.size();
        final List<PDPFactureEntrante> list = new ArrayList<>(size);
        // Maps each PDP id to its parsed object so ids found in the database can be removed from
        // the result list below.
        final Map<String, PDPFactureEntrante> mapInvoiceIDObject = new HashMap<>();
        for (int i = 0; i < size; i++) {
            final PDPFactureEntrante fromJSON = PDPFactureEntrante.fromJSON(invoices.getJSONObject(i));
            list.add(fromJSON);
            mapInvoiceIDObject.put(fromJSON.getInvoiceID(), fromJSON);
        }
        // Supplier invoices and supplier credit notes are both checked; a table that is absent or
        // has no PDP_INVOICE_ID column is skipped, so the list then stays unfiltered for it.
        for (String tableName : Arrays.asList("FACTURE_FOURNISSEUR", "AVOIR_FOURNISSEUR")) {
            SQLTable table = this.conf.getRootSociete().getTable(tableName);
            if (table != null && table.getFieldsNames().contains("PDP_INVOICE_ID")) {
                SQLRowValues rowVals = new SQLRowValues(table);
                rowVals.putNulls("PDP_INVOICE_ID");
                // Loads only the non-empty, non-null PDP ids already recorded locally.
                List<SQLRowValues> fetch = SQLRowValuesListFetcher.create(rowVals).fetch(new Where(table.getField("PDP_INVOICE_ID"), "!=", "").and(Where.isNotNull(table.getField("PDP_INVOICE_ID"))));
                for (SQLRowValues r : fetch) {
                    String pdpInvoiceID = r.getString("PDP_INVOICE_ID");
                    // An invoice already linked to a local row is dropped from the result, so the
                    // list holds only invoices not yet imported.
                    if (mapInvoiceIDObject.keySet().contains(pdpInvoiceID)) {
                        list.remove(mapInvoiceIDObject.get(pdpInvoiceID));
                    }
                }
            }
        }
        return list;
    }

    /**
     * direction is "incoming" or "outgoing"; status and lastSync are optional filters that are
     * omitted from the request when null (or, for status, empty).
     */
    private JSONArray getInvoicesStatusFromServer(String direction, List<String> status, LocalDateTime lastSync) throws IOException {
        JSONRPCClient client = this.createJSONRPCClient();

        final JSONObject params = new JSONObject();
        // direction (string): incoming, outgoing
        params.put("direction", direction);

        // Filtre optionnel sur les status à retourner
        if (status != null && !status.isEmpty()) {
            params.put("status", status);
        }
        if (lastSync != null) {
            // Sent as LocalDateTime.toString() text, the same format doSyncCustomerInvoicesStatus
            // stores in PDP_DATA and parses back.
            params.put("since", lastSync.toString());
        }

        // send the JSON and get the response
        final Object result = client.rpcCall("getInvoiceStatus", params);
        if (!(result instanceof JSONObject)) {
            throw new IOException("invalid getInvoiceStatus result : " + result);
        }

        // A reply without an "invoices" array is an error, but an empty array is returned as an
        // empty result.
        final JSONArray invoices = ((JSONObject) result).optJSONArray("invoices");

        if (invoices == null) {
            throw new IOException("missing invoices in getInvoiceStatus result : " + result);
        }
        return invoices;
    }

    /**
     * Returns the list of elements related to the invoices to send to PDP
     */
    public List<PDPFactureSortante> getCustomerInvoices(Collection<String> pdpIdFilters, int startIndex, int count) {
        // Sales invoices come first, then customer credit notes, each converted to a
        // PDPFactureSortante.
        final List<PDPFactureSortante> facturesSortantes = new ArrayList<>();
        // The same startIndex and count are passed to both fetchers, so paging applies to each
        // table separately, not to the combined list.
        final List<SQLRowValues> fetchedRows = this.getCustomerInvoicesRowValues(pdpIdFilters, startIndex, count);
        for (SQLRowValues sqlRowValues : fetchedRows) {
            facturesSortantes.add(PDPFactureSortante.fromRowAccessor(sqlRowValues));
        }
        return facturesSortantes;
    }

    /**
     * Counts the rows both fetchers would return with paging removed, i.e. the total number of
     * invoices plus credit notes matching the filters.
     */
    public int getCustomerInvoicesSize(Collection<String> pdpIdFilters, int startIndex, int count) {

        SQLRowValuesListFetcher fetchFacturesClients = createFacturesFetcher(pdpIdFilters, startIndex, count);
        SQLTable tableVenteFacture = this.directory.getElement("SAISIE_VENTE_FACTURE").getTable();
        SQLSelect req = fetchFacturesClients.getReq();
        // Limit and offset are reset so the count covers all matching rows, not just one page.
        req.setLimit(null);
        req.setOffset(0);
        // Turns the select into a row count, so executeScalar returns a single number.
        req.clearForRowCount();
        Number executeScalarFact = (Number) tableVenteFacture.getDBSystemRoot().getDataSource().executeScalar(req.asString());
        int nbFact = executeScalarFact.intValue();

        // avoirs clients
        SQLRowValuesListFetcher sqlRowValuesAvoirListFetcher = createAvoirsFetcher(pdpIdFilters, startIndex, count);
        SQLSelect reqAvoir = sqlRowValuesAvoirListFetcher.getReq();
        reqAvoir.setLimit(null);
        reqAvoir.setOffset(0);
        reqAvoir.clearForRowCount();

        final Number executeScalarAvoir = (Number) tableVenteFacture.getDBSystemRoot().getDataSource().executeScalar(reqAvoir.asString());
        int nbAvoir = executeScalarAvoir.intValue();

        // Sum of both tables, matching what getCustomerInvoices returns across all pages.
        return nbFact + nbAvoir;

    }

    /**
     * Returns raw rows from both tables, invoices first; sync relies on these still carrying
     * PDP_INVOICE_ID and PDP_STATUS.
     */
    private List<SQLRowValues> getCustomerInvoicesRowValues(Collection<String> pdpIdFilters, int startIndex, int count) {
        final List<SQLRowValues> facturesSortantes = new ArrayList<>();

        // factures
        SQLRowValuesListFetcher fetchFacturesClients = createFacturesFetcher(pdpIdFilters, startIndex, count);
        facturesSortantes.addAll(fetchFacturesClients.fetch());

        // avoirs clients
        SQLRowValuesListFetcher sqlRowValuesAvoirListFetcher = createAvoirsFetcher(pdpIdFilters, startIndex, count);
        facturesSortantes.addAll(sqlRowValuesAvoirListFetcher.fetch());

        return facturesSortantes;
    }

    /**
     * Send an invoice to the PDP remote server and returns the invoice ID on the remote server.
     * 
     * @param invoice the invoice to send (the PDF will be generated and the sales invoice will be
     *        updated).
     * @return the remote invoice ID.
     * @throws Exception if an error occurred.
     */
    public String sendInvoice(PDPFactureSortante invoice) throws Exception {
        // Chooses the table from the invoice type: sales invoice table for invoices, AVOIR_CLIENT
        // for anything else.
        SQLTable tableInvoice = this.conf.getRootSociete().getTable(invoice.getInvoiceType() == PDPFactureSortante.InvoiceType.invoice ? "SAISIE_VENTE_FACTURE" : "AVOIR_CLIENT");

        // lock the same way as sync using a different key but to avoid sending the same
        // invoice at the same time...
        String lockName = SEND_LOCK_PREFIX + tableInvoice.getName() + "-" + invoice.getIdInvoice();
        String lockToken = this.acquireLock(lockName);
        // A null token means another holder has the lock and it is less than
        // SYNC_LOCK_TIMEOUT_MINUTES old.
        if (lockToken == null) {
            // don't send the same invoice at the same time
            throw new PDPInvoiceSendingException("Envoi de la facture " + invoice.getInvoiceNumber() + " déjà en cours depuis un autre poste");
        }
        try {
            // Reloaded from the database after taking the lock, so a PDP id committed by another
            // workstation that just finished is seen here.
            SQLRow rowInvoice = tableInvoice.getRow(invoice.getIdInvoice()).fetchValues(false);
            final String existingPDPId = rowInvoice.getString("PDP_INVOICE_ID");
            // Any non-empty stored PDP id blocks the send; the lock is still released by the
            // finally block.
            if (existingPDPId != null && !existingPDPId.isEmpty()) {
                // don't send the same invoice twice
                throw new PDPInvoiceSendingException("Facture " + invoice.getInvoiceNumber() + " déjà envoyée à la PDP (id : " + existingPDPId + ")");
            }

            File orCreatePDFDocumentFile;
            // Both branches produce the PDF through their document sheet with the same true
            // argument; only the element and sheet class differ.
            if (invoice.getInvoiceType() == PDPFactureSortante.InvoiceType.invoice) {

                SaisieVenteFactureSQLElement elementVF = this.conf.getDirectory().getElement(SaisieVenteFactureSQLElement.class);

                final VenteFactureXmlSheet venteFactureXmlSheet = new VenteFactureXmlSheet(elementVF, rowInvoice);
                orCreatePDFDocumentFile = venteFactureXmlSheet.getOrCreatePDFDocumentFile(true);
            } else {
                AvoirClientSQLElement elementAvoir = this.conf.getDirectory().getElement(AvoirClientSQLElement.class);
                final AvoirClientXmlSheet venteFactureXmlSheet = new AvoirClientXmlSheet(elementAvoir, rowInvoice);
                orCreatePDFDocumentFile = venteFactureXmlSheet.getOrCreatePDFDocumentFile(true);
            }

            System.err.println("PDPClient.sendInvoice()" + orCreatePDFDocumentFile.getAbsolutePath());
            final JSONObject params = new JSONObject();
            // The whole PDF is read into memory and sent Base64-encoded under the file's own name.
            byte[] bytesOfPDF = FileUtils.readBytes(orCreatePDFDocumentFile);
            params.put("content", Base64.encodeBytes(bytesOfPDF));
            params.put("fileName", orCreatePDFDocumentFile.getName());
            // Ties the remote invoice to the local row id; the table name is not part of this
            // value.
            params.put("externalId", "DalviVia-" + invoice.getIdInvoice());
            final JSONRPCClient jsonrpcClient = this.createJSONRPCClient();
            final JSONObject result = (JSONObject) jsonrpcClient.rpcCall("sendInvoice", params);

            // The id returned by the server is committed to the row before the lock is released,
            // so the next sender of the same row sees it at the PDP id check above.
            final String invoicePDPid = result.getString("invoiceId");
            rowInvoice.createEmptyUpdateRow().put("PDP_INVOICE_ID", invoicePDPid).commit();
            return invoicePDPid;
        } finally {
            // Runs on success and on any failure, including the already-sent case, so a failed
            // send does not leave the lock held until timeout.
            this.releaseLock(lockName, lockToken);
        }
    }

    /**
     * Synchronize the status of the customer invoices previously sent on the PDP.
     * <p>
     * If another user is already synchronizing, throw an exception.
     * 
     * @throws IOException if a network error occurs or if another syncing is already running.
     */
    public void syncCustomerInvoicesStatus() throws IOException {
        // One global lock name for all workstations; the token is kept so only this caller's
        // release clears it.
        final String lockToken = acquireLock("invoices.sync.lock");
        if (lockToken == null) {
            throw new PDPSyncAlreadyRunningException();
        }

        try {
            doSyncCustomerInvoicesStatus();
        } finally {
            releaseLock("invoices.sync.lock", lockToken);
        }
    }

    /**
     * Tries to acquire the lock stored in the PDP_DATA table. The lock is taken with conditional
     * updates so that only one user can get it.
     * 
     * @param lockName the lock name.
     * @return the token needed to release the lock, or <code>null</code> if the lock is held by
     *         someone else.
     * @throws IOException if a SQL error occurred.
     * @see #releaseLock(String, String)
     */
    private String acquireLock(String lockName) throws IOException {
        // PDP_DATA is a NAME/VALUE table; a lock row's VALUE is empty when free and holds the
        // holder's timestamp token when taken.
        final SQLTable tablePdpData = this.directory.getElement("PDP_DATA").getTable();
        // The token is also the lock's start time, which is what lets other callers judge its age
        // below.
        final String token = LocalDateTime.now().toString();

        try {
            final SQLRowValues rowValsLock = new SQLRowValues(tablePdpData);
            rowValsLock.putNulls("NAME", "VALUE");
            final Where whereLockRow = new Where(tablePdpData.getField("NAME"), "=", lockName);

            final List<SQLRowValues> fetchLock = SQLRowValuesListFetcher.create(rowValsLock).fetch(whereLockRow);
            // Creates the free lock row the first time a name is used, so the conditional update
            // below has a row to act on.
            if (fetchLock.isEmpty()) {
                // create the lock row, free
                final SQLRowValues rowValsInsert = new SQLRowValues(tablePdpData);
                rowValsInsert.put("NAME", lockName);
                rowValsInsert.put("VALUE", "");
                rowValsInsert.insert();
            }

            // take the lock if we can
            final UpdateBuilder updateAcquire = new UpdateBuilder(tablePdpData);
            updateAcquire.setObject("VALUE", token);
            updateAcquire.setWhere(whereLockRow.and(new Where(tablePdpData.getField("VALUE"), "=", "").or(Where.isNull(tablePdpData.getField("VALUE")))));
            if (tablePdpData.getDBSystemRoot().getDataSource().executeUpdate(updateAcquire.asString()) > 0) {
                return token;
            }

            // look for another token for take over if the lock is too old
            String currentValue = null;
            // The free-lock update changed nothing, so the current holder's token is read to
            // decide on a take-over.
            final List<SQLRowValues> fetchHeld = SQLRowValuesListFetcher.create(rowValsLock).fetch(whereLockRow);
            if (!fetchHeld.isEmpty()) {
                currentValue = fetchHeld.get(0).getString("VALUE");
            }

            // parse previous value, an unparsable value can be taken over
            LocalDateTime lockDate = null;
            // An empty value (released between the two statements) or an unparsable one leaves
            // lockDate null, which lets the take-over below proceed.
            if (currentValue != null && !currentValue.isEmpty()) {
                try {
                    lockDate = LocalDateTime.parse(currentValue);
                } catch (DateTimeParseException e) {
                    lockDate = null;
                }
            }

            // Gives up if no lock row exists or the lock is younger than the timeout. Example:
            // taken at 10:00; at 10:10 the expiry 10:15 is not before now, so null is returned; at
            // 10:20 it is, so the take-over is tried.
            if (currentValue == null || (lockDate != null && !lockDate.plusMinutes(SYNC_LOCK_TIMEOUT_MINUTES).isBefore(LocalDateTime.now()))) {
                return null;
            }

            // take over only if the value is still the one read above, else another user took it
            // in the meantime
            final UpdateBuilder updateTakeOver = new UpdateBuilder(tablePdpData);
            updateTakeOver.setObject("VALUE", token);
            // Only replaces the exact value read above; if another caller took over in between, no
            // row matches and null is returned.
            updateTakeOver.setWhere(whereLockRow.and(new Where(tablePdpData.getField("VALUE"), "=", currentValue)));
            if (tablePdpData.getDBSystemRoot().getDataSource().executeUpdate(updateTakeOver.asString()) > 0) {
                return token;
            }

            return null;
        } catch (SQLException e) {
            throw new IOException("Erreur lors de la prise du verrou " + lockName, e);
        }
    }

    /**
     * Clears the lock only if VALUE still equals this caller's token, so a holder whose lock was
     * taken over after the timeout cannot release the new holder's lock. SQL errors are printed,
     * not thrown, so releasing from a finally block never replaces the original exception.
     */
    private void releaseLock(String lockName, String token) {
        final SQLTable tablePdpData = this.directory.getElement("PDP_DATA").getTable();
        // release the lock
        try {
            final UpdateBuilder updateRelease = new UpdateBuilder(tablePdpData);
            updateRelease.setObject("VALUE", "");
            // Both conditions are needed: the name picks the lock row and the token proves
            // ownership.
            updateRelease.setWhere(new Where(tablePdpData.getField("NAME"), "=", lockName).and(new Where(tablePdpData.getField("VALUE"), "=", token)));
            tablePdpData.getDBSystemRoot().getDataSource().executeUpdate(updateRelease.asString());
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    private void doSyncCustomerInvoicesStatus() throws IOException {
        // Captured before querying the server and later saved as the next "since" value, so
        // changes made on the server while this sync runs are asked for again next time.
        final LocalDateTime syncingDate = LocalDateTime.now();

        final SQLElement elementPdpData = this.conf.getDirectory().getElement("PDP_DATA");
        final SQLRowValues rowValsData = new SQLRowValues(elementPdpData.getTable());
        rowValsData.setAllToNull();
        // Reads the previous sync time; with no such row lastSync stays null and the server is
        // asked for all outgoing invoices.
        final List<SQLRowValues> fetchLastSync = SQLRowValuesListFetcher.create(rowValsData).fetch(new Where(rowValsData.getTable().getField("NAME"), "=", "last.invoices.sync"));
        LocalDateTime lastSync = null;
        // If several rows share the name, the last one read wins; a value that is not
        // LocalDateTime text makes parse throw.
        for (SQLRowValues sqlRowValues : fetchLastSync) {
            lastSync = LocalDateTime.parse(sqlRowValues.getString("VALUE"));
        }

        // No status filter is sent, only the "since" time.
        JSONArray invoices = getInvoicesStatusFromServer("outgoing", null, lastSync);

        Map<String, String> mapPDPidStatus = new HashMap<>();
        Map<String, JSONObject> mapPDPidJSOn = new HashMap<>();
        int size = invoices.size();
        for (int i = 0; i < size; i++) {
            final JSONObject invoice = invoices.getJSONObject(i);
            final String invoiceId = invoice.optString("invoiceId", null);
            final String status = invoice.optString("status", null);

            // Entries without an id or status are ignored; if the same id appears twice, the later
            // entry replaces the earlier one.
            if (invoiceId != null && !invoiceId.isEmpty() && status != null) {
                mapPDPidStatus.put(invoiceId, status);
                mapPDPidJSOn.put(invoiceId, invoice);
            }
        }

        // Returns before the last-sync time is saved, so an empty reply leaves the stored "since"
        // value unchanged.
        if (mapPDPidStatus.isEmpty()) {
            // no status to update
            return;
        }

        // Passing the id set switches both fetchers to a plain PDP-id match, with no date or
        // customer-type filter, and -1 disables paging.
        final List<SQLRowValues> customerInvoices = getCustomerInvoicesRowValues(mapPDPidStatus.keySet(), -1, -1);
        // map uuidPDP -> invoice row
        final Map<String, SQLRowValues> mapDBidFacture = customerInvoices.stream().collect(Collectors.toMap(sqlRowValues -> sqlRowValues.getString("PDP_INVOICE_ID"), customerInvoice -> customerInvoice));
        final Map<SQLTable, TableValuesBuilder> mapTableBuilders = new HashMap<>();
        // Each server id either updates its linked row or, when no row holds it, goes through
        // reconciliation by invoice number.
        for (String uuidPDP : mapPDPidStatus.keySet()) {
            final SQLRowValues dbFactureSortante = mapDBidFacture.get(uuidPDP);
            if (dbFactureSortante == null) {
                final JSONObject o = mapPDPidJSOn.get(uuidPDP);
                // the invoice UUID is not in the DB, e.g. the PDF was sent but the reply was lost

                // check that we don't have an invoice with the same number but without PDP UUID
                System.err.println("Trying to reconcile, Not found : " + o);
                // The server's invoiceType picks the table: "credit_note" (any case) means
                // AVOIR_CLIENT, anything else or a missing type means sales invoices.
                SQLTable table = this.conf.getRootSociete().getTable(o.optString("invoiceType", "").equalsIgnoreCase("credit_note") ? "AVOIR_CLIENT" : "SAISIE_VENTE_FACTURE");
                SQLRowValues rowValsToFetch = new SQLRowValues(table);
                rowValsToFetch.putNulls("NUMERO", "DATE", "PDP_INVOICE_ID");
                SQLRowValuesListFetcher fetcher = SQLRowValuesListFetcher.create(rowValsToFetch);
                // Only rows without a PDP id are candidates, so a number already linked to another
                // PDP id is never relinked.
                Where emptyPdpId = new Where(table.getField("PDP_INVOICE_ID"), "=", "").or(Where.isNull(table.getField("PDP_INVOICE_ID")));
                // A missing invoiceNumber searches for an empty NUMERO.
                final List<SQLRowValues> fetch = fetcher.fetch(emptyPdpId.and(new Where(table.getField("NUMERO"), "=", o.optString("invoiceNumber", ""))));

                // only reconcile if exactly one invoice matches
                if (fetch.size() == 1) {
                    // store the PDP id and status on the found row
                    final SQLRowValues sqlRowValues = fetch.get(0);
                    System.err.println("Reconcile " + uuidPDP + " with " + table.getName() + "[" + sqlRowValues.getID() + "]");
                    // Both branches create a table's builder with the same fields, so a reconciling
                    // row and an already linked row of the same table can share it.
                    final TableValuesBuilder builder = mapTableBuilders.computeIfAbsent(table, (tableKey) -> TableValuesBuilder.createFromFields(tableKey.getKey(), tableKey.getField("PDP_STATUS"), tableKey.getField("PDP_INVOICE_ID")));
                    String statusPDP = mapPDPidStatus.get(uuidPDP);
                    // Writes both the status and the PDP id, so the row is linked and is found by
                    // PDP id on later syncs.
                    builder.addRowFromArray(sqlRowValues.getID(), statusPDP, uuidPDP);
                } else {
                    // invalid state, do nothing
                    // no row or several rows with this number
                    System.err.println("Erreur lors de la synchronisation  l'UUID " + uuidPDP + " n'est pas référencé en base de données. JSON : " + o);
                }
            } else {
                // The builder is keyed on the table's primary key and sets PDP_STATUS and
                // PDP_INVOICE_ID for each added row.
                final TableValuesBuilder builder = mapTableBuilders.computeIfAbsent(dbFactureSortante.getTable(), (tableKey) -> TableValuesBuilder.createFromFields(tableKey.getKey(), tableKey.getField("PDP_STATUS"), tableKey.getField("PDP_INVOICE_ID")));
                String statusDB = dbFactureSortante.getString("PDP_STATUS");
                String statusPDP = mapPDPidStatus.get(uuidPDP);
                // statusPDP is never null here because of the filter above; rows whose stored
                // status already matches are skipped, so unchanged invoices are not rewritten.
                if (!statusPDP.equals(statusDB)) {
                    builder.addRowFromArray(dbFactureSortante.getID(), statusPDP, uuidPDP);
                }
            }
        }
        try {
            // One batched update per table that collected rows; a table with no changes may still
            // have a builder with no rows.
            for (TableValuesBuilder tableValuesBuilder : mapTableBuilders.values()) {
                tableValuesBuilder.build().update();
            }
            // Keyed on NAME, so this sets VALUE of the "last.invoices.sync" row. Being after the
            // status updates in the same try, a failed update skips it and the same period is
            // fetched again next time.
            final TableValuesBuilder builderUpdateLastSync = TableValuesBuilder.createFromFields(elementPdpData.getTable().getField("NAME"), elementPdpData.getTable().getField("VALUE"));
            builderUpdateLastSync.addRowFromArray("last.invoices.sync", syncingDate.toString());
            builderUpdateLastSync.build().update();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Search the company based on its name.
     * 
     * @param search the name to search.
     * @return a list of company that matches, can be empty if no company matches the criteria.
     * @throws IOException if the request fails or the server returns an invalid response.
     */
    public List<PDPCompany> searchPDPCompanies(String search) throws IOException {
        final JSONRPCClient client = this.createJSONRPCClient();

        final JSONObject params = new JSONObject();
        // The search text is sent as the "name" parameter without trimming.
        params.put("name", search);

        // send the JSON and get the response
        final Object result = client.rpcCall("searchCompany", params);
        if (!(result instanceof JSONObject)) {
            throw new IOException("invalid searchCompany result : " + result);
        }

        // As with invoices, a missing "companies" array is an error while an empty one gives an
        // empty list.
        final JSONArray companies = ((JSONObject) result).optJSONArray("companies");
        if (companies == null) {
            throw new IOException("missing companies in searchCompany result : " + result);
        }
        final int size = companies.size();
        final List<PDPCompany> list = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            list.add(PDPCompany.fromJSON(companies.getJSONObject(i)));
        }
        return list;
    }

    /**
     * Builds the credit-note query; it mirrors createFacturesFetcher, so a change to the selection
     * rules normally belongs in both.
     */
    private SQLRowValuesListFetcher createAvoirsFetcher(Collection<String> pdpIdFilters, int startIndex, int count) {
        final SQLTable tableAvoir = directory.getElement("AVOIR_CLIENT").getTable();

        final SQLRowValues rowValsAvoirToFetch = new SQLRowValues(tableAvoir);
        rowValsAvoirToFetch.setAllToNull();
        rowValsAvoirToFetch.putRowValues("ID_CLIENT").setAllToNull();

        final SQLRowValues putRowValuesClient = rowValsAvoirToFetch.putRowValues("ID_CLIENT");
        putRowValuesClient.setAllToNull();
        final FKPath pathToforeignClientField;
        // When the customer table itself has an ID_CLIENT key, that row is fetched too and the
        // join path runs through it, so the TYPE tested below is that second customer's; otherwise
        // the direct customer's TYPE is used.
        if (putRowValuesClient.getTable().getForeignKeysNames().contains("ID_CLIENT")) {
            putRowValuesClient.putRowValues("ID_CLIENT").setAllToNull();
            pathToforeignClientField = new FKPath(tableAvoir).add(tableAvoir.getField("ID_CLIENT")).add(putRowValuesClient.getTable().getField("ID_CLIENT"));
        } else {
            pathToforeignClientField = new FKPath(tableAvoir).add(tableAvoir.getField("ID_CLIENT"));
        }
        SQLRowValuesListFetcher sqlRowValuesAvoirListFetcher = SQLRowValuesListFetcher.create(rowValsAvoirToFetch);
        sqlRowValuesAvoirListFetcher.addSelTransf((sqlSelect) -> {
            // Without filters, selects credit notes not yet sent (empty or null PDP id), dated on
            // or after a fixed cutoff, whose customer TYPE is empty or "pro".
            if (pdpIdFilters == null) {
                Where w = new Where(tableAvoir.getField("PDP_INVOICE_ID"), "=", "").or(Where.isNull(tableAvoir.getField("PDP_INVOICE_ID")));
                w = w.and(new Where(tableAvoir.getField("DATE"), ">=", LocalDate.of(2026, 6, 1)));
                TableRef joinedTableClient = sqlSelect.getJoinAtTheEndOf(pathToforeignClientField).getJoinedTable();
                w = w.and(new Where(joinedTableClient.getField("TYPE"), "=", "").or(new Where(joinedTableClient.getField("TYPE"), "=", PDPClient.TYPE_PRO)));
                sqlSelect.setWhere(w);
            } else {
                // only the credit notes with the given PDP ids
                sqlSelect.setWhere(Where.inValues(tableAvoir.getField("PDP_INVOICE_ID"), pdpIdFilters));
            }

            return sqlSelect;
        }, 0);

        // Paging is added as a second transformer, after the filter at index 0; a count of zero or
        // less leaves the query unpaged.
        if (count > 0) {
            sqlRowValuesAvoirListFetcher.addSelTransf(new Function<SQLSelect, SQLSelect>() {

                @Override
                public SQLSelect apply(SQLSelect t) {
                    if (startIndex > 1)
                        t.setOffset(startIndex);

                    if (count > 1)
                        t.setLimit(count);

                    return t;
                }
            }, 1);

        }

        return sqlRowValuesAvoirListFetcher;
    }

    /**
     * Builds the sales-invoice query with the same customer join, filters and paging as
     * createAvoirsFetcher.
     */
    private SQLRowValuesListFetcher createFacturesFetcher(Collection<String> pdpIdFilters, int startIndex, int count) {
        final SQLTable tableVenteFacture = directory.getElement("SAISIE_VENTE_FACTURE").getTable();

        final SQLRowValues rowValsFactureToFetch = new SQLRowValues(tableVenteFacture);
        rowValsFactureToFetch.setAllToNull();

        final SQLRowValues putRowValuesClient = rowValsFactureToFetch.putRowValues("ID_CLIENT");
        putRowValuesClient.setAllToNull();

        final FKPath pathToforeignClientField;
        // Same two-level customer path as for credit notes, so TYPE is read from the customer's
        // own ID_CLIENT row when that key exists.
        if (putRowValuesClient.getTable().getForeignKeysNames().contains("ID_CLIENT")) {
            putRowValuesClient.putRowValues("ID_CLIENT").setAllToNull();
            pathToforeignClientField = new FKPath(tableVenteFacture).add(tableVenteFacture.getField("ID_CLIENT")).add(putRowValuesClient.getTable().getField("ID_CLIENT"));
        } else {
            pathToforeignClientField = new FKPath(tableVenteFacture).add(tableVenteFacture.getField("ID_CLIENT"));
        }
        SQLRowValuesListFetcher sqlRowValuesListFetcher = SQLRowValuesListFetcher.create(rowValsFactureToFetch);

        // Without filters, selects unsent invoices dated on or after the same fixed cutoff for
        // customers whose TYPE is empty or "pro"; with filters, only rows whose PDP id is in the
        // collection.
        sqlRowValuesListFetcher.addSelTransf((sqlSelect) -> {
            if (pdpIdFilters == null) {
                Where w = new Where(tableVenteFacture.getField("PDP_INVOICE_ID"), "=", "").or(Where.isNull(tableVenteFacture.getField("PDP_INVOICE_ID")));
                w = w.and(new Where(tableVenteFacture.getField("DATE"), ">=", LocalDate.of(2026, 6, 1)));
                TableRef joinedTableClient = sqlSelect.getJoinAtTheEndOf(pathToforeignClientField).getJoinedTable();
                w = w.and(new Where(joinedTableClient.getField("TYPE"), "=", "").or(new Where(joinedTableClient.getField("TYPE"), "=", PDPClient.TYPE_PRO)));
                sqlSelect.setWhere(w);
            } else {
                // only the invoices with the given PDP ids
                sqlSelect.setWhere(Where.inValues(tableVenteFacture.getField("PDP_INVOICE_ID"), pdpIdFilters));
            }

            return sqlSelect;
        }, 0);

        // Same paging rule as the credit-note fetcher; sync passes -1, so no limit or offset is
        // added.
        if (count > 0) {
            sqlRowValuesListFetcher.addSelTransf(new Function<SQLSelect, SQLSelect>() {

                @Override
                public SQLSelect apply(SQLSelect t) {
                    if (startIndex > 1)
                        t.setOffset(startIndex);

                    if (count > 1)
                        t.setLimit(count);

                    return t;
                }
            }, 1);

        }
        return sqlRowValuesListFetcher;
    }

    private static String sha256Hex(String value) {
        try {
            final MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] bytes = digest.digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(bytes.length * 2);
            for (byte b : bytes) {
                sb.append(Character.forDigit((b >> 4) & 0xF, 16));
                sb.append(Character.forDigit((b & 0xF), 16));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
