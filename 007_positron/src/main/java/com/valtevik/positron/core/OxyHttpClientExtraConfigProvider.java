package com.valtevik.positron.core;

import com.azure.core.http.ProxyOptions;
import com.azure.core.util.HttpClientOptions;
import com.valtevik.positron.connector.api.HttpClientExtraConfigProvider;
import com.valtevik.positron.core.auth.FakeX509TrustManager;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.UnknownHostException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import okhttp3.OkHttpClient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.sync.basic.util.URLUtil;
import ro.sync.exml.workspace.api.PluginWorkspace;
import ro.sync.exml.workspace.api.PluginWorkspaceProvider;
import ro.sync.exml.workspace.api.standalone.proxy.ProxyConnectionInfo;
import ro.sync.exml.workspace.api.standalone.proxy.ProxyDetailsProvider;

/**
 * This is a configuration provider for the Oxygen proxy provider
 * 
 *
 */
public class OxyHttpClientExtraConfigProvider implements HttpClientExtraConfigProvider {

  /**
   * The logger.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(OxyHttpClientExtraConfigProvider.class.getName());

  /**
   * The Oxygen proxy provider
   */
  private ProxyDetailsProvider proxyProvider;
  
  /**
   * Constructor
   * 
   * @param proxyDetailsProvider The Oxygen proxy provider
   */
  public OxyHttpClientExtraConfigProvider(ProxyDetailsProvider proxyDetailsProvider) {
    this.proxyProvider = proxyDetailsProvider;
  }
  
  @Override
  public OkHttpClient.Builder configureHttpClientAccordingToPreferences(OkHttpClient.Builder builder, String url) {
    builder = configureProxyAccordingToPreferences(builder, url);

    // Configure SSL according to the configuration.
    return configureSslAccordingToPreferences(builder);
  }

  /**
   * Configure HTTP proxy using the configuration from Oxygen.
   * 
   * @param builder The OkHttp client builder.
   * @param url The URL for which we connect
   * 
   * @return The received builder with the added proxy configuration.
   */
  private OkHttpClient.Builder configureProxyAccordingToPreferences(OkHttpClient.Builder builder, String url) {

    Proxy proxy = null;
    
    if (this.proxyProvider != null) {
      ProxyConnectionInfo proxyInfo = proxyProvider.getProxyConnectionInfo(URLUtil.convertToURL(url));
      if (proxyInfo != null) {
        try {
          proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(InetAddress.getByName(proxyInfo.getHost()), proxyInfo.getPort()));
          
        } catch (UnknownHostException e) {
          LOGGER.debug(e.getMessage(), e);
          proxy = new Proxy(Proxy.Type.HTTP, InetSocketAddress.createUnresolved(proxyInfo.getHost(), proxyInfo.getPort()));
        }
      }
    }
    
    if (proxy != null) {
      builder = builder.proxy(proxy);
    }
    
    return builder;
  }

  /**
   * Configure SSL according to the Oxygen configuration
   * 
   * @param builder Builder for the HTTP client.
   * 
   * @return The received builder with the SSL configuration.
   */
  private OkHttpClient.Builder configureSslAccordingToPreferences(OkHttpClient.Builder builder) {
    
    PluginWorkspace pluginWorkspace = PluginWorkspaceProvider.getPluginWorkspace();
    if(pluginWorkspace != null) {
      Object allowAllCerts = pluginWorkspace.getGlobalObjectProperty("automatically.accept.certificates");
      boolean allowCerts = allowAllCerts != null && (allowAllCerts instanceof Boolean) && (boolean) allowAllCerts;
      if (allowCerts) {
        try {
          // Install the all-trusting trust manager
          final FakeX509TrustManager fakeX509TrustManager = new FakeX509TrustManager();
          final SSLContext sslContext = SSLContext.getInstance("TLS");
          sslContext.init(null, new TrustManager[] {fakeX509TrustManager}, null);
          // Create an ssl socket factory with our all-trusting manager
          final SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();

          builder = builder.sslSocketFactory(sslSocketFactory, fakeX509TrustManager);
          builder.setHostnameVerifier$okhttp((hostname, session) -> true);          
        } catch (Exception e) {
          LOGGER.error(e.getMessage(), e);
        }
      }
    }
    
    return builder;
  }

  @Override
  public HttpClientOptions configureHttpClientAccordingToPreferences(HttpClientOptions httpOptions, String url) {
    if (this.proxyProvider != null) {
      ProxyConnectionInfo proxyInfo = proxyProvider.getProxyConnectionInfo(URLUtil.convertToURL(url));
      if (proxyInfo != null) {
        try {
          httpOptions.setProxyOptions(
              new ProxyOptions(
                  ProxyOptions.Type.HTTP, new InetSocketAddress(InetAddress.getByName(proxyInfo.getHost()),
                      proxyInfo.getPort())));
        } catch (UnknownHostException e) {
          LOGGER.debug(e.getMessage(), e);
          httpOptions.setProxyOptions(
              new ProxyOptions(
                  ProxyOptions.Type.HTTP, InetSocketAddress.createUnresolved(proxyInfo.getHost(), proxyInfo.getPort())));
        }
      }
    }

    return httpOptions;
  }

}
