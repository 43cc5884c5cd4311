/*
 * Describes one line of a supplier order: product identity, ordered quantity, unit, barcode, and
 * four flags for use-by date, best-before date, serial and batch requirements. It converts to and
 * from the JSON used inside SupplierOrder's items array. In that JSON, an absent unit quantity or
 * a false flag is left out rather than written.
 */
package org.dalvivia.erp.order.picking.server;

import java.math.BigDecimal;

import org.dordanex.json.JSONObject;

import org.dordanex.json.JSONAble;

public class SupplierOrderLine implements JSONAble {
    private String name;
    private String sku;
    private int quantity;
    /**
     * Optional: toJSON writes unit-quantity only when this field is non-null.
     */
    private BigDecimal unitQuantity;
    private String unitName;
    private int productId;
    private String barcode;
    /**
     * The four requirement flags default to false and appear in the JSON only when true.
     */
    private boolean useByDateRequired;
    private boolean bestBeforeDateRequired;
    private boolean serialRequired;
    private boolean batchRequired;
    private int id;

    @Override
    public JSONObject toJSON() {
        JSONObject o = new JSONObject();
        // Unlike the flags, id, quantity and product-id are written whatever their value,
        // including 0.
        o.put("id", this.id);
        o.put("name", this.name);
        o.put("sku", this.sku);
        o.put("quantity", this.quantity);
        if (this.unitQuantity != null) {
            o.put("unit-quantity", this.unitQuantity);
        }
        o.put("unit-name", this.unitName);
        o.put("product-id", this.productId);
        o.put("barcode", this.barcode);

        // Flags are omitted when false, so a line with only serialRequired set yields just
        // serial-required: true among them.
        if (this.useByDateRequired) {
            o.put("useby-date-required", true);
        }
        if (this.bestBeforeDateRequired) {
            o.put("bestbefore-date-required", true);
        }
        if (this.serialRequired) {
            o.put("serial-required", true);
        }
        if (this.batchRequired) {
            o.put("batch-required", true);
        }
        return o;
    }

    @Override
    public void fromJSON(JSONObject json) {
        // id, quantity and product-id are read with getInt and given no default, while the text
        // fields fall back to null.
        this.id = json.getInt("id");
        this.name = json.optString("name", null);
        this.sku = json.optString("sku", null);
        this.quantity = json.getInt("quantity");
        this.unitName = json.optString("unit-name", null);
        this.productId = json.getInt("product-id");
        // barcode alone falls back to an empty string instead of null when the key is absent.
        this.barcode = json.optString("barcode", "");

        // Absent flags read as false, which matches toJSON writing only true ones, so all four
        // flags survive a round trip.
        this.useByDateRequired = json.optBoolean("useby-date-required", false);
        this.bestBeforeDateRequired = json.optBoolean("bestbefore-date-required", false);
        this.serialRequired = json.optBoolean("serial-required", false);
        this.batchRequired = json.optBoolean("batch-required", false);
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public boolean isUseByDateRequired() {
        return useByDateRequired;
    }

    public void setUseByDateRequired(boolean useByDateRequired) {
        this.useByDateRequired = useByDateRequired;
    }

    public boolean isBestBeforeDateRequired() {
        return bestBeforeDateRequired;
    }

    public void setBestBeforeDateRequired(boolean bestBeforeDateRequired) {
        this.bestBeforeDateRequired = bestBeforeDateRequired;
    }

    public boolean isSerialRequired() {
        return serialRequired;
    }

    public void setSerialRequired(boolean serialRequired) {
        this.serialRequired = serialRequired;
    }

    public boolean isBatchRequired() {
        return batchRequired;
    }

    public void setBatchRequired(boolean batchRequired) {
        this.batchRequired = batchRequired;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSKU() {
        return sku;
    }

    public void setSKU(String sku) {
        this.sku = sku;
    }

    public void setProductId(int id) {
        this.productId = id;
    }

    public int getProductId() {
        return this.productId;
    }

    public int getQuantity() {
        return this.quantity;
    }

    public void setQuantity(int qty) {
        this.quantity = qty;
    }

    public void setUnitQuantity(BigDecimal bigDecimal) {
        this.unitQuantity = bigDecimal;

    }

    public void setUnitName(String string) {
        this.unitName = string;

    }

    public String getBarCode() {
        return this.barcode;
    }

    public void setBarcode(String barcode) {
        this.barcode = barcode;
    }
}
