/*
 * Servlet filter that gates each request on a "token" request parameter: the token goes to the
 * authentication service, and only users the configuration marks as collaboration developer or
 * admin reach the rest of the chain, with the user stored in the request attribute "user". Every
 * other outcome stops the request with a status instead: 400 for a missing token, and 401 when
 * validation returns null or throws ProcessingException. A failed role check also gets 401, with a
 * localized message. All three collaborators are injected by qualifier or setter and must be set
 * before doFilter runs.
 */
package com.selnoto.collaboration.filter;

import com.selnoto.collaboration.authentication.AuthenticationService;
import com.selnoto.collaboration.exception.ProcessingException;
import com.selnoto.collaboration.utils.Configuration;
import com.selnoto.collaboration.utils.MessageUtils;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.selnoto.tempo.web.User;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.support.ResourceBundleMessageSource;

public class AuthFilter implements Filter {

    private static Logger log = Logger.getLogger(AuthFilter.class);

    @Autowired
    @Qualifier("collab.authService")
    private AuthenticationService authService;

    @Autowired
    @Qualifier("collab.config")
    private Configuration config;

    @Autowired
    @Qualifier("collab.messageSource")
    private ResourceBundleMessageSource messageSource;



    public void setMessageSource(ResourceBundleMessageSource messageSource) {
        this.messageSource = messageSource;
    }

    public void setConfig(Configuration config) {
        this.config = config;
    }

    public void setAuthService(AuthenticationService authService) {
        this.authService = authService;
    }

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
    }

    @Override
    public void destroy() {
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException,
            ServletException {
        log.debug("In doFilter: Validating Token");
        User user;
        HttpServletResponse httpResponse = (HttpServletResponse) response;
        HttpServletRequest httpRequest = (HttpServletRequest) request;
        // Reads query-string or form parameters; an empty string is not null and is still sent for
        // validation.
        String token = httpRequest.getParameter("token");

        try {
            if(token != null) {
                log.debug("authService : " + authService);
                user = authService.validateToken(token);
                if (user != null) {
                    if (config.isCollabDeveloper(user) || config.isCollabAdmin(user)) {
                        // Set before chaining so downstream handlers can read the validated user
                        // without validating again.
                        request.setAttribute("user", user);
                        chain.doFilter(httpRequest, httpResponse);

                    } else {
                        log.error("User is not Collab Developer or Admin. Not allowed to perform this action. URL: "
                                + httpRequest.getRequestURL());
                        httpResponse.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
                        // Unlike the other failure branches, this one uses sendError, so the
                        // client gets the text for the "user.not.allowed" key rather than just a
                        // status.
                        httpResponse.sendError(HttpServletResponse.SC_UNAUTHORIZED,  MessageUtils.getMessage("user.not.allowed", messageSource));

                    }
                } else {
                    log.error("User Token Validation failed");
                    // Only the status is set and the chain is not called, so the request ends here
                    // with an empty body.
                    httpResponse.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
                }

            } else {
                log.error("Token is null");
                httpResponse.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            }
        } catch (ProcessingException e) {
            log.error("User Token Validation failed", e);
            httpResponse.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
            
        }

    }


}
