/*
 * Resolves the signed-in User for a servlet request by wrapping the request, finding the
 * ApplicationState bound to it and reading its current user. A missing state or a missing user
 * ends in an IllegalArgumentException, so this method never returns null.
 */
package com.selnoto.collaboration.utils;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.selnoto.tempo.web.ApplicationState;
import org.selnoto.tempo.web.User;

public class CollabApplicationState extends ApplicationState{
	private static final long serialVersionUID = -3965388197014658846L;

	/**
	 * Get the current user from the Application State
	 */
	public static User getUserFromRequest(HttpServletRequest request){
		HttpServletRequestWrapper requestWrapper= new HttpServletRequestWrapper(request);
		ApplicationState state = ApplicationState.getCurrentInstance(requestWrapper);
		if (state == null)
			throw new IllegalArgumentException("Application State is not defined");
		
		User user = state.getCurrentUser();
		if (user == null)
			throw new IllegalArgumentException("No user registered to application state");
		return user;
	}
	
}
