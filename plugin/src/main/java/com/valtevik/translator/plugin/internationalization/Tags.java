package com.valtevik.translator.plugin.internationalization;

/**
 * Class for translation keys' names of the plugin.
 */
public class Tags {
  
  /**
   * Private constructor to prevent instantiation of this class.
   */
  private Tags() {
    // Throwing here, not just keeping the constructor private, also stops instantiation through
    // reflection, so the class can only serve as a holder of constants. Each constant's value is
    // the lookup key passed to Translator.getTranslation, so it must match the resource bundle
    // entry exactly, including case and underscores. If a value and its bundle entry differ, the
    // lookup finds nothing and the raw key string is shown to the user instead of text. These are
    // compile-time String constants, so Java copies their values into every class that uses them:
    // after changing a value, recompile the callers too. Names that look alike, such as
    // XLIFF_FILE_NOT_EXIST and XLIFF_FILE_NOT_EXISTS, hold different keys and each needs its own
    // bundle entry.
    throw new UnsupportedOperationException("Instantiation of this utility class is not allowed!");
  }

  
  /**
   * Maps to "New Task" translation key.
   * <br><b>Used in</b>: Translation Manager View Toolbar.
   */
  public static final String NEW_TASK = "New_Task";
  /**
   * Maps to "No Tasks Found" translation key.
   * <br><b>Used in</b>: Translation Manager View Panel Info.  
   */
  public static final String NO_TASKS_FOUND_TITLE = "No_Tasks_Found_Title";
  /**
   * Maps to "You have no translation tasks. If not installed, please install Fluenta add-on to get access to the translator functionality." translation key.
   * <br><b>Used in</b>: Translation Manager View Panel Info.  
   */
  public static final String NO_TASKS_FOUND_INFO = "No_Tasks_Found_Info";
  /**
   * Maps to "Install add-on" translation key.
   * <br><b>Used in</b>: Translation Manager View Panel Info.  
   */
  public static final String INSTALL_FLUENTA_ADDON = "Install_Fluenta_Addon";
  /**
   * Maps to "Click the New Task button to start the process." translation key.
   * <br><b>Used in</b>: Translation Manager View Panel Info.  
   */
  public static final String NO_TASKS_FOUND_INFO_AFTER_BUTTON = "No_Tasks_Found_Info_After_Button";
  /**
   * Maps to "Fluenta add-on is required to enable the translation features in this plugin. Please install it using the 'Install add-on' link or from File > Install add-ons and options > Install options and add-ons." translation key.
   * <br><b>Used in</b>: Translation Manager View Panel Info.  
   */
  public static final String FLUENTA_NOT_INSTALLED_MESSAGE = "Fluenta_Not_Installed_Message";
  /**
   * Maps to "Resume Task" translation key.
   * <br><b>Used in</b>: Translation Manager View Toolbar.
   */
  public static final String RESUME_TASK = "Resume_Task";
  /**
   * Maps to "Stop Task" translation key.
   * <br><b>Used in</b>: Translation Manager View Toolbar.
   */
  public static final String STOP_TASK = "Stop_Task";
  /**
   * Maps to "Restart Task" translation key.
   * <br><b>Used in</b>: Translation Manager View Toolbar.
   */
  public static final String RESTART_TASK = "Restart_Task";
  /**
   * Maps to "Start the translation from the beginning" translation key.
   * <br><b>Used in</b>: Translation Manager View Toolbar.
   */
  public static final String RESTART_TASK_TOOLTIP = "Restart_Task_Tooltip";
  /**
   * Maps to "Running" translation key.
   * <br><b>Used in</b>: Translation Manager View Accessible Name.
   */
  public static final String STATUS_RUNNING = "Status_Running";
  /**
   * Maps to "Stopped" translation key.
   * <br><b>Used in</b>: Translation Manager View Accessible Name.
   */
  public static final String STATUS_STOPPED = "Status_Stopped";
  /**
   * Maps to "Completed" translation key.
   * <br><b>Used in</b>: Translation Manager View Accessible Name.
   */
  public static final String STATUS_COMPLETED = "Status_Completed";
  /**
   * Maps to "Failed" translation key.
   * <br><b>Used in</b>: Translation Manager View Accessible Name.
   */
  public static final String STATUS_FAILED = "Status_Failed";
  /**
   * Maps to "Queued" translation key.
   * <br><b>Used in</b>: Translation Manager View Accessible Name.
   */
  public static final String STATUS_QUEUED = "Status_Queued";
  /**
   * Maps to "Unknown" translation key.
   * <br><b>Used in</b>: Translation Manager View Accessible Name.
   */
  public static final String STATUS_UNKNOWN = "Status_Unknown";
  /**
   * Maps to "Status:" translation key.
   * <br><b>Used in</b>: Translation Manager View Accessible Name.
   */
  public static final String STATUS_LABEL = "Status_Label";
  /**
   * Maps to "Starting..." translation key.
   * <br><b>Used in</b>: Translation Manager Panel Information.
   */
  public static final String PROGRESS_STARTING = "Progress_Starting";
  /**
   * Maps to "Splitting into {0} chunks..." translation key.
   * <br><b>Used in</b>: Translation Manager Panel Information.
   */
  public static final String PROGRESS_SPLITTING = "Progress_Splitting";
  /**
   * Maps to "Translating chunk {0}/{1}..." translation key.
   * <br><b>Used in</b>: Translation Manager Panel Information.
   */
  public static final String PROGRESS_TRANSLATING_CHUNK = "Progress_Translating_Chunk";
  /**
   * Maps to "Merging translated chunks..." translation key.
   * <br><b>Used in</b>: Translation Manager Panel Information.
   */
  public static final String PROGRESS_MERGING = "Progress_Merging";
  /**
   * Maps to "Completed translation with {0} chunks!" translation key.
   * <br><b>Used in</b>: Translation Manager Panel Information.
   */
  public static final String PROGRESS_COMPLETED = "Progress_Completed";
  /**
   * Maps to "Retrying" translation key.
   * <br><b>Used in</b>: Translation Manager Panel Information.
   */
  public static final String RETRYING_TRANSLATION_UNITS = "Retrying_Translation_Units";
  /**
   * Maps to "Translating" translation key.
   * <br><b>Used in</b>: Translation Manager Panel Information.
   */
  public static final String TRANSLATING_UNITS = "Translating_Units";
  /**
   * Maps to "Validating" translation key.
   * <br><b>Used in</b>: Translation Manager Panel Information.
   */
  public static final String VALIDATING_UNITS = "Validating_Units";
  /**
   * Maps to "Error" translation key.
   * <br><b>Used in</b>: Translation Manager View dialogs and error messages.
   */
  public static final String ERROR = "Error";
  /**
   * Maps to "Warning" translation key.
   * <br><b>Used in</b>: Translation Manager View dialogs and error messages.
   */
  public static final String WARNING = "Warning";
  /**
   * Maps to "Information" translation key.
   * <br><b>Used in</b>: Translation Manager View dialogs and information messages.
   */
  public static final String INFORMATION = "Information";
  /**
   * Maps to "New Translation Task" translation key.
   * <br><b>Used in</b>: New Translation Task Dialog Title.
   */
  public static final String NEW_TRANSLATION_TASK = "New_Translation_Task";
  /**
   * Maps to "Browse..." translation key.
   * <br><b>Used in</b>: New Translation Task Dialog Button.
   */
  public static final String BROWSE = "Browse";
  /**
   * Maps to "Remove" translation key.
   * <br><b>Used in</b>: New Translation Task Dialog Button.
   */
  public static final String REMOVE = "Remove";
  /**
   * Maps to "OK" translation key.
   * <br><b>Used in</b>: New Translation Task Dialog Button.
   */
  public static final String OK = "OK";
  /**
   * Maps to "Cancel" translation key.
   * <br><b>Used in</b>: New Translation Task Dialog Button.
   */
  public static final String CANCEL = "Cancel";
  /**
   * Maps to "Start" translation key.
   * <br><b>Used in</b>: New Translation Task Dialog Button.
   */
  public static final String START = "Start";
  /**
   * Maps to "Unknown Configuration" translation key.
   * <br><b>Used in</b>: Translation Manager View Panel Info, New Translation Task Dialog Combo Box.
   */
  public static final String UNKNOWN_CONFIGURATION = "Unknown_Configuration";
  /**
   * Maps to "Yes" translation key.
   * <br><b>Used in</b>: Configuration Dialog Error Dialog.
   */
  public static final String YES = "Yes";
  /**
   * Maps to "No" translation key.
   * <br><b>Used in</b>: Configuration Dialog Error Dialog.
   */
  public static final String NO = "No";
  /**
   * Maps to "Source and translated XLIFF files will be permanently removed and the parallel jobs count can not be changed for running/queued tasks after task updates. Are you sure you want to continue?" translation key.
   * <br><b>Used in</b>: Translation Manager View Dialog.
   */
  public static final String CONFIRM_EDIT_WITH_FILE_CHANGES = "Confirm_Edit_With_File_Changes";
  /**
   * Maps to "Configuration Required" translation key.
   * <br><b>Used in</b>: Configuration Required Dialog.
   */
  public static final String CONFIGURATION_REQUIRED_TITLE = "Configuration_Required_Title";
  /**
   * Maps to "At least one AI Translation configuration is required before creating a new translation task." translation key.
   * <br><b>Used in</b>: Configuration Required Dialog.
   */
  public static final String CONFIGURATION_REQUIRED_MESSAGE = "Configuration_Required_Message";
  /**
   * Maps to "Create Configuration" translation key.
   * <br><b>Used in</b>: Configuration Required Dialog.
   */
  public static final String CREATE_CONFIGURATION = "Create_Configuration";
  /**
   * Maps to "Open Preferences" translation key.
   * <br><b>Used in</b>: Configuration Required Dialog.
   */
  public static final String OPEN_PREFERENCES = "Open_Preferences";
  /**
   * Maps to "Manage AI Configurations" translation key.
   * <br><b>Used in</b>: Preferences Page Title.
   */
  public static final String MANAGE_AI_CONFIGURATIONS = "Manage_AI_Configurations";
  /**
   * Maps to "Task Name:" translation key.
   * <br><b>Used in</b>: New Translation Task Dialog.
   */
  public static final String TASK_NAME_LABEL = "Task_Name_Label";
  /**
   * Maps to "Description:" translation key.
   * <br><b>Used in</b>: New Translation Task Dialog.
   */
  public static final String DESCRIPTION_LABEL = "Description_Label";
  /**
   * Maps to "Product Name:" translation key.
   * <br><b>Used in</b>: New Translation Task Dialog.
   */
  public static final String PRODUCT_NAME_LABEL = "Product_Name_Label";
  /**
   * Maps to "XLIFF File(.xliff):" translation key.
   * <br><b>Used in</b>: New Translation Task Dialog.
   */
  public static final String XLIFF_FILE_LABEL = "XLIFF_File_Label";
  /**
   * Maps to "Memory File (.tmx):" translation key.
   * <br><b>Used in</b>: New Translation Task Dialog.
   */
  public static final String MEMORY_FILE_LABEL = "Memory_File_Label";
  /**
   * Maps to "Custom Instructions File:" translation key.
   * <br><b>Used in</b>: New Translation Task Dialog.
   */
  public static final String CUSTOM_PROMPT_INSTRUCTIONS_FILE_LABEL = "Custom_Prompt_Instructions_File_Label";
  /**
   * Maps to "Select a text file with custom instructions for translation (similar to Fluenta's custom instructions)." translation key.
   * <br><b>Used in</b>: New Translation Task Dialog.
   */
  public static final String CUSTOM_PROMPT_INSTRUCTIONS_FILE_DESCRIPTION = "Custom_Prompt_Instructions_File_Description";
  /**
   * Maps to "Configuration:" translation key.
   * <br><b>Used in</b>: New Translation Task Dialog.
   */
  public static final String CONFIGURATION_LABEL = "Configuration_Label";
  /**
   * Maps to "A memory file contains code snippets or words that should not be translated (e.g., API names, method names, code examples)" translation key.
   * <br><b>Used in</b>: New Translation Task Dialog.
   */
  public static final String MEMORY_FILE_EXPLANATION = "Memory_File_Explanation";
  /**
   * Maps to "XLIFF files" translation key.
   * <br><b>Used in</b>: New Translation Task Dialog.
   */
  public static final String XLIFF_FILES_FILTER = "XLIFF_Files_Filter";
  /**
   * Maps to "TMX files" translation key.
   * <br><b>Used in</b>: New Translation Task Dialog.
   */
  public static final String TMX_FILES_FILTER = "TMX_Files_Filter";
  /**
   * Maps to "Creation Failed" translation key.
   * <br><b>Used in</b>: New Translation Task Dialog error dialog title.
   */
  public static final String CREATION_FAILED = "Creation_Failed";
  /**
   * Maps to "Failed to create the translation task. Please try again." translation key.
   * <br><b>Used in</b>: New Translation Task Dialog error message.
   */
  public static final String CREATION_FAILED_MESSAGE = "Creation_Failed_Message";
  /**
   * Maps to "Validation Error" translation key.
   * <br><b>Used in</b>: New Translation Task Dialog validation error dialog title.
   */
  public static final String VALIDATION_ERROR = "Validation_Error";
  /**
   * Maps to "Please enter a task name." translation key.
   * <br><b>Used in</b>: New Translation Task Dialog validation error message.
   */
  public static final String TASK_NAME_REQUIRED = "Task_Name_Required";
  /**
   * Maps to "Please enter a product name." translation key.
   * <br><b>Used in</b>: New Translation Task Dialog validation error message.
   */
  public static final String PRODUCT_NAME_REQUIRED = "Product_Name_Required";
  /**
   * Maps to "Please select an XLIFF file." translation key.
   * <br><b>Used in</b>: New Translation Task Dialog validation error message.
   */
  public static final String XLIFF_FILE_REQUIRED = "XLIFF_File_Required";
  /**
   * Maps to "The XLIFF file {0} will be translated... {1}" translation key.
   * <br><b>Used in</b>: New Translation Task Dialog.
   */
  public static final String XLIFF_FILE_INFO_MESSAGE = "XLIFF_File_Info_Message";
  /**
   * Maps to ".xliff file selected. If the file is invalid XLIFF, the translation task will fail." translation key.
   * <br><b>Used in</b>: New Translation Task Dialog.
   */
  public static final String VALID_XLIFF_FILE = "Valid_XLIFF_File";
  /**
   * Maps to "Translation memory file loaded. Terms in this .tmx file will not be translated" translation key.
   * <br><b>Used in</b>: New Translation Task Dialog.
   */
  public static final String VALID_TMX_FILE = "Valid_TMX_File";
  /**
   * Maps to "Invalid .TMX file format" translation key.
   * <br><b>Used in</b>: New Translation Task Dialog.
   */
  public static final String TMX_INVALID_FORMAT = "TMX_Invalid_Format";
  /**
   * Maps to "Translated with model: {0}" translation key.
   * <br><b>Used in</b>: Toolbar and information panel.
   */
  public static final String TRANSLATE_WITH_MODEL = "Translate_With_Model";
  /**
   * Maps to "Create different AI providers configuration (e.g., OpenAI, Google, Anthropic)..." translation key.
   * <br><b>Used in</b>: Configuration Dialog.
   */
  public static final String AI_CONFIGURATIONS_DESCRIPTION_SHORT = "AI_Configurations_Description_Short";
  /**
   * Maps to "At least one translation configuration is required before creating a new translation task." translation key.
   * <br><b>Used in</b>: New Translation Task Dialog validation error dialog title.
   */
  public static final String CONFIGURATION_REQUIRED = "Configuration_Required";
  /**
   * Maps to "The memory file does not exist." translation key.
   * <br><b>Used in</b>: New Translation Task Dialog validation error message.
   */
  public static final String MEMORY_FILE_NOT_EXISTS = "Memory_File_Not_Exists";
  /**
   * Maps to "Task Created Successfully" translation key.
   * <br><b>Used in</b>: New Translation Task Dialog success dialog title.
   */
  public static final String TASK_CREATED_SUCCESS = "Task_Created_Success";
  /**
   * Maps to "Translation task has been created successfully." translation key.
   * <br><b>Used in</b>: New Translation Task Dialog success message.
   */
  public static final String TASK_CREATED = "Task_Created";
  /**
   * Maps to "Create a new translation task" translation key.
   * <br><b>Used in</b>: Translation Manager View Toolbar button tooltip.
   */
  public static final String NEW_TASK_TOOLTIP = "New_Task_Tooltip";
  /**
   * Maps to "Stop the selected translation task" translation key.
   * <br><b>Used in</b>: Translation Manager View Toolbar button tooltip.
   */
  public static final String STOP_TASK_TOOLTIP = "Stop_Task_Tooltip";
  /**
   * Maps to "Resume the selected translation task" translation key.
   * <br><b>Used in</b>: Translation Manager View Toolbar button tooltip.
   */
  public static final String RESUME_TASK_TOOLTIP = "Resume_Task_Tooltip";
  /**
   * Maps to "Delete the selected translation task and its files" translation key.
   * <br><b>Used in</b>: Translation Manager View Toolbar button tooltip.
   */
  public static final String DELETE_TASK_TOOLTIP = "Delete_Task_Tooltip";
  /**
   * Maps to "Delete Task" translation key.
   * <br><b>Used in</b>: Delete Task Action.
   */
  public static final String DELETE_TASK = "Delete_Task";
  /**
   * Maps to "Save XLIFF Translation" translation key.
   * <br><b>Used in</b>: Download Translation toolbar button.
   */
  public static final String SAVE_XLIFF = "Save_XLIFF";
  /**
   * Maps to "Save Intermediate Translated XLIFF" translation key.
   * <br><b>Used in</b>: Save Intermediate Translated XLIFF action.
   */
  public static final String SAVE_INTERMEDIATE_TRANSLATED_XLIFF = "Save_Intermediate_Translated_XLIFF";
  /**
   * Maps to "Intermediate XLIFF file saved successfully." translation key.
   * <br><b>Used in</b>: Save Intermediate Translated XLIFF action.
   */
  public static final String INTERMEDIATE_XLIFF_SAVED_SUCCESSFULLY = "Intermediate_XLIFF_Saved_Successfully";
  /**
   * Maps to "No intermediate XLIFF file available." translation key.
   * <br><b>Used in</b>: Save Intermediate Translated XLIFF action.
   */
  public static final String NO_INTERMEDIATE_XLIFF_AVAILABLE = "No_Intermediate_XLIFF_Available";
  /**
   * Maps to "Failed to save intermediate XLIFF file." translation key.
   * <br><b>Used in</b>: Save Intermediate Translated XLIFF action error message.
   */
  public static final String FAILED_TO_SAVE_INTERMEDIATE_XLIFF = "Failed_To_Save_Intermediate_XLIFF";
  /**
   * Maps to "Save Log File" translation key.
   * <br><b>Used in</b>: Save Log File action.
   */
  public static final String SAVE_LOG_FILE = "Save_Log_File";
  /**
   * Maps to "Duplicate Task" translation key.
   * <br><b>Used in</b>: Duplicate Task action.
   */
  public static final String DUPLICATE_TASK = "Duplicate_Task";
  /**
   * Maps to "Create a new translation task with the same configuration as the selected task" translation key.
   * <br><b>Used in</b>: Duplicate Task action tooltip.
   */
  public static final String DUPLICATE_TASK_TOOLTIP = "Duplicate_Task_Tooltip";
  /**
   * Maps to " Copy" translation key.
   * <br><b>Used in</b>: Duplicate Task action - suffix added to task name.
   */
  public static final String COPY_SUFFIX = "Copy_Suffix";
  /**
   * Maps to "Edit Task" translation key.
   * <br><b>Used in</b>: Edit Task action.
   */
  public static final String EDIT_TASK = "Edit_Task";
  /**
   * Maps to "Edit the selected task settings" translation key.
   * <br><b>Used in</b>: Edit Task action tooltip.
   */
  public static final String EDIT_TASK_TOOLTIP = "Edit_Task_Tooltip";
  /**
   * Maps to "Don't show this again" translation key.
   * <br><b>Used in</b>: Various dialogs for confirmation.
   */
  public static final String DONT_SHOW_THIS_AGAIN = "Dont_Show_This_Again";
  /**
   * Maps to "The translation units for {0} have {1} mismatched placeholders.\nDo you want to retry only the translation units with mismatched placeholders using model: {2}?" translation key.
   * <br><b>Used in</b>: Retry Translation Confirmation Dialog.
   */
  public static final String RETRY_TRANSLATION_CONFIRMATION_MESSAGE = "Retry_Translation_Confirmation_Message";
  /**
   * Maps to "No Selection" translation key.
   * <br><b>Used in</b>: Various dialogs when no task is selected.
   */
  public static final String NO_SELECTION = "No_Selection";
  /**
   * Maps to "Please select a task to stop." translation key.
   * <br><b>Used in</b>: Warning message when trying to stop without selection.
   */
  public static final String SELECT_TASK_TO_STOP = "Select_Task_To_Stop";
  /**
   * Maps to "Please select a task to resume." translation key.
   * <br><b>Used in</b>: Warning message when trying to resume without selection.
   */
  public static final String SELECT_TASK_TO_RESUME = "Select_Task_To_Resume";
  /**
   * Maps to "Please select a task to delete." translation key.
   * <br><b>Used in</b>: Warning message when trying to delete without selection.
   */
  public static final String SELECT_TASK_TO_DELETE = "Select_Task_To_Delete";
  /**
   * Maps to "Are you sure you want to delete the selected task?\n All translation files associated with this task will be deleted." translation key.
   * <br><b>Used in</b>: Confirmation dialog for task deletion.
   */
  public static final String CONFIRM_DELETE_MESSAGE = "Confirm_Delete_Message";
  /**
   * Maps to "Confirm Deletion" translation key.
   * <br><b>Used in</b>: Confirmation dialog title for task deletion.
   */
  public static final String CONFIRM_DELETION = "Confirm_Deletion";
  /**
   * Maps to "Confirm Restart" translation key.
   * <br><b>Used in</b>: Confirmation dialog title for task restart.
   */
  public static final String CONFIRM_RESTART = "Confirm_Restart";
  /**
   * Maps to "Are you sure you want to restart the task ''{0}''?\n This will delete all existing translation files." translation key.
   * <br><b>Used in</b>: Confirmation dialog for task restart.
   */
  public static final String RESTART_CONFIRMATION_MESSAGE = "Restart_Confirmation_Message";
  /**
   * Maps to "Parallel Jobs" translation key.
   * <br><b>Used in</b>: New Translation Task Dialog.
   */
  public static final String PARALLEL_JOBS = "Parallel_Jobs";
  /**
   * Maps to "Number of parallel translation jobs (1-N). Higher values may be faster but also more resource intensive." translation key.
   * <br><b>Used in</b>: New Translation Task Dialog.
   */
  public static final String PARALLEL_JOBS_TOOLTIP = "Parallel_Jobs_Tooltip";
  /**
   * Maps to "The XLIFF file does not exist." translation key.
   * <br><b>Used in</b>: New Translation Task Dialog validation error.
   */
  public static final String XLIFF_FILE_NOT_EXIST = "XLIFF_File_Not_Exist";
  /**
   * Maps to "Initialization Error" translation key.
   * <br><b>Used in</b>: Translation Manager Panel error title.
   */
  public static final String INITIALIZATION_ERROR = "Initialization_Error";
  /**
   * Maps to "Failed to initialize the translation manager. Please restart the Oxygen application." translation key.
   * <br><b>Used in</b>: Translation Manager Panel error message.
   */
  public static final String INITIALIZATION_ERROR_MESSAGE = "Initialization_Error_Message";
  /**
   * Maps to "Startup Error" translation key.
   * <br><b>Used in</b>: Translation Manager Panel error dialog title.
   */
  public static final String STARTUP_ERROR = "Startup_Error";
  /**
   * Maps to "Failed to open the New Translation Task dialog: " translation key.
   * <br><b>Used in</b>: Translation Manager Panel error message.
   */
  public static final String FAILED_OPEN_DIALOG = "Failed_Open_Dialog";
  /**
   * Maps to "Task created successfully!\n Do you want to start the translation now?" translation key.
   * <br><b>Used in</b>: Translation Manager Start translation manager confirm info panel.
   */
  public static final String TASK_CREATED_CONFIRM = "Task_Created_Confirm";
  /**
   * Maps to "Are you sure you want to delete the task ''{0}''?\n All translation files associated with this task will be deleted." translation key.
   * <br><b>Used in</b>: Translation Manager when delete task is performed.
   */
  public static final String DELETE_CONFIRMATION_MESSAGE = "Delete_Confirmation_Message";
  /**
   * Maps to "Translated XLIFF file not found." translation key.
   * <br><b>Used in</b>: Translation Manager when trying to download translated XLIFF.
   */
  public static final String TRANSLATED_XLIFF_NOT_FOUND = "Translated_XLIFF_Not_Found";
  /**
   * Maps to "Log file not found." translation key.
   * <br><b>Used in</b>: Translation Manager when trying to save log file.
   */
  public static final String LOG_FILE_NOT_FOUND = "Log_File_Not_Found";
  /**
   * Maps to "Failed to save translation log file." translation key.
   * <br><b>Used in</b>: Translation Manager when saving log file fails.
   */
  public static final String FAILED_TO_SAVE_LOG_FILE = "Failed_To_Save_Log_File";
  /**
   * Maps to "Log file has been saved successfully." translation key.
   * <br><b>Used in</b>: Translation Manager when log file saved successfully.
   */
  public static final String LOG_FILE_SAVED_SUCCESSFULLY = "Log_File_Saved_Successfully";
  /**
   * Maps to "The memory file ''{0}'' does not exist." translation key.
   * <br><b>Used in</b>: New Translation Task Dialog validation error - when memory file does not exist.
   */
  public static final String MEMORY_FILE_NOT_EXIST = "Memory_File_Not_Exist";
  /**
   * Maps to "The Translation Service requires all configuration fields (such as API Key, Endpoint, and Base URL) to be filled in." translation key.
   * <br><b>Used in</b>: New Translation Task Dialog error message when configuration has empty required fields.
   */
  public static final String REQUIRED_FIELDS = "Required_Fields";
  /**
   * Maps to "Translation Configuration:" translation key.
   * <br><b>Used in</b>: New Translation Task Dialog for selecting configuration.
   */
  public static final String TRANSLATION_CONFIGURATION = "Translation_Configuration";
  /**
   * Maps to "Translation model configuration:" translation key.
   * <br><b>Used in</b>: New Translation Task Dialog.
   */
  public static final String TRANSLATION_CONFIG_DESCRIPTION = "Translation_Config_Description";
  /**
   * Maps to "Cache Configuration" translation key.
   * <br><b>Used in</b>: Configuration Dialog.
   */
  public static final String CACHE_CONFIGURATION = "Cache_Configuration";
  /**
   * Maps to "Enable Caching" translation key.
   * <br><b>Used in</b>: Configuration Dialog.
   */
  public static final String ENABLE_CACHING = "Enable_Caching";
  /**
   * Maps to "Cache Size (MB):" translation key.
   * <br><b>Used in</b>: Configuration Dialog.
   */
  public static final String CACHE_SIZE_MB = "Cache_Size_MB";
  /**
   * Maps to "Time To Live (days):" translation key.
   * <br><b>Used in</b>: Configuration Dialog.
   */
  public static final String TIME_TO_LIVE_DAYS = "Time_To_Live_Days";
  /**
   * Maps to "Caching caches successful translations only. Failed translations will not be cached." translation key.
   * <br><b>Used in</b>: Configuration Dialog.
   */
  public static final String CACHE_DESCRIPTION = "Cache_Description";
  /**
   * Maps to "Clear Cache" translation key.
   * <br><b>Used in</b>: Configuration Dialog.
   */
  public static final String CLEAR_CACHE = "Clear_Cache";
  /**
   * Maps to "Cache Cleared" translation key.
   * <br><b>Used in</b>: Configuration Dialog cache Cleared Message Title.
   */
  public static final String CLEAR_CACHE_SUCCESS = "Clear_Cache_Success";
  /**
   * Maps to "Clear Cache Error" translation key.
   * <br><b>Used in</b>: Configuration Dialog cache cleared message title.
   */
  public static final String CLEAR_CACHE_ERROR = "Clear_Cache_Error";
  /**
   * Maps to "Cache Cleared" translation key.
   * <br><b>Used in</b>: Configuration Dialog.
   */
  public static final String CACHE_CLEARED_MESSAGE = "Cache_Cleared_Message";
  /**
   * Maps to "Details" translation key.
   * <br><b>Used in</b>: Translation Manager Panel.
   */
  public static final String ERROR_DETAILS = "Error_Details";
  /**
   * Maps to "Error:" translation key.
   * <br><b>Used in</b>: Translation Manager Panel.
   */
  public static final String ERROR_MESSAGE_LABEL = "Error_Message_Label";
  /**
   * Maps to "Estimated {0} Units translated in {1} seconds" translation key.
   * <br><b>Used in</b>: Translation Manager Panel.
   */
  public static final String ESTIMATED = "Estimated";
  /**
   * Maps to "Estimated in: Unknown" translation key.
   * <br><b>Used in</b>: Translation Manager Panel.
   */
  public static final String ESTIMATED_UNKNOWN = "Estimated_Unknown";
  /**
   * Maps to "Last updated at: " translation key.
   * <br><b>Used in</b>: Translation Manager Panel.
   */
  public static final String LAST_UPDATED_AT = "Last_Updated_At";
  /**
   * Maps to "Duration:" translation key.
   * <br><b>Used in</b>: Translation Manager Panel.
   */
  public static final String DURATION_LABEL = "Duration_Label";
  /**
   * Maps to "Days" translation key.
   * <br><b>Used in</b>: Translation Manager Panel.
   */
  public static final String DAYS_UNIT = "Days_Unit";
  /**
   * Maps to "Hours" translation key.
   * <br><b>Used in</b>: Translation Manager Panel.
   */
  public static final String HOURS_UNIT = "Hours_Unit";
  /**
   * Maps to "Minutes" translation key.
   * <br><b>Used in</b>: Translation Manager Panel.
   */
  public static final String MINUTES_UNIT = "Minutes_Unit";
  /**
   * Maps to "Seconds" translation key.
   * <br><b>Used in</b>: Translation Manager Panel.
   */
  public static final String SECONDS_UNIT = "Seconds_Unit";
  /**
   * Maps to "Completed at:" translation key.
   * <br><b>Used in</b>: Translation Manager Panel.
   */
  public static final String COMPLETED_AT = "Completed_At";
  /**
   * Maps to "Failed at:" translation key.
   * <br><b>Used in</b>: Translation Manager Panel.
   */
  public static final String FAILED_AT = "Failed_At";
  /**
   * Maps to "Failed" translation key.
   * <br><b>Used in</b>: Translation Manager Panel.
   */
  public static final String FAILED = "Failed";
  /**
   * Maps to "Created at:" translation key.
   * <br><b>Used in</b>: Translation Manager Panel.
   */
  public static final String CREATED_AT = "Created_At";
  /**
   * Maps to "Started on:" translation key.
   * <br><b>Used in</b>: Translation Manager Panel.
   */
  public static final String STARTED_ON = "Started_On";
  /**
   * Maps to "Created:" translation key.
   * <br><b>Used in</b>: Translation Manager Panel.
   */
  public static final String CREATED = "Created";
  /**
   * Maps to "Translation units: Translated: {0} / Untranslated: {1} / Total: {2}" translation key.
   * <br><b>Used in</b>: Translation Manager Panel.
   */
  public static final String TRANSLATION_UNITS = "Translation_Units";
  /**
   * Maps to "Configure AI translation providers: add, edit, or delete configurations" translation key.
   * <br><b>Used in</b>: Configuration dialog.
   */
  public static final String CONFIGURATION_DIALOG_DESCRIPTION = "Configuration_Dialog_Description";
  /**
   * Maps to "General Settings" translation key.
   * <br><b>Used in</b>: Configuration dialog.
   */
  public static final String GENERAL_SETTINGS = "General_Settings";
  /**
   * Maps to "Configuration Name:" translation key.
   * <br><b>Used in</b>: Configuration dialog.
   */
  public static final String CONFIGURATION_NAME = "Configuration_Name";
  /**
   * Maps to "Translation model:" translation key.
   * <br><b>Used in</b>: Configuration dialog.
   */
  public static final String TRANSLATION_MODEL = "Translation_Model";
  /**
   * Maps to "Quality Checks" translation key.
   * <br><b>Used in</b>: Configuration dialog.
   */
  public static final String QUALITY_CHECKS = "Quality_Checks";
  /**
   * Maps to "Enable Quality Checks" translation key.
   * <br><b>Used in</b>: Configuration dialog.
   */
  public static final String ENABLE_QUALITY_CHECKS = "Enable_Quality_Checks";
  /**
   * Maps to "Quality check validates the translation to prevent errors. Note: Quality check is applied only on placeholders (printf and icu). If the script detects the placeholders in incorrect positions it retries the translation with the configured model if available." translation key.
   * <br><b>Used in</b>: Configuration dialog.
   */
  public static final String QUALITY_CHECKS_DESCRIPTION = "Quality_Checks_Description";
  /**
   * Maps to "Check Quality Model:" translation key.
   * <br><b>Used in</b>: Configuration dialog.
   */
  public static final String CHECK_QUALITY_MODEL = "Check_Quality_Model";
  /**
   * Maps to "Models are called sequentially. Choose a smaller model for efficiency; larger models are called only if the smaller one fails the quality check." translation key.
   * <br><b>Used in</b>: Configuration dialog.
   */
  public static final String SELECT_MODELS_SEQUENTIALLY = "Select_Models_Sequentially";
  /**
   * Maps to "First Retry" translation key.
   * <br><b>Used in</b>: Configuration dialog.
   */
  public static final String FIRST_RETRY = "First_Retry";
  /**
   * Maps to "Second Retry" translation key.
   * <br><b>Used in</b>: Configuration dialog.
   */
  public static final String SECOND_RETRY = "Second_Retry";
  /**
   * Maps to "Third Retry" translation key.
   * <br><b>Used in</b>: Configuration dialog.
   */
  public static final String THIRD_RETRY = "Third_Retry";
  /**
   * Maps to "No translated XLIFF file found for this task." translation key.
   * <br><b>Used in</b>: Translation Manager View.
   */
  public static final String NO_TRANSLATED_XLIFF_FOUND = "No_Translated_XLIFF_Found";
  /**
   * Maps to "XLIFF file saved successfully." translation key.
   * <br><b>Used in</b>: Translation Manager View.
   */
  public static final String XLIFF_SAVED_SUCCESSFULLY = "XLIFF_Saved_Successfully";
  /**
   * Maps to "Failed to save XLIFF file." translation key.
   * <br><b>Used in</b>: Translation Manager View.
   */
  public static final String FAILED_TO_SAVE_XLIFF = "Failed_To_Save_XLIFF";
  /**
   * Maps to "Failed to get translated XLIFF: {0}" translation key.
   * <br><b>Used in</b>: Translation Manager View.
   */
  public static final String FAILED_TO_GET_TRANSLATED_XLIFF = "Failed_To_Get_Translated_XLIFF";
  /**
   * Maps to "Oxygen AI Translator" translation key.
   * <br><b>Used in</b>: Preference page.
   */
  public static final String OXYGEN_AI_TRANSLATOR = "Oxygen_AI_Translator";
  /**
   * Maps to "Oxygen AI Translator Plugin" translation key.
   * <br><b>Used in</b>: Preference page.
   */
  public static final String OXYGEN_AI_TRANSLATOR_TITLE = "Oxygen_AI_Translator_Title";
  /**
   * Maps to the plugin information text (what the AI Translator plugin does and where to get support) translation key.
   * <br><b>Used in</b>: Preference page.
   */
  public static final String AI_TRANSLATOR_PLUGIN_INFO = "AI_Translator_Plugin_Info";
  /**
   * Maps to "Max parallel tasks" translation key.
   * <br><b>Used in</b>: New Translation Task Dialog.
   */
  public static final String MAX_PARALLEL_TASKS = "Max_Parallel_Tasks";
  /**
   * Maps to "AI Configurations" translation key.
   * <br><b>Used in</b>: Configuration Dialog.
   */
  public static final String AI_CONFIGURATIONS = "AI_Configurations";
  /**
   * Maps to "Configure AI providers for translation (e.g., OpenAI, Google, Anthropic). Define model encoding for token estimation and custom rate limits." translation key.
   * <br><b>Used in</b>: Configuration Dialog.
   */
  public static final String AI_CONFIGURATIONS_DESCRIPTION = "AI_Configurations_Description";
  /**
   * Maps to "Name" translation key.
   * <br><b>Used in</b>: Configuration Dialog Table header.
   */
  public static final String NAME = "Name";
  /**
   * Maps to "Connector Type" translation key.
   * <br><b>Used in</b>: Configuration Dialog.
   */
  public static final String POSITRON_CONNECTOR_TYPE = "Positron_Connector_Type";
  /**
   * Maps to "Configure Connector Types" translation key.
   * <br><b>Used in</b>: Configuration Dialog.
   */
  public static final String CONFIGURE_POSITRON_CONNECTOR_TYPES = "Configure_Positron_Connector_Types";
  /**
   * Maps to "Model" translation key.
   * <br><b>Used in</b>: Configuration Dialog Table header.
   */
  public static final String AI_MODEL = "AI_Model";
  /**
   * Maps to "Add" translation key.
   * <br><b>Used in</b>: Configuration Dialog Button.
   */
  public static final String ADD = "Add";
  /**
   * Maps to "Edit" translation key.
   * <br><b>Used in</b>: Configuration Dialog Button.
   */
  public static final String EDIT = "Edit";
  /**
   * Maps to "Add Configuration" translation key.
   * <br><b>Used in</b>: Configuration Dialog.
   */
  public static final String ADD_CONFIGURATION = "Add_Configuration";
  /**
   * Maps to "Edit Configuration" translation key.
   * <br><b>Used in</b>: Configuration Dialog.
   */
  public static final String EDIT_CONFIGURATION = "Edit_Configuration";
  /**
   * Maps to "Configuration name is required" translation key.
   * <br><b>Used in</b>: Configuration Dialog.
   */
  public static final String CONFIGURATION_NAME_REQUIRED = "Configuration_Name_Required";
  /**
   * Maps to "Delete" translation key.
   * <br><b>Used in</b>: Configuration Dialog.
   */
  public static final String DELETE = "Delete";
  /**
   * Maps to "Replace" translation key.
   * <br><b>Used in</b>: Configuration Dialog.
   */
  public static final String REPLACE = "Replace";
  /**
   * Maps to "Delete Configuration" translation key.
   * <br><b>Used in</b>: Configuration Dialog warnings.
   */
  public static final String DELETE_CONFIGURATION_TITLE = "Delete_Configuration_Title";
  /**
   * Maps to "The model inside this configuration {0} has active translation tasks and can not be deleted." translation key.
   * <br><b>Used in</b>: Configuration Dialog warnings.
   */
  public static final String DELETE_CONFIGURATION_WARNING = "Delete_Configuration_Warning";
  /**
   * Maps to "Configuration name '{0}' already exists" translation key.
   * <br><b>Used in</b>: Configuration Dialog warnings.
   */
  public static final String CONFIGURATION_NAME_EXISTS_TITLE = "Configuration_Name_Exists_Title";
  /**
   * Maps to "Configuration name {0} already exist. Please choose a different name." translation key.
   * <br><b>Used in</b>: Configuration Dialog warnings.
   */
  public static final String CONFIGURATION_NAME_EXISTS_WARNING = "Configuration_Name_Exists_Warning";
  /**
   * Maps to "Edit Configuration" translation key.
   * <br><b>Used in</b>: Configuration Dialog warnings.
   */
  public static final String EDIT_CONFIGURATION_TITLE = "Edit_Configuration_Title";
  /**
   * Maps to "The model inside this configuration {0} has active translation tasks and can not be edited." translation key.
   * <br><b>Used in</b>: Configuration Dialog warnings.
   */
  public static final String EDIT_CONFIGURATION_WARNING = "Edit_Configuration_Warning";
  /**
   * Maps to "Save" translation key.
   * <br><b>Used in</b>: Configuration Dialog.
   */
  public static final String SAVE = "Save";
  /**
   * Maps to "Positron AI connector service is not available" translation key.
   * <br><b>Used in</b>: Configuration Dialog.
   */
  public static final String POSITRON_NOT_AVAILABLE_ERROR = "Positron_Not_Available_Error";
  /**
   * Maps to "Use "Select models via API" to add a model from /models." translation key.
   * <br><b>Used in</b>: Configuration Dialog.
   */
  public static final String UNSUPPORTED_MODEL_ERROR = "Unsupported_Model_Error";
  /**
   * Maps to "AI Connector" translation key.
   * <br><b>Used in</b>: Error messages.
   */
  public static final String AI_POSITRON_SERVICE = "AI_Positron_Service";
  /**
   * Maps to "Positron plugin not installed" translation key.
   * <br><b>Used in</b>: Error message dialog title.
   */
  public static final String POSITRON_NOT_INSTALLED_TITLE = "Positron_Not_Installed_Title";
  /**
   * Maps to "Positron AI connector service is not installed or not available. To enable AI provider configuration, please install the Positron plugin." translation key.
   * <br><b>Used in</b>: Error message dialog.
   */
  public static final String POSITRON_NOT_INSTALLED_MESSAGE = "Positron_Not_Installed_Message";
  /**
   * Maps to "Install Positron Plugin" translation key.
   * <br><b>Used in</b>: UI link text.
   */
  public static final String POSITRON_INSTALLATION_LINK = "Positron_Installation_Link";
  /**
   * Maps to "Installation instructions:
1. Open Oxygen XML Editor
2. Go to File > Install add-ons and options
3. Select the 'Install options and add-ons' by URL or file option
4. Click 'Browse...' to select the Positron plugin files (positron-oxygen-original-****.zip)
5. After installation, restart Oxygen XML Editor
6. Try creating your AI configuration again" translation key.
   * <br><b>Used in</b>: Error message dialog.
   */
  public static final String POSITRON_INSTALLATION_INSTRUCTIONS = "Positron_Installation_Instructions";
  /**
   * Maps to "Learn More" translation key.
   * <br><b>Used in</b>: UI link text.
   */
  public static final String POSITRON_LEARN_MORE = "Positron_Learn_More";
  /**
   * Maps to "The XLIFF file does not exist." translation key.
   * <br><b>Used in</b>: Toolbar "New Task" action validation.
   */
  public static final String XLIFF_FILE_NOT_EXISTS = "XLIFF_File_Not_Exists";
  /**
   * Maps to "The XLIFF file must have .xliff extension." translation key.
   * <br><b>Used in</b>: Toolbar "New Task" action validation.
   */
  public static final String XLIFF_INVALID_EXTENSION = "XLIFF_Invalid_Extension";
  /**
   * Maps to "The XLIFF file has an invalid format. Please select a valid XLIFF file." translation key.
   * <br><b>Used in</b>: Toolbar "New Task" action validation.
   */
  public static final String XLIFF_INVALID_FORMAT = "XLIFF_Invalid_Format";
  /**
   * Maps to "Could not parse the XLIFF file. Please check if it's a valid XML file." translation key.
   * <br><b>Used in</b>: Toolbar "New Task" action validation.
   */
  public static final String XLIFF_PARSING_ERROR = "XLIFF_Parsing_Error";
  /**
   * Maps to "The XLIFF file has invalid version. Valid versions are 1.2 and 2.0. Found: {0}" translation key.
   * <br><b>Used in</b>: Toolbar "New Task" action validation.
   */
  public static final String XLIFF_INVALID_VERSION = "XLIFF_Invalid_Version";
  /**
   * Maps to "The XLIFF file has invalid version or missing version attribute. Valid versions are 1.2 and 2.0." translation key.
   * <br><b>Used in</b>: Toolbar "New Task" action validation.
   */
  public static final String XLIFF_INVALID_VERSION_UNKNOWN = "XLIFF_Invalid_Version_Unknown";
  /**
   * Maps to "Invalid XLIFF file: Root element must be {0}" translation key.
   * <br><b>Used in</b>: Toolbar "New Task" action validation.
   */
  public static final String XLIFF_INVALID_ROOT_ELEMENT = "XLIFF_Invalid_Root_Element";
  /**
   * Maps to "Invalid XLIFF {0} file: The {1} namespace is missing. Please verify your XLIFF file." translation key.
   * <br><b>Used in</b>: Toolbar "New Task" action validation.
   */
  public static final String XLIFF_MISSING_NAMESPACE = "XLIFF_Missing_Namespace";
  /**
   * Maps to "Invalid XLIFF 1.2 file: No file element found" translation key.
   * <br><b>Used in</b>: Toolbar "New Task" action validation.
   */
  public static final String XLIFF_NO_FILE_ELEMENT = "XLIFF_No_File_Element";
  /**
   * Maps to "Invalid XLIFF file: The source and target languages are not present or not valid. According to XLIFF standard, they are both required." translation key.
   * <br><b>Used in</b>: Toolbar "New Task" action validation.
   */
  public static final String XLIFF_INVALID_FILE_LANGUAGES = "XLIFF_Invalid_File_Languages";
  /**
   * Maps to "Invalid XLIFF {0} file: Translation units must be inside file elements" translation key.
   * <br><b>Used in</b>: Toolbar "New Task" action validation.
   */
  public static final String XLIFF_TRANS_UNIT_OUTSIDE_FILE = "XLIFF_Trans_Unit_Outside_File";
  /**
   * Maps to "Invalid XLIFF {0} file: Translation units must have unique IDs" translation key.
   * <br><b>Used in</b>: Toolbar "New Task" action validation.
   */
  public static final String XLIFF_MISSING_TRANS_UNIT_ID = "XLIFF_Missing_Trans_Unit_Id";
  /**
   * Maps to "Invalid XLIFF {0} file: Duplicate translation unit ID found: {1}" translation key.
   * <br><b>Used in</b>: Toolbar "New Task" action validation.
   */
  public static final String XLIFF_DUPLICATE_TRANS_UNIT_ID = "XLIFF_Duplicate_Trans_Unit_Id";
  /**
   * Maps to "{0} translation units need to be translated. Do you want to translate them?" translation key.
   * <br><b>Used in</b>: Toolbar "New Task" action confirmation dialog.
   */
  public static final String UNTRANSLATED_UNITS_MESSAGE = "Untranslated_Units_Message";
  /**
   * Maps to "{0} translation units are marked as 'needs-review'. Do you want to retranslate them?" translation key.
   * <br><b>Used in</b>: Toolbar "New Task" action confirmation dialog.
   */
  public static final String NEEDS_REVIEW_UNITS_MESSAGE = "Needs_Review_Units_Message";
  /**
   * Maps to "There are {0} untranslated and {1} 'needs-review' translation units. What would you like to translate?" translation key.
   * <br><b>Used in</b>: Toolbar "New Task" action confirmation dialog.
   */
  public static final String UNTRANSLATED_AND_REVIEW_UNITS_MESSAGE = "Untranslated_And_Review_Units_Message";
  /**
   * Maps to "There are no translation units that need translation." translation key.
   * <br><b>Used in</b>: Toolbar "New Task" action confirmation dialog.
   */
  public static final String NO_TRANSLATION_UNITS_NEED_TRANSLATION = "No_Translation_Units_Need_Translation";
  /**
   * Maps to "Retry Failed Translations" translation key.
   * <br><b>Used in</b>: Toolbar "Retry" action.
   */
  public static final String RETRY_FAILED_TRANSLATIONS = "Retry_Failed_Translations";
  /**
   * Maps to "Retry the translation units with mismatched placeholders using a more powerful model" translation key.
   * <br><b>Used in</b>: Toolbar "Retry" action.
   */
  public static final String RETRY_FAILED_TRANSLATIONS_TOOLTIP = "Retry_Failed_Translations_Tooltip";
  /**
   * Maps to "Warning: Structured output is not supported for this model with responses api, may cause inconsistent results." translation key.
   * <br><b>Used in</b>: Dialog information panel.
   */
  public static final String STRUCTURED_OUTPUT_NOT_SUPPORTED_WARNING = "Structured_Output_Not_Supported_Warning";
  /**
   * Maps to "Token Usage Estimation" translation key.
   * <br><b>Used in</b>: New Task dialog.
   */
  public static final String TOKEN_ESTIMATION_TITLE = "Token_Estimation_Title";
  /**
   * Maps to "The selected configuration has no token quota defined. Limit is Unlimited, so the task will execute immediately. You can configure one in Preferences." translation key.
   * <br><b>Used in</b>: New Task dialog.
   */
  public static final String TOKEN_ESTIMATION_MESSAGE = "Token_Estimation_Message";
  /**
   * Maps to "Failed to start task." translation key.
   * <br><b>Used in</b>: New Task dialog.
   */
  public static final String FAILED_TO_START_TASK = "Failed_To_Start_Task";
  /**
   * Maps to "Create Task" translation key.
   * <br><b>Used in</b>: New Task dialog (Button / Title).
   */
  public static final String CREATE_TASK = "Create_Task";
  /**
   * Maps to "Update Task" translation key.
   * <br><b>Used in</b>: Edit Task dialog (Button).
   */
  public static final String UPDATE_TASK = "Update_Task";
  /**
   * Maps to "The XLIFF file contains errors. Please fix them before starting a translation task." translation key.
   * <br><b>Used in</b>: Toolbar "New Task" action validation dialog.
   */
  public static final String FILE_CONTAINS_ERRORS = "File_Contains_Errors";
  /**
   * Maps to "Open in Oxygen" translation key.
   * <br><b>Used in</b>: Toolbar "New Task" action button.
   */
  public static final String OPEN_IN_OXYGEN = "Open_In_Oxygen";
  /**
   * Maps to "Do you want to open the file '{0}' in Oxygen for edit?" translation key.
   * <br><b>Used in</b>: Toolbar "New Task" action confirmation dialog.
   */
  public static final String XLIFF_OPEN_CONFIRMATION_MESSAGE = "XLIFF_Open_Confirmation_Message";
  /**
   * Maps to "Do you want to save the translation log file?" translation key.
   * <br><b>Used in</b>: Toolbar "Save Log File" action confirmation dialog.
   */
  public static final String LOG_SAVE_CONFIRMATION_MESSAGE = "Log_Save_Confirmation_Message";
  /**
   * Maps to "Token Limit Exceeded" translation key.
   * <br><b>Used in</b>: Token quota check before translation.
   */
  public static final String TOKEN_LIMIT_EXCEEDED_TITLE = "Token_Limit_Exceeded_Title";
  /**
   * Maps to "The number of units to translate ({0}k tokens) exceeds the configured limit ({1}k tokens).

You can edit the configuration to increase the limit, but it will not increase your personal limit, it will only adjust the task limit. Do you want to edit the configuration?" translation key.
   * <br><b>Used in</b>: Token quota check before translation.
   */
  public static final String TOKEN_LIMIT_EXCEEDED_MESSAGE = "Token_Limit_Exceeded_Message";
  /**
   * Maps to "Edit Configuration" translation key.
   * <br><b>Used in</b>: Token quota check before translation.
   */
  public static final String INCREASE_LIMIT = "Increase_Limit";
}
