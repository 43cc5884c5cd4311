package org.dalvivia.erp.order.picking.server;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.jdom.Document;
import org.jdom.output.XMLOutputter;

/**
 * Handles /nextOrder : hands out the first waiting order, or with the parameter "ref"
 * (/nextOrder?ref=CMD-1) the waiting order of that reference. The order leaves the queue and is
 * answered as the XML document that was posted to /notifyOrder (UTF-8). When no such order waits
 * the answer is 204 (No Content).
 */
public class GetNextOrderHandler extends AbstractHandler {

    @Override
    public void handle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response) throws IOException {
        // Every handler of the collection sees every request. This one skips requests already
        // answered and any path other than exactly /nextOrder.
        if (baseRequest.isHandled() || !"/nextOrder".equals(target))
            return;
        baseRequest.setHandled(true);
        // An absent "ref" parameter gives null, meaning the oldest waiting order. The order leaves
        // the queue before the answer is written and isn't put back if writing fails.
        final Order order = Order.takeNext(request.getParameter("ref"));
        if (order == null) {
            // The body is empty.
            response.setStatus(HttpServletResponse.SC_NO_CONTENT);
            return;
        }
        System.out.println(ServerUtils.printLog("OK", "Order " + order.getRef() + " handed out. |"));
        response.setContentType("application/xml; charset=UTF-8");
        response.setStatus(HttpServletResponse.SC_OK);
        new XMLOutputter().output(new Document(order.getXML()), response.getOutputStream());
    }
}
