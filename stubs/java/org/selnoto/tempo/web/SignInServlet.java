/*
 * Stand-in for the host server's sign-in page: POST userName and password; the
 * user that the token service signs in is kept in the session's ApplicationState.
 */
package org.selnoto.tempo.web;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.selnoto.tempo.security.token.TokenService;
import org.springframework.web.context.support.WebApplicationContextUtils;

public class SignInServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
        TokenService tokenService = WebApplicationContextUtils
                .getRequiredWebApplicationContext(getServletContext()).getBean(TokenService.class);
        try {
            String token = tokenService.authenticateUser(request.getParameter("userName"),
                    request.getParameter("password"));
            ApplicationState state = new ApplicationState();
            state.setCurrentUser(new User(token, null, tokenService.getTokenProperties(token)));
            request.getSession(true).setAttribute(ApplicationState.SESSION_KEY, state);
            response.getWriter().write("signed in");
        } catch (Exception e) {
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED, e.getMessage());
        }
    }
}
