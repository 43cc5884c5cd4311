/*
 * Holds one line of a supplier order receipt: a product's identity, a quantity and package count,
 * and tracking values (serial, batch, dlc, dluo), each with a flag saying whether it is required.
 * The constructor checks the identity fields and the quantity. Identity, the requirement flags and
 * the received flag are final. Quantities and tracking values stay mutable through setters and
 * addQty.
 */
package org.dalvivia.order.receipt.model;

import java.util.Date;

public class ProductAndQuantity {
    private final int productId;
    private final String name;
    private int qty;
    private int packageQuantity;
    /**
     * Final, so a line cannot switch between expected and received; a received line has to be a
     * new instance.
     */
    private final boolean isReceived;
    private final String barCode;
    private final String sku;
    private final boolean serialRequired;
    private String serial;
    private final boolean batchRequired;
    private String batch;
    private final boolean dlcRequired;
    private Date dlc;
    private final boolean dluoRequired;
    private Date dluo;
    /**
     * Links the line back to its order item; it is copied unchanged into any received line built
     * from this one.
     */
    private int orderItemId;

    public ProductAndQuantity(int productId, String barCode, String sku, String name, int qty, boolean serialRequired, String serial, boolean batchRequired, String batch,
            boolean dlcRequired, Date dlc, boolean dluoRequired, Date dluo, boolean isReceived, int orderItemId, int packageQuantity) {
        // Barcode and name must be non-empty, but sku is only checked for null, so an empty sku
        // passes.
        if (barCode == null || barCode.isEmpty()) {
            throw new IllegalArgumentException("Empty barcode");
        }
        if (sku == null) {
            throw new IllegalArgumentException("Empty sku");
        }
        if (name == null || name.isEmpty()) {
            throw new IllegalArgumentException("Empty name");
        }
        // Only the initial quantity must be positive, so 0 or -1 throws; packageQuantity is stored
        // unchecked and may be zero or negative.
        if (qty <= 0) {
            throw new IllegalArgumentException("Invalid quantity : " + qty);
        }
        this.productId = productId;
        this.barCode = barCode;
        this.sku = sku;
        this.name = name;
        this.qty = qty;
        this.isReceived = isReceived;

        this.serialRequired = serialRequired;
        this.serial = serial;

        this.batchRequired = batchRequired;
        this.batch = batch;

        this.dlcRequired = dlcRequired;
        this.dlc = dlc;

        this.dluoRequired = dluoRequired;
        this.dluo = dluo;
        this.orderItemId = orderItemId;
        this.packageQuantity = packageQuantity;
    }

    public int getProductId() {
        return this.productId;
    }

    public boolean isSerialRequired() {
        return this.serialRequired;
    }

    public String getSerial() {
        return this.serial;
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }

    public boolean isBatchRequired() {
        return this.batchRequired;
    }

    public String getBatch() {
        return this.batch;
    }

    public void setBatch(String batch) {
        this.batch = batch;
    }

    public boolean isDlcRequired() {
        return this.dlcRequired;
    }

    public Date getDlc() {
        return this.dlc;
    }

    public void setDlc(Date dlc) {
        this.dlc = dlc;
    }

    public boolean isDluoRequired() {
        return this.dluoRequired;
    }

    public Date getDluo() {
        return this.dluo;
    }

    public void setDluo(Date dluo) {
        this.dluo = dluo;
    }

    public String getBarCode() {
        return this.barCode;
    }

    public boolean isReceived() {
        return this.isReceived;
    }

    public String getName() {
        return this.name;
    }

    public String getSku() {
        return this.sku;
    }

    public int getQty() {
        return this.qty;
    }

    /**
     * Adds both counts as given, and negative values subtract. With qty 5 and 2 packages,
     * addQty(-2, -1) leaves 3 and 1. Nothing here keeps qty positive after construction.
     */
    public void addQty(final int quantity, final int nbPackage) {
        this.qty += quantity;
        this.packageQuantity += nbPackage;
    }

    @Override
    public String toString() {
        // Gives text such as "7:123 2xBolt,1 pack,  received:true from orderItemId[4]
        // batch[false|null] ...", with each tracking pair written as its required flag then its
        // value.
        return this.productId + ":" + this.barCode + " " + this.qty + "x" + this.name + "," + this.packageQuantity + " pack, " + " received:" + this.isReceived + " from orderItemId["
                + this.orderItemId + "] batch[" + isBatchRequired() + "|" + this.batch + "] serial[" + isSerialRequired() + "|" + this.serial + "]" + " dlc[" + isDlcRequired() + "|"
                + this.dlc + "]" + " dluo[" + isDluoRequired() + "|" + this.dluo + "]";
    }

    public int getOrderItemId() {
        return this.orderItemId;
    }

    public int getPackageQuantity() {
        return this.packageQuantity;
    }

    /**
     * Replaces only the package count; the parameter named qty does not touch qty.
     */
    public void setPackageQuantity(final int qty) {
        this.packageQuantity = qty;
    }
}
