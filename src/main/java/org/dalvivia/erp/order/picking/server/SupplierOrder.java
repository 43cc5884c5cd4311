/*
 * Holds a supplier order and its lines, and converts it to and from a JSON object with hyphenated
 * keys. toJSON writes the header fields plus an items array built from each
 * SupplierOrderLine.toJSON. fromJSON rebuilds the same shape, delegating each item to
 * SupplierOrderLine.fromJSON.
 */
package org.dalvivia.erp.order.picking.server;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.dordanex.json.JSONArray;
import org.dordanex.json.JSONObject;

import org.dordanex.json.JSONAble;

public class SupplierOrder implements JSONAble {
    private String name;
    /** Supplier Order Number */
    public String number;
    private Date date;
    /**
     * Returned directly by getLines, so changes made through that list alter this order.
     */
    private List<SupplierOrderLine> lines = new ArrayList<SupplierOrderLine>();
    private int supplierId;
    private String supplierName;
    private BigDecimal totalWithoutTax;
    private int orderId;

    public List<SupplierOrderLine> getLines() {
        return lines;
    }

    public void addLine(SupplierOrderLine line) {
        this.lines.add(line);
    }

    @Override
    public JSONObject toJSON() {
        JSONObject o = new JSONObject();
        o.put("name", this.name);
        o.put("number", this.number);
        // The date passes through ServerUtils.convertDateToISO, so only minute precision in UTC
        // survives; a time of 14:37:52 UTC is written as ...T14:37Z.
        o.put("date", ServerUtils.convertDateToISO(this.date));
        o.put("supplier-order-id", this.orderId);
        o.put("supplier-id", this.supplierId);
        o.put("supplier-name", this.supplierName);
        o.put("total-without-tax", this.totalWithoutTax);
        JSONArray a = new JSONArray();
        for (SupplierOrderLine item : this.lines) {
            a.add(item.toJSON());

        }
        o.put("items", a);
        return o;
    }

    @Override
    public void fromJSON(JSONObject json) {
        // Lines are cleared first, so loading into a reused object replaces its lines instead of
        // appending to them.
        this.lines.clear();
        this.name = json.optString("name", null);
        this.number = json.optString("number", null);
        try {
            // An unparsable date is logged and left null rather than aborting the whole load.
            this.date = ServerUtils.convertFromISODate(json.optString("date", null));
        } catch (ParseException e) {
            e.printStackTrace();
            this.date = null;
        }
        this.orderId = json.getInt("supplier-order-id");
        this.supplierId = json.getInt("supplier-id");
        this.supplierName = json.optString("supplier-name", null);
        // BigDecimal.valueOf uses the double's shortest string form, so 12.5 gives 12.5 and not a
        // long binary expansion.
        this.totalWithoutTax = BigDecimal.valueOf(json.getDouble("total-without-tax"));
        JSONArray a = json.getJSONArray("items");

        // Each items element is cast to JSONObject and loaded into a fresh SupplierOrderLine,
        // keeping the array order.
        for (Object o : a) {

            SupplierOrderLine line = new SupplierOrderLine();
            line.fromJSON((JSONObject) o);
            this.lines.add(line);
        }

    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public void setTotalWithoutTax(BigDecimal t) {
        this.totalWithoutTax = t;

    }

    public void setSupplierId(int id) {
        this.supplierId = id;
    }

    public int getSupplierId() {
        return supplierId;
    }

    public String getSupplierName() {
        return supplierName;
    }

    public void setSupplierName(String name) {

        this.supplierName = name;
    }

    public int getOrderId() {

        return this.orderId;
    }

    public void setOrderId(int id) {
        this.orderId = id;
    }
}
