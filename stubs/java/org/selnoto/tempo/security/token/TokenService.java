/*
 * Stand-in for the host server's token service. It signs in the users listed
 * in stub-users.txt (name|password|roles|display name) and keeps the tokens
 * that it issues in memory.
 */
package org.selnoto.tempo.security.token;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.selnoto.tempo.security.Property;
import org.selnoto.tempo.security.authentication.AuthenticationException;
import org.selnoto.tempo.security.rbac.RBACException;
import org.selnoto.tempo.web.User;

public class TokenService {

    private static final Map<String, String[]> USERS = readUsers();

    private final Map<String, String[]> tokens = new ConcurrentHashMap<String, String[]>();

    /**
     * The listed users by name: each one's name, password, roles and display name.
     */
    public static Map<String, String[]> users() {
        return USERS;
    }

    private static Map<String, String[]> readUsers() {
        Map<String, String[]> users = new HashMap<String, String[]>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                TokenService.class.getClassLoader().getResourceAsStream("stub-users.txt"), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String[] user = line.split("\\|");
                if (!line.startsWith("#") && user.length == 4) {
                    users.put(user[0], user);
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read stub-users.txt", e);
        }
        return Collections.unmodifiableMap(users);
    }

    public String authenticateUser(String userName, String password)
            throws RemoteException, AuthenticationException, RBACException {
        String[] user = users().get(userName);
        if (user == null || !user[1].equals(password)) {
            throw new AuthenticationException("Wrong user name or password for " + userName);
        }
        String token = UUID.randomUUID().toString();
        tokens.put(token, user);
        return token;
    }

    public Property[] getTokenProperties(String token) throws AuthenticationException {
        String[] user = tokens.get(token);
        if (user == null) {
            throw new AuthenticationException("Unknown token");
        }
        List<Property> properties = new ArrayList<Property>();
        properties.add(new Property(User.NAME, user[0]));
        properties.add(new Property(User.DISPLAY_NAME, user[3]));
        for (String role : user[2].split(",")) {
            properties.add(new Property(User.ROLE, role.trim()));
        }
        return properties.toArray(new Property[0]);
    }

    /**
     * Roles are compared as they are written in the user list.
     */
    public boolean isRoleCaseSensitive() {
        return true;
    }
}
