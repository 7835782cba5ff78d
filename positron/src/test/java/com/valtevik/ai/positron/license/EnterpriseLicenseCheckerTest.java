package com.valtevik.ai.positron.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.valtevik.ai.positron.license.exception.InvalidLicenseException;

import java.security.spec.InvalidKeySpecException;

import org.junit.jupiter.api.Test;

class EnterpriseLicenseCheckerTest {

  private static final String LICENSE = "Registration_Name=Jörg Doe\n"
      + "Company=Example Inc.\n"
      + "Category=Enterprise\n"
      + "Component=AI-Positron\n"
      + "Version=1\n"
      + "Number_of_Licenses=5\n"
      + "Date=01-15-2030\n"
      + "Subscription=365\n"
      + "Trial=0\n"
      + "SGN=MCwCFFakeSignatureFakeSignature=\n";

  @Test
  void everyLicenseIsRefusedWithoutAVerificationKey() {
    InvalidLicenseException e = assertThrows(InvalidLicenseException.class,
        () -> EnterpriseLicenseChecker.getInstance().checkAIPositronLicense(LICENSE));
    assertEquals("Invalid signature exception.", e.getMessage());
    assertInstanceOf(InvalidKeySpecException.class, e.getCause());
    assertThrows(InvalidLicenseException.class,
        () -> EnterpriseLicenseChecker.getInstance().checkAIPositronWebAuthorLicense(LICENSE.replace("AI-Positron", "AI-Positron-WA")));
  }

  @Test
  void malformedLicenseGivesItsError() {
    for (String malformed : new String[] {null, LICENSE.replace("Number_of_Licenses=5", "Number_of_Licenses=five")}) {
      InvalidLicenseException e = assertThrows(InvalidLicenseException.class,
          () -> EnterpriseLicenseChecker.getInstance().checkAIPositronLicense(malformed));
      assertEquals("Invalid license format", e.getMessage());
    }
  }

  @Test
  void signedTextKeepsOnlyAcceptedCharacters() throws Exception {
    EntepriseLicenseInfo info = EnterpriseLicenseInfoUtil.loadLicense(LICENSE);
    assertEquals("J_rg DoeExample Inc.01-15-20303655Enterprise_AI-Positron_1",
        EnterpriseLicenseChecker.getLicenseText(info));
  }
}
