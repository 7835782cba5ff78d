package com.valtevik.positron.functions;

import com.valtevik.positron.plugin.preferences.XPathFunctionsConstants;
import com.valtevik.positron.plugin.util.SecurityHelper;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

import javax.xml.bind.DatatypeConverter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.sync.basic.util.NumberParserUtil;
import ro.sync.exml.workspace.api.PluginWorkspaceProvider;
import ro.sync.exml.workspace.api.options.ExternalPersistentObject;
import ro.sync.exml.workspace.api.options.WSOptionsStorage;
import ro.sync.options.InvalidPersistentObjException;
import ro.sync.options.SerializableLinkedHashMap;

/**
 * Holds the hash of the prompt and the response from the AI server.
 */
public class FunctionsPromptToResponsePO implements ExternalPersistentObject{
  
  /**
   * Helper for encrypting and decrypting the cached responses.
   */
  private static final SecurityHelper SECURITY_HELPER = SecurityHelper.getInstance();
  /**
   * This is read once at class load, so the plugin workspace must already exist when this class is
   * first used.
   */
  private static final WSOptionsStorage OPTIONS_STORAGE = PluginWorkspaceProvider.getPluginWorkspace().getOptionsStorage();
  /**
   * Logger for logging.
   */
  private static final Logger logger = LoggerFactory.getLogger(FunctionsPromptToResponsePO.class.getName());
  /**
   * The persistent map of the MD5 hash of a prompt to the response (content) from the AI Server.
   */
  private SerializableLinkedHashMap<String, String> promptToResponseMap = new SerializableLinkedHashMap<String, String>() {
    // Each put that grows the map past cacheSize drops the eldest entry. With 500, the 501st put
    // evicts the first. With 0, every entry is dropped right after insertion.
    @Override
    protected boolean removeEldestEntry(Map.Entry<String,String> eldest) {
      return size() > cacheSize;
    }
  };
  
  // Max cache size.
  private static int cacheSize;
  
  static {
    try {
      // The default is 500 when the option is absent. An unparsable value also falls back to
      // the default of 500.
      cacheSize = NumberParserUtil.parseInt(OPTIONS_STORAGE.getOption("oxygen.positron.plugin.functions.cache.size", XPathFunctionsConstants.DEFAULT_CACHE_SIZE));
    } catch (ro.sync.basic.util.NumberFormatException e) {
      logger.warn(e.getMessage(), e);
      cacheSize = 500;
    }
  }
  
  /**
   * Save in cache the response for the given prompt, encoded using the 
   * encryption algorithm from {@link SecurityHelper}.
   * 
   * @param promptHash the hash of the prompt
   * @param response the response from the AI Server
   */
  public void save(String promptHash, String response) {
    // Use the encryption algorithm defined in SecurityHelper
    promptToResponseMap.put(promptHash, SECURITY_HELPER.encryptText(response));
  }
  
  /**
   * Get the response for the given prompt, decoded using the 
   * decryption algorithm from {@link SecurityHelper}
   * 
   * @param promptHash the hash of the prompt
   * @return the valid response from the AI Server
   */
  public String getCachedResponse(String promptHash) {
    // Use the decryption algorithm defined in SecurityHelper
    return SECURITY_HELPER.decryptText(promptToResponseMap.get(promptHash));
  }
  
  /**
   * @return the number of elements in the cache
   */
  int getCacheSize() {
    return promptToResponseMap.size();
  }
  
  /**
   * Clear the cache.
   */
  public void clearCache() {
    promptToResponseMap.clear();
  }
  
  @Override
  public void checkValid() throws InvalidPersistentObjException {
    // Nothing to check.
  }

  @Override
  public String[] getNotPersistentFieldNames() {
    // No instance field is excluded, so the whole prompt-to-response map is persisted.
    return new String[0];
  }
  
  /**
   * Set the max number of elements in the cache.
   * @param size the max size  of the cache to set
   */
  public static void setMaxCacheSize(int size) {
    // This affects every instance. The map is not trimmed now, only on the next put.
    cacheSize = size;
  }

  @Override
  public Object clone() {
    try {
      // super.clone is shallow, so the map is cloned separately. Otherwise both objects would
      // share and evict from one map.
      FunctionsPromptToResponsePO superObject = (FunctionsPromptToResponsePO) super.clone();
      if(superObject == null) {
        return this;
      }
      if(promptToResponseMap != null) {
        superObject.promptToResponseMap = (SerializableLinkedHashMap<String,String>) promptToResponseMap.clone();
      }
      return superObject;
    } catch (CloneNotSupportedException e) {
      logger.error(e.getMessage(), e);
      return this;
    }
  }
  
  @Override
  public String toString() {
    return "Persistent: " + promptToResponseMap;
  }
  
  /**
   * Compute the MD5 hash of the given prompt.
   * 
   * @param prompt the prompt to hash
   * @return the MD5 hash
   */
  String hash(String prompt) {
    try {
      // The MD5 digest serves only as a cache key: 16 bytes printed as 32 uppercase hex
      // characters. If MD5 is unavailable, the raw prompt itself becomes the key.
      MessageDigest md = MessageDigest.getInstance("MD5");
      byte[] digest = md.digest(prompt.getBytes(StandardCharsets.UTF_8));
      return DatatypeConverter.printHexBinary(digest);
    } catch (NoSuchAlgorithmException e) {
      return prompt;
    }
  }
}
