/*
 * Holds a read-only snapshot of one outgoing invoice or credit note, together with a translated
 * message saying whether its customer has the data needed for PDP sending. fromRowAccessor reads
 * the invoice row and its customer, derives the type, total and readiness message, and passes them
 * to the constructor. toLightUITableRow then lays the stored values out as one table row. Every
 * field is final and set only by the constructor, so an instance never changes after it is built.
 */
package org.dalvivia.erp.core.sales.invoice.ui;

import java.math.BigDecimal;
import java.time.LocalDateTime;

import org.dordanex.sql.model.SQLRowAccessor;
import org.dordanex.utils.i18n.TranslationManager;
import org.dalvivia.lightui.Row;

public class PDPFactureSortante {
    /**
     * Holds the already translated readiness text, not one of the translation keys below.
     */
    private final String infosPdpUpToDate;
    private final String pdpID;
    private final String invoiceNumber;
    private final String status;
    private final String direction;
    private final String buyerName;
    private final String currencyCode;
    private final String invoiceID;
    public enum InvoiceType {
        invoice,
        credit
    }
    private final InvoiceType invoiceType;

    private final LocalDateTime createdAt;
    private final LocalDateTime modifiedAt;
    private final BigDecimal totalAmount;
    private final int idInvoice;
    private final int idCustomer;

    /**
     * Translation keys for the customer readiness check. They have the same values as the local
     * keys in fromRowAccessor.
     */
    public final String INFOS_PDP_MISSING_TYPE = "infos.pdp.missing.customer.type";
    public final String INFOS_PDP_MISSING_SIRET = "infos.pdp.missing.customer.siret";
    public final String INFOS_PDP_MISSING_PDP = "infos.pdp.missing.customer.pdp";
    public final String INFOS_PDP_UP_TO_DATE = "infos.pdp.uptodate";

    /**
     * Stores every argument as given, without checks. The parameter order differs from the field
     * order, and several neighbouring parameters are Strings, such as invoiceID and invoiceNumber,
     * so swapped arguments still compile.
     */
    public PDPFactureSortante(String infosPdpUpToDate, String pdpID, String invoiceID, InvoiceType invoiceType, String invoiceNumber, String status, String direction, String buyerName, String currencyCode, LocalDateTime createdAt, LocalDateTime modifiedAt, BigDecimal totalAmount, int idInvoice, int idCustomer) {
        this.infosPdpUpToDate = infosPdpUpToDate;
        this.pdpID = pdpID;
        this.invoiceID = invoiceID;
        this.invoiceType = invoiceType;
        this.status = status;
        this.invoiceNumber = invoiceNumber;
        this.direction = direction;
        this.buyerName = buyerName;
        this.currencyCode = currencyCode;
        this.createdAt = createdAt;
        this.modifiedAt = modifiedAt;
        this.totalAmount = totalAmount;
        this.idCustomer = idCustomer;
        this.idInvoice = idInvoice;
    }
    public int getIdCustomer() {
        return idCustomer;
    }

    public int getIdInvoice() {
        return idInvoice;
    }

    public String getInfosPdpUpToDate() {
        return infosPdpUpToDate;
    }

    public final String getPdpID() {
        return pdpID;
    }


    public final InvoiceType getInvoiceType() {
        return invoiceType;
    }

    public final String getInvoiceNumber() {
        return invoiceNumber;
    }

    public final String getStatus() {
        return status;
    }

    public final String getDirection() {
        return direction;
    }

    public final String getBuyerName() {
        return buyerName;
    }

    public final String getCurrencyCode() {
        return currencyCode;
    }

    public final LocalDateTime getCreatedAt() {
        return createdAt;
    }

    public final LocalDateTime getModifiedAt() {
        return modifiedAt;
    }

    public final BigDecimal getTotalAmount() {
        return totalAmount;
    }

    public final String getInvoiceID() {
        return invoiceID;
    }

    /**
     * Each addValue call appends the next cell, so the call order sets the column order: type
     * label, the object itself, date, status, buyer, currency, total and readiness text.
     */
    public Row toLightUITableRow() {
        final Row r = new Row(1);
        if (this.getInvoiceType() == InvoiceType.credit)
            r.addValue("Avoir");
        else
            r.addValue("Facture");
        // Adds the whole object rather than a field, so the cell keeps the full record; toString
        // gives it the invoice number as text.
        r.addValue(this);
        r.addValue(this.getCreatedAt());
        r.addValue(this.getStatus());
        r.addValue(this.getBuyerName());
        r.addValue(this.getCurrencyCode());
        r.addValue(this.getTotalAmount());
        r.addValue(this.getInfosPdpUpToDate());
        return r;
    }

