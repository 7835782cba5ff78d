/*
 * Checks how a failed server response becomes a CannotComputeCompletionDetailsException, covering
 * its message, cause, retry flag and error code. It also checks the helpers that join the messages
 * of several errors and build help links from their codes. The fail helper builds each failed
 * response and catches the exception, and every assertion reads that result. The verified-email
 * flag is passed as a supplier, because the 403 case depends on it.
 */
package com.valtevik.positron.core.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valtevik.positron.core.CannotComputeCompletionDetailsException;
import com.valtevik.positron.core.HostFakes;
import com.valtevik.positron.core.auth.exceptions.InvalidAuthTokenException;
import com.valtevik.positron.core.auth.exceptions.InvalidRestApiException;
import com.valtevik.positron.core.plugin.Translator;
import com.valtevik.positron.utilities.error.ApiErrorCodes;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.ResponseBody;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import retrofit2.Response;

/**
 * Failed server responses become exceptions with the message, code and links the user sees.
 */
class PositronErrorsUtilTest {

  /**
   * The workspace gets an empty option map and a handler that answers null, and the Translator is
   * new for each test; the assertions compare messages with translation keys.
   */
  @BeforeEach
  void untranslatedHost() {
    HostFakes.installWorkspace(new HashMap<>(), (name, args) -> null);
    Translator.setInstance(new Translator());
  }

  /**
   * Each response has a JSON media type, so a body that is not JSON, as in the 500 case, tests the
   * parsing failure and not a content-type check.
   */
  private static CannotComputeCompletionDetailsException fail(int status, String body, boolean verified) {
    Response<Object> response = Response.error(status, ResponseBody.create(body, MediaType.get("application/json")));
    return assertThrows(CannotComputeCompletionDetailsException.class,
        () -> PositronErrorsUtil.throwExceptionForFailedRequest(response, () -> verified));
  }

  @Test
  void statusFamiliesGiveTheirErrors() {
    assertTrue(fail(401, "", true).getCause() instanceof InvalidAuthTokenException);
    // The same 403 status gives a different message depending on the verified flag: unverified
    // gives the email message, verified gives the access-denied one.
    assertEquals("Email_not_verified_Check_view", fail(403, "", false).getMessage());
    assertEquals("Access_to_platform_denied", fail(403, "", true).getMessage());
    assertTrue(fail(405, "", true).getCause() instanceof InvalidRestApiException);

    // On a 429 the message is taken from the body's "message" field, and the exception allows a
    // retry.
    CannotComputeCompletionDetailsException tooMany = fail(429, "{\"message\":\"Slow down\"}", true);
    assertEquals("Slow down", tooMany.getMessage());
    assertTrue(tooMany.isAbleToRetry());

    // An HTML body cannot be read as JSON, so the message falls back to the generic key, and the
    // exception still allows a retry.
    CannotComputeCompletionDetailsException unreadable = fail(500, "<html>oops</html>", true);
    assertEquals("service_cannot_be_reached", unreadable.getMessage());
    assertTrue(unreadable.isAbleToRetry());
  }

  @Test
  void errorCodesGiveMessagesAndSubscriptionLink() {
    CannotComputeCompletionDetailsException noCredits = fail(400, "{\"message\":\"Not enough credits\",\"code\":\"015\"}", true);
    assertEquals("Not enough credits", noCredits.getMessage());
    assertEquals("015", noCredits.getPositronErrorCode());
    assertFalse(PositronServiceUtil.isBlockerCompletionException(noCredits));

    List<Throwable> errors = List.of(noCredits, fail(400, "{\"message\":\"Plan expired\",\"code\":\"017\"}", true));
    // The messages of the two errors are joined with one space, and the empty first argument adds
    // nothing.
    assertEquals("Not enough credits Plan expired", PositronServiceUtil.extractErrorMessage("", errors));
    // Codes 015 and 017 both lead to the same subscription link, and Map.of equality proves that
    // only one entry is made, at the base URL plus "/subscriptions".
    Map<String, String> links = PositronServiceUtil.computeErrorLinks(
        PositronServiceUtil.extractPositronErrorCodes(errors), "http://127.0.0.1:1");
    assertEquals(Map.of("Manage_subscription...", "http://127.0.0.1:1/subscriptions"), links);

    // Code 018 gives no link at all.
    CannotComputeCompletionDetailsException moderation = fail(400, "{\"message\":\"Flagged\",\"code\":\"018\"}", true);
    assertTrue(PositronServiceUtil.computeErrorLinks(
        PositronServiceUtil.extractPositronErrorCodes(List.of(moderation)), "http://127.0.0.1:1").isEmpty());

    // For a 502 the error code read from the body is not kept as it stands; the exception carries
    // OPEN_AI_ERROR's code instead.
    assertEquals(ApiErrorCodes.OPEN_AI_ERROR.getCode(),
        fail(502, "{\"message\":\"Provider failed\",\"code\":\"020\"}", true).getPositronErrorCode());
  }
}
