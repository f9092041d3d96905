package com.valtevik.translator.plugin.ui.util;

import com.valtevik.positron.api.connector.dto.ModelDescriptor;
import com.valtevik.translator.plugin.ai.ModelIdentifierUtil;
import com.valtevik.translator.plugin.ai.PositronModelsProvider;
import com.valtevik.translator.plugin.internationalization.Translator;
import com.valtevik.translator.plugin.ui.components.ComboBoxItem;
import com.valtevik.translator.plugin.ui.components.GroupComboBoxRenderer;
import com.valtevik.translator.plugin.ui.components.GroupedComboBoxModel;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import javax.swing.AbstractAction;
import javax.swing.JComboBox;
import javax.swing.JPopupMenu;

import ro.sync.exml.workspace.api.standalone.ui.Menu;
import ro.sync.exml.workspace.api.standalone.ui.OxygenUIComponentsFactory;

/**
 * Utility class for providing different UI components related to models.
 */
public class ModelsUIUtil {


  /**
   * Adds models to a provided popup menu based on their group categories and assigns actions using the provided function.
   *
   * @param modelsPopup   The popup menu to which the models should be added.
   * @param groupedModels A map containing the models grouped by category names.
   * @param actionCreator A function that provides an action for a given model descriptor.
   */
  public static void addModelsToPopup(JPopupMenu modelsPopup, Map<String, List<ModelDescriptor>> groupedModels,
                                      Function<ModelDescriptor, AbstractAction> actionCreator) {
    // LinkedHashMap keeps the input group order, so the menu shows groups in the order of
    // groupedModels.
    Map<String, List<ModelDescriptor>> aiPositronServiceModels = new LinkedHashMap<>();
    Map<String, List<ModelDescriptor>> externalAiServiceModels = new LinkedHashMap<>();

    for (Map.Entry<String, List<ModelDescriptor>> entry : groupedModels.entrySet()) {
      String key = entry.getKey();
      List<ModelDescriptor> modelDescriptors = entry.getValue();

      for (ModelDescriptor modelDescriptor : modelDescriptors) {
        // Models are tested up to the first "aips" id, but the whole list is stored, so a group with
        // any "aips" id goes into the Positron map with all of its models, and only there.
        if (modelDescriptor.getId().startsWith("aips")) {
          if (key.startsWith("AI Positron Service / ")) {
            // Positron entries already sit under one "AI Positron Service" submenu, so the prefix
            // is dropped, e.g. "AI Positron Service / Fast" becomes "Fast".
            key = key.substring("AI Positron Service / ".length()).trim();
          }
          aiPositronServiceModels.put(key, modelDescriptors);
          externalAiServiceModels.remove(entry.getKey());
          break;
        } else {
          externalAiServiceModels.put(key, modelDescriptors);
        }
      }
    }

    // The order fixes the layout: first the Positron submenu, then the default item, then the
    // external groups.
    addAiPositronServiceEntriesToMenu(modelsPopup, actionCreator, aiPositronServiceModels);
    // The Positron map is passed only to decide whether a single external group may be flattened.
    addExternalAiServiceEntriesToMenu(modelsPopup, actionCreator, aiPositronServiceModels, externalAiServiceModels);
  }

  private static void addExternalAiServiceEntriesToMenu(JPopupMenu modelsPopup, Function<ModelDescriptor, AbstractAction> actionCreator, Map<String, List<ModelDescriptor>> aiPositronServiceModels, Map<String, List<ModelDescriptor>> externalAiServiceModels) {
    // Handle the default option, if exists separately.
    Map<String, List<ModelDescriptor>> externalModelsWithoutDefault = handleDefaultGroup(modelsPopup, actionCreator, externalAiServiceModels);

    // Add remaining categories
    if (!externalModelsWithoutDefault.isEmpty()) {
      addExternalCategoriesToMenu(modelsPopup, actionCreator, aiPositronServiceModels, externalModelsWithoutDefault);
    }
  }

  /**
   * The caller's map is never changed, because "<Default>" is removed from a copy.
   */
  private static Map<String, List<ModelDescriptor>> handleDefaultGroup(JPopupMenu modelsPopup, Function<ModelDescriptor, AbstractAction> actionCreator, Map<String, List<ModelDescriptor>> externalAiServiceModels) {
    // Handle the default option, if exists separately
    if (externalAiServiceModels.containsKey("<Default>")) {
      List<ModelDescriptor> defaults = externalAiServiceModels.get("<Default>");
      if (defaults != null && !defaults.isEmpty()) {
        // Only the first "<Default>" model becomes an item. A null or empty list adds nothing, but
        // its key is still removed.
        modelsPopup.add(OxygenUIComponentsFactory.createMenuItem(actionCreator.apply(defaults.get(0))));
      }
      externalAiServiceModels = new LinkedHashMap<>(externalAiServiceModels);
      externalAiServiceModels.remove("<Default>");
    }
    return externalAiServiceModels;
  }

