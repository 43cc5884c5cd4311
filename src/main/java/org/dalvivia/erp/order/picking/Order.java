package org.dalvivia.erp.order.picking;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.dordanex.utils.NetUtils;
import org.jdom.Attribute;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

/**
 * An order waiting on the picking server, as the client sees it. The server (see
 * org.dalvivia.erp.order.picking.server) answers over HTTPS at the address of the client settings:
 * /orderCount lists the waiting orders, /nextOrder hands one out with its lines.
 */
public class Order {

    private final String ref;
    /**
     * Null for an order that is only listed. Otherwise it holds the element from /nextOrder with
     * its lines.
     */
    private final Element xml;

    Order(String ref, Element xml) {
        this.ref = ref;
        this.xml = xml;
    }

    public String getRef() {
        return this.ref;
    }

    /**
     * The lines of an order handed out by {@link #takeNext(String)}, each as its attributes and
     * text, e.g. "code: A1, name: Vis, qty: 2".
     * 
     * @return the lines, empty for an order only listed.
     */
    public List<String> getLines() {
        final List<String> res = new ArrayList<String>();
        if (this.xml != null) {
            for (Object child : this.xml.getChildren()) {
                // JDOM's getChildren returns elements only, so the cast holds.
                final Element line = (Element) child;
                final List<String> parts = new ArrayList<String>();
                for (Object a : line.getAttributes()) {
                    final Attribute att = (Attribute) a;
                    parts.add(att.getName() + ": " + att.getValue());
                }
                // Text that is only whitespace adds no part: <line code="A1"> </line> gives "code:
                // A1".
                final String text = line.getTextTrim();
                if (!text.isEmpty()) {
                    parts.add(text);
                }
                res.add(String.join(", ", parts));
            }
        }
        return res;
    }

    @Override
    public String toString() {
        return this.ref;
    }

    /**
     * @return the number of orders waiting on the server, whoever they are for.
     */
    public static int getRemainingOrderCount() throws IOException {
        final Element orders = get("/orderCount");
        try {
            // The root of /orderCount carries the total in its count attribute.
            return orders.getAttribute("count").getIntValue();
        } catch (JDOMException e) {
            throw new IOException("Invalid answer of the server", e);
        }
    }

    /**
     * @param userId the user of this client.
     * @return the orders waiting on the server for <code>userId</code>, in the order the server
     *         hands them out.
     */
    public static List<Order> getOrdersToPrepare(int userId) throws IOException {
        // The same /orderCount answer as the count, read here for its order children.
        final Element orders = get("/orderCount");
        final List<Order> res = new ArrayList<Order>();
        for (Object child : orders.getChildren("order")) {
            final Element order = (Element) child;
            try {
                // One userId that is not an int fails the whole list with an IOException.
                if (order.getAttribute("userId").getIntValue() == userId) {
                    // Listed orders carry no XML, so their getLines is empty.
                    res.add(new Order(order.getAttributeValue("ref"), null));
                }
            } catch (JDOMException e) {
                throw new IOException("Invalid answer of the server", e);
            }
        }
        return res;
    }

    /**
     * Takes an order from the server to prepare it: it leaves the server's queue.
     * 
     * @param ref the reference of the order, <code>null</code> for the next one.
     * @return the order with its lines, <code>null</code> if no (such) order waits.
     */
    public static Order takeNext(String ref) throws IOException {
        // The reference is URL-encoded, so "A 1/2" is sent as "A+1%2F2".
        final Element order = get(ref == null ? "/nextOrder" : "/nextOrder?ref=" + URLEncoder.encode(ref, StandardCharsets.UTF_8));
        if (order == null) {
            return null;
        }
        return new Order(order.getAttributeValue("ref"), order);
    }

    /**
     * @return the root of the XML answer, <code>null</code> if the server has no content.
     */
    private static Element get(String path) throws IOException {
        // The server address comes without a scheme. The path adds its own leading slash.
        final HttpsURLConnection con = (HttpsURLConnection) new URL("https://" + OrderPicking.getInstance().getServerAddress() + path).openConnection();
        try {
            // the server uses its own certificate
            con.setSSLSocketFactory(NetUtils.createTrustAllContext().getSocketFactory());
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
        con.setHostnameVerifier(NetUtils.HostnameNonVerifier);
        // With 5 s to connect and 10 s to read, a silent server makes the call throw instead of
        // blocking the poller.
        con.setConnectTimeout(5000);
        con.setReadTimeout(10000);
        try {
            final int code = con.getResponseCode();
            // 204 means no order waits, which takeNext passes on as null.
            if (code == HttpsURLConnection.HTTP_NO_CONTENT) {
                return null;
            }
            if (code != HttpsURLConnection.HTTP_OK) {
                throw new IOException("Server answered " + code + " for " + path);
            }
            try (InputStream in = con.getInputStream()) {
                return new SAXBuilder().build(in).getRootElement();
            } catch (JDOMException e) {
                throw new IOException("Invalid answer of the server", e);
            }
        } finally {
            // The connection is released on every exit, errors included.
            con.disconnect();
        }
    }
}
