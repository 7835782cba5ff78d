package com.valtevik.positron.plugin.license.validate;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.valtevik.ai.positron.license.exception.InvalidLicenseException;

import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

/**
 * Utility class.
 *
 */
public class DirectConnectionLicenseInfoUtil {

	private DirectConnectionLicenseInfoUtil() {
		throw new UnsupportedOperationException("Instantiation of this utility class is not allowed!");
	}

	/**
	 * Loads the license information from the given license string.
	 *
	 * @param license
	 *                    License as string.
	 *
	 * @return the license object.
	 *
	 * @throws InvalidLicenseException
	 *                                     in case of errors when parsing the
	 *                                     license string.
	 */
	public static DirectConnectionLicenseInfo loadLicense(String license) throws InvalidLicenseException {
		try {
			Properties properties = new Properties();
			// Any failure is reported as an invalid format, including a null license or malformed
			// text. In repeated keys the last value wins.
			properties.load(new StringReader(license));
			Map<String, String> map = new HashMap<>();
			// Property keys are unique, so toMap never meets duplicate keys.
			map.putAll(properties.entrySet().stream()
					.collect(Collectors.toMap(e -> e.getKey().toString(), e -> e.getValue().toString())));
			ObjectMapper mapper = new ObjectMapper();
			return mapper.readValue(mapper.writeValueAsString(map), DirectConnectionLicenseInfo.class);
		} catch (Throwable e) {
			// The cause is not kept.
			throw new InvalidLicenseException("Invalid license format");
		}
	}

}
