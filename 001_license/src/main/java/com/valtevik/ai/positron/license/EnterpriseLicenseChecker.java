package com.valtevik.ai.positron.license;

import com.valtevik.ai.positron.license.exception.InvalidLicenseException;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Base64;
import java.util.Optional;

/**
 * Checks the "Enterprise" license.
 */
public class EnterpriseLicenseChecker {
  private EnterpriseLicenseChecker() {
  }

  /**
   * Singleton
   */
  private static class Singleton {
    /**
     * The holder class delays creation until getInstance is first called, and the JVM runs that
     * initialization only once, even under concurrent calls.
     */
    private static final EnterpriseLicenseChecker INSTANCE = new EnterpriseLicenseChecker();
  }

  /**
   * @return The instance.
   */
  public static EnterpriseLicenseChecker getInstance() {
    return Singleton.INSTANCE;
  }

  /**
   * Date format used in the license.
   */
  private static final DateTimeFormatter DATE_FORMATTER = DateTimeFormatter.ofPattern("MM-dd-yyyy");

  /**
   * Accepted characters.
   */
  private static final String CHAR_SET = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789 _-.@";

  /**
   * Checks the license.
   *
   * @param license     License key.
   * @throws InvalidLicenseException The license is invalid.
   */
  public void checkAIPositronLicense(String license) throws InvalidLicenseException {
    checkLicense(license, EntepriseLicenseComponentsConstants.AI_POSITRON);
  }

  /**
   * Checks the license.
   *
   * @param license     License key.
   * @throws InvalidLicenseException The license is invalid.
   */
  public void checkAIPositronWebAuthorLicense(String license) throws InvalidLicenseException {
    checkLicense(license, EntepriseLicenseComponentsConstants.AI_POSITRON_FOR_WEB_AUTHOR);
  }
  
  /**
   * Checks the license.
   *
   * @param license           License key.
   * @param imposedComponent  A component to check the license against.
   * @throws InvalidLicenseException The license is invalid.
   */
  private void checkLicense(String license, String imposedComponent) throws InvalidLicenseException {
    // Order matters: the signature is verified before the date or component is acted on, so an
    // altered field fails as invalid rather than as expired.
    EntepriseLicenseInfo li = EnterpriseLicenseInfoUtil.loadLicense(license);
    checkSignature(li);
    checkExpirationDate(li);
    checkComponent(li, imposedComponent);
  }

  /**
   * Checks if the license is compatible with AI positron.
   * 
   * @param li  License info to check.
   * 
   * @throws InvalidLicenseException Thrown when the component field do not contain AI Positron
   */
  private void checkComponent(EntepriseLicenseInfo li, String component) throws InvalidLicenseException {
    // This is an exact, case-sensitive match. A missing Component is null and fails here.
    if (!component.equals(li.getComponent())) {
      throw new InvalidLicenseException("Current license is not compatible with AI-Positron.");
    }
  }

  /**
   * Checks it the license is expired.
   *
   * @param licenseInfo License info to check.
   * @throws InvalidLicenseException Thrown when the license is expired.
   */
  private void checkExpirationDate(EntepriseLicenseInfo licenseInfo) throws InvalidLicenseException {
    // This is the number of days added to Date. Trial licenses use Trial and all others use
    // Subscription.
    int duration = licenseInfo.isTrial() ? licenseInfo.getTrialDuration() : licenseInfo.getDuration();
    // An absent or malformed Date makes parse throw an unchecked exception, which propagates out
    // of this method.
    LocalDate endDate = LocalDate.parse(licenseInfo.getDate(), DATE_FORMATTER).plusDays(duration);
    LocalDate currentTime = LocalDate.now(ZoneId.systemDefault());
    // Date plus the duration is the last valid day, checked against the local calendar day. For
    // example, with a duration of 30, Date plus 30 days still passes and Date plus 31 days fails.
    if (endDate.compareTo(currentTime) < 0) {
      if (licenseInfo.isTrial()) {
        throw new InvalidLicenseException("You have used AI Positron Assistant on a trial basis and now your evaluation period is over.\n"
            + "If you would like to continue to use the add-on, you need a valid license key.");
      } else {
        throw new InvalidLicenseException("You have used AI Positron Assistant with a subscription license key which has expired.\n"
            + "If you would like to continue using the add-on, you need a valid license key.");
      }
    }
  }

  /**
   * Checks the key.
   *
   * @param licenseInfo License info to check.
   * @throws InvalidLicenseException Thrown when the signature is invalid.
   */
  private void checkSignature(EntepriseLicenseInfo licenseInfo) throws InvalidLicenseException {
    try {
      String toBeEncoded = getLicenseText(licenseInfo);
      // The algorithm and key must match those used to sign licenses. Changing either rejects
      // every existing key.
      Signature signature = Signature.getInstance("SHA1withDSA");
      signature.initVerify(new EnterprisePublicKey().getPublicKey());
      // Any change to the field order or formatting in getLicenseText changes these bytes and
      // breaks verification of all keys.
      signature.update(toBeEncoded.getBytes(StandardCharsets.UTF_8));
      String signatreFromLicense = licenseInfo.getSignature();
      // A missing SGN is rejected. Malformed Base64 throws IllegalArgumentException, which the
      // catch below turns into InvalidLicenseException.
      if (signatreFromLicense == null
          || !signature.verify(Base64.getDecoder().decode(signatreFromLicense))) {
        throw new InvalidLicenseException("The provided license information is invalid.");
      }
    } catch (InvalidKeyException | InvalidKeySpecException | NoSuchAlgorithmException | SignatureException
        | IllegalArgumentException e) {
      throw new InvalidLicenseException("Invalid signature exception.", e);
    }
  }

  /**
   * Builds the signed license text from the given license info
   *
   * @param licenseInfo Licsense info.
   *
   * @return The license text.
   */
  static String getLicenseText(EntepriseLicenseInfo licenseInfo) {
    int duration = licenseInfo.isTrial() ? licenseInfo.getTrialDuration() : licenseInfo.getDuration();
    // Component is wrapped as a one-element list, so "AI-Positron" is signed as "[AI-Positron]",
    // which the filter turns into "_AI-Positron_".
    String componentList = Arrays.asList(licenseInfo.getComponent()).toString();
    // NOTE: Certain fields must be filtered to contain only accepted chars..
    return (filterUnkownChars(licenseInfo.getRegistrationName()) +
        filterUnkownChars(licenseInfo.getCompany()) +
        Optional.ofNullable(licenseInfo.getDate())
            .filter(t -> !t.isEmpty())
            .map(t -> LocalDate.parse(t, DATE_FORMATTER).format(DATE_FORMATTER))
            .orElse("") +
        duration +
        licenseInfo.getNoOfLicenses() +
        filterUnkownChars(licenseInfo.getCategory()) +
        filterUnkownChars(componentList) +
        filterUnkownChars(licenseInfo.getVersion()));
  }

  /**
   * Filter out inaccepted characters.
   *
   * @param text Text to filter.
   * @return The text with unaccepted chars replaced by '_', empty for null.
   */
  private static String filterUnkownChars(String text) {
    StringBuilder buf = new StringBuilder();
    if (text != null) {
      buf.append(text);
      int len = buf.length();
      for (int i = 0; i < len; i++) {
        // The original character is kept when accepted, so 'a' stays 'a', while 'é' upper-cases to
        // 'É' and becomes '_'.
        if (CHAR_SET.indexOf(Character.toUpperCase(buf.charAt(i))) == -1) {
          buf.setCharAt(i, '_');
        }
      }
    }
    return buf.toString();
  }
}
