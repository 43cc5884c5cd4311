package org.dalvivia.erp.order.picking.server;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.jdom.Attribute;
import org.jdom.DataConversionException;
import org.jdom.Element;

/**
 * An order notified to the server, waiting to be picked. Orders wait in the order they were
 * notified; a new order replaces a waiting or blocked one with the same reference. A blocked order
 * (one whose XML couldn't be taken) is kept but neither counted nor handed out.
 */
public class Order {

    /**
     * Shared by all request threads. Every access holds its monitor. It keeps notification order.
     */
    private static final List<Order> QUEUE = new LinkedList<Order>();

    private final String ref;
    private final int userId;
    private final Element xml;

    /**
     * Queues an order read from its XML : root attributes "ref" (required) and "userId" (optional,
     * {@link ServerUtils#defaultUserId} when absent), the whole element is handed out as it is.
     * 
     * @param xml the root element of the posted XML.
     * @throws DataConversionException if userId isn't an integer.
     */
    public Order(Element xml) throws DataConversionException {
        final String ref = xml.getAttributeValue("ref");
        // Blank references are refused, but the reference is kept untrimmed, so " CMD-1" and
        // "CMD-1" are different orders.
        if (ref == null || ref.trim().isEmpty()) {
            throw new IllegalArgumentException("Missing order reference");
        }
        final Attribute attUserId = xml.getAttribute("userId");
        this.ref = ref;
        // A non-integer userId throws before queue(), so nothing is queued.
        this.userId = attUserId == null ? ServerUtils.defaultUserId : attUserId.getIntValue();
        // Cloned so later changes to the parsed document don't reach the queued order.
        this.xml = (Element) xml.clone();
        // Queued last, after every field is set, since other threads read the queue.
        queue(this);
    }

    /**
     * Blocks an order : it stays known to the server but won't be picked.
     * 
     * @param ref the order reference.
     * @param userId the user who notified it.
     */
    public Order(String ref, int userId) {
        this.ref = ref;
        this.userId = userId;
        this.xml = null;
        queue(this);
    }

    private static void queue(Order o) {
        synchronized (QUEUE) {
            // A repeated reference replaces the earlier order and goes to the end. For example, A,
            // B, then A again gives B, A.
            QUEUE.removeIf(queued -> queued.ref.equals(o.ref));
            QUEUE.add(o);
        }
    }

    public final String getRef() {
        return this.ref;
    }

    public final int getUserId() {
        return this.userId;
    }

    public final boolean isBlocked() {
        return this.xml == null;
    }

    /**
     * The XML of the order, as notified.
     * 
     * @return a copy of the root element, <code>null</code> if blocked.
     */
    public final Element getXML() {
        // Cloned again so callers can't alter the queued XML.
        return this.xml == null ? null : (Element) this.xml.clone();
    }

    /**
     * The orders waiting to be picked, blocked ones excluded.
     * 
     * @return the orders in the order they were notified.
     */
    public static List<Order> getWaitingOrders() {
        final List<Order> res = new ArrayList<Order>();
        synchronized (QUEUE) {
            for (Order o : QUEUE) {
                if (!o.isBlocked()) {
                    res.add(o);
                }
            }
        }
        return res;
    }

    /**
     * Hands out a waiting order : it leaves the queue.
     * 
     * @param ref the reference of the wanted order, <code>null</code> for the first one.
     * @return the order, <code>null</code> if none waits (with that reference).
     */
    public static Order takeNext(String ref) {
        synchronized (QUEUE) {
            for (Order o : QUEUE) {
                // The first match in notification order wins. A null ref takes the oldest
                // unblocked order.
                if (!o.isBlocked() && (ref == null || o.ref.equals(ref))) {
                    // Removing while iterating is fine only because the loop returns right away
                    // and never uses the iterator again.
                    QUEUE.remove(o);
                    return o;
                }
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return "Order " + this.ref + " from user " + this.userId + (isBlocked() ? " (blocked)" : "");
    }
}
