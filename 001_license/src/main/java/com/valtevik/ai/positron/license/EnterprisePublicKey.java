package com.valtevik.ai.positron.license;

import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;

/**
 * Holds the public key that verifies the signature of the "Enterprise" licenses.
 * <p>
 * The vendor's key material is not part of this repository and none is made here, so no key can
 * be given and every license signature check fails.
 * </p>
 */
public class EnterprisePublicKey {

  /**
   * @return The license verification key.
   *
   * @throws InvalidKeySpecException Always: no verification key is available.
   */
  public PublicKey getPublicKey() throws InvalidKeySpecException {
    throw new InvalidKeySpecException("No license verification key is available.");
  }
}
