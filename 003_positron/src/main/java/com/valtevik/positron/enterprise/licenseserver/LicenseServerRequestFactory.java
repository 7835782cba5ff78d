package com.valtevik.positron.enterprise.licenseserver;

import com.google.common.base.Splitter;

import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

import ro.sync.basic.io.IOUtil;
import ro.sync.basic.util.URLInfo;
import ro.sync.basic.util.URLUtil;

/**
 * Generates a request to the licence server.
 *
 */
public class LicenseServerRequestFactory {

	private static final String LIC_GRANTED = "LIC_GRANTED"; 
	private static final String LIC_REQUEST = "LIC_REQUEST"; 
	private static final String LIC_RELEASE = "LIC_RELEASE"; 

	private LicenseServerRequestFactory() {
		throw new UnsupportedOperationException("Instantiation of this class is not allowed!");
	}

	/**
	 * Make a request to the Positron License Server.
	 * 
	 * @param lsURL The License Server URL.
	 * @param lsUser The License Server Oxygen User
	 * @param lsPass The License Server Oxygen Password
	 * @param username The current user. 
	 * (It can be the Webauthor user name ({@link ro.sync.ecss.extensions.api.AuthorAccess#getReviewController()}{@link ro.sync.ecss.extensions.api.review.AuthorReviewController#getReviewerAuthorName()}
	 * or the MyOxygen user name from {@link ro.sync.exml.workspace.api.license.LicenseInformationProvider#getLicensee()}
	 * 
	 * @return the response from the License Server.
	 * 
	 * @throws Exception Problem connecting.
	 */
	public static LicenseServerAPIResponse requestLicense(String lsURL, String lsUser, String lsPass, String username) throws Exception {
		String response = connectAndReadResponseFromConnection(lsURL, lsUser, lsPass, username, LIC_REQUEST);
		// A granted response must have at least five tab-separated fields: code, session ID,
		// license text, refresh interval and server version. Fewer fields throw an
		// IndexOutOfBoundsException.
		if(response.startsWith(LIC_GRANTED)) {
			// The license text arrives on one line, with 0x0B characters standing for line breaks.
			// These are turned back into newlines here.
			List<String> splitToList = Splitter.on("\t").splitToList(response);
			return 
			    new LicenseServerAPIResponse(splitToList.get(0), splitToList.get(1), 
			        splitToList.get(2).replaceAll(Character.toString((char)0x0B),"\n"), splitToList.get(3), splitToList.get(4));
		}
		
		// A non-granted response is kept whole as the response code, so callers see the server's
		// full refusal text.
		return new LicenseServerAPIResponse(response, null, null, null, null);
		
	}
	
	/**
	 * Release a license.
	 * 
	 * @param lsURL The License Server URL.
	 * @param lsUser The License Server Oxygen User
	 * @param lsPass The License Server Oxygen Password
	 * @param username The current user. 
	 * (It can be the Webauthor user name ({@link ro.sync.ecss.extensions.api.AuthorAccess#getReviewController()}{@link ro.sync.ecss.extensions.api.review.AuthorReviewController#getReviewerAuthorName()}
	 * or the MyOxygen user name from {@link ro.sync.exml.workspace.api.license.LicenseInformationProvider#getLicensee()}
	 * @return the response from the License Server.
	 * 
	 * @throws Exception Problem connecting.
	 */
	public static LicenseServerAPIResponse releaseLicense(String lsURL, String lsUser, String lsPass, String username) throws Exception {
		String connectLicenseServerAndRead = connectAndReadResponseFromConnection(lsURL, lsUser, lsPass, username, LIC_RELEASE);
		return new LicenseServerAPIResponse(connectLicenseServerAndRead, null, null, null, null);
	}

	/**
	 * Private helper method.
	 * 
	 * @param lsURL The License Server URL.
	 * @param lsUser The License Server Oxygen User
	 * @param lsPass The License Server Oxygen Password
	 * @param username The current user. 
	 * (It can be the Webauthor user name ({@link ro.sync.ecss.extensions.api.AuthorAccess#getReviewController()}{@link ro.sync.ecss.extensions.api.review.AuthorReviewController#getReviewerAuthorName()}
	 * or the MyOxygen user name from {@link ro.sync.exml.workspace.api.license.LicenseInformationProvider#getLicensee()}
	 * @param requestType {@value #LIC_REQUEST} or {@value #LIC_RELEASE}
	 * 
	 * @return the connection response.
	 * 
	 * @throws Exception Problem connecting.
	 */
	private static String connectAndReadResponseFromConnection(String lsURL,
			String lsUser, String lsPass, String username, String requestType)
					throws Exception {
		String response = "";
		
		// User info, fragment and query are stripped from the configured URL. Credentials then
		// travel only in the Authorization header, and the query carries only the action and name
		// parameters.
		URL url = cleanURL(lsURL);
		url = attachLicenseServerQueryParams(url, username, requestType);
		
		// A null user or password is sent as the literal text "null".
		String auth = lsUser + ":" + lsPass;
		String basicAuth = "Basic " + Base64.getEncoder()
		.encodeToString(auth.getBytes("UTF-8"));
			
		HttpURLConnection conn = (HttpURLConnection)url.openConnection();
		try {
			//Read and write
			conn.setDoInput(true);
			
			conn.setRequestMethod("GET");
			// Redirects are not followed. A redirect's body is read as the response and, without
			// the LIC_GRANTED prefix, is treated as a refusal.
			conn.setInstanceFollowRedirects(false);
			conn.setRequestProperty("Authorization", basicAuth);
			// HttpURLConnection throws on status 400 and above, so error statuses reach callers as
			// exceptions rather than as response text.
			response = IOUtil.read(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8)).toString();
		}finally {
			// Disconnects even when reading fails, so the connection is not left open.
			URLUtil.disconnect(conn);
		}

		return response;
	}

	/**
	 * Attaches the query parameters for Licence Server Call
	 * 
	 * @param url The License Server URL.
	 * @param username The current user name.
	 * @param requestType {@value #LIC_REQUEST} or {@value #LIC_RELEASE}
	 * @return The URL with the query parameters attached.
	 * @throws MalformedURLException
	 */
	private static URL attachLicenseServerQueryParams(URL url, String username, String requestType)
			throws MalformedURLException {
		//Attach the LS query args
		URLInfo urlInfo = new URLInfo(url, "");
		// The License Server selects the operation from "action" and the user from "name".
		urlInfo.addCustomQueryParam("action", requestType);
		urlInfo.addCustomQueryParam("name", username);
		return urlInfo.getURL(false, true, false);
	}

	/**
	 * Remove all the unneeded URL information, leaving only the Server related
	 * information
	 * 
	 * @param lsURL The ls user url
	 * 
	 * @return A clean LS url
	 * 
	 * @throws MalformedURLException
	 */
	private static URL cleanURL(String lsURL) throws MalformedURLException {
		URL url = new URL(lsURL);
		URL cleanedURL = URLUtil.clearUserInfo(url);
		cleanedURL = URLUtil.removeAnchor(cleanedURL);
		cleanedURL = URLUtil.removeQuery(cleanedURL);
		return cleanedURL;
	}

}
