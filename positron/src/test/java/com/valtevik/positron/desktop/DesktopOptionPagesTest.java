/*
 * Drives the plugin's preferences dialog, opened from its Preferences item in the frame's menu
 * bar, on the shared host after one sign-in. The ordered tests build on one another: the first
 * sets values on all six tabs and checks the saved options, and the second excludes the Summarize
 * action. The third picks the google-gemini connector while the enterprise property is set and
 * checks that its key is stored encrypted. openPreferences clicks the item through invokeLater and
 * finds the dialog with waitFor; page, checkBox and items locate controls by tab index and
 * translated text.
 */
package com.valtevik.positron.desktop;

import static com.valtevik.positron.desktop.DesktopHost.find;
import static com.valtevik.positron.desktop.DesktopHost.onEdt;
import static com.valtevik.positron.desktop.DesktopHost.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.valtevik.positron.api.connector.AIConnector;
import com.valtevik.positron.connector.AIConnectorsManager;
import com.valtevik.positron.core.plugin.Translator;
import com.valtevik.positron.plugin.preferences.OpenPreferencesPageAction;
import com.valtevik.positron.stubs.desktop.DesktopHostLauncher;
import com.valtevik.positron.stubs.desktop.DesktopWorkspace;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPasswordField;
import javax.swing.JPopupMenu;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The six option pages of the desktop plugin, opened from the AI menu in the host's preferences dialog.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DesktopOptionPagesTest {

  /**
   * Set once in start() and used by every test and helper below.
   */
  private static DesktopHostLauncher host;
  private static DesktopWorkspace workspace;

  /**
   * Runs once for the class; all three tests rely on the connected state it leaves.
   */
  @BeforeAll
  static void start() throws Exception {
    host = DesktopHost.start();
    workspace = host.getWorkspace();
    DesktopHost.login();
  }

  @Test
  @Order(1)
  void theSixPagesSaveWhatTheUserSets() throws Exception {
    // Six tabs are expected, and the indices below address them by position.
    JTabbedPane tabs = openPreferences();
    assertEquals(6, onEdt(tabs::getTabCount));
    // All edits run in one event-thread task that ends with OK, so they are saved together; the
    // chosen model's text is returned for the checks that follow.
    String model = onEdt(() -> {
      // Takes the first editable text area on tab 0.
      find(page(tabs, 0), JTextArea.class, JTextArea::isEditable).get(0).setText("Readers are technicians.");
      checkBox(page(tabs, 0), "Auto_Validate_AI_Content").setSelected(false);
      checkBox(page(tabs, 1), "Embed_Widget_Assistant").setSelected(false);
      JComboBox<?> models = find(page(tabs, 2), JComboBox.class, c -> true).get(0);
      // Index 1 needs at least two entries in the list; the string form of the selected item is
      // what the model option must hold.
      models.setSelectedIndex(1);
      checkBox(page(tabs, 3), "Enable_writing_content_in_project").setSelected(false);
      find(page(tabs, 4), JTextArea.class, JTextArea::isEditable).get(0).setText("Prefers short sentences.");
      // The spinner value 700 must be saved as the text 700.
      find(page(tabs, 5), JSpinner.class, s -> true).get(0).setValue(700);
      String chosen = String.valueOf(models.getSelectedItem());
      DesktopHost.button("OK").doClick();
      return chosen;
    });
    // The option keys follow the controls in the order they were set above, tab by tab.
    assertEquals("Readers are technicians.", workspace.getOption("oxygen.positron.plugin.context.info", null));
    assertEquals("false", workspace.getOption("oxygen.positron.plugin.auto.validate.ai.content", null));
    assertEquals("false", workspace.getOption("oxygen.positron.plugin.enable.embedded.widget", null));
    assertEquals(model, workspace.getOption("default.engine.model", null));
    assertEquals("false", workspace.getOption("oxygen.positron.plugin.enable.project.write", null));
    assertEquals("Prefers short sentences.", workspace.getOption("oxygen.positron.plugin.memory", null));
    assertEquals("700", workspace.getOption("oxygen.positron.plugin.functions.cache.size", null));

    // Opened again, the pages show the saved values.
    JTabbedPane again = openPreferences();
    // Reopening must show the saved values; Cancel closes the dialog without saving again.
    onEdt(() -> {
      assertEquals("Prefers short sentences.", find(page(again, 4), JTextArea.class, JTextArea::isEditable).get(0).getText());
      assertEquals(model, find(page(again, 2), JComboBox.class, c -> true).get(0).getSelectedItem());
      DesktopHost.button("Cancel").doClick();
      return null;
    });
  }

  @Test
  @Order(2)
  void anActionExcludedFromTheActionsPageLeavesTheAIMenu() throws Exception {
    // The server action must first be present in the menu, so its later absence shows that the
    // exclusion took effect.
    assertNotNull(waitFor(() -> aiMenuItem(i -> "Summarize".equals(i.getText())), "the server action in the AI menu"));
    JTabbedPane tabs = openPreferences();
    onEdt(() -> {
      // The filter button is found through its action's name, the translated tooltip text, not
      // through its label.
      String name = Translator.getInstance().getTranslation("Filter_Actions_By_ID_Tooltip_Button");
      find(page(tabs, 1), AbstractButton.class, b -> b.getAction() != null && name.equals(b.getAction().getValue(Action.NAME)))
          .get(0).doClick();
      return null;
    });
    // The button opens a popup whose check-box items list the actions; the Summarize item is taken
    // from any showing popup.
    JCheckBoxMenuItem summarize = waitFor(() -> Arrays.stream(Window.getWindows())
        .flatMap(w -> find(w, JPopupMenu.class, p -> true).stream()).flatMap(p -> items(p.getComponents()).stream())
        .filter(i -> i instanceof JCheckBoxMenuItem && "Summarize".equals(i.getText())).map(i -> (JCheckBoxMenuItem) i)
        .findFirst().orElse(null), "the Summarize item of the page's actions menu");
    onEdt(() -> {
      // Toggling Summarize and pressing OK must leave the ignore option holding just that action's
      // id.
      summarize.doClick();
      DesktopHost.button("OK").doClick();
      return null;
    });
    assertEquals("action.summarize.report", workspace.getOption("oxygen.positron.plugin.ignore.actions", null));
    // The supplier returns a boolean, so waitFor keeps polling while the item is still in the
    // menu.
    assertNotNull(waitFor(() -> aiMenuItem(i -> "Summarize".equals(i.getText())) == null, "the AI menu without the excluded action"));
  }

  @Test
  @Order(3)
  void theChosenConnectorGetsItsParametersWithTheSecretEncrypted() throws Exception {
    // Set for this test only and cleared in finally, so later tests do not see it.
    System.setProperty("oxygen.ai.positron.enterprise", "true");
    try {
      JTabbedPane tabs = openPreferences();
      onEdt(() -> {
        Container page = page(tabs, 2);
        JComboBox<?> connectors = find(page, JComboBox.class, c -> true).get(0);
        // Selects by connector id; the loop does not stop at a match, so the last matching index
        // wins.
        for (int i = 0; i < connectors.getItemCount(); i++) {
          if ("google-gemini-ai-connector".equals(((AIConnector) connectors.getItemAt(i)).getConnectorId())) {
            connectors.setSelectedIndex(i);
          }
        }
        // The address goes into the first editable plain text field; a JPasswordField is also a
        // JTextField, so it is excluded here.
        find(page, JTextField.class, f -> !(f instanceof JPasswordField) && f.isEditable()).get(0)
            .setText(host.getStandIn().getBaseUrl());
        find(page, JPasswordField.class, f -> true).get(0).setText("gemini-secret");
        DesktopHost.button("OK").doClick();
        return null;
      });
      assertEquals("google-gemini-ai-connector", workspace.getOption("oxygen.positron.plugin.direct.connector", null));
      String stored = workspace.getOption("oxygen.positron.plugin.direct.connector.param.google-gemini-ai-connector.ai_key_param", null);
      // The stored value must not contain the plain secret, yet the host's decrypt must restore
      // it.
      assertFalse(stored.contains("gemini-secret"), stored);
      assertEquals("gemini-secret", workspace.getStandaloneHost().getUtilAccess().decrypt(stored));
      // The connector that the plugin uses holds the decrypted secret and the address.
      AIConnector gemini = AIConnectorsManager.getInstance().getConnector("google-gemini-ai-connector");
      // Polled, because the check passes only once the connector holds the new key.
      waitFor(() -> "gemini-secret".equals(gemini.getResolvedParameters().get("ai_key_param")), "the connector's key");
      assertEquals(host.getStandIn().getBaseUrl(), gemini.getResolvedParameters().get("base_URL_param"));

      JTabbedPane again = openPreferences();
      onEdt(() -> {
        // Reopened, the password field must show the decrypted secret.
        assertEquals("gemini-secret", new String(find(page(again, 2), JPasswordField.class, f -> true).get(0).getPassword()));
        DesktopHost.button("Cancel").doClick();
        return null;
      });
    } finally {
      System.clearProperty("oxygen.ai.positron.enterprise");
    }
  }

  /**
   * Opens the preferences from the plugin's "Preferences" item of the AI menu.
   */
  private static JTabbedPane openPreferences() throws Exception {
    // The item is recognised by the class of its action, not by its label.
    JMenuItem item = waitFor(() -> aiMenuItem(i -> i.getAction() instanceof OpenPreferencesPageAction),
        "the Preferences item of the AI menu");
    // invokeLater rather than onEdt, so the test thread does not wait for the click's handlers to
    // finish while the dialog opens.
    SwingUtilities.invokeLater(item::doClick);
    // Accepts only a showing JDialog titled Preferences.
    JDialog dialog = waitFor(() -> (JDialog) Arrays.stream(Window.getWindows())
        .filter(w -> w instanceof JDialog && w.isShowing() && "Preferences".equals(((JDialog) w).getTitle()))
        .findFirst().orElse(null), "the preferences dialog");
    // The first JTabbedPane in the dialog holds the plugin's pages.
    return onEdt(() -> find(dialog.getContentPane(), JTabbedPane.class, t -> true).get(0));
  }

  /**
   * @return The first item of the main menu's menus and submenus that passes the test, or null.
   */
  private static JMenuItem aiMenuItem(Predicate<JMenuItem> test) {
    // Flattens every menu of the frame's menu bar, so an item from any menu can match, not only
    // one from the AI menu.
    return items(host.getWindow().getFrame().getJMenuBar().getComponents()).stream().filter(test).findFirst().orElse(null);
  }

  /**
   * Collects the leaf items of menus and submenus through getMenuComponents, which holds them even
   * while the menus are closed; a JMenu itself is never added.
   */
  private static List<JMenuItem> items(Component[] components) {
    List<JMenuItem> items = new ArrayList<>();
    for (Component c : components) {
      if (c instanceof JMenu) {
        items.addAll(items(((JMenu) c).getMenuComponents()));
      } else if (c instanceof JMenuItem) {
        items.add((JMenuItem) c);
      }
    }
    return items;
  }

  private static Container page(JTabbedPane tabs, int index) {
    // Selects the tab first so its page is showing, since find returns only showing components.
    tabs.setSelectedIndex(index);
    return (Container) tabs.getComponentAt(index);
  }

  private static AbstractButton checkBox(Container page, String key) {
    // Matches by translated text; get(0) throws if no such button is showing.
    return find(page, AbstractButton.class, b -> Translator.getInstance().getTranslation(key).equals(b.getText())).get(0);
  }
}
