/*
 * Stand-in for the host server's exception for a refused sign-in or token.
 */
package org.selnoto.tempo.security.authentication;

public class AuthenticationException extends Exception {

    private static final long serialVersionUID = 1L;

    public AuthenticationException(String message) {
        super(message);
    }
}
