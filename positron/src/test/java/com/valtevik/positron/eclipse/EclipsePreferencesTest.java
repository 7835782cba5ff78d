/*
 * Opens the host's preference dialog without blocking, edits one control on each of the Positron,
 * AI service and RAG pages, and saves with OK. The options storage must then hold the context
 * text, the second connector's id, the new base URL and the "<Default>" model. It must also hold
 * the API key stored encrypted yet decrypting to what was typed, and RAG switched off.
 */
package com.valtevik.positron.eclipse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valtevik.positron.api.connector.AIConnector;
import com.valtevik.positron.connector.AIConnectorsManager;

import java.nio.file.Path;
import java.util.List;

import org.eclipse.jface.preference.IPreferenceNode;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.preference.PreferenceManager;
import org.eclipse.jface.util.SafeRunnable;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ro.sync.exml.workspace.api.options.WSOptionsStorage;

/**
 * The three preference pages of the plugin, opened in the host's preference dialog and saved with OK.
 */
class EclipsePreferencesTest {

  private static final String PARAM = "oxygen.positron.plugin.direct.connector.param.open-ai-connector.";

  @TempDir
  Path dir;

  @Test
  void pagesOpenInTheHostDialogAndSaveConnectorParametersWithSecretsEncryptedAndRAGOptions() throws Exception {
    // Makes JFace's SafeRunnable swallow errors instead of opening an error dialog, which would
    // stall a test that drives the dialog from code.
    SafeRunnable.setIgnoreErrors(true);
    try (EclipseSession session = new EclipseSession(dir)) {
      // The anonymous subclass opens up the protected showPage and okPressed, so pages are
      // switched and saved without clicking.
      var dialog = new PreferenceDialog(session.shell, session.host.createPreferenceManager()) {
        Control show(String name) {
          for (IPreferenceNode node : getPreferenceManager().getElements(PreferenceManager.PRE_ORDER)) {
            // Ids are matched by suffix, so the package prefix does not matter; when several nodes
            // match, the last one shown becomes current, and when none does the previous page
            // stays.
            if (node.getId().endsWith("." + name)) {
              showPage(node);
            }
          }
          session.dispatch();
          return getCurrentPage().getControl();
        }

        void ok() {
          okPressed();
        }
      };
      // Without blocking, open returns at once and the test keeps driving the dialog on this
      // thread.
      dialog.setBlockOnOpen(false);
      dialog.open();

      Control positron = dialog.show("PositronPreferencePage");
      EclipseSession.find(positron, StyledText.class, t -> true).get(0).setText("Manuals for wind turbines.");

      Control service = dialog.show("AIServicePreferencePage");
      List<Text> shown = EclipseSession.find(service, Text.class, Text::isVisible);
      // The key field is found by its SWT.PASSWORD style bit and the base URL field by its
      // prefilled https address.
      shown.stream().filter(t -> (t.getStyle() & SWT.PASSWORD) != 0).findFirst().get().setText("typed-secret");
      shown.stream().filter(t -> t.getText().startsWith("https://")).findFirst().get().setText("http://127.0.0.1:9/");
      Combo connectors = EclipseSession.find(service, Combo.class, c -> true).get(0);
      connectors.select(1);
      // Combo.select sends no event itself, so the Selection listener is notified by hand to make
      // the page switch to the second connector.
      connectors.notifyListeners(SWT.Selection, null);
      AIConnector chosen = AIConnectorsManager.getInstance().getConnectors().get(1);

      Control rag = dialog.show("RAGPreferencePage");
      List<Text> lists = EclipseSession.find(rag, Text.class, t -> t.getText().startsWith("- "));
      assertTrue(lists.get(0).getText().contains("- get_content_for_document_url"), lists.get(0).getText());
      // The Eclipse tools executor drops the key references tool.
      assertFalse(lists.get(0).getText().contains("get_corresponding_dita_keyrefs"));
      assertTrue(lists.get(1).getText().contains("- add_"), lists.get(1).getText());
      Button enableFunctions = EclipseSession.find(rag, Button.class, b -> (b.getStyle() & SWT.CHECK) != 0).get(0);
      enableFunctions.setSelection(false);

      dialog.ok();
      // Closing the pages leaves the colour that every placeholder field paints its hint with.
      assertFalse(session.display.getSystemColor(SWT.COLOR_DARK_GRAY).isDisposed());

      WSOptionsStorage options = session.workspace.getOptionsStorage();
      assertEquals("Manuals for wind turbines.", options.getOption("oxygen.positron.plugin.context.info", null));
      assertEquals(chosen.getConnectorId(), options.getOption("oxygen.positron.plugin.direct.connector", null));
      assertEquals("http://127.0.0.1:9/", options.getOption(PARAM + "base_URL_param", null));
      assertEquals("<Default>", options.getOption(PARAM + "model_param", null));
      String storedSecret = options.getOption(PARAM + "ai_key_param", null);
      assertNotEquals("typed-secret", storedSecret);
      // The stored value differs from the typed key but decrypts back to it through the
      // workspace's UtilAccess.
      assertEquals("typed-secret", session.workspace.getUtilAccess().decrypt(storedSecret));
      assertEquals("false", options.getOption("oxygen.positron.plugin.enable.rag", null));
      // The closed pages no longer follow the options they showed.
      options.setOption("oxygen.positron.plugin.ask.confirmation.rag", "false");
    }
  }
}
