/*
 * Stand-in for the host server's exception for a failed role look-up.
 */
package org.selnoto.tempo.security.rbac;

public class RBACException extends Exception {

    private static final long serialVersionUID = 1L;
}
