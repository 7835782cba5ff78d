/*
 * Checks the plugin view for an account whose e-mail is not verified: it sets
 * positron.signin.unverified, starts the shared host and signs in, then waits for the verification
 * panel. It then clicks the panel's Resend email link and waits until a showing text component
 * reads Email sent. Every Swing access goes through onEdt, and every wait polls through waitFor.
 */
package com.valtevik.positron.desktop;

import static com.valtevik.positron.desktop.DesktopHost.find;
import static com.valtevik.positron.desktop.DesktopHost.onEdt;
import static com.valtevik.positron.desktop.DesktopHost.waitFor;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.valtevik.positron.connection.ui.EmailNotVerifiedPanel;
import com.valtevik.positron.plugin.ui.LinkLabel;
import com.valtevik.positron.stubs.desktop.DesktopHostLauncher;

import javax.swing.JComponent;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.Test;

/**
 * An account whose e-mail is not verified yet, signed in from the desktop plugin's view.
 */
class DesktopEmailNotVerifiedTest {

  @Test
  void theViewAsksForTheVerificationAndResendsTheEmail() throws Exception {
    // The property is set before start() and login() and never cleared here, so it stays set for
    // any later test in the same JVM.
    System.setProperty("positron.signin.unverified", "true");
    DesktopHostLauncher host = DesktopHost.start();
    JComponent view = onEdt(() -> host.getWorkspace().getView("PositronPluginViewID"));
    DesktopHost.login();
    // The predicate accepts any panel; orElse(null) keeps waitFor polling until one is showing in
    // the view.
    EmailNotVerifiedPanel panel = waitFor(() -> find(view, EmailNotVerifiedPanel.class, p -> true).stream().findFirst().orElse(null),
        "the e-mail verification panel");
    onEdt(() -> {
      // The match includes the angle brackets, so the label's text holds markup around the words;
      // get(0) throws if no such link is showing.
      find(panel, LinkLabel.class, l -> l.getText().contains(">Resend email<")).get(0).performAction();
      return null;
    });
    // An empty result maps to null, which keeps waitFor polling; true ends the wait.
    assertNotNull(waitFor(() -> find(view, JTextComponent.class, t -> "Email sent".equals(t.getText())).isEmpty() ? null : true,
        "the status of the e-mail sent"));
  }
}
