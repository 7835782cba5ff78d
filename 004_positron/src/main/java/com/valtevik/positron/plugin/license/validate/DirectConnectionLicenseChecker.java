package com.valtevik.positron.plugin.license.validate;

import com.google.common.annotations.VisibleForTesting;
import com.valtevik.positron.core.plugin.Translator;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.time.Clock;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Optional;

import ro.sync.basic.util.Base64Decoder;

/**
 * Validator class for the direct connection.
 *
 */
public class DirectConnectionLicenseChecker {
	/**
	 * Date pattern.
	 */

	private static final DateTimeFormatter DATE_FORMATTER = DateTimeFormatter.ofPattern("MM-dd-yyyy");

	/**
	 * Override this in a test to simulate a date in the future or in the past.
	 */
	private Clock clock;

	/**
	 * Characters accepted in the license fields.
	 */

	private static final String CHAR_SET = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789 _-.@";

	
	/**
	 *  Checks the direct connection license.
	 * 
	 * @param license license
	 */
	public void checkDirectConnectionLicense(String license)
			throws InvalidLicenseException {
		// Signature is verified before the expiry date and component are evaluated. The first
		// failing step throws.
		DirectConnectionLicenseInfo licenseInfo = DirectConnectionLicenseInfoUtil.loadLicense(license);
		checkSignature(licenseInfo);
		checkExpirationDate(licenseInfo);
		checkComponent(licenseInfo);
	}


	/**
	 * Checks if the license can be used by the current product.
	 * 
	 * @param li
	 *               license information object
	 * 
	 * @throws InvalidLicenseException if the current product is not listed as a component in the licenseInfo.
	 */
	private void checkComponent(DirectConnectionLicenseInfo li) throws InvalidLicenseException {
		if (!LicenseComponentConstants.AI_POSITRON.equals(li.getComponent())) {
			throw new InvalidLicenseException("Current license is not compatible with AI-Positron.");
		}
	}

	/**
	 * Check the license expiration date.
	 * 
	 * @param licenseInfo license information
	 * 
	 * @throws InvalidLicenseException if the license is expired.
	 */
	private void checkExpirationDate(DirectConnectionLicenseInfo licenseInfo) throws InvalidLicenseException {

		// Same duration choice as getLicenseText. A non-trial license may have a duration of 0.
		int duration = licenseInfo.isTrial() ? licenseInfo.getTrialDuration() : licenseInfo.getDuration();

		// The date must be MM-dd-yyyy. The end date is the issue date plus the duration in days,
		// so a 30-day key issued on day 1 ends on day 31.
		LocalDate endDate = LocalDate.parse(licenseInfo.getDate(), DATE_FORMATTER).plusDays(duration);

		// With no clock set, today is taken from the system default time zone.
		LocalDate currentTime = Optional.ofNullable(clock).map(LocalDate::now)
				.orElse(LocalDate.now(ZoneId.systemDefault()));

		// Strictly before: the key stays valid through the end date itself.
		if (endDate.compareTo(currentTime) < 0) {
			Translator translator = Translator.getInstance();
			if (licenseInfo.isTrial()) {
				throw new InvalidLicenseException(translator.getTranslation("Positron_trial_license_expired_message"));
			} else {
				throw new InvalidLicenseException(translator.getTranslation("Positron_subscription_expired_message"));
			}
		}

	}

	/**
	 * Check signature.
	 * 
	 * @param licenseInfo license information
	 * 
	 * @throws InvalidLicenseException if the signature is not valid.
	 */
	private void checkSignature(DirectConnectionLicenseInfo licenseInfo) throws InvalidLicenseException {
		try {
			String toBeEncoded = getLicenseText(licenseInfo);
			// The public key from DirectConnectionKey must be a DSA key for this algorithm.
			Signature signature = Signature.getInstance("SHA1withDSA");
			signature.initVerify(new DirectConnectionKey().getPublicKey());
			signature.update(toBeEncoded.getBytes(StandardCharsets.UTF_8));
			String signatreFromLicense = licenseInfo.getSignature();
			// A missing signature is rejected the same way as one that does not verify.
			if (signatreFromLicense == null || !signature.verify(Base64Decoder.decodeBuffer(signatreFromLicense))) {
				throw new InvalidLicenseException("The provided license information is invalid.");
			}
		} catch (InvalidKeyException | InvalidKeySpecException | NoSuchAlgorithmException | SignatureException e) {
			// Cryptographic setup failures are reported as an invalid license, with the cause
			// kept.
			throw new InvalidLicenseException("Invalid signature exception.", e);
		}
	}

	/**
	 * Replace unknown characters from the given text with "_".
	 *
	 * @param text
	 *                 Text to process. Null string accepted.
	 *
	 * @return the text with unknown characters replaced by "_".
	 */
	public static String filterUnkownChars(String text) {
		// The check ignores case but keeps the original case. Length is preserved: "José" becomes
		// "Jos_", and null becomes "".
		StringBuilder buf = new StringBuilder();
		if (text != null) {
			buf.append(text);
			int len = buf.length();
			for (int i = 0; i < len; i++) {
				if (CHAR_SET.indexOf(Character.toUpperCase(buf.charAt(i))) == -1) {
					buf.setCharAt(i, '_');
				}
			}
		}

		return buf.toString();
	}

	/**
	 * Get license raw text.
	 * 
	 * @param licenseInfo license information
	 * 
	 * @return String with the license text
	 */
	static String getLicenseText(DirectConnectionLicenseInfo licenseInfo) {

		// Fields are concatenated with no separators and numbers are written in decimal. The
		// component is wrapped as a list, so "AI-Positron" becomes "[AI-Positron]" and then
		// "_AI-Positron_" after filtering. A null or empty date contributes "".
		int duration = licenseInfo.isTrial() ? licenseInfo.getTrialDuration() : licenseInfo.getDuration();

		// The order must match the one used when the license was signed.
		return new StringBuilder().append(filterUnkownChars(licenseInfo.getRegistrationName()))
				.append(filterUnkownChars(licenseInfo.getCompany()))
				.append(Optional.ofNullable(licenseInfo.getDate())
						.filter(t -> !t.isEmpty())
						.map(t -> LocalDate.parse(t, DATE_FORMATTER))
						.map(t -> t.format(DATE_FORMATTER))
						.orElse(""))
				.append(duration).append(licenseInfo.getNoOfLicenses())
				.append(filterUnkownChars(licenseInfo.getCategory()))
				.append(filterUnkownChars(Arrays.asList(licenseInfo.getComponent()).toString()))
				.append(filterUnkownChars(licenseInfo.getVersion())).toString();
	}

	/**
	 * Sets the clock used to determine the current date.
	 * 
	 * @param clock
	 *                  the clock.
	 */
	@VisibleForTesting
	void setClock(Clock clock) {
		// Passing null returns to the system clock.
		this.clock = clock;
	}
}
