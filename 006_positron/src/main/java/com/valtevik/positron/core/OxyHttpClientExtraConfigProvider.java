package com.valtevik.positron.core;

import com.valtevik.positron.connector.api.HttpClientExtraConfigProvider;
import com.valtevik.positron.core.auth.FakeX509TrustManager;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.UnknownHostException;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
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
 * Implementation for {@linkplain HttpClientExtraConfigProvider}, ehich provides
 * proxy server configuration according to the proxy settings from Oxygen's
 * preferences and SSL configuration at connection establishment for cases where
 * corresponnding option was checked in Oxygen for "Automatically accept
 * certificates from TLS servers" option.
 *
 */
public class OxyHttpClientExtraConfigProvider implements HttpClientExtraConfigProvider {
	/**
	 * Logger used to log messages.
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(OxyHttpClientExtraConfigProvider.class.getName());
	/**
	 * Proxy details provider
	 */
	private ProxyDetailsProvider proxyProvider;;

	/**
	 * Constructor.
	 * 
	 * @param proxyDetailsProvider The proxy details provider.
	 */
	public OxyHttpClientExtraConfigProvider(ProxyDetailsProvider proxyDetailsProvider) {
		this.proxyProvider = proxyDetailsProvider;
	}

	/**
	 * @see HttpClientExtraConfigProvider#configureHttpClientAccordingToPreferences(OkHttpClient.Builder,
	 *      String)
	 */
	@Override
	public OkHttpClient.Builder configureHttpClientAccordingToPreferences(OkHttpClient.Builder builder, String url) {
		builder = configureProxyAccordingToPreferences(builder, url);
		return configureSslAccordingToPreferences(builder);
	}


	/**
	 * Configure proxy according to preferences
	 *
	 * @param builder The http client builder.
	 * @param url     The server url.
	 * @return The proxy configured builder.
	 */
	private OkHttpClient.Builder configureProxyAccordingToPreferences(OkHttpClient.Builder builder,
			String url) {
		Proxy proxy = null;

		if (proxyProvider != null) {
			ProxyConnectionInfo proxyInfo = proxyProvider.getProxyConnectionInfo(URLUtil.convertToURL(url));
			if (proxyInfo != null) {
				try {
					proxy = new Proxy(Proxy.Type.HTTP,
							new InetSocketAddress(InetAddress.getByName(proxyInfo.getHost()), proxyInfo.getPort()));
				} catch (UnknownHostException e1) {
					LOGGER.debug(e1.getMessage(), e1);
					proxy = new Proxy(Proxy.Type.HTTP,
							InetSocketAddress.createUnresolved(proxyInfo.getHost(), proxyInfo.getPort()));
				}
			}
		}

		if (proxy != null) {
			builder = builder.proxy(proxy);
		}

		return builder;
	}

	/**
	 * Configure ssl SocketFactory according to preferences
	 *
	 * @param builder The http client builder.
	 * 
	 * @return The configured builder.
	 */
	private OkHttpClient.Builder configureSslAccordingToPreferences(OkHttpClient.Builder builder) {
		PluginWorkspace pluginWorkspace = PluginWorkspaceProvider.getPluginWorkspace();
		if (pluginWorkspace != null) {
			Object allowAllCerts = pluginWorkspace.getGlobalObjectProperty("automatically.accept.certificates");
			boolean allowCerts = (allowAllCerts != null) && (allowAllCerts instanceof Boolean)
					&& ((Boolean) allowAllCerts).booleanValue();
			if (allowCerts) {
				try {
					FakeX509TrustManager fakeX509TrustManager = new FakeX509TrustManager();
					SSLContext sslContext = SSLContext.getInstance("TLS");
					sslContext.init(null, new TrustManager[] { fakeX509TrustManager }, null);
					final SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();
					builder = builder.sslSocketFactory(sslSocketFactory, fakeX509TrustManager);

					// Consider all hosts as valid
					builder.hostnameVerifier(new HostnameVerifier() {
						@Override
						public boolean verify(String hostname, SSLSession session) {
							return true;
						}
					});
				} catch (Exception e) {
					LOGGER.error(e.getMessage(), e);
				}
			}
		}
		return builder;
	}
}
