/*
 * Exposes the License Server check as a web-callable operation: it passes the reviewer's author
 * name to LicenseServerChecker and returns the resulting code's name.
 */
package com.valtevik.positron.enterprise.licenseserver;

import ro.sync.ecss.extensions.api.ArgumentsMap;
import ro.sync.ecss.extensions.api.AuthorOperationException;
import ro.sync.ecss.extensions.api.WebappCompatible;
import ro.sync.ecss.extensions.api.webapp.AuthorDocumentModel;
import ro.sync.ecss.extensions.api.webapp.AuthorOperationWithResult;
import ro.sync.ecss.extensions.api.webapp.WebappRestSafe;

/**
 * Checks the license of the current reviewer on the License Server.
 */
@WebappRestSafe
@WebappCompatible
public class CheckLicenseServerOperation extends AuthorOperationWithResult {
  
  
  @Override
  public String doOperation(AuthorDocumentModel model, ArgumentsMap args)
      throws IllegalArgumentException, AuthorOperationException {
    // Connection and license failures come back as codes, for example UNABLE_TO_CONNECT_LS, rather
    // than as exceptions.
    PositronLicenseServerResponseCode checkLicenseNow = LicenseServerChecker.checkLicenseNow(model.getAuthorAccess().getReviewController().getReviewerAuthorName());
    // The enum does not override toString, so the result is the constant name, for example
    // "GRANTED".
    return checkLicenseNow.toString();
  }
}
