/*
 * Signs in to the product's server through the device-code flow, runs an action through it, forces
 * a token refresh and signs out. The static managers and provider are shared across the tests,
 * which run in @Order order, and each later test relies on the session the earlier ones leave
 * behind. The provider's credit callback fills credits, which the action test reads.
 */
package com.valtevik.positron.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valtevik.positron.core.PositronAICompletionDetailsProvider;
import com.valtevik.positron.core.auth.BrowserOpener;
import com.valtevik.positron.core.auth.ConnectionRequestInteractor;
import com.valtevik.positron.core.auth.ConnectionUtil;
import com.valtevik.positron.core.auth.DisconnectionRequestListener;
import com.valtevik.positron.core.auth.ServerAuthenticationManagerImpl;
import com.valtevik.positron.core.auth.exceptions.AuthDataExpiredException;
import com.valtevik.positron.core.auth.exceptions.ServerRequestException;
import com.valtevik.positron.core.auth.requests.AuthenticationInfoManager;
import com.valtevik.positron.core.service.config.UserAgentInfo;
import com.valtevik.positron.stubs.server.AIServicesStandIn;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The product's own server and its sign-in, as the core calls them, against the stand-in.
 * The tests run in order: sign in, use the server, sign out.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PositronServerTest {

  private static AIServicesStandIn standIn;
  private static AuthenticationInfoManager authInfo;
  private static ServerAuthenticationManagerImpl authManager;
  private static PositronAICompletionDetailsProvider provider;
  /**
   * Each element is a {used, total} pair from the provider's callback, in arrival order, so the
   * last one belongs to the latest report.
   */
  private static final List<int[]> credits = new ArrayList<>();

  @BeforeAll
  static void start() throws Exception {
    standIn = StandInHost.start();
    // Stored in the options map that StandInHost's workspace serves, under the option holding the
    // server address.
    StandInHost.OPTIONS.put("oxygen.positron.plugin.positron.address", standIn.getBaseUrl());
    authInfo = new AuthenticationInfoManager(url -> null);
    // The user confirms the device in the browser.
    BrowserOpener browser = new BrowserOpener() {
      @Override
      public void openWebpage(String url) {
        // Fetching the verification URL acts as the user's confirmation; the response is closed
        // unread, and failures are rethrown unchecked because openWebpage declares no checked
        // exceptions.
        try (CloseableHttpClient client = ConnectionUtil.getHttpClientBuilder(null).build()) {
          client.execute(new HttpGet(url)).close();
        } catch (Exception e) {
          throw new IllegalStateException(e);
        }
      }
    };
    authManager = new ServerAuthenticationManagerImpl(authInfo, browser, url -> null);
    // The same AuthenticationInfoManager is passed for two constructor parameters.
    provider = new PositronAICompletionDetailsProvider(authInfo, authInfo, url -> null,
        new UserAgentInfo("AI Positron", "1.0", "Stand-in host", "1.0"), (used, total) -> credits.add(new int[] {used, total}));
  }

  @Test
  @Order(1)
  void deviceCodeLoginGivesTheUserFromTheIdToken() throws Exception {
    // connect reports back through callbacks, so the username or failure is handed over through a
    // future that the test waits on for up to 30 seconds.
    CompletableFuture<String> connected = new CompletableFuture<>();
    authManager.connect(new ConnectionRequestInteractor() {
      @Override
      public void showUserCode(String userCode) {
      }
      @Override
      public void connected(String username) {
        connected.complete(username);
      }
      @Override
      public void beforeRequestStarted() {
      }
      @Override
      public void requestFailed(ServerRequestException e) {
        connected.completeExceptionally(e);
      }
      @Override
      public void requestEnded() {
      }
    });
    assertEquals("Test User", connected.get(30, TimeUnit.SECONDS));
    assertEquals("test.user@localhost", authInfo.getUser().getEmail());
    assertTrue(authInfo.isAccountVerified());
  }

  @Test
  @Order(2)
  void actionStreamsTextAndCredits() throws Exception {
    List<String> chunks = StandInHost.streamedText(provider, "Summarize this topic");
    assertEquals("Reply to: Summarize this topic", String.join("", chunks));
    // The last report must carry the server's total credits, and its used count must be positive
    // and match usedCredits in the provider's usage report.
    assertEquals(AIServicesStandIn.TOTAL_CREDITS, credits.get(credits.size() - 1)[1]);
    int used = credits.get(credits.size() - 1)[0];
    assertTrue(used > 0);
    assertEquals(used, ((Number) provider.getUsageReport().getFields().get("usedCredits")).intValue());
  }

  @Test
  @Order(4)
  void expiredAccessTokenIsRefreshedAndTheRequestRetried() throws Exception {
    String before = authInfo.getAccessToken().get();
    // With the access token expired on the server, the next request succeeds only after a refresh
    // and retry; a different stored token afterwards proves the refresh.
    standIn.getSignIn().expireAccessTokens();
    assertEquals("Reply to: Again", String.join("", StandInHost.streamedText(provider, "Again")));
    assertFalse(before.equals(authInfo.getAccessToken().get()));
  }

  @Test
  @Order(5)
  void logoutRevokesTheRefreshToken() throws Exception {
    // Kept before signing out so its revocation can be checked afterwards.
    String refreshToken = authInfo.getRefreshTokenFromOptions().get();
    CompletableFuture<Boolean> done = new CompletableFuture<>();
    AtomicBoolean disconnected = new AtomicBoolean();
    authManager.disconnect(new DisconnectionRequestListener() {
      @Override
      public void disconnected() {
        disconnected.set(true);
      }
      @Override
      public void beforeRequestStarted() {
      }
      @Override
      public void requestFailed(ServerRequestException e) {
        done.completeExceptionally(e);
      }
      @Override
      public void requestEnded() {
        // The session is cleared once more just before this, after disconnected().
        done.complete(disconnected.get());
      }
    });
    // done holds true only if disconnected() ran before requestEnded(); a failed request fails the
    // future instead.
    assertTrue(done.get(10, TimeUnit.SECONDS));
    assertFalse(authInfo.isConnected());
    // The revoked token no longer signs in.
    authInfo.storeSession(null, refreshToken, null);
    assertThrows(AuthDataExpiredException.class, () -> authInfo.refreshAuthentication());
  }
}
