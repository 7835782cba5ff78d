package com.valtevik.positron.utilities;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.valtevik.positron.api.connector.dto.ImageUrl;
import com.valtevik.positron.api.connector.dto.Message;
import com.valtevik.positron.api.connector.dto.MessageContent;
import com.valtevik.positron.api.connector.dto.MessageImageUrlContent;
import com.valtevik.positron.api.connector.dto.MessageImageUrlWithResolutionContent;
import com.valtevik.positron.api.connector.dto.MessageTextContent;
import com.valtevik.positron.api.connector.dto.Pair;
import com.valtevik.positron.api.connector.dto.RoleType;
import com.valtevik.positron.utilities.exceptions.InvalidMessageException;
import com.valtevik.positron.utilities.exceptions.ModelTokensLimitExcededException;

import java.util.List;

import org.junit.jupiter.api.Test;

class TokensUtilTest {

  /**
   * @param tokens The number of text tokens (four characters each).
   */
  private static List<Message> text(int tokens) {
    return List.of(new Message(RoleType.USER, new MessageTextContent("abcd".repeat(tokens))));
  }

  @Test
  void requestOverTheModelLimitIsRefused() {
    // gpt-4 allows 8192 tokens in models.json.
    ModelTokensLimitExcededException e = assertThrows(ModelTokensLimitExcededException.class,
        () -> TokensUtil.checkLimit(text(7500), "gpt-4", 1000, 0));
    assertEquals(8192, e.getMaxTotalTokens());
    assertEquals(7500, e.getPrefixTokens());
    assertDoesNotThrow(() -> TokensUtil.checkLimit(text(7000), "gpt-4", 1000, 0));
  }

  @Test
  void limitFollowsTheModelFamilyAndTheAnswerBudget() {
    // A dated name takes its family's limit.
    assertThrows(ModelTokensLimitExcededException.class, () -> TokensUtil.checkLimit(text(7500), "gpt-4-0613", 1000, 0));
    assertDoesNotThrow(() -> TokensUtil.checkLimit(text(100_000), "gpt-4o-2024-05-13", 1000, 0));
    // Without a token count the answer takes the weight, else half of the model limit.
    assertDoesNotThrow(() -> TokensUtil.checkLimit(text(6000), "gpt-4", 0, 0.25f));
    assertThrows(ModelTokensLimitExcededException.class, () -> TokensUtil.checkLimit(text(6000), "gpt-4", 0, 0));
    // Engines outside the gpt-4 family are not checked.
    assertDoesNotThrow(() -> TokensUtil.checkLimit(text(1_000_000), "gpt-3.5-turbo", 1000, 0));
  }

  @Test
  void imagesCostByTheirTiles() throws Exception {
    MessageContent large = new MessageImageUrlWithResolutionContent(new ImageUrl("data:image/png;base64,AA"), new Pair<>(4096, 3072));
    MessageContent small = new MessageImageUrlWithResolutionContent(new ImageUrl("data:image/png;base64,AA"), new Pair<>(300, 200));
    assertEquals(765 + 85, TokensUtil.calculateTokens(List.of(new Message(RoleType.USER, List.of(large, small)))));

    List<Message> withoutResolution = List.of(new Message(RoleType.USER, new MessageImageUrlContent(new ImageUrl("x"))));
    assertThrows(InvalidMessageException.class, () -> TokensUtil.calculateTokens(withoutResolution));
  }
}
