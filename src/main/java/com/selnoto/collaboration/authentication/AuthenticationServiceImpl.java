/*
 * Turns a user name and password into a token plus a User built from that token's properties, by
 * delegating to an injected TokenService. authenticateUser gets the token and then calls
 * validateToken, so both methods share one path for building the user. Failures from the token
 * service are logged and rethrown as ProcessingException. validateToken also stores the role
 * case-sensitivity flag in the shared Configuration the first time it is unset. setTokenService
 * must run before either method is called.
 */
package com.selnoto.collaboration.authentication;

import com.selnoto.collaboration.constants.Constants;
import com.selnoto.collaboration.exception.ProcessingException;
import com.selnoto.collaboration.utils.Configuration;

import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.selnoto.tempo.security.Property;
import org.selnoto.tempo.security.authentication.AuthenticationException;
import org.selnoto.tempo.security.rbac.RBACException;
import org.selnoto.tempo.security.token.TokenService;
import org.selnoto.tempo.web.User;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * This class implement the functionality of authentication service including user authentication and token validation
 */
public class AuthenticationServiceImpl implements AuthenticationService {

    private static Logger log = Logger.getLogger(AuthenticationServiceImpl.class);

    private TokenService _tokenService;

    @Autowired
    public void setTokenService(TokenService tokenService) {
        _tokenService = tokenService;
    }

    /**
     * @see AuthenticationService#authenticateUser(String, String)
     * @param userName user name
     * @param password password
     * @return Map which contains the token and the user in case of success
     */
    @Override
    public Map<String, Object> authenticateUser(String userName, String password)
            throws ProcessingException {
        String token = null;
        // An empty map is returned when the service yields a null token, so callers must check for
        // the TOKEN_KEY entry rather than for null.
        Map<String, Object> resultMap = new HashMap<String, Object>();
        try {
            token = this._tokenService.authenticateUser(userName, password);
            if (token != null) {
                // If building the user fails, validateToken's ProcessingException passes through
                // unchanged, since none of the catch blocks below handle it.
                User user = this.validateToken(token);
                resultMap.put(Constants.TOKEN_KEY, token);
                resultMap.put(Constants.USER_KEY, user);
            }
        } catch (RemoteException e) {
            log.error("Remote Excpetion occurred while authenticating user", e);
            throw new ProcessingException(e);
        } catch (AuthenticationException e) {
            log.error("AuthenticationException occurred while authenticating user", e);
            throw new ProcessingException(e);
        } catch (RBACException e) {
            log.error("RBACException occurred while authenticating user", e);
            throw new ProcessingException(e);
        }

        return resultMap;
    }

    @Override
    public User validateToken(String token)
            throws ProcessingException {
        User user = null;
        // A null, empty or whitespace-only token returns null without calling the token service.
        if (token != null && token.trim().length() > 0) {
            try {
                Property[] props = this._tokenService.getTokenProperties(token);
                // The flag is fetched from the token service only while Configuration holds no
                // value, and the stored value is then reused by later calls.
                if (Configuration.isCaseSensitive() == null) {
                    boolean isCaseSensitive = this._tokenService.isRoleCaseSensitive();
                    Configuration.setCaseSensitive(isCaseSensitive);
                }
                user = new User(token, null, props);
            } catch (Exception ex) {
                log.error("Exception while verifying security token: " + ex);
                throw new ProcessingException(ex);
            }
        }
        return user;
    }

}
