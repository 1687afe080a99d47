/*
 * Decides whether a User counts as a collaboration developer or admin by matching the user's role
 * names against configured role sets, and super admins pass both checks at once. Whether roles are
 * case sensitive is fetched from the injected TokenService on first need and cached in a static
 * field shared by every instance. That means the token service must be injected before the first
 * check unless setCaseSensitive has preset the flag. On the case-insensitive path the stored role
 * set is replaced by a lower-cased copy on each call.
 */
package com.selnoto.collaboration.utils;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.selnoto.tempo.security.token.TokenService;
import org.selnoto.tempo.web.User;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.CollectionUtils;

public class Configuration {

    private static Logger log = Logger.getLogger(Configuration.class);

    /**
     * Null means not yet fetched; while non-null it is reused by all instances and the token
     * service is not asked again.
     */
    private static Boolean caseSensitive = null;

    private Set<String> _developerRoles;
    private Set<String> _collaboratorRoles;
    private Set<String> _adminRoles;

    private TokenService _tokenService;

    @Autowired
    public void setTokenService(TokenService tokenService) {
        _tokenService = tokenService;
    }

    public Set<String> getDeveloperRoles() {
        return _developerRoles;
    }

    public void setDeveloperRoles(Set<String> developerRoles) {
        _developerRoles = developerRoles;
    }

    public Set<String> getCollaboratorRoles() {
        return _collaboratorRoles;
    }

    public void setCollaboratorRoles(Set<String> collaboratorRoles) {
        _collaboratorRoles = collaboratorRoles;
    }

    public Set<String> getAdminRoles() {
        return _adminRoles;
    }

    public void setAdminRoles(Set<String> adminRoles) {
        _adminRoles = adminRoles;
    }

    public boolean isCollabDeveloper(User user) {
        if (user.isSuperAdmin())
            return true;

        // The user's roles are wrapped as a list so CollectionUtils.containsAny can compare them
        // with the configured set.
        List<String> lstRoles = Arrays.asList(user.getRoles());
        boolean isCollabDeveloper = false;

        try {
            if (caseSensitive == null)
                caseSensitive = _tokenService.isRoleCaseSensitive();

            if (caseSensitive)
                isCollabDeveloper = CollectionUtils.containsAny(getDeveloperRoles(), lstRoles);
            else {
                // Only the configured set is lower-cased, and the field is replaced with the
                // resulting TreeSet copy; the user's roles in lstRoles are compared unchanged.
                _developerRoles = Util.convertSetToLowerCase(getDeveloperRoles());
                isCollabDeveloper = CollectionUtils.containsAny(lstRoles, _developerRoles);
            }
        } catch (Exception e) {
            // Any failure, such as an unset role set or a missing token service, is logged and
            // leaves the result false.
            log.error("Exception while checking isCollabDevloper" + e);
        }
        return isCollabDeveloper;
    }

    public boolean isCollabAdmin(User user) {
        if (user.isSuperAdmin())
            return true;

        List<String> lstRoles = Arrays.asList(user.getRoles());
        boolean isCollabAdmin = false;
        try {
            if (caseSensitive == null)
                caseSensitive = _tokenService.isRoleCaseSensitive();

            if (caseSensitive)
                isCollabAdmin = CollectionUtils.containsAny(getAdminRoles(), lstRoles);
            else {
                // Same lower-casing step as the developer check, applied to the admin roles and
                // stored back into the field.
                _adminRoles = Util.convertSetToLowerCase(getAdminRoles());
                isCollabAdmin = CollectionUtils.containsAny(lstRoles, _adminRoles);
            }
        } catch (Exception e) {
            log.error("Exception while checking isCollabDevloper" + e);
        }
        return isCollabAdmin;
    }

    public static Boolean isCaseSensitive() {
        return caseSensitive;
    }

    /**
     * Lets callers preset or clear the cached flag; passing null makes the next role check query
     * the token service again.
     */
    public static void setCaseSensitive(Boolean caseSensitive) {
        Configuration.caseSensitive = caseSensitive;
    }
}
