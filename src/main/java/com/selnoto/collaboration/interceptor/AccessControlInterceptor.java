/*
 * Spring MVC interceptor that lets a request through only when the license reports the
 * "enterprise" option. Otherwise, requests whose URI ends in ".au" or ".do" get a JSON failure
 * body built by Util.createResponse with the "invalid.license" message, and all other requests are
 * redirected to a license error page. In both of those cases preHandle returns false, so the
 * handler never runs.
 */
package com.selnoto.collaboration.interceptor;

import com.selnoto.bpms.license.SelnotoSigner;
import com.selnoto.collaboration.utils.MessageUtils;
import com.selnoto.collaboration.utils.Util;

import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.codehaus.jackson.map.ObjectMapper;
import org.springframework.context.support.ResourceBundleMessageSource;
import org.springframework.web.servlet.handler.HandlerInterceptorAdapter;

public class AccessControlInterceptor extends HandlerInterceptorAdapter  {

    private ResourceBundleMessageSource messageSource;


    public void setMessageSource(ResourceBundleMessageSource messageSource) {

        this.messageSource = messageSource;
    }
    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object object)
            throws Exception {
        if (SelnotoSigner.hasOption("enterprise")) {
            return true;
        } else {
            String requestURI = request.getRequestURI();
            // For example, "/collab/list.do" gets the JSON body, while "/collab/index.jsp" is
            // redirected.
            if (requestURI.endsWith(".au") || requestURI.endsWith(".do")) {
                Map<String, Object> responseMap = new HashMap<String, Object>();
                Util.createResponse(responseMap, false, MessageUtils.getMessage("invalid.license", messageSource));
                response.setContentType("application/json");
                PrintWriter responseWriter = response.getWriter();
                try {
                    ObjectMapper mapper = new ObjectMapper();
                    mapper.writeValue(responseWriter, responseMap);
                } finally {
                    if (responseWriter != null) {
                        responseWriter.flush();
                        responseWriter.close();
                    }
                }

            } else {
                // The redirect path is relative, so where it lands depends on how deep the current
                // request path is.
                response.sendRedirect("../errors/license-error.jsp?name=Selnoto|Collaboration");
            }
        }
        return false;
    }
}
