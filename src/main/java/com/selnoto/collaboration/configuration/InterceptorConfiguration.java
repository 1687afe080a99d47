/*
 * Enables Spring web MVC and hooks into its configurer callbacks, where request interceptors would
 * be added to the registry that the framework passes in.
 */
package com.selnoto.collaboration.configuration;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.support.ResourceBundleMessageSource;
import org.springframework.web.servlet.config.annotation.EnableWebMvc;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurerAdapter;

/**
 * Web MVC configuration for request interceptors. No interceptors are registered at present.
 */
@EnableWebMvc
@Configuration
public class InterceptorConfiguration extends WebMvcConfigurerAdapter {

    /**
     * Autowiring is required by default, so a bean named collab.messageSource must exist in the
     * context or startup fails.
     */
    @SuppressWarnings("unused")
    @Autowired
    @Qualifier("collab.messageSource")
    private ResourceBundleMessageSource messageSource;

    /**
     * Spring calls this while building the MVC setup.
     */
    public void addInterceptors(InterceptorRegistry registry) {
    }
}
