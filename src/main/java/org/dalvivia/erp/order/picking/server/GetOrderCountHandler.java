package org.dalvivia.erp.order.picking.server;

import java.io.IOException;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.jdom.Element;
import org.jdom.output.XMLOutputter;

/**
 * Handles /orderCount : answers how many notified orders wait to be picked, and which, as XML
 * (UTF-8) :
 * 
 * <pre>
 * &lt;orders count="2"&gt;&lt;order ref="CMD-1" userId="3" /&gt;&lt;order ref="CMD-2" userId="3" /&gt;&lt;/orders&gt;
 * </pre>
 * 
 * The orders are listed in the order {@link GetNextOrderHandler} hands them out; blocked orders
 * aren't listed.
 */
public class GetOrderCountHandler extends AbstractHandler {

    @Override
    public void handle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response) throws IOException {
        if (baseRequest.isHandled() || !"/orderCount".equals(target))
            return;
        baseRequest.setHandled(true);
        // A copy taken under the queue lock. Orders taken or notified meanwhile don't change this
        // answer, so count always equals the number of order elements.
        final List<Order> waiting = Order.getWaitingOrders();
        final Element orders = new Element("orders");
        orders.setAttribute("count", String.valueOf(waiting.size()));
        for (Order o : waiting) {
            final Element order = new Element("order");
            order.setAttribute("ref", o.getRef());
            order.setAttribute("userId", String.valueOf(o.getUserId()));
            orders.addContent(order);
        }
        response.setContentType("application/xml; charset=UTF-8");
        response.setStatus(HttpServletResponse.SC_OK);
        // Written as a bare element without an XML declaration, unlike /nextOrder, which writes a
        // whole document.
        new XMLOutputter().output(orders, response.getOutputStream());
    }
}
