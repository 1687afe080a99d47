/*
 * Stand-in for the host server's organisation user service, which the host's
 * shared context (stub-shared-context.xml) hands out. Display names come from
 * the token service stand-in's user list; an unlisted id is shown as itself.
 */
package com.selnoto.tempo.orgmapping.service;

import com.selnoto.tempo.orgmapping.service.model.OrgUserID;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.selnoto.tempo.security.token.TokenService;

public class OrganizationUserService {

    public List<OrgUserID> getDisplayNames(List<String> userIds) {
        Map<String, String[]> users = TokenService.users();
        List<OrgUserID> displayNames = new ArrayList<OrgUserID>();
        for (String userId : userIds) {
            String[] user = users.get(userId);
            displayNames.add(new OrgUserID(userId, user == null ? userId : user[3]));
        }
        return displayNames;
    }
}
