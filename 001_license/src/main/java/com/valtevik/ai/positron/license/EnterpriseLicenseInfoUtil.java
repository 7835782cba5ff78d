/*
 * Turns license text written as key=value properties into an EntepriseLicenseInfo by copying the
 * properties into a string map, writing that map as JSON and reading it back with Jackson, so the
 * JsonProperty names decide which keys are bound. Any failure is reported as an
 * InvalidLicenseException.
 */
package com.valtevik.ai.positron.license;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.valtevik.ai.positron.license.exception.InvalidLicenseException;

import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

/**
 * Enterprise license information "utility class".
 */
public class EnterpriseLicenseInfoUtil {

  /**
   * Constructor.
   */
  private EnterpriseLicenseInfoUtil() {
    throw new UnsupportedOperationException("Instantiation of this utility class is not allowed!");
  }

  /**
   * Loads the license
   *
   * @param license        License to load.
   *
   * @return The license information.
   *
   * @throws InvalidLicenseException Invalid license.
   */
  public static EntepriseLicenseInfo loadLicense(String license) throws InvalidLicenseException {
    try {
      Properties properties = new Properties();
      // A null license makes StringReader throw, and the catch below reports it as a format error.
      properties.load(new StringReader(license));
      Map<String, String> map = new HashMap<>();
      map.putAll(properties.entrySet().stream().collect(Collectors.toMap(e -> e.getKey().toString(), e -> e.getValue().toString())));
      ObjectMapper mapper = new ObjectMapper();
      return mapper.readValue(mapper.writeValueAsString(map), EntepriseLicenseInfo.class);
    } catch (Throwable e) {
      // The cause is not kept, so callers get only this message whatever failed.
      throw new InvalidLicenseException("Invalid license format");
    }
  }
}
