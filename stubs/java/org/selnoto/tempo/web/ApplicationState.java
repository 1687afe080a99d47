/*
 * Stand-in for the host server's session state, which holds the user signed
 * in at the host's sign-in page (SignInServlet here).
 */
package org.selnoto.tempo.web;

import java.io.Serializable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class ApplicationState implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final String SESSION_KEY = ApplicationState.class.getName();

    private User currentUser;

    public static ApplicationState getCurrentInstance(HttpServletRequest request) {
        HttpSession session = request.getSession(false);
        return session == null ? null : (ApplicationState) session.getAttribute(SESSION_KEY);
    }

    public User getCurrentUser() {
        return currentUser;
    }

    public void setCurrentUser(User currentUser) {
        this.currentUser = currentUser;
    }
}
