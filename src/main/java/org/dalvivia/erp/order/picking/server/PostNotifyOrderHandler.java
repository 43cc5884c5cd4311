/*
 * Serves requests on paths starting with /notifyOrder on a Jetty server. The raw body bytes are
 * read, logged to standard error, parsed into a JDOM document, and the root element is passed to
 * Order. If that throws and the root has a ref attribute, a second Order is built from the ref and
 * userId. The request still fails in that case, with a message saying whether the second step
 * worked. Every failure on this path becomes an HTTP 500 carrying the message, and success is
 * logged through ServerUtils.printLog.
 */
package org.dalvivia.erp.order.picking.server;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.dordanex.utils.StreamUtils;
import org.dordanex.utils.StringInputStream;

/**
 * Handles /notifyOrder: reads the posted XML order and creates it, or blocks it on error.
 */
public class PostNotifyOrderHandler extends AbstractHandler {

    @Override
    public void handle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        // An earlier handler already answered this request, so nothing is done here.
        if (baseRequest.isHandled())
            return;

        String pathInfo = request.getPathInfo();
        // This is a prefix match, so /notifyOrder followed by any suffix also lands here; other
        // paths are left unhandled.
        if (pathInfo.startsWith("/notifyOrder")) {
            try {
                ServletInputStream s = request.getInputStream();
                Document xml = null;
                final SAXBuilder builder = new SAXBuilder();
                // Refuse external entities and DTDs in the posted XML
                builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
                builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                // The body is read fully into memory first, so the same bytes can be logged,
                // parsed, and printed again if parsing fails.
                byte[] xmlStr = StreamUtils.read(s);
                try {
                    final String xmlStrForDebug = new String(xmlStr, "UTF8");
                    System.err.println("PostNotifyOrderHandler.handle():" + xmlStrForDebug);
                    xml = builder.build(new StringInputStream(xmlStrForDebug));
                } catch (Exception ex) {

                    if (xmlStr != null) {
                        String xmlStrForDebug = new String(xmlStr, "UTF8");
                        System.err.println("XML:" + xmlStrForDebug);
                    }
                    ex.printStackTrace();
                    // Parse errors are rethrown with the parser's message so that the outer catch
                    // turns them into a 500 response.
                    throw new Exception("Impossible de lire le XML | " + ex.getMessage());
                }
                if (xml != null) {
                    final Element root = xml.getRootElement();
                    if (root == null)
                        throw new IllegalArgumentException("Impossible de trouver le noeud racine du fichier XML.");
                    try {
                        new Order(root);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        // Without a ref attribute no order number is known, so only the first
                        // error is reported.
                        Attribute attRef = root.getAttribute("ref");
                        Attribute attUserId = root.getAttribute("userId");
                        if (attRef != null) {
                            String orderNumber = attRef.getValue();
                            int userId;
                            try {
                                // A missing userId leaves attUserId null, and a non-numeric one
                                // fails conversion. Both cases land in the catch and use
                                // ServerUtils.defaultUserId, which is -1 unless reassigned.
                                userId = attUserId.getIntValue();
                            } catch (Exception ex2) {
                                userId = ServerUtils.defaultUserId;
                            }
                            try {
                                new Order(orderNumber, userId);
                            } catch (Exception ex2) {

                                throw new Exception("Une erreur est survenue. | " + ex.getMessage() + " | " + "Impossible d'annuler la commande. | " + ex2.getMessage());

                            }
                            // Reached only when the fallback Order succeeded; the request is still
                            // reported as failed, naming the order number.
                            throw new Exception("Une erreur est survenue. | " + ex.getMessage() + " | La commande n°" + orderNumber + " a été blockée.");
                        } else
                            throw new Exception("Une erreur est survenue. | " + ex.getMessage());

                    }
                }

                s.close();
                System.out.println(ServerUtils.printLog("OK", pathInfo));

            } catch (Exception ex) {
                System.err.println(ServerUtils.printLog("ERROR", ex.getMessage() + " |"));
                response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, ex.getMessage());

            } finally {
                // Runs on success and failure alike, so no later handler processes this request.
                baseRequest.setHandled(true);
            }
        }

    }

}