  private static void addExternalCategoriesToMenu(JPopupMenu modelsPopup, Function<ModelDescriptor, AbstractAction> actionCreator, Map<String, List<ModelDescriptor>> aiPositronServiceModels, Map<String, List<ModelDescriptor>> externalModelsWithoutDefault) {
    // A single external group is flattened into the top level only when there is no Positron
    // submenu beside it.
    if (externalModelsWithoutDefault.size() == 1 && aiPositronServiceModels.isEmpty()) {
      // Add items directly to menu
      List<ModelDescriptor> models = externalModelsWithoutDefault.values().iterator().next();
      for (ModelDescriptor model : models) {
        modelsPopup.add(OxygenUIComponentsFactory.createMenuItem(actionCreator.apply(model)));
      }
    } else {
      // Add category-based items
      for (Map.Entry<String, List<ModelDescriptor>> entry : externalModelsWithoutDefault.entrySet()) {
        String category = entry.getKey();
        List<ModelDescriptor> modelList = entry.getValue();

        // If category only has one model and it's the standalone UI label, add it directly
        if (modelList.size() == 1 && category.equals(modelList.get(0).getUiLabel())) {
          modelsPopup.add(OxygenUIComponentsFactory.createMenuItem(actionCreator.apply(modelList.get(0))));
        } else {
          // Create submenu for the provider
          Menu categoryMenu = OxygenUIComponentsFactory.createMenu(category);
          modelsPopup.add(categoryMenu);

          for (ModelDescriptor model : modelList) {
            categoryMenu.add(OxygenUIComponentsFactory.createMenuItem(actionCreator.apply(model)));
          }
        }
      }
    }
  }

  private static void addAiPositronServiceEntriesToMenu(JPopupMenu modelsPopup, Function<ModelDescriptor, AbstractAction> actionCreator, Map<String, List<ModelDescriptor>> aiPositronServiceModels) {
    if (!aiPositronServiceModels.isEmpty()) {
      Menu aiPositronMenu = OxygenUIComponentsFactory.createMenu(Translator.getInstance().getTranslation("AI_Positron_Service"));
      modelsPopup.add(aiPositronMenu);

      for (Map.Entry<String, List<ModelDescriptor>> entry : aiPositronServiceModels.entrySet()) {
        String key = entry.getKey();
        List<ModelDescriptor> value = entry.getValue();

        // One-model groups become direct items under the Positron submenu, without their group
        // name.
        if (value.size() == 1) {
          aiPositronMenu.add(OxygenUIComponentsFactory.createMenuItem(actionCreator.apply(value.get(0))));
        } else {
          Menu categoryMenu = OxygenUIComponentsFactory.createMenu(key);
          aiPositronMenu.add(categoryMenu);
          for (ModelDescriptor model : value) {
            categoryMenu.add(OxygenUIComponentsFactory.createMenuItem(actionCreator.apply(model)));
          }
        }
      }
    }
  }

  /**
   * Creates a JComboBox with models grouped by providers. Each group is represented as a header entry
   * followed by its models.
   * <p>
   * If only one group remains besides the default one, its models are added directly without a group header.
   *
   * @param groupedModels Map of group names (to display) and their associated models.
   * @return JComboBox with items grouped.
   */
  public static JComboBox<ComboBoxItem> createGroupedModelsComboBox(Map<String, List<ModelDescriptor>> groupedModels) {
    // By default the "AI Positron Service / " prefix is kept in group headers.
    return createGroupedModelsComboBox(groupedModels, true);
  }

  /**
   * Creates a JComboBox with models grouped by providers. Each group is represented as a header entry
   * followed by its models.
   * <p>
   * If only one group remains besides the default one, its models are added directly without a group header.
   *
   * @param groupedModels            Map of group names (to display) and their associated models.
   * @param keepPositronServicePrefix if true, keeps the "AI Positron Service / " prefix for positron models,
   *                                 if false, removes the prefix leaving only the model name
   * @return JComboBox with items grouped.
   */
  public static JComboBox<ComboBoxItem> createGroupedModelsComboBox(Map<String, List<ModelDescriptor>> groupedModels,
                                                                    boolean keepPositronServicePrefix) {
    // Create a custom ComboBox model that contains ComboBoxItem objects
    GroupedComboBoxModel model = createGroupedModelsComboBoxModel(groupedModels, keepPositronServicePrefix);

    // Create JComboBox with a custom renderer and model
    JComboBox<ComboBoxItem> comboBox = OxygenUIComponentsFactory.createComboBox(model);

    // Custom renderer for the grouped items
    GroupComboBoxRenderer renderer = new GroupComboBoxRenderer();
    comboBox.setRenderer(renderer);

    return comboBox;
  }

  /**
   * Creates a model grouping the models
   *
   * @param groupedModels            Map of group names (to display) and their associated models.
   * @param keepPositronServicePrefix if true, keeps the "AI Positron Service / " prefix for positron models
   * @return grouped combobox model.
   */
  public static GroupedComboBoxModel createGroupedModelsComboBoxModel(Map<String, List<ModelDescriptor>> groupedModels,
                                                                      boolean keepPositronServicePrefix) {
    GroupedComboBoxModel model = new GroupedComboBoxModel();
    // The default is handled first so its item sits at index 0, ahead of every header.
    Map<String, List<ModelDescriptor>> modelsWithoutDefault = handleDefaultModelInComboBox(model, groupedModels);
    addModelsToComboBox(model, modelsWithoutDefault, keepPositronServicePrefix);
    return model;
  }

