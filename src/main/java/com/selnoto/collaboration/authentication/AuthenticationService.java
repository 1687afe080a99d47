package com.selnoto.collaboration.authentication;

import com.selnoto.collaboration.exception.ProcessingException;

import java.util.Map;

import org.selnoto.tempo.web.User;

/**
 * This interface can be used to authenticate the user and validate the issued token
 */
public interface AuthenticationService {

    /**
     * Authenticate the user with the username and password.
     *
     * @param userName user name
     * @param password password
     * @return Map which contains the token and the user in case of success
     */
    public Map<String, Object> authenticateUser(String userName, String password) throws ProcessingException;

    /**
     * Validate the issued token
     *
     * @param token Issued Token
     * @return user object which contains username and its roles
     */
    public User validateToken(String token) throws ProcessingException;
}
