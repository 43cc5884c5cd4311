/*
 * Exercises the client-side Order API against a picking server started once for the class by a
 * rule. Before any test runs, setUp writes a client settings file with the server's address and
 * userId=1 and publishes its path through a system property. The test notifies orders over HTTP,
 * then lists and takes them, checking the remaining count after each step.
 */
package org.dalvivia.erp.order.picking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.dalvivia.erp.config.TestPickingServer;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

/**
 * The client Order against OrderPickingServer started by its main in a working folder holding its
 * settings and key store (schemas PickClientCommon and PickClientCompany), on 127.0.0.1.
 */
public class OrderTest {

    @ClassRule
    public static final TestPickingServer SERVER = new TestPickingServer("PickClientCommon", "PickClientCompany");

    @BeforeClass
    public static void setUp() throws Exception {
        final File clientSettings = new File(SERVER.getDir(), "pickingclient.properties");
        // userId=1 makes the client see only orders addressed to user 1.
        Files.writeString(clientSettings.toPath(), "server=127.0.0.1:" + SERVER.getPort() + "\nuserId=1\n");
        // Must be set before any Order method reads the client settings.
        System.setProperty(OrderPicking.SETTINGS_PROPERTY, clientSettings.getPath());
    }

    /**
     * Any HTTP status other than 200 fails the test.
     */
    private static void notifyOrder(final String xml) throws Exception {
        assertTrue(SERVER.http("/notifyOrder", xml).startsWith("200 "));
    }

    @Test
    public void testOrdersListedThenTaken() throws Exception {
        notifyOrder("<order ref=\"CMD-A\" userId=\"1\"><line product=\"VIS-4\" quantity=\"3\" /></order>");
        notifyOrder("<order ref=\"CMD-B\" userId=\"2\" />");
        notifyOrder("<order ref=\"CMD-C\" userId=\"1\"><line product=\"ECROU-4\" quantity=\"2\" /></order>");
        // The count covers all three orders, including the one for user 2.
        assertEquals(3, Order.getRemainingOrderCount());
        final List<String> refs = new ArrayList<String>();
        // Lists only user 1's orders in notification order, so CMD-B is left out.
        for (Order o : Order.getOrdersToPrepare(1)) {
            refs.add(o.getRef());
        }
        assertEquals(List.of("CMD-A", "CMD-C"), refs);

        // Taking by reference skips CMD-A, and each line comes back as "product: X, quantity: N".
        final Order c = Order.takeNext("CMD-C");
        assertEquals("CMD-C", c.getRef());
        assertEquals(List.of("product: ECROU-4, quantity: 2"), c.getLines());
        assertEquals(2, Order.getRemainingOrderCount());
        // the next one
        assertEquals("CMD-A", Order.takeNext(null).getRef());
        // An order already taken cannot be taken again, and the count keeps only CMD-B.
        assertNull(Order.takeNext("CMD-C"));
        assertEquals(1, Order.getRemainingOrderCount());
    }
}