    public void sendToPDP() {

    }

    public static PDPFactureSortante fromRowAccessor(final SQLRowAccessor rowFacture) {
        int id = rowFacture.getID();
        // Only rows from the AVOIR_CLIENT table become credits; a row from any other table is
        // treated as an invoice.
        InvoiceType invoiceType = rowFacture.getTable().getName().equals("AVOIR_CLIENT") ? PDPFactureSortante.InvoiceType.credit : PDPFactureSortante.InvoiceType.invoice;

        String invoiceNumber = rowFacture.getString("NUMERO");

        String pdpId = rowFacture.getString("PDP_INVOICE_ID");
        String status = rowFacture.getString("PDP_STATUS");

        // récupère le nom du client
        SQLRowAccessor foreignClient = rowFacture.getForeign("ID_CLIENT");

        // If the customer row itself has an ID_CLIENT foreign key, the code follows one more
        // level. The buyer name and the readiness checks below then use that row instead.
        if (foreignClient.getTable().getForeignKeysNames().contains("ID_CLIENT")) foreignClient = foreignClient.getForeign("ID_CLIENT");

        String buyerName = foreignClient.getString("NOM");
        String currencyCode = "EUR";
        // Both timestamps come from the single DATE column at midnight, so createdAt and
        // modifiedAt are always equal.
        LocalDateTime createdAt = rowFacture.getLocalDate("DATE").atStartOfDay();
        LocalDateTime modifiedAt = rowFacture.getLocalDate("DATE").atStartOfDay();
        // Credits read MONTANT_TTC and invoices read T_TTC. The stored whole number is shifted two
        // decimal places, so 12345 becomes 123.45.
        BigDecimal totalAmount = BigDecimal.valueOf(rowFacture.getLong(invoiceType == InvoiceType.credit ? "MONTANT_TTC" : "T_TTC")).movePointLeft(2);
        String direction = "";
        String statusInfosPdp;
        final String INFOS_PDP_MISSING_TYPE = "infos.pdp.missing.customer.type";
        final String INFOS_PDP_MISSING_SIRET = "infos.pdp.missing.customer.siret";
        final String INFOS_PDP_MISSING_PDP = "infos.pdp.missing.customer.pdp";
        final String INFOS_PDP_UP_TO_DATE = "infos.pdp.uptodate";

        // Checks TYPE, then SIRET, then IDENTIFIANT_PDP, and reports only the first one that is
        // null or blank. For example, a customer with TYPE set and SIRET "  " gets the
        // missing-siret key, even if IDENTIFIANT_PDP is also empty.
        if ((foreignClient.getString("TYPE") == null) || (foreignClient.getString("TYPE").trim().length() == 0)) {
            statusInfosPdp = INFOS_PDP_MISSING_TYPE;
        } else if ((foreignClient.getString("SIRET") == null) || (foreignClient.getString("SIRET").trim().length() == 0)) {
            statusInfosPdp = INFOS_PDP_MISSING_SIRET;
        } else if ((foreignClient.getString("IDENTIFIANT_PDP") == null) || (foreignClient.getString("IDENTIFIANT_PDP").trim().length() == 0)) {
            statusInfosPdp = INFOS_PDP_MISSING_PDP;
        } else {
            statusInfosPdp = INFOS_PDP_UP_TO_DATE;
        }

        final TranslationManager instanceTM = TranslationManager.getInstance();

        // The ID is passed twice, as text for invoiceID and as an int for idInvoice. idCustomer is
        // the invoice's own ID_CLIENT, even when the customer lookup above followed a second
        // level.
        return new PDPFactureSortante(instanceTM.getTranslationForItem(statusInfosPdp), pdpId, String.valueOf(id), invoiceType, invoiceNumber, status, direction, buyerName, currencyCode, createdAt, modifiedAt, totalAmount, rowFacture.getID(), rowFacture.getForeignID("ID_CLIENT"));
    }

    @Override
    public String toString() {
        return this.getInvoiceNumber();
    }
}
