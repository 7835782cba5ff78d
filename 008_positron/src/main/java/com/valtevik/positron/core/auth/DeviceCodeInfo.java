package com.valtevik.positron.core.auth;

/**
 * Information about the result of a device authorization request.
 */
public class DeviceCodeInfo {
  /**
   * The device verification code.
   */
  String deviceCode;
  
  
  /**
   * The end-user verification code.
   */
  String userCode;
  

  /**
   * The end-user verification URI on the authorization server.
   */
  String verificationUriComplete;
  
  /**
   * The lifetime in seconds of the "device_code" and "user_code".
   */
  int expiresIn;
  
  /**
   * The minimum amount of time in seconds that the client should wait between polling requests to the token endpoint. 
   */
  int intervals;
  
  /**
   * Create information about the result of a device authorization request.
   * 
   * @param devicCode                 The device code.
   * @param userCode                  The user code.
   * @param verificationUriComplete   The verification URL 
   * @param expiresIn                 Lifetime of codes.
   * @param intervals                 The polling interval in seconds.
   */
  public DeviceCodeInfo(String devicCode, String userCode, String verificationUriComplete, int expiresIn,
      int intervals) {
    this.deviceCode = devicCode;
    this.userCode = userCode;
    this.verificationUriComplete = verificationUriComplete;
    this.expiresIn = expiresIn;
    this.intervals = intervals;
  }
  
  /**
   * Get the device verification code.
   * 
   * @return the code.
   */
  public String getDeviceCode() {
    return deviceCode;
  }

  /**
   * Get the end-user verification code.
   * 
   * @return the code.
   */
  public String getUserCode() {
    return userCode;
  }

  /**
   * Get the end-user verification URI on the authorization server.
   *  
   * @return the URI.
   */
  public String getVerificationUri() {
    return verificationUriComplete;
  }
  
  /**
   * Get the lifetime in seconds of the "device_code" and "user_code".
   * 
   * @return the lifetime
   */
  public int getExpiresIn() {
    return expiresIn;
  }
  
  /**
   * Get the minimum amount of time in seconds that the client should wait between polling requests to the token endpoint.
   * 
   * @return the waiting interval.
   */
  public int getIntervals() {
    return intervals;
  }
}
