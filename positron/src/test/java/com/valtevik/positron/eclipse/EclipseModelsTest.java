/*
 * Finds the models drop-down in the view's toolbar by its "<Default>" label and checks that its
 * menu lists exactly the selected connector's models, in order. Picking another model must update
 * both the toolbar label and the model of a configured CompletionRequest. Picking the first entry
 * again must remove the stored model option and bring the request back to the default engine.
 */
package com.valtevik.positron.eclipse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valtevik.ai.positron.license.exception.InvalidLicenseException;
import com.valtevik.positron.api.connector.dto.CompletionRequest;
import com.valtevik.positron.connector.api.BuiltInAIConnector;
import com.valtevik.positron.eclipse.completion.DirectConnectionHelper;
import com.valtevik.positron.eclipse.utils.PopupMenuAction;
import com.valtevik.positron.plugin.license.DirectConnectionLicenseManager;
import com.valtevik.positron.utilities.AIProviderConstants;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The models drop-down of the Eclipse view (SWT, run under xvfb-run).
 */
class EclipseModelsTest {

  @TempDir
  Path dir;

  /**
   * @return The entries of a drop-down's menu, filled as when it is shown.
   */
  private static List<MenuItem> entries(PopupMenuAction dropDown, ToolBar toolBar) {
    Menu menu = dropDown.getMenu(toolBar);
    // The menu's Show listeners fill in its items, so firing SWT.Show without putting the menu on
    // screen is what makes getItems return the entries.
    menu.notifyListeners(SWT.Show, new Event());
    return Arrays.asList(menu.getItems());
  }

  @Test
  void theModelsDropDownListsTheConnectorsModelsAndChangesTheModelUsed() throws Exception {
    try (EclipseSession session = new EclipseSession(dir)) {
      // The licence refuses here, yet the models item is still expected to be enabled.
      assertThrows(InvalidLicenseException.class, () -> DirectConnectionLicenseManager.getInstance().checkDirectConnectionLicense());
      ToolBar toolBar = EclipseSession.find(session.viewArea, ToolBar.class, t -> true).get(0);
      ToolItem modelsItem = Arrays.stream(toolBar.getItems())
          .filter(item -> "<Default>".equals(item.getText())).findFirst().orElseThrow();
      assertTrue(modelsItem.isEnabled());

      PopupMenuAction models = (PopupMenuAction) ((ActionContributionItem) modelsItem.getData()).getAction();
      List<MenuItem> entries = entries(models, toolBar);
      BuiltInAIConnector connector = (BuiltInAIConnector) DirectConnectionHelper.getSelectedConnector().orElseThrow();
      // Comparing lists checks order too, so the menu's first entry is the connector's first
      // model; the unpinning step below selects that entry as the default.
      assertEquals(List.copyOf(connector.getAvailableModels()), entries.stream().map(MenuItem::getText).collect(Collectors.toList()));

      MenuItem chosen = entries.stream().filter(item -> !"<Default>".equals(item.getText())).findFirst().orElseThrow();
      String model = chosen.getText();
      // Selection is fired directly on the item, and dispatch runs the UI updates it queued before
      // the label is read.
      chosen.notifyListeners(SWT.Selection, new Event());
      session.dispatch();
      assertEquals(model, modelsItem.getText());
      assertEquals(model, connector.configureCompletionRequest(new CompletionRequest()).getModel());

      // Choosing the default again unpins the model: the request falls back to the default engine.
      entries(models, toolBar).get(0).notifyListeners(SWT.Selection, new Event());
      session.dispatch();
      // Read with a null fallback, the option must come back null: unpinning removes the model
      // parameter rather than writing a value.
      assertNull(session.workspace.getOptionsStorage().getOption(
          "oxygen.positron.plugin.direct.connector.param.open-ai-connector.model_param", null));
      assertEquals(AIProviderConstants.DEFAULT_ENGINE.getId(), connector.configureCompletionRequest(new CompletionRequest()).getModel());
    }
  }
}
