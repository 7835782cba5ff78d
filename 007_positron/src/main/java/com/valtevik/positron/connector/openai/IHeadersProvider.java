package com.valtevik.positron.connector.openai;

import java.io.IOException;
import java.util.Map;

/**
 * Interface for a provider that supplies HTTP headers.
 * This is useful for dynamically generating headers (e.g., with an authentication token)
 * that should be included in HTTP requests.
 * Implementations of this interface are invoked before each request so headers should normally be computed each time.
 * The returned map must not be null, though it can be empty.
 */
public interface IHeadersProvider {
	/**
	 * Produces the HTTP headers to be included in a request.
	 *
	 * @return a {@link Map} where keys are header names and values are header values.
	 * The returned map must not be null (an empty map is allowed).
	 * 
	 * @throws IOException if an I/O error occurs while producing headers
	 * (for example, while retrieving an OAuth2 token).
	 */
	Map<String, String> getHeaders() throws IOException;
}
