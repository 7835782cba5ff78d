package com.valtevik.positron.core.auth;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.valtevik.positron.core.auth.exceptions.AuthDataExpiredException;
import com.valtevik.positron.core.auth.exceptions.ServerRequestException;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Map;

import org.apache.http.HttpHost;
import org.apache.http.client.config.CookieSpecs;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.sync.exml.workspace.api.PluginWorkspace;
import ro.sync.exml.workspace.api.PluginWorkspaceProvider;
import ro.sync.exml.workspace.api.standalone.proxy.ProxyConnectionInfo;

/**
 * Defines methods for parsing authentication data.
 */
public class ConnectionUtil {
  
  private ConnectionUtil() {
    //A util class.
  }

  /**
   * Parse the content from a collaborator server response.
   *
   * @param responseBody the received response.
   * @return The tokens fetched from the response.
   * @throws ServerRequestException
   * @throws JsonProcessingException 
   */
  public static ConnectionTokens parseConnectionServerResponse(String responseBody)
      throws ServerRequestException, JsonProcessingException {
    ConnectionTokens toRet = null;
    ObjectMapper objectMapper = new ObjectMapper();
    @SuppressWarnings("unchecked")
    Map<String, Object> responseMap = objectMapper.readValue(responseBody, Map.class);
    if (responseMap.containsKey(ERROR)) {
      String errorMessage = "Authentication failed";
      if (responseMap.containsKey("error_description")) {
        errorMessage = (String) responseMap.get("error_description");
      }
      ServerRequestException exception = new ServerRequestException(errorMessage);
      if ("invalid_grant".equals(responseMap.get(ERROR)) 
            || "unauthorized_client".equals(responseMap.get(ERROR)) || "access_denied".equals(responseMap.get(ERROR))) {
        // The provided authorization grant is invalid, expired, revoked, does not match the redirection 
        // URI used in the authorization request, or was issued to another client.
        throw new AuthDataExpiredException(exception);
      }
      throw exception;
    } else if (responseMap.containsKey("id_token")) {
       toRet = new ConnectionTokens((String) responseMap.get("id_token"), 
           (String) responseMap.get("access_token"), 
           (String) responseMap.get("refresh_token"));
    }
    
    return toRet;
  }
  
  /**
   * Parse the content from a collaborator server response for DeviceCodeInfo.
   *
   * @param responseBody the received response.
   * @return The device code information fetched from the response.
   * @throws ServerRequestException
   * @throws JsonProcessingException 
   */
  public static DeviceCodeInfo parseResponseForDeviceCodeInfo(String responseBody)
      throws ServerRequestException, JsonProcessingException {
    DeviceCodeInfo toRet = null;
    ObjectMapper objectMapper = new ObjectMapper();
    @SuppressWarnings("unchecked")
    Map<String, Object> responseMap = objectMapper.readValue(responseBody, Map.class);
    if (responseMap.containsKey(ConnectionUtil.ERROR)) {
      String errorMessage = "Authentication failed";
      if (responseMap.containsKey("error_description")) {
        errorMessage = (String) responseMap.get("error_description");
      }
      throw new ServerRequestException(errorMessage);
    } else if (responseMap.containsKey("device_code")) {
       toRet = new DeviceCodeInfo((String) responseMap.get("device_code"), 
           (String) responseMap.get("user_code"),
           (String) responseMap.get("verification_uri_complete"),
           (Integer) responseMap.get("expires_in"),
           (Integer) responseMap.get("interval"));
    }
    
    return toRet;
  }
  
  /**
   * Get a http client builder
   * 
   * @param proxyInfo Proxy details. Can be null.
   * @return The builder.
   */
  public static HttpClientBuilder getHttpClientBuilder(ProxyConnectionInfo proxyInfo) {
    HttpClientBuilder httpBuilder = HttpClients.custom()
        .setDefaultRequestConfig(RequestConfig.custom()
            .setCookieSpec(CookieSpecs.STANDARD)
            .build());

    // Need to manually configure the proxy.
    if (proxyInfo != null) {
      try {
        HttpHost httpHost = new HttpHost(
            InetAddress.getByName(proxyInfo.getHost()),
            proxyInfo.getPort()
        );
        
        httpBuilder = httpBuilder.setProxy(httpHost);
      } catch (UnknownHostException e) {
        logger.debug(e.getMessage(), e);
        httpBuilder = httpBuilder.setProxy(new HttpHost(proxyInfo.getHost(), proxyInfo.getPort()));
      }
    }
    
    // Register the allow all SSL certificates socket factory only if the entire plugin
    // is configured to do that.
    Registry<ConnectionSocketFactory> allowAllCertsRegistry = buildAllowAllCertsRegistry();
    if (allowAllCertsRegistry != null) {
      PoolingHttpClientConnectionManager allowAllConnectionManager =
          new PoolingHttpClientConnectionManager(allowAllCertsRegistry);
      httpBuilder.setConnectionManager(allowAllConnectionManager);
    }
    
    return httpBuilder;
  }

  /**
   * Build a registry with a socket factory which allows all certificates.
   * 
   * @return The registry, or null if accepting all certificates is not configured.
   */
  public static Registry<ConnectionSocketFactory> buildAllowAllCertsRegistry() {
    PluginWorkspace pluginWorkspace = PluginWorkspaceProvider.getPluginWorkspace();
    if (pluginWorkspace != null) {
      // Check if the {{@value #AUTO_ACCEPT_CERTIFICATES_PARAM}} parameter is set to true.
      Object allowAllCerts = pluginWorkspace.getGlobalObjectProperty(AUTO_ACCEPT_CERTIFICATES_PARAM);
      boolean allowCerts = allowAllCerts != null && allowAllCerts instanceof Boolean && (Boolean) allowAllCerts;
      if (allowCerts) {
        try {
          // Register our socket factory which allow all SSL certificates
          SSLConnectionSocketFactory socketFactory = new AcceptAllCertificatesProtocolSocketFactory();
          RegistryBuilder<ConnectionSocketFactory> registryBuilder = RegistryBuilder.<ConnectionSocketFactory> create();
          registryBuilder.register("http", PlainConnectionSocketFactory.getSocketFactory());
          registryBuilder.register("https", socketFactory);
          
          return registryBuilder.build();
        } catch (Exception e) {
          logger.error(e.getMessage(), e);
        }
      }
    }
    
    return null;
  }

  /**
   * Field used to identify the occurence of an error in the connection request response.
   */
  public static final String ERROR = "error";
  
  /**
   * Allow all certificates parameter used for automatically accepting all certificates when 
   * connecting to server hosts.
   */
  private static final String AUTO_ACCEPT_CERTIFICATES_PARAM = "automatically.accept.certificates";
  /**
   * Logger for logging.
   */
  private static final Logger logger = LoggerFactory.getLogger(ConnectionUtil.class.getName());
}
