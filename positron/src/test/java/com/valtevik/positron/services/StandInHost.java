/*
 * start() creates one AIServicesStandIn per JVM on first use and, on every call, installs a proxy
 * PluginWorkspace. That workspace's options storage works on the shared OPTIONS map, and its
 * UtilAccess encrypts by adding a prefix. streamedText runs a provider's incremental action, built
 * by action() and userMessage(), and gathers the non-empty text of each chunk.
 */
package com.valtevik.positron.services;

import com.valtevik.positron.api.connector.dto.Message;
import com.valtevik.positron.api.connector.dto.MessageTextContent;
import com.valtevik.positron.api.connector.dto.RoleType;
import com.valtevik.positron.core.AICompletionDetailsProvider;
import com.valtevik.positron.stubs.server.AIServicesStandIn;
import com.valtevik.positron.utilities.AIRequestUtil;
import com.valtevik.positron.utilities.json.AIActionDetails;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import ro.sync.exml.workspace.api.PluginWorkspace;
import ro.sync.exml.workspace.api.PluginWorkspaceProvider;
import ro.sync.exml.workspace.api.options.WSOptionsStorage;
import ro.sync.exml.workspace.api.util.UtilAccess;

/**
 * The host's part in these tests: a workspace whose options live in memory, which accepts the
 * stand-in's certificate, and the AI services stand-in on 127.0.0.1.
 */
public final class StandInHost {

  /**
   * Shared by all tests in the JVM and never cleared here, so values one test writes stay visible
   * to later ones.
   */
  public static final Map<String, String> OPTIONS = new ConcurrentHashMap<>();

  private static AIServicesStandIn standIn;

  private StandInHost() {
  }

  public static synchronized AIServicesStandIn start() throws Exception {
    if (standIn == null) {
      // Created only on the first call and reused afterwards; synchronized keeps two threads from
      // creating two servers.
      standIn = new AIServicesStandIn(0, 0, AIServicesStandIn.DEFAULT_API_KEY);
    }
    // Installed on every start: tests of other packages install workspaces of their own.
    WSOptionsStorage options = implement(WSOptionsStorage.class, (name, args) -> {
      if ("getOption".equals(name)) {
        return OPTIONS.getOrDefault(args[0], (String) args[1]);
      } else if ("setOption".equals(name) && args[1] == null) {
        OPTIONS.remove(args[0]);
      } else if ("setOption".equals(name)) {
        OPTIONS.put((String) args[0], (String) args[1]);
      }
      return null;
    });
    UtilAccess util = implement(UtilAccess.class, (name, args) -> {
      String text = (String) args[0];
      if ("encrypt".equals(name)) {
        return "encrypted:" + text;
      }
      // decrypt strips the 10-character "encrypted:" prefix, so "encrypted:abc" gives "abc"; a
      // null text, a text without the prefix or any other method yields null.
      return "decrypt".equals(name) && text != null && text.startsWith("encrypted:") ? text.substring(10) : null;
    });
    PluginWorkspaceProvider.setPluginWorkspace(implement(PluginWorkspace.class, (name, args) -> {
      switch (name) {
        case "getOptionsStorage": return options;
        case "getUtilAccess": return util;
        // Only the certificate flag is answered, with TRUE; any other property is null.
        case "getGlobalObjectProperty": return "automatically.accept.certificates".equals(args[0]) ? Boolean.TRUE : null;
        default: return null;
      }
    }));
    return standIn;
  }

  interface Answer {
    Object answer(String method, Object[] args);
  }

  static <T> T implement(Class<T> type, Answer answer) {
    return type.cast(Proxy.newProxyInstance(StandInHost.class.getClassLoader(), new Class<?>[] {type},
        (proxy, method, args) -> {
          Object result = answer.answer(method.getName(), args);
          // Answers give null for void and unhandled methods, and a null for a primitive boolean
          // would throw NullPointerException on unboxing, so it becomes false.
          return result == null && method.getReturnType() == boolean.class ? Boolean.FALSE : result;
        }));
  }

  /**
   * An action that sends the user's message, and offers the given tools.
   */
  static AIActionDetails action(String... functionRefs) throws Exception {
    StringBuilder refs = new StringBuilder();
    for (String ref : functionRefs) {
      // Joins references with commas, so "a" and "b" give {"ref":"a"},{"ref":"b"}, and no
      // references leave function_refs empty.
      refs.append(refs.length() > 0 ? "," : "").append("{\"ref\":\"").append(ref).append("\"}");
    }
    return AIRequestUtil.defaultObjectMapper().readValue("{\"id\":\"action.stand.in.test\",\"type\":\"show-response\","
        + "\"parameters\":{\"max_tokens\":2000,\"function_refs\":[" + refs + "]}}", AIActionDetails.class);
  }

  static List<Message> userMessage(String text) {
    return new ArrayList<>(List.of(new Message(RoleType.USER, new MessageTextContent(text))));
  }

  /**
   * Runs the action the way the plugins do and returns the text of each chunk received.
   */
  public static List<String> streamedText(AICompletionDetailsProvider provider, String userText, String... functionRefs) throws Exception {
    List<String> texts = new ArrayList<>();
    // blockingForEach returns only once the response stream ends, so the list is complete when
    // returned, and an error in the stream is thrown from here.
    provider.executeActionIncremental(action(functionRefs), userMessage(userText), new HashMap<>()).getResponseContent()
        .blockingForEach(chunk -> {
          String text = chunk.getChoices().get(0).getCompletionText();
          if (text != null && !text.isEmpty()) {
            texts.add(text);
          }
        });
    return texts;
  }
}
