/*
 * Finds every ResponseFormat provider on the classpath through ServiceLoader once, in the
 * constructor, and keeps them in a map keyed by each format's name for lookup by id.
 */
package com.valtevik.positron.core.responses;

import com.valtevik.positron.utilities.response.IResponseFormatsRepository;
import com.valtevik.positron.utilities.response.ResponseFormat;

import java.util.HashMap;
import java.util.Map;
import java.util.ServiceLoader;

public class ResponseFormatsRepository implements IResponseFormatsRepository {

	private Map<String, ResponseFormat> formats = new HashMap<String, ResponseFormat>(); 
	
	/**
	 * Constructor.
	 */
	public ResponseFormatsRepository() {
		loadResponseFormats();
	}
	
	/**
	 * Load the response formats using the Java service loader utility.
	 */
	private void loadResponseFormats() {
	    ServiceLoader<ResponseFormat> serviceLoader = ServiceLoader.load(ResponseFormat.class);
	    for (ResponseFormat f : serviceLoader) {
	    	// When two providers report the same name, the one loaded later replaces the earlier.
	    	formats.put(f.getName(), f);
	    }
	}

	@Override
	public ResponseFormat searchForResponseFormat(String id) {
		// A null id, like an unknown one, yields null.
		return id != null ? formats.get(id) : null;
	}

}
