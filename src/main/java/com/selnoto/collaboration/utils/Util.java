/*
 * Static helpers used around request handling: turning a JSON array into strings, writing status
 * and message entries into a response map, and lower-casing a string set. Configuration relies on
 * the lower-casing helper for its case-insensitive role checks.
 */
package com.selnoto.collaboration.utils;

import com.selnoto.collaboration.exception.ProcessingException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;

public class Util {

	private static Logger log = Logger.getLogger(Util.class);
	
	/**
	 * Convert Input Json Array To List of String
	 * 
	 * @throws ProcessingException
	 */
	public static List<String> convertJsonArrayToList(JSONArray jsonArray) throws ProcessingException{

		List<String> jsonArrayToList = new ArrayList<String>();
		
		try {
		
			if (jsonArray != null) {
				for (int i = 0; i < jsonArray.length(); i++) {
					// Each element is stored through toString, so numbers and nested arrays or
					// objects become their string form; a null array gives an empty list.
					jsonArrayToList.add(jsonArray.get(i).toString());
				}
			}
		
		} catch (JSONException e) {
			log.debug("JSONExcepting while converting json array to list");
			throw new ProcessingException(e);
		}

		return jsonArrayToList;
	}
	
	/**
	 * Set values in response Data
	 */
	public static void createResponse(Map<String, Object> responseData, boolean status, String message) {
		
		if(responseData == null) {
			responseData = new HashMap<String, Object>();
		}
		
		// Existing status and message entries in the map are overwritten.
		responseData.put("status", status);
		responseData.put("message", message);
	}
	
	/**
	 * Starts a response in the failed state with an empty message, which the three-argument
	 * overload can later overwrite.
	 */
	public static Map<String, Object> createResponse(){
		Map<String, Object> responseData = new HashMap<String, Object>();
		responseData.put("status", false);
		responseData.put("message", "");
		
		return responseData;
	}
	
	/**
	 * Convert Set to lower case
	 * 
	 * @return Set
	 * 
	 */
	public static Set<String> convertSetToLowerCase(Set<String> existingSet){
		
		// A TreeSet keeps the result sorted and merges names that differ only in case, so
		// {"Admin","ADMIN"} becomes {"admin"}; a null input throws NullPointerException at the
		// iterator call.
		Set<String> loweredCaseSet = new TreeSet<String>();
		
		Iterator<String> iterator = existingSet.iterator();
		
		while(iterator.hasNext()){
			loweredCaseSet.add(iterator.next().toLowerCase());
		}
		
		return loweredCaseSet;
	}
}
