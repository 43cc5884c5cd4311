/*
 * Tracks the receipt of one supplier order as a list of lines, some still expected and some
 * already in the box, with running unit totals. addToBox matches a scanned barcode to an expected
 * line and checks the quantity. If required tracking data is missing it hands an update task to
 * the frame's editor, otherwise it runs the task at once. The task moves the units to a received
 * line, merging with an identical one, then calls reorder and notifies listeners. reorder sorts
 * expected lines first and recomputes both totals from the list.
 */
package org.dalvivia.order.receipt.model;

import com.ibm.icu.util.Calendar;

import java.awt.Component;
import java.awt.Toolkit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import javax.swing.JOptionPane;

import org.dalvivia.order.receipt.main.OrderListener;
import org.dalvivia.order.receipt.main.SupplierOrderReceiptFrame;

public class SupplierOrderState {
	private String ref;
	private Date date;
	/**
	 * Holds expected (not received) and received lines together.
	 */
	private ArrayList<ProductAndQuantity> list = new ArrayList<ProductAndQuantity>();
	/**
	 * Units over every line, expected and received; inBoxQty counts received units only.
	 */
	private int totalQty = 0;
	private int inBoxQty = 0;
	private List<OrderListener> listeners = new ArrayList<OrderListener>();

	/**
	 * Used to open the editor when tracking data must be entered.
	 */
	SupplierOrderReceiptFrame frame;

	public SupplierOrderState(SupplierOrderReceiptFrame frame, String ref, Date d) {
		this.ref = ref;
		this.date = d;
		this.frame = frame;
                // On the still-empty list this only zeroes the totals.
                this.reorder();
        }

	/**
	 * Updates totals incrementally but does not sort; reorder restores the order.
	 */
	synchronized public void add(ProductAndQuantity p) {
		this.list.add(p);
		totalQty += p.getQty();
		if (p.isReceived()) {
			inBoxQty += p.getQty();
                }
        }

        /**
         * Adds a single product to the box
         * 
         * @param barcode the barcode
         */
	synchronized public void addToBox(final String barcode) {
		// One unit and one package, with blank serial and batch and no dates, so a line that
		// requires any tracking value opens the editor.
		this.addToBox(barcode, 1, 1, "", "", null, null);
        }

	synchronized public void addToBox(String bcode, final int nb, final int nbPackage, final String serial, final String batch, final Date dlc, final Date dluo) {
		System.out.println("SupplierOrderState.addToBox() " + bcode + " : " + nb + " serial:" + serial + " batch:" + batch + " dlc:" + dlc + " dluo:" + dluo);
		ProductAndQuantity toUpdate = null;
		// Takes the first expected line with this exact barcode; the sorted list order decides
		// which one.
		for (ProductAndQuantity p : this.list) {
			if (p.getBarCode().equals(bcode) && !p.isReceived()) {
				toUpdate = p;
				break;
            }
        }
		// A 14-digit code is retried without its first digit, as a prefix
		if (toUpdate == null && bcode.length() == 14) {
			// For example "01234567890123" becomes "1234567890123" and matches a line whose
			// barcode starts with it; bcode then takes that line's full barcode, so the later
			// merge compares exact barcodes.
			bcode = bcode.substring(1, 14);
			System.out.println("SupplierOrderState.addToBox() try " + bcode);
			for (ProductAndQuantity p : this.list) {
				if (p.getBarCode().startsWith(bcode) && !p.isReceived()) {
					toUpdate = p;
					bcode = p.getBarCode();
					break;
                }
            }
        }

		// An unmatched barcode beeps and warns, and the state stays unchanged.
		if (toUpdate == null) {
			Toolkit.getDefaultToolkit().beep();
			JOptionPane.showMessageDialog(null, "Attention, cet article ne doit pas être mis dans le colis!!!");
			return;
        }

		// With 3 units still expected, a scan of 4 is refused.
		if (nb > toUpdate.getQty()) {
			Toolkit.getDefaultToolkit().beep();
			JOptionPane.showMessageDialog(null, "La quantité est supérieure à cette restante à receptionner (" + toUpdate.getQty() + ")");
			return;
        }

		final ProductAndQuantity toUpd = toUpdate;
		final String bCode = bcode;

		// Stored on the expected line so the updater can copy them from toUpd into the received
		// line.
		toUpd.setBatch(batch);
		toUpd.setSerial(serial);
		toUpd.setDlc(dlc);
		toUpd.setDluo(dluo);

		Runnable updater = new Runnable() {
			@Override
			public void run() {
				// Recherche si ce produit(avec les memes serial batch ...) est deja scanné
				ProductAndQuantity productAlreadyPartiallyReceived = null;
				for (ProductAndQuantity p : SupplierOrderState.this.list) {
					if (p.getBarCode().equals(bCode) && p.isReceived() && p.getBatch().equals(toUpd.getBatch()) && p.getSerial().equals(toUpd.getSerial()) && dateSameDay(toUpd.getDlc(), p.getDlc())
							&& dateSameDay(toUpd.getDluo(), p.getDluo())) {
						productAlreadyPartiallyReceived = p;
						break;
                    }
                }
				System.out.println("to update:" + toUpd);
				System.out.println("partial:" + productAlreadyPartiallyReceived);
				// A new received line starts with nb units and nbPackage packages; add also raises
				// the totals.
				if (productAlreadyPartiallyReceived == null) {
					productAlreadyPartiallyReceived = new ProductAndQuantity(toUpd.getProductId(), bCode, toUpd.getSku(), toUpd.getName(), nb, toUpd.isSerialRequired(), toUpd.getSerial(),
							toUpd.isBatchRequired(), toUpd.getBatch(), toUpd.isDlcRequired(), toUpd.getDlc(), toUpd.isDluoRequired(), toUpd.getDluo(), true, toUpd.getOrderItemId(),
							nbPackage);
					add(productAlreadyPartiallyReceived);
				} else {
					productAlreadyPartiallyReceived.addQty(nb, nbPackage);
                }
				// Update the current product (Not scanned)
				if (toUpd.getQty() > nb) {
					toUpd.addQty(-nb, -nbPackage);
				} else {
					SupplierOrderState.this.list.remove(toUpd);
                }
				// Recomputes totals from the list, so the removal above is counted, then listeners
				// are told.
				reorder();
				fireModification();
            }
        };

		// If any required value is blank or null, the update waits for the editor; otherwise it
		// runs now.
		if ((toUpdate.isSerialRequired() && serial.trim().isEmpty()) || (toUpdate.isBatchRequired() && batch.trim().isEmpty()) || (toUpdate.isDlcRequired() && dlc == null)
				|| (toUpdate.isDluoRequired() && dluo == null)) {
			this.frame.showEditor(toUpdate, updater);
		} else {
			updater.run();
        }
    }

