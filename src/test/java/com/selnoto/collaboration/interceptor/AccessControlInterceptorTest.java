/*
 * Checks that the interceptor's preHandle refuses both kinds of request when no licence is
 * granted. A .do request gets a JSON body with status false and the invalid.license message. The
 * other path is redirected to the licence error page. The expected text is read from the same
 * collab-messages bundle the interceptor was given.
 */
package com.selnoto.collaboration.interceptor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.selnoto.collaboration.utils.MessageUtils;

import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;
import org.junit.Test;
import org.springframework.context.support.ResourceBundleMessageSource;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * The licence check refuses without a licence: the stand-in grants none.
 */
public class AccessControlInterceptorTest {

    @Test
    public void withoutALicenceApiRequestsGetAnErrorAndPagesARedirect() throws Exception {
        ResourceBundleMessageSource messageSource = new ResourceBundleMessageSource();
        messageSource.setBasename("collab-messages");
        AccessControlInterceptor interceptor = new AccessControlInterceptor();
        interceptor.setMessageSource(messageSource);

        MockHttpServletResponse api = new MockHttpServletResponse();
        // The handler argument is null. A false return from preHandle means the request goes no
        // further.
        assertFalse(interceptor.preHandle(new MockHttpServletRequest("POST", "/collaboration/lock.do"), api, null));
        Map<?, ?> answer = new ObjectMapper().readValue(api.getContentAsString(), Map.class);
        assertEquals(false, answer.get("status"));
        assertEquals(MessageUtils.getMessage("invalid.license", messageSource), answer.get("message"));

        MockHttpServletResponse page = new MockHttpServletResponse();
        // A path without the .do ending is expected to be answered with a redirect instead of a
        // JSON body.
        assertFalse(interceptor.preHandle(new MockHttpServletRequest("POST", "/collaboration/fetchProjects"), page,
                null));
        assertEquals("../errors/license-error.jsp?name=Selnoto|Collaboration", page.getRedirectedUrl());
    }
}
