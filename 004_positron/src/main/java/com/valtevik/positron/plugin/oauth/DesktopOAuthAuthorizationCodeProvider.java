package com.valtevik.positron.plugin.oauth;

import com.valtevik.positron.connector.auth.OAuthAuthorizationCodeManager;
import com.valtevik.positron.connector.auth.OAuthCodeFlowHelper;

import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.sync.exml.workspace.api.PluginWorkspaceProvider;
import ro.sync.exml.workspace.api.options.WSOptionsStorage;

/**
 * Desktop-specific implementation of the OAuth Authorization Code Flow.
 * 
 * <p><strong>Flow:</strong></p>
 * <ol>
 *   <li>Open dialog with "Authenticate" button</li>
 *   <li>User clicks button, the browser authorization is started</li>
 *   <li>User authorizes in browser</li>
 *   <li>Dialog status is updated and the dialog closes on success</li>
 * </ol>
 * 
 * <p><strong>Platform:</strong> Oxygen XML Editor Desktop</p>
 */
public class DesktopOAuthAuthorizationCodeProvider implements OAuthCodeFlowHelper{
  
  /**
   * Logger.
   */
  private static final Logger log = LoggerFactory.getLogger(DesktopOAuthAuthorizationCodeProvider.class);
  
  /**
   * OAuth authorization code manager (core library).
   */
  private final OAuthAuthorizationCodeManager authorizationManager;
  
  /**
   * Constructor.
   */
  public DesktopOAuthAuthorizationCodeProvider() {
    // One manager per provider. Every dialog this provider opens uses it, and
    // getAuthorizationManager exposes it.
    this.authorizationManager = new OAuthAuthorizationCodeManager();
  }
  
  /**
   * Starts OAuth authorization flow (desktop platform).
   * Opens a modal dialog with "Authenticate" button.
   * User controls when to open browser for authentication.
   * 
   * @param title The title of the authorization dialog
   * @param description The message displayed in the dialog, shown above the status
   * @param authorizationUrl The authorization URL
   * @param redirectUri The redirect URI
   * @return CompletableFuture that completes when the authorization finishes
   */
  public CompletableFuture<String> startAuthorization(
      String title,
      String description,
      String authorizationUrl,
      String redirectUri) {
      
      // Create dialog
      DesktopOAuthAuthorizationDialog dialog = 
          new DesktopOAuthAuthorizationDialog(
              title,
              description,
              authorizationManager
          );
      
      // Prepare authorization
      CompletableFuture<String> result = authorizationManager.prepareAuthorization(
          authorizationUrl, 
          redirectUri, 
          dialog
      );
      
      // Show dialog using invokeLater
      dialog.showDialog();
      
      // Returned before the dialog is visible, because showDialog only queues the display on the
      // event thread. Waiting on this future from the event thread would block the dialog from
      // ever appearing.
      return result;
  }
  
  /**
   * Saves access token to plugin workspace options.
   * Token is encrypted before storage.
   * Uses service name as part of the storage key for separation between services.
   * 
   * @param serviceName Service identifier.
   * @param token The access token to save.
   */
  public void saveAccessToken(String serviceName, String token) {
    // The key is a fixed prefix plus the service name, so each service has its own entry. Save,
    // load and clear must build the key the same way.
    WSOptionsStorage optionsStorage = PluginWorkspaceProvider.getPluginWorkspace().getOptionsStorage();
    
    // Build unique storage key with service name
    String storageKey = "oxygen.positron.plugin.oauth.access.token." + serviceName;
    
    // Encrypt and save
    String encryptedToken = PluginWorkspaceProvider.getPluginWorkspace().getUtilAccess().encrypt(token);
    // Only the encrypted token is stored.
    optionsStorage.setOption(storageKey, encryptedToken);
  }
  
  /**
   * Loads and decrypts access token from plugin workspace options.
   * Uses service name to retrieve the correct token.
   * 
   * @param serviceName Service identifier.
   * @return Decrypted access token, or null if not found.
   */
  public String loadAccessToken(String serviceName) {
    WSOptionsStorage optionsStorage = PluginWorkspaceProvider.getPluginWorkspace().getOptionsStorage();
    
    // Build unique storage key with service name
    String storageKey = "oxygen.positron.plugin.oauth.access.token." + serviceName;
    
    // Load and decrypt
    String encryptedToken = optionsStorage.getOption(storageKey, null);
    // No stored entry for this service means there is nothing to decrypt.
    if (encryptedToken == null) {
      return null;
    }
    return PluginWorkspaceProvider.getPluginWorkspace().getUtilAccess().decrypt(encryptedToken);
  }
  
  /**
   * Clears the stored access token for a specific service.
   * Useful for logout or token invalidation.
   * 
   * @param serviceName Service identifier.
   */
  public void clearAccessToken(String serviceName) {
    WSOptionsStorage optionsStorage = PluginWorkspaceProvider.getPluginWorkspace().getOptionsStorage();
    String storageKey = "oxygen.positron.plugin.oauth.access.token." + serviceName;
    // Storing null affects only this service's entry. Other services keep their tokens.
    optionsStorage.setOption(storageKey, null);
  }
  
  /**
   * Returns the authorization code manager.
   * Allows external components to cancel authorization if needed.
   * 
   * @return The OAuth authorization code manager instance.
   */
  public OAuthAuthorizationCodeManager getAuthorizationManager() {
    return authorizationManager;
  }

}
