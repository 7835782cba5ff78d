/*
 * Fetches a usage report from the server with a bearer-token GET sent through the proxy chosen for
 * that endpoint, and turns every failure into one shared ServerRequestException. The constructor
 * only stores the server URL, token and proxy provider; generateReport does the work and may be
 * called more than once.
 */
package com.valtevik.positron.connection.requests.generic.usage;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.valtevik.positron.connection.ConnectionUtil;
import com.valtevik.positron.core.auth.exceptions.ServerRequestException;
import com.valtevik.positron.core.api.UsageReport;

import java.io.IOException;
import java.util.Optional;

import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.sync.basic.util.URLUtil;
import ro.sync.exml.workspace.api.standalone.proxy.ProxyConnectionInfo;
import ro.sync.exml.workspace.api.standalone.proxy.ProxyDetailsProvider;

public class GetUsageRequest {
  private static final Logger logger = LoggerFactory.getLogger(GetUsageRequest.class.getName());
  /**
   * One instance, built once when the class loads, is thrown for every failure, so callers get the
   * same message whatever went wrong.
   */
  private static final ServerRequestException SERVER_REQUEST_EXCEPTION = new ServerRequestException("Unable to generate usage report. Please try again later.");
  private String serverUrl;
  private Optional<String> acceessToken;
  private ProxyDetailsProvider proxyProvider;
  
  public GetUsageRequest(String serverUrl, Optional<String> acceessToken, ProxyDetailsProvider proxyProvider) {
    this.serverUrl = serverUrl;
    this.acceessToken = acceessToken;
    this.proxyProvider = proxyProvider;
  }
  
  public UsageReport generateReport() throws ServerRequestException {
    String usageReportEndpoint =  serverUrl + "/api/v1/usage";
    // Proxy settings are looked up for the exact endpoint URL before the HTTP client is built with
    // them.
    ProxyConnectionInfo proxyInfo = proxyProvider.getProxyConnectionInfo(URLUtil.convertToURL(usageReportEndpoint));
  
    try(CloseableHttpClient httpClient = ConnectionUtil.getHttpClientBuilder(proxyInfo).build()) {
      HttpGet http = new HttpGet(usageReportEndpoint);
      // The token must be present: on an empty Optional, get() throws NoSuchElementException,
      // which the IOException handler below does not catch.
      http.setHeader("Authorization", "Bearer " + acceessToken.get());
      CloseableHttpResponse response = httpClient.execute(http);
      if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
        // Only a 200 status is parsed; Jackson reports parse and mapping errors as IOExceptions,
        // so they end in the catch below.
        return new ObjectMapper().readValue(EntityUtils.toString(response.getEntity()), UsageReport.class);
      }
      
      logger.debug("Unable to generate usage report. Server responded {}: {}.", response.getStatusLine().getStatusCode(),  response.getStatusLine().getReasonPhrase());
    } catch (IOException e) {
      logger.debug(e.getMessage(), e);
      throw SERVER_REQUEST_EXCEPTION;
    }    
    
    // Reached after a non-200 status has been logged; try-with-resources has already closed the
    // client.
    throw SERVER_REQUEST_EXCEPTION;
  }
}
