/*
 * Base for servlets that answer with a Soy template from the plugin's template module, rendering
 * straight into the response writer.
 */
package com.lorlerix.bitbucket.plugin;

import com.atlassian.soy.renderer.SoyException;
import com.atlassian.soy.renderer.SoyTemplateRenderer;

import java.io.IOException;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletResponse;

public abstract class AbstractServlet extends HttpServlet {
    private static final String SOY_TEMPLATES_MODULE_KEY = "com.lorlerix.bitbucket.plugin:lorlerix-soy-templates";

    private final SoyTemplateRenderer soyTemplateRenderer;

    protected AbstractServlet(SoyTemplateRenderer soyTemplateRenderer) {
        this.soyTemplateRenderer = soyTemplateRenderer;
    }

    protected void render(HttpServletResponse response, String templateName, Map<String, Object> data) throws IOException, ServletException {
        // This must be set before getWriter is called so that the writer encodes in UTF-8.
        response.setContentType("text/html; charset=UTF-8");
        try {
            soyTemplateRenderer.render(response.getWriter(), SOY_TEMPLATES_MODULE_KEY, templateName, data);
        } catch (SoyException e) {
            // Soy errors are wrapped so that subclasses only deal with the exceptions that servlet
            // methods declare.
            throw new ServletException(e);
        }
    }
}