	/**
	 * Two nulls compare equal, a single null does not; otherwise only year, month and day count,
	 * so 10:00 and 18:30 on one date match.
	 */
	private boolean dateSameDay(final Date d1, final Date d2) {
		if (d1 == null && d2 != null) {
			return false;
        }
		if (d1 != null && d2 == null) {
			return false;
        }
		if (d1 == d2) {
			return true;
        }
		Calendar c1 = Calendar.getInstance();
		c1.setTime(d1);
		Calendar c2 = Calendar.getInstance();
		c2.setTime(d2);
		if (c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR) && c1.get(Calendar.MONTH) == c2.get(Calendar.MONTH) && c1.get(Calendar.DAY_OF_MONTH) == c2.get(Calendar.DAY_OF_MONTH)) {
			return true;
        }
		return false;
    }

	synchronized private void fireModification() {
		for (OrderListener l : this.listeners) {
			l.orderModified();
        }
    }

	synchronized public String getReference() {
		return this.ref;
    }

	synchronized public Date getDate() {
		return this.date;
    }

	synchronized public int getNumberOfProducts() {
		return this.totalQty;
    }

	synchronized public int getInBoxQty() {
		return this.inBoxQty;
    }

	synchronized public void reorder() {
		// Expected lines sort before received ones; within each group the key is sku followed by
		// name, so sku "A1" with name "Bolt" sorts as "A1Bolt".
		Collections.sort(this.list, new Comparator<ProductAndQuantity>() {
			@Override
			public int compare(ProductAndQuantity o1, ProductAndQuantity o2) {
				if (o1.isReceived() && !o2.isReceived()) {
					return 1;
                }
				if (!o1.isReceived() && o2.isReceived()) {
					return -1;
                }
				return (o1.getSku() + o1.getName()).compareTo((o2.getSku() + o2.getName()));
            }
        });
		inBoxQty = 0;
		totalQty = 0;
		for (ProductAndQuantity p : this.list) {
			if (p.isReceived())
				inBoxQty += p.getQty();
			totalQty += p.getQty();
        }
    }

	/**
	 * Returns a new list holding the same line objects, so later changes to the state do not alter
	 * it.
	 */
	synchronized public List<ProductAndQuantity> getMissingProducts() {
		List<ProductAndQuantity> l = new ArrayList<ProductAndQuantity>();
		for (ProductAndQuantity p : this.list) {
			if (!p.isReceived()) {
				l.add(p);
            }
        }
		return l;
    }

	synchronized public int getSize() {
		return this.list.size();
    }

	/**
	 * Indexes the sorted list, so an index points to a different line after reorder.
	 */
	synchronized public ProductAndQuantity getElementAt(int index) {
		return this.list.get(index);
    }

	synchronized public void addOrderListener(OrderListener l) {
		this.listeners.add(l);
    }

	synchronized public void removeOrderListener(OrderListener l) {
		this.listeners.remove(l);
    }


	synchronized public void commitAndDestroy(boolean cancelled, int userId) throws Exception {
    }

	/**
	 * Drops all listeners and lines.
	 */
	public void destroy() {
		this.listeners.clear();
		this.list.clear();
    }

	/**
	 * Returns the first line with this exact barcode, received or not, or null.
	 */
	private ProductAndQuantity getProductFromBarCode(String bCode) {
		for (ProductAndQuantity p : this.list) {
			if (p.getBarCode().equals(bCode)) {
				return p;
            }
        }
		return null;
    }

        /**
         * Returns false when nothing is missing. Otherwise it shows a dialog with one "qty x name"
         * entry for each expected line and returns true.
         */
        public boolean alertIfNotReady(final Component parent) {
            this.reorder();
                    if (getMissingProducts().isEmpty()) {
                    return false;
                    }
			String s = "Certains articles sont manquants :\n";
			List<ProductAndQuantity> l = getMissingProducts();
			for (ProductAndQuantity productAndQuantity : l) {
				s += productAndQuantity.getQty() + " x " + productAndQuantity.getName() + "\n";
            }
			JOptionPane.showMessageDialog(parent, s);

                    return true;
                }

    }
