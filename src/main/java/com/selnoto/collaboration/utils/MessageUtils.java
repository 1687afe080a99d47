/*
 * Resolves a localized message for a code through the given ResourceBundleMessageSource, using the
 * locale Spring holds for the current thread. A null source or any lookup failure yields an empty
 * string, and failures are logged as warnings.
 */
package com.selnoto.collaboration.utils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.context.support.ResourceBundleMessageSource;

public class MessageUtils {
	
	private final static Logger logger = LoggerFactory.getLogger(MessageUtils.class);
	
	public static String getMessage(String code, Object[] params, ResourceBundleMessageSource messageSource) {
		String msg = "";
		
		try {
			if (messageSource != null) {
				
				// An empty array stands in for null so the two-argument overload can pass null.
				if (params == null)
					params =  new Object[]{};
				
				msg = messageSource.getMessage(code, params, LocaleContextHolder.getLocale());
			}
		} catch (Exception e) {
			logger.warn(e.getMessage());
		}
		
		return msg;
	}
	
	public static String getMessage(String code, ResourceBundleMessageSource messageSource) {
		
		return getMessage(code, null, messageSource);
	}
}
