/*
 * Answers a fixed plain-text reply on one path, so a client can check that the Jetty server
 * responds; every other target is left to the following handlers.
 */
package org.dalvivia.erp.order.picking.server;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.AbstractHandler;

/**
 * Handles /test : answers "OK" (text/plain), to check that the server is reachable.
 */
public class TestHandler extends AbstractHandler {

    @Override
    public void handle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response) throws IOException {
        // A request already taken by an earlier handler, or one for another path, is passed over
        // unmarked so the next handler can still answer it.
        if (baseRequest.isHandled() || !"/test".equals(target))
            return;
        baseRequest.setHandled(true);
        response.setContentType("text/plain; charset=UTF-8");
        response.setStatus(HttpServletResponse.SC_OK);
        response.getOutputStream().write("OK".getBytes(StandardCharsets.UTF_8));
    }
}