  private static Map<String, List<ModelDescriptor>> handleDefaultModelInComboBox(GroupedComboBoxModel model, Map<String, List<ModelDescriptor>> groupedModels) {
    // Handle the default option, if exists separately.
    if (groupedModels.containsKey("<Default>") || groupedModels.containsKey("AI Positron Service / <Default>")) {
      // The default item has a null group name, so it stands outside every group.
      String defaultKey = groupedModels.containsKey("<Default>") ? "<Default>" : "AI Positron Service / <Default>";
      List<ModelDescriptor> defaultModels = groupedModels.get(defaultKey);
      if (defaultModels != null && !defaultModels.isEmpty()) {
        model.addElement(new ComboBoxItem(null, defaultModels.get(0)));
      }
      // This copy leaves the caller's map with its default entry intact.
      groupedModels = new LinkedHashMap<>(groupedModels);
      groupedModels.remove(defaultKey);
    }
    return groupedModels;
  }

  private static void addModelsToComboBox(GroupedComboBoxModel model, Map<String, List<ModelDescriptor>> modelsWithoutDefault, boolean keepPositronServicePrefix) {
    // Add remaining categories
    if (!modelsWithoutDefault.isEmpty()) {
      // A single group gets no header and no group name, whatever the value of
      // keepPositronServicePrefix.
      if (modelsWithoutDefault.size() == 1) {
        // Add items directly to the combo box
        addSingleCategoryToComboBox(model, modelsWithoutDefault);
      } else {
        // Add category-based items
        addMultipleCategoriesToComboBox(model, modelsWithoutDefault, keepPositronServicePrefix);
      }
    }
  }

  private static void addSingleCategoryToComboBox(GroupedComboBoxModel model, Map<String, List<ModelDescriptor>> modelsWithoutDefault) {
    List<ModelDescriptor> models = modelsWithoutDefault.values().iterator().next();
    for (ModelDescriptor descriptor : models) {
      model.addElement(new ComboBoxItem(null, descriptor));
    }
  }

  private static void addMultipleCategoriesToComboBox(GroupedComboBoxModel model, Map<String, List<ModelDescriptor>> modelsWithoutDefault, boolean keepPositronServicePrefix) {
    for (Map.Entry<String, List<ModelDescriptor>> entry : modelsWithoutDefault.entrySet()) {
      String categoryName = entry.getKey();

      // Remove "AI Positron Service / " prefix if not keeping it
      if (!keepPositronServicePrefix && categoryName.startsWith("AI Positron Service / ")) {
        categoryName = ModelIdentifierUtil.extractModelId(categoryName).trim();
      }

      List<ModelDescriptor> models = entry.getValue();

      // The header row has the category name and a null descriptor. Each model that follows
      // carries the same category name.
      model.addElement(new ComboBoxItem(categoryName, null));
      for (ModelDescriptor descriptor : models) {
        model.addElement(new ComboBoxItem(categoryName, descriptor));
      }
    }
  }

  /**
   * Collects only AI Positron Service models from all the models provided by {@link PositronModelsProvider}.
   *
   * @return Map containing only AI Positron Service models with their original keys
   */
  public static Map<String, List<ModelDescriptor>> collectPositronServiceModels() {
    // Unlike addModelsToPopup, this keeps the full keys, prefix included.
    Map<String, List<ModelDescriptor>> aiPositronServiceModels = new LinkedHashMap<>();
    Map<String, List<ModelDescriptor>> availableEngines = PositronModelsProvider.getAllModels();

    for (Map.Entry<String, List<ModelDescriptor>> entry : availableEngines.entrySet()) {
      String key = entry.getKey();
      List<ModelDescriptor> modelDescriptors = entry.getValue();

      for (ModelDescriptor modelDescriptor : modelDescriptors) {
        // One "aips" model is enough to include the whole group. The put repeats for each match
        // with the same value.
        if (modelDescriptor.getId().startsWith("aips")) {
          aiPositronServiceModels.put(key, modelDescriptors);
        }
      }
    }

    return aiPositronServiceModels;
  }

  /**
   * Formats a model display name with provider information.
   * The format is: "ModelName [Provider]"
   *
   * @param model    The model descriptor
   * @param provider The provider name
   * @return A formatted string with model name and provider, or null if model is null
   */
  public static String formatModelDisplayWithCategory(ModelDescriptor model, String provider) {
    if (model == null) {
      return null;
    }

    // Falls back to the id when there is no UI label, e.g. label "Fast" with provider "Cloud"
    // gives "Fast [Cloud]". A null or empty provider adds no brackets.
    String displayText = model.getUiLabel() != null ? model.getUiLabel() : model.getId();
    if (provider != null && !provider.isEmpty()) {
      displayText += " [" + provider + "]";
    }

    return displayText;
  }
}
