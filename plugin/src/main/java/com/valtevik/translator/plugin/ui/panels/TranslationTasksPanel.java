package com.valtevik.translator.plugin.ui.panels;

import com.valtevik.translator.api.AITranslationJob;
import com.valtevik.translator.api.AITranslatorAccess;
import com.valtevik.translator.filevalidation.TMXValidationResult;
import com.valtevik.translator.filevalidation.TMXValidator;
import com.valtevik.translator.filevalidation.XliffValidationResponse;
import com.valtevik.translator.jobs.exceptions.JobDeletionException;
import com.valtevik.translator.jobs.exceptions.JobInitializationException;
import com.valtevik.translator.jobs.exceptions.JobManagerShutdownException;
import com.valtevik.translator.jobs.exceptions.JobNotFoundException;
import com.valtevik.translator.jobs.exceptions.JobStateException;
import com.valtevik.translator.jobs.execution.TranslationProgressState;
import com.valtevik.translator.plugin.internationalization.Translator;
import com.valtevik.translator.plugin.ui.components.UITranslationJobProgressState;
import com.valtevik.translator.plugin.ui.dialogs.NewTranslationTaskDialog;
import com.valtevik.translator.plugin.ui.dialogs.RetryTranslationConfirmationDialog;
import com.valtevik.translator.plugin.ui.monitoring.UITranslationMonitor;
import com.valtevik.translator.plugin.ui.util.FilesHelper;
import com.valtevik.translator.plugin.ui.util.IconsLoader;
import com.valtevik.translator.plugin.ui.util.TextUtil;
import com.valtevik.translator.plugin.ui.util.ThemeColorProvider;
import com.valtevik.translator.plugin.ui.util.TokenConfirmationHelper;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.stream.Collectors;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

import lombok.extern.slf4j.Slf4j;

import ro.sync.exml.workspace.api.PluginWorkspaceProvider;
import ro.sync.exml.workspace.api.standalone.StandalonePluginWorkspace;
import ro.sync.exml.workspace.api.standalone.project.ProjectController;
import ro.sync.exml.workspace.api.standalone.ui.OxygenUIComponentsFactory;

/**
 * Panel that displays a scrollable list of translation tasks.
 * Shows a placeholder message when no tasks exist.
 */
@Slf4j
public class TranslationTasksPanel extends JPanel {

  private static final long serialVersionUID = 1L;

  // Panel dimension constants
  private static final int MIN_PANEL_WIDTH = 250;
  private static final int MIN_PANEL_HEIGHT = 100;

  /** Access point to the AI translation service layer. */
  private final AITranslatorAccess translatorAccess;

  /** List component for displaying all translation tasks. */
  private JList<UITranslationJobProgressState> tasksContainerList;

  /** Data model storing UI representations of all tasks. */
  private final DefaultListModel<UITranslationJobProgressState> listModel = new DefaultListModel<>();

  /** Translator instance for internationalization support. */
  private static final Translator TRANSLATOR = Translator.getInstance();

  /** Custom renderer associated with the tasks list. */
  private TaskCellRenderer jobRenderer;

  /**
   * Active progress monitors indexed by job ID.
   * Prevents duplicate UI updates from the same task and enables cleanup.
   */
  private final ConcurrentMap<String, UITranslationMonitor> activeMonitors = new ConcurrentHashMap<>();

  /** Name of the button currently hovered by the mouse (for cursor and tooltip display). */
  private String hoveredButton = null;

  /** Index of the list cell whose button is currently hovered, used to scope hover state. */
  private int hoveredButtonIndex = -1;

  /**
   * Creates a new tasks panel with the specified access point.
   *
   * @param translatorAccess the translator access for backend operations
   */
  public TranslationTasksPanel(AITranslatorAccess translatorAccess) {
    this.translatorAccess = translatorAccess;
    setLayout(new BorderLayout());
    
    // Components are built before refreshTasks, whose posted task uses tasksContainerList and
    // listModel.
    initializeComponents();
    refreshTasks();
  }

  /**
   * Initializes the tasks container list with custom renderer.
   */
  private void initializeComponents() {
    setMinimumSize(new Dimension(MIN_PANEL_WIDTH, MIN_PANEL_HEIGHT));

    tasksContainerList = new JList<>(listModel);
    
    // Configure renderer and interaction handlers
    jobRenderer = new TaskCellRenderer();
    tasksContainerList.setCellRenderer(jobRenderer);
    tasksContainerList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    // A value of -1 makes the JList ask the renderer for each cell's preferred height instead of
    // using one fixed height.
    tasksContainerList.setFixedCellHeight(-1); // Variable height cells
    
    addTasksContainerMouseListeners();
    
    tasksContainerList.setBackground(getBackground());
    
    // Vertical scroll bar as needed, no horizontal scroll bar
    JScrollPane scrollPane = new JScrollPane(tasksContainerList);
    scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
    scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
    scrollPane.setBorder(null);
    add(scrollPane, BorderLayout.CENTER);
  }

  /**
   * Attaches mouse listeners to the tasks list.
   * Handles click, hover, and context menu interactions.
   */
  private void addTasksContainerMouseListeners() {
    // Handle mouse clicks and exits
    tasksContainerList.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent e) {
        handleListMouseClick(e);
      }

      @Override
      public void mouseExited(MouseEvent e) {
        clearHoverState();
      }
    });
    
    // Track hover state for button interactions
    tasksContainerList.addMouseMotionListener(new MouseAdapter() {
      @Override
      public void mouseMoved(MouseEvent e) {
        handleListMouseMove(e);
      }
    });
    
    // Show context menu on right-click
    tasksContainerList.addMouseListener(new MouseAdapter() {
      @Override
      public void mousePressed(MouseEvent e) {
        // Both press and release are checked because the popup trigger arrives on different events
        // on different platforms.
        if (e.isPopupTrigger()) {
          showContextMenu(e);
        }
      }

      @Override
      public void mouseReleased(MouseEvent e) {
        if (e.isPopupTrigger()) {
          showContextMenu(e);
        }
      }
    });
  }

  /**
   * Refreshes the task list from the backend.
   * Call this method after creating or modifying translation tasks.
   */
  public void refreshTasks() {
    // The backend query and every list-model change run on the event dispatch thread. That makes
    // this method safe to call from the worker threads below.
    SwingUtilities.invokeLater(() -> {
      List<AITranslationJob> jobs = translatorAccess.getAllJobs();
      // JobList -> UITranslationJobProgressState
      updateTaskDisplay(jobs);
    });
  }

  /**
   * Refreshes the task list and selects a specific task.
   * Call this method after creating a new translation task to automatically select it.
   *
   * @param jobIdToSelect the job ID of the task to select after refresh
   */
  public void refreshTasksAndSelect(String jobIdToSelect) {
    SwingUtilities.invokeLater(() -> {
      List<AITranslationJob> jobs = translatorAccess.getAllJobs();
      // JobList -> UITranslationJobProgressState
      updateTaskDisplay(jobs);
      
      // Select the specified job after updating the display
      if (jobIdToSelect != null) {
        // This runs after updateTaskDisplay inside the same posted task, so the new job is already
        // in the model when it is searched for.
        restoreSelection(jobIdToSelect);
      }
    });
  }
  
  /**
   * Gets the current UI state for the specified job from the list.
   * Used to get the correct object hash for monitor registration.
   *
   * @param jobId the job identifier
   * @return the UITranslationJobProgressState from the list, or null if not found
   */
  public UITranslationJobProgressState getJobState(String jobId) {
    // This is a linear scan returning the first matching entry, or null when the job is not
    // listed.
    for (int i = 0; i < listModel.getSize(); i++) {
      UITranslationJobProgressState jobState = listModel.getElementAt(i);
      if (jobState.getJobId().equals(jobId)) {
        return jobState;
      }
    }
    return null;
  }

  /**
   * Updates a specific task in the display. Falls back to a full refresh when the
   * monitored state object is no longer the one stored in the list.
   *
   * @param jobId the job identifier
   * @param oldState the UI state known by the monitor
   */
  public void refreshTask(String jobId, UITranslationJobProgressState oldState) {
    try {
      AITranslationJob job = translatorAccess.getJobDetails(jobId);
      if (job != null) {
        UITranslationJobProgressState jobState = getJobState(jobId);
        // System.identityHashCode compares object identity, not job data. The monitor must hold
        // the exact instance stored in the list. If jobState is null, its hash is 0 and cannot
        // match a live oldState, so a missing entry also takes the full-refresh path.
        int listObjectHash = System.identityHashCode(jobState);
        int monitorObjectHash = System.identityHashCode(oldState);
        // A mismatch means the list entry was replaced after this monitor was created. Updating in
        // place would then touch an object the list no longer shows, so the whole list is rebuilt
        // instead.
        if(listObjectHash != monitorObjectHash) {
          log.debug("Monitor object hash mismatch for list object. Refresh may not working properly for job: {}.", jobId);
          // Refresh the tasks list to ensure the updated task is shown properly
          refreshTasks();
          return;
        }
        
        // Update only the specific task in the list
        if (jobState != null) {
          SwingUtilities.invokeLater(() -> {
            int index = listModel.indexOf(jobState);
            if (index != -1) {
              // Update in place
              listModel.setElementAt(jobState, index);
              log.debug("Refreshing task: {}", jobId);
            } else {
              log.error("Job not found in listModel: {}", jobId);
            }
          });
        }
      } else {
        log.error("Job not found in jobTasks map: '{}'", jobId);
      }
    } catch (JobNotFoundException e) {
      log.error("Job not found: {}", jobId);
    }
  }

  /**
   * Sorts jobs by creation time in descending order (newest first).
   * Handles null timestamps by placing them at the end.
   *
   * @param jobs the list of jobs to sort
   * @return a new sorted list of jobs
   */
  private static List<AITranslationJob> sortJobsByCreationTime(List<AITranslationJob> jobs) {
    // Stream sorting of an ordered list is stable, so jobs with equal or null times keep their
    // backend order.
    return jobs.stream()
        .sorted((j1, j2) -> compareJobsByTime(j1, j2))
        .collect(Collectors.toList());
  }
  
  /**
   * Compares two jobs by their creation time.
   * Newer jobs (with later timestamps) should come first (descending order).
   * Null timestamps are placed at the end.
   *
   * @param j1 the first job to compare
   * @param j2 the second job to compare
   * @return negative if j1 is newer, positive if j2 is newer, zero if equal
   */
  private static int compareJobsByTime(AITranslationJob j1, AITranslationJob j2) {
    // This is a descending order with nulls last. Example: times 5, null and 9 sort to 9, 5, null.
    // Two nulls compare equal and keep their relative order.
    Instant time1 = j1.getCreatedTime();
    Instant time2 = j2.getCreatedTime();
    
    // Handle null timestamps - put them at the end
    if (time1 == null && time2 == null) {
      return 0;
    }
    if (time1 == null) {
      return 1; // j1 goes after j2
    }
    if (time2 == null) {
      return -1; // j2 goes after j1
    }
    
    // Both have timestamps - newer (later) comes first (descending order)
    return time2.compareTo(time1);
  }

  /**
   * Updates the task list with the latest task information.
   * Handles adding new tasks, removing deleted tasks, and updating existing ones.
   * After updating, ensures the list is sorted with newest tasks first.
   *
   * @param jobsIncoming the incoming list of tasks/jobs (unsorted)
   */
  private void updateTaskList(List<AITranslationJob> jobsIncoming) {
    // First, sort the incoming jobs by creation time (newest first)
    List<AITranslationJob> jobs = sortJobsByCreationTime(jobsIncoming);

    // Map jobId -> incoming state
    Map<String, UITranslationJobProgressState> incomingById = createIncomingJobsLookup(jobs);
    
    // Preserve current selection to restore after updates
    String selectedId = preserveCurrentSelection();
    
    // Remove deleted tasks and unregister their monitors
    removeObsoleteJobs(incomingById);
    
    // Update existing tasks and collect their IDs
    Set<String> existingIds = updateExistingJobs(incomingById);
    
    // Add new tasks in the correct sorted position
    addNewJobs(jobs, existingIds);
    
    // Restore selection if the selected task still exists
    restoreSelection(selectedId);
  }
  
  /**
   * Creates a lookup map from incoming jobs for efficient access.
   *
   * @param jobs the jobs to lookup by
   * @return a map of jobId to UITranslationJobProgressState
   */
  private static Map<String, UITranslationJobProgressState> createIncomingJobsLookup(List<AITranslationJob> jobs) {
    // If two jobs share an ID, the later one overwrites the earlier, so only one card per ID is
    // reconciled.
    Map<String, UITranslationJobProgressState> incomingById = new HashMap<>();
    for (AITranslationJob job : jobs) {
      incomingById.put(job.getJobId(), UITranslationJobProgressState.from(job));
    }
    return incomingById;
  }
  
  /**
   * Preserves the currently selected task ID.
   *
   * @return the job ID of the selected task, or null if none selected
   */
  private String preserveCurrentSelection() {
    UITranslationJobProgressState selected = tasksContainerList.getSelectedValue();
    return selected != null ? selected.getJobId() : null;
  }
  
  /**
   * Removes jobs that no longer exist in the incoming list.
   *
   * @param incomingById lookup map of incoming jobs
   */
  private void removeObsoleteJobs(Map<String, UITranslationJobProgressState> incomingById) {
    // The loop walks backwards so that remove(i) only shifts indices that have already been
    // visited.
    for (int i = listModel.getSize() - 1; i >= 0; i--) {
      UITranslationJobProgressState existing = listModel.getElementAt(i);
      if (!incomingById.containsKey(existing.getJobId())) {
        listModel.remove(i);
        unregisterMonitor(existing.getJobId());
      }
    }
  }
  
  /**
   * Updates existing jobs in the list and preserves RUNNING state data.
   *
   * @param incomingById lookup map of incoming jobs
   * @return set of existing job IDs that were updated
   */
  private Set<String> updateExistingJobs(Map<String, UITranslationJobProgressState> incomingById) {
    Set<String> existingIds = new HashSet<>();
    
    for (int i = 0; i < listModel.getSize(); i++) {
      UITranslationJobProgressState existing = listModel.getElementAt(i);
      UITranslationJobProgressState updated = incomingById.get(existing.getJobId());
      
      if (updated != null) {
        existingIds.add(updated.getJobId());
        
        // Preserve transient state when job is RUNNING
        if (updated.getState() != TranslationProgressState.RUNNING) {
          updated.setTranslatedUnits(updated.getTranslatedUnits());
        } else if (updated.getState() == TranslationProgressState.RUNNING) {
          log.debug("{} - Updating estimated translation time for job: {}", System.identityHashCode(existing), updated.getJobId() + " -- " + existing.getEstimatedTranslationTime());
          // The RUNNING estimate is carried over from the displayed object onto the newly built
          // one. This way a refresh shows the value already on screen rather than whatever from()
          // produced.
          updated.setEstimatedTranslationTime(existing.getEstimatedTranslationTime());
        }
        
        // Replace element so renderer picks up changes
        listModel.setElementAt(updated, i);
        // The registered monitor moves to the new list object, which keeps the identity check in
        // refreshTask passing. It stays registered, so no event of the job is lost meanwhile.
        UITranslationMonitor monitor = activeMonitors.get(updated.getJobId());
        if (monitor != null) {
          monitor.setJobState(updated);
        } else {
          registerMonitor(updated);
        }
      }
    }
    
    return existingIds;
  }
  
  /**
   * Adds new jobs to the list in sorted positions based on creation time.
   * Newer jobs (higher timestamp) are inserted before older jobs.
   *
   * @param jobs the list of jobs (already sorted by creation time)
   * @param existingIds set of job IDs that already exist in the list
   */
  private void addNewJobs(List<AITranslationJob> jobs, Set<String> existingIds) {
    for (AITranslationJob job : jobs) {
      if (!existingIds.contains(job.getJobId())) {
        log.debug("Adding new job: {}", job.getJobId());
        UITranslationJobProgressState jobProgressState = UITranslationJobProgressState.from(job);
        // The incoming list is sorted newest first, but the model may already hold older entries.
        // Each new job is therefore placed by scanning the model rather than appended.
        int insertPosition = findInsertPosition(jobProgressState);
        
        // Drop any stale monitor before adding
        unregisterMonitor(jobProgressState.getJobId());
        listModel.insertElementAt(jobProgressState, insertPosition);
        // Register monitor for the new task
        registerMonitor(jobProgressState);
      }
    }
  }
  
  /**
   * Finds the correct position to insert a new job based on creation time.
   * Returns the index before the first job with an earlier (older) timestamp.
   * If no such job exists, returns the end of the list.
   *
   * @param newJobState the job state to insert
   * @return the position where the job should be inserted
   */
  private int findInsertPosition(UITranslationJobProgressState newJobState) {
    Instant newJobTime = newJobState.getCreatedTime();
    
    // If new job has no timestamp, put it at the end
    if (newJobTime == null) {
      // Jobs without a creation time always go to the end, after every timestamped job.
      return listModel.getSize();
    }
    
    // Find the first existing job that is older (has earlier timestamp)
    for (int i = 0; i < listModel.getSize(); i++) {
      // Entries are kept newest first with null timestamps last. Example: model times [10, 5,
      // null]. A new job at 7 goes to index 1, one at 3 to index 2 (before the null), and one with
      // a null time to index 3. On an equal time, isAfter is false, so the new job goes after the
      // existing one.
      UITranslationJobProgressState existingJob = listModel.getElementAt(i);
      Instant existingTime = existingJob.getCreatedTime();
      
      // If existing job has no timestamp, it should come after the new job
      // If existing job has a timestamp and it's earlier than new job, insert here
      if (existingTime != null && newJobTime.isAfter(existingTime)) {
        // New job is newer than existing job, insert before it
        return i;
      } else if (existingTime == null) {
        // Existing job has no timestamp, insert new job before it
        // (jobs with timestamps come before jobs without timestamps)
        return i;
      }
    }
    
    // New job is older than all existing jobs, or all existing jobs are newer or have no timestamp
    return listModel.getSize();
  }
  
  /**
   * Restores the selection to a previously selected task if it still exists in the list.
   *
   * @param selectedId the job ID of the previously selected task (can be null)
   */
  private void restoreSelection(String selectedId) {
    // A null ID means nothing was selected, and the selection is left untouched.
    if (selectedId == null) {
      return;
    }
    
    for (int i = 0; i < listModel.getSize(); i++) {
      if (listModel.getElementAt(i).getJobId().equals(selectedId)) {
        final int idx = i;
        // Selection is applied in a later event-queue task, after the model events fired by this
        // update have been handled. The index captured here is used as is at that time.
        SwingUtilities.invokeLater(() -> {
          tasksContainerList.setSelectedIndex(idx);
          tasksContainerList.ensureIndexIsVisible(idx);
        });
        return;
      }
    }
  }



  /**
   * Checks if the panel is currently showing the tasks list.
   *
   * @return true if showing the list, false if showing the empty message
   */
  private boolean isShowingTasksList() {
    boolean result = false;
    // Only component 0 is checked, because every mode switch calls removeAll before adding a
    // single scroll pane.
    if (getComponentCount() > 0) {
      Component component = getComponent(0);
      if (component instanceof JScrollPane) {
        Component view = ((JScrollPane) component).getViewport().getView();
        result = view instanceof JList;
      }
    }
    return result;
  }

  /**
   * Creates a new scroll pane with the tasks list.
   *
   * @return a configured scroll pane containing the tasks list
   */
  private JScrollPane createTasksScrollPane() {
    JScrollPane scrollPane = new JScrollPane(tasksContainerList);
    scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
    scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
    scrollPane.setBorder(null);
    return scrollPane;
  }

  /**
   * Creates a new scroll pane with the no tasks message.
   *
   * @return a configured scroll pane containing the NoTasksPanel
   */
  private JScrollPane createNoTasksScrollPane() {
    JScrollPane scrollPane = new JScrollPane(new NoTasksPanel(translatorAccess, this::refreshTasks));
    scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
    scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
    scrollPane.setBorder(null);
    return scrollPane;
  }

  /**
   * Updates the display based on whether tasks exist or not.
   *
   * @param jobs the list of jobs to display
   */
  private void updateTaskDisplay(List<AITranslationJob> jobs) {
    // A null job list is treated the same as an empty one.
    boolean hasJobs = jobs != null && !jobs.isEmpty();

    // Handle transition between empty state and task list
    if (hasJobs && !isShowingTasksList()) {
      // Switch to task list mode
      removeAll();
      // The same JList and model are moved into a fresh scroll pane. Entries left from before the
      // empty state are reconciled by updateTaskList right after.
      add(createTasksScrollPane(), BorderLayout.CENTER);
      updateTaskList(jobs);
    } else if (!hasJobs && isShowingTasksList()) {
      // Switch to empty state mode
      removeAll();
      // The list model is not cleared here. Its entries stay until jobs appear again and
      // updateTaskList removes the obsolete ones.
      add(createNoTasksScrollPane(), BorderLayout.CENTER);
    } else if (hasJobs) {
      // Update existing task list (no structural change needed)
      updateTaskList(jobs);
    }
    // If !hasJobs && !isShowingTasksList(), no update needed (already showing empty state)

    // Refresh panel layout
    revalidate();
    repaint();
    
    // Ensure parent container is also revalidated
    Container parent = getParent();
    if (parent != null) {
      // The parent is revalidated too, because the preferred size changes when switching between
      // the list and the placeholder.
      parent.revalidate();
      parent.repaint();
    }
  }

  /**
   * Gets the currently selected task's job ID.
   *
   * @return the selected job ID, or null if no task is selected
   */
  public String getSelectedTaskId() {
    UITranslationJobProgressState selected = tasksContainerList.getSelectedValue();
    return selected != null ? selected.getJobId() : null;
  }

  /**
   * Extracts a TranslationTaskCardPanel from a component, handling both direct panels
   * and wrapper panels.
   *
   * @param comp the component to extract from
   * @return the extracted TranslationTaskCardPanel, or null if not found
   */
  private TranslationTaskCardPanel extractCardPanel(Component comp) {
    if (comp instanceof TranslationTaskCardPanel) {
      return (TranslationTaskCardPanel) comp;
    }
    
    // The renderer returns a wrapper panel, so the card is searched among the wrapper's direct
    // children only.
    if (comp instanceof JPanel panel) {
      for (int i = 0; i < panel.getComponentCount(); i++) {
        Component child = panel.getComponent(i);
        if (child instanceof TranslationTaskCardPanel) {
          return (TranslationTaskCardPanel) child;
        }
      }
    }
    
    return null;
  }

  /**
   * Handles mouse movement over the tasks list to track hover state for buttons.
   * Updates the hovered button state and repaints the cell when it changes.
   *
   * @param e the mouse event
   */
  private void handleListMouseMove(MouseEvent e) {
    int index = tasksContainerList.locationToIndex(e.getPoint());
    if (index < 0) {
      clearHoverState();
      return;
    }
    
    var cellBounds = tasksContainerList.getCellBounds(index, index);
    // locationToIndex returns the nearest cell even for points below the last one. Only real hits
    // inside the cell's bounds are accepted.
    if (cellBounds == null || !cellBounds.contains(e.getPoint())) {
      clearHoverState();
      return;
    }
    
    UITranslationJobProgressState job = listModel.getElementAt(index);
    // The renderer returns one shared component that is not laid out at this cell's size.
    // Hit-testing needs it rendered for this job and sized to the cell first, so child bounds
    // match what was painted.
    Component comp = tasksContainerList.getCellRenderer()
        .getListCellRendererComponent(tasksContainerList, job, index, false, false);
    
    // Set fixed bounds before doLayout to prevent width flickering during hover
    comp.setBounds(0, 0, cellBounds.width, cellBounds.height);
    comp.doLayout();
    
    TranslationTaskCardPanel panel = extractCardPanel(comp);
    if (panel == null) {
      return;
    }
    
    // Example: cell bounds at (0, 120) and the mouse at (50, 140) give (50, 20). Subtracting the
    // wrapper's 4-pixel insets gives (46, 16) inside the card.
    int relX = e.getX() - cellBounds.x;
    int relY = e.getY() - cellBounds.y;
    
    // If component is a wrapper, subtract its insets to calculate relative position within panel
    if (comp != panel && comp instanceof JPanel wrapper) {
      java.awt.Insets insets = wrapper.getInsets();
      relX -= insets.left;
      relY -= insets.top;
    }
    
    String newHoveredButton = detectHoveredButton(panel, job, relX, relY);
    
    // Only the current cell is repainted, and only when the hovered button or row actually
    // changes.
    if (!Objects.equals(newHoveredButton, hoveredButton) || index != hoveredButtonIndex) {
      hoveredButton = newHoveredButton;
      hoveredButtonIndex = index;
      tasksContainerList.repaint(cellBounds);
    }
  }
  
  /**
   * Detects which button is being hovered based on current task state and mouse position.
   *
   * @param panel the task card panel
   * @param job the job being hovered
   * @param relX mouse X position relative to panel
   * @param relY mouse Y position relative to panel
   * @return the name of the hovered button, or null if no button is hovered
   */
  private String detectHoveredButton(TranslationTaskCardPanel panel, UITranslationJobProgressState job, int relX, int relY) {
    TranslationProgressState state = job.getState();
    String result = null;
    
    // Warning icon is common to all states, check it first
    if (isMouseOverLabel(panel.warningIcon, panel, relX, relY)) {
      // The strings returned here must match the cases in handleButtonClick and what the card
      // panel's setButtonHoverState expects. "warningIcon" has no click action and falls to the
      // default branch.
      result = "warningIcon";
    } else {
      // Different buttons are visible depending on task state
      if (state == TranslationProgressState.RUNNING || state == TranslationProgressState.QUEUED) {
        if (isMouseOverButton(panel.resumeButton, panel, relX, relY)) {
          result = "resume";
        } else if (isMouseOverButton(panel.stopButton, panel, relX, relY)) {
          result = "stop";
        }
      } else if (state == TranslationProgressState.COMPLETED) {
        if (isMouseOverButton(panel.saveXliffButton, panel, relX, relY)) {
          result = "saveXliff";
        } else if (isMouseOverButton(panel.deleteButton, panel, relX, relY)) {
          result = "delete";
        }
      } else {
        if (isMouseOverButton(panel.resumeButton, panel, relX, relY)) {
          result = "resume";
        } else if (isMouseOverButton(panel.deleteButton, panel, relX, relY)) {
          result = "delete";
        }
      }
    }
    
    return result;
  }
  
  /**
   * Checks if mouse position is over a button within the panel.
   *
   * @param button the button to check
   * @param panel the panel containing the button
   * @param relX mouse X position relative to panel
   * @param relY mouse Y position relative to panel
   * @return true if mouse is over the visible button
   */
  private boolean isMouseOverButton(JButton button, TranslationTaskCardPanel panel, int relX, int relY) {
    if (button == null || !button.isVisible()) {
      return false;
    }
    
    // Button bounds are relative to their own parent, which may be nested. They are converted into
    // card-panel coordinates to compare with relX and relY.
    Rectangle buttonBounds = SwingUtilities.convertRectangle(
        button.getParent(), 
        button.getBounds(), 
        panel
    );
    
    return buttonBounds.contains(relX, relY);
  }
  
  /**
   * Checks if mouse position is over a label within the panel.
   *
   * @param label the label to check
   * @param panel the panel containing the label
   * @param relX mouse X position relative to panel
   * @param relY mouse Y position relative to panel
   * @return true if mouse is over the visible label
   */
  private boolean isMouseOverLabel(JLabel label, TranslationTaskCardPanel panel, int relX, int relY) {
    if (label == null || !label.isVisible()) {
      return false;
    }
    
    Rectangle labelBounds = SwingUtilities.convertRectangle(
        label.getParent(), 
        label.getBounds(), 
        panel
    );
    
    return labelBounds.contains(relX, relY);
  }
  
  /**
   * Clears the hover state and resets cursor.
   */
  private void clearHoverState() {
    // The reset only happens when a button was hovered, which avoids repainting the whole list on
    // every exit.
    if (hoveredButton != null) {
      hoveredButton = null;
      hoveredButtonIndex = -1;
      tasksContainerList.setCursor(Cursor.getDefaultCursor());
      tasksContainerList.repaint();
    }
  }

  /**
   * Shows a context menu with actions for the task at the specified mouse event location.
   *
   * @param e the mouse event triggering the menu
   */
  private void showContextMenu(MouseEvent e) {
    int index = tasksContainerList.locationToIndex(e.getPoint());
    if (index < 0) {
      return;
    }
    
    Rectangle cellBounds = tasksContainerList.getCellBounds(index, index);
    if (cellBounds == null || !cellBounds.contains(e.getPoint())) {
      return;
    }
    
    // The row under the pointer is selected first, so the menu's actions match the highlighted
    // card.
    tasksContainerList.setSelectedIndex(index);
    UITranslationJobProgressState job = listModel.getElementAt(index);
    
    if (job == null) {
      return;
    }
    
    // Build and display the context menu
    JPopupMenu contextMenu = new JPopupMenu();
    populateContextMenu(job, contextMenu);
    
    // The menu always gets at least Save_Log_File, so this check only guards against future
    // changes.
    if (contextMenu.getComponentCount() > 0) {
      contextMenu.show(tasksContainerList, e.getX(), e.getY());
    }
  }

  /**
   * Creates a menu item with a label, action, optional icon, and optional tooltip.
   *
   * @param textKey     the translation key for the menu item label
   * @param actionHandler the action to perform when clicked
   * @param icon        the icon resource path (can be null)
   * @param tooltipKey  the translation key for the tooltip (can be null)
   * @return the configured menu item
   */
  private JMenuItem createMenuItem(String textKey, Runnable actionHandler, String icon, String tooltipKey) {
    AbstractAction action = new AbstractAction(TRANSLATOR.getTranslation(textKey)) {
      @Override
      public void actionPerformed(ActionEvent e) {
        actionHandler.run();
      }
    };
    
    if (icon != null) {
      action.putValue(AbstractAction.SMALL_ICON, IconsLoader.loadIcon(icon));
    }
    
    if (tooltipKey != null) {
      action.putValue(AbstractAction.SHORT_DESCRIPTION, TRANSLATOR.getTranslation(tooltipKey));
    }
    
    return OxygenUIComponentsFactory.createMenuItem(action);
  }
  
  /**
   * Creates a menu item with a label, action, and optional icon.
   * Convenience method that delegates to {@link #createMenuItem(String, Runnable, String, String)}.
   *
   * @param textKey     the translation key for the menu item label
   * @param actionHandler the action to perform when clicked
   * @param icon        the icon resource path (can be null)
   * @return the configured menu item
   */
  private JMenuItem createMenuItem(String textKey, Runnable actionHandler, String icon) {
    return createMenuItem(textKey, actionHandler, icon, null);
  }

  /**
   * Populates the context menu with appropriate menu items based on the job state.
   *
   * @param job         the job for which to populate the context menu
   * @param contextMenu the popup menu to populate
   */
  void populateContextMenu(UITranslationJobProgressState job, JPopupMenu contextMenu) {
    // Which actions appear depends on the state. Running or queued jobs get only Stop plus the
    // save entries.
    TranslationProgressState state = job.getState();
    
    // Resume action (available for stopped or failed jobs)
    if (state == TranslationProgressState.STOPPED || state == TranslationProgressState.FAILED) {
      contextMenu.add(createMenuItem("Resume_Task", () -> 
          triggerResume(job.getJobId()), 
          "/static/ApplyStyleSheet16.png"));
    }
    
    // Stop action (available for running or queued jobs)
    if (state == TranslationProgressState.RUNNING || state == TranslationProgressState.QUEUED) {
      contextMenu.add(createMenuItem("Stop_Task", () -> 
          triggerStop(job), 
          "/static/XLIFFStop16.png"));
    }
    
    // Restart action (available for stopped, failed, or completed jobs)
    if (state == TranslationProgressState.STOPPED 
        || state == TranslationProgressState.FAILED
        || state == TranslationProgressState.COMPLETED) {
      contextMenu.add(createMenuItem("Restart_Task", () -> 
          triggerRestart(job), 
          "/static/Refresh16.png",
          "Restart_Task_Tooltip"));
    }
    
    // Delete action (not available for running or queued jobs)
    if (state != TranslationProgressState.RUNNING && state != TranslationProgressState.QUEUED) {
      contextMenu.add(createMenuItem("Delete_Task", () -> 
          triggerDelete(job), 
          "/static/XLIFFTrashIconStatusBar16.png"));
    }
    
    // Duplicate action (not available for running or queued jobs)
    if (state != TranslationProgressState.RUNNING && state != TranslationProgressState.QUEUED) {
      contextMenu.add(createMenuItem("Duplicate_Task", () -> 
          triggerDuplicate(job), 
          null, // No icon
          "Duplicate_Task_Tooltip"));
    }
    
    // Edit action (not available for running or queued jobs)
    if (state != TranslationProgressState.RUNNING && state != TranslationProgressState.QUEUED) {
      contextMenu.add(createMenuItem("Edit_Task", () -> 
          triggerEdit(job), 
          "/static/Edit16.png",
          "Edit_Task_Tooltip"));
    }
    
    // Retry Failed Translations action (available for completed jobs with untranslated units)
    if (state == TranslationProgressState.COMPLETED && hasUntranslatedUnits(job.getJobId())) {
      // This asks the backend for the untranslated count each time the menu is built. A missing
      // job counts as zero.
      contextMenu.add(createMenuItem("Retry_Failed_Translations", () -> 
          triggerRetryTranslation(job), 
          "/static/Refresh16.png",
          "Retry_Failed_Translations_Tooltip"));
    }
    
    // Add separator before save operations if there are items
    if (contextMenu.getComponentCount() > 0) {
      // The separator is added only when some action precedes it, so the menu never starts with
      // one.
      contextMenu.addSeparator();
    }
    
    // Save Log File action (always available)
    contextMenu.add(createMenuItem("Save_Log_File", () -> 
        triggerSaveLogFile(job), 
        null));
    
    // Save Intermediate Translated XLIFF action (available for stopped/failed jobs with chunks)
    if ((state == TranslationProgressState.STOPPED || state == TranslationProgressState.FAILED)
        && job.getTranslatedChunks() > 0) {
      // An intermediate XLIFF is offered only for stopped or failed jobs that already have at
      // least one translated chunk.
      contextMenu.add(createMenuItem("Save_Intermediate_Translated_XLIFF", () -> 
          triggerDownloadIntermediateXliff(job), 
          "/static/StageSelected16.png"));
    }
    
    // Save XLIFF action (available for completed jobs)
    if (state == TranslationProgressState.COMPLETED) {
      contextMenu.add(createMenuItem("Save_XLIFF", () -> 
          triggerSaveXliff(job), 
          "/static/StageSelected16.png"));
    }

  }

  /**
   * Handles mouse clicks on task list items.
   * Detects which button was clicked and triggers the corresponding action.
   *
   * @param e the mouse event
   */
  private void handleListMouseClick(MouseEvent e) {
    int index = tasksContainerList.locationToIndex(e.getPoint());
    if (index < 0) {
      return;
    }
    
    var cellBounds = tasksContainerList.getCellBounds(index, index);
    if (cellBounds == null || !cellBounds.contains(e.getPoint())) {
      return;
    }
    
    UITranslationJobProgressState job = listModel.getElementAt(index);
    Component comp = tasksContainerList.getCellRenderer()
        .getListCellRendererComponent(tasksContainerList, job, index, false, false);
    
    // Set fixed bounds before doLayout to prevent width flickering
    comp.setBounds(0, 0, cellBounds.width, cellBounds.height);
    comp.doLayout();
    
    TranslationTaskCardPanel panel = extractCardPanel(comp);
    if (panel == null) {
      return;
    }
    
    int relX = e.getX() - cellBounds.x;
    int relY = e.getY() - cellBounds.y;
    
    // If component is a wrapper, subtract its insets to calculate relative position within panel
    if (comp != panel && comp instanceof JPanel wrapper) {
      java.awt.Insets insets = wrapper.getInsets();
      relX -= insets.left;
      relY -= insets.top;
    }
    
    // Use the same logic as detectHoveredButton to get the button name
    String clickedButton = detectHoveredButton(panel, job, relX, relY);
    if (clickedButton != null) {
      handleButtonClick(clickedButton, job);
    }
  }
  
  /**
   * Handles button clicks for a job.
   *
   * @param buttonType the type of button that was clicked ("resume", "stop", "delete", "saveXliff")
   * @param job the job associated with the button
   */
  private void handleButtonClick(String buttonType, UITranslationJobProgressState job) {
    // The cases here must match the names produced by detectHoveredButton.
    switch (buttonType) {
      case "resume":
        triggerResume(job.getJobId());
        break;
      case "stop":
        triggerStop(job);
        break;
      case "delete":
        triggerDelete(job);
        break;
      case "saveXliff":
        triggerSaveXliff(job);
        break;
      default:
        log.warn("Unknown button type clicked: {}", buttonType);
        break;
    }
  }
  
  /**
   * Starts (resumes) a translation job in a background thread.
   * Shows the token confirmation dialog if the job has not been confirmed yet.
   *
   * @param jobId the job identifier
   */
  public void triggerResume(String jobId) {
    // Check if job is already confirmed, if not show confirmation dialog
    if (!TokenConfirmationHelper.isJobConfirmed(jobId)) {
      // The token confirmation is shown only once per job. Cancelling leaves the job unstarted.
      if (!TokenConfirmationHelper.showTokenConfirmationAndMarkJob(jobId, this.translatorAccess)) {
        log.debug("User cancelled token confirmation for job {}", jobId);
        return;
      }
    }
    
    // Start the job after confirmation
    log.debug("!!! Resuming job {}", jobId);
    // The backend call runs off the event dispatch thread so a slow start does not block the UI.
    // The thread is named after the job.
    new Thread(() -> {
      try {
        translatorAccess.startJob(jobId);
      } catch (JobManagerShutdownException | JobNotFoundException | JobStateException e) {
        log.error("Failed to resume job {}", jobId, e);
      } finally {
        // The list is refreshed even when starting the job fails, so the card reflects the backend
        // state.
        refreshTasks();
      }
    }, "resume-job-" + jobId).start();
  }
  
  /**
   * Stops a translation job in a background thread.
   *
   * @param job the job to stop
   */
  private void triggerStop(UITranslationJobProgressState job) {
    new Thread(() -> {
      try {
        translatorAccess.stopJob(job.getJobId());
      } catch (JobNotFoundException ex) {
        log.error("Failed to stop job {}", job.getJobId(), ex);
      } finally {
        refreshTasks();
      }
    }, "stop-job-" + job.getJobId()).start();
  }
  
  /**
   * Restarts a translation job by resetting and immediately starting it.
   * If the XLIFF file has changed since job creation, removes the token threshold
   * confirmation so the user is prompted again during resume.
   * Combines restartJob() and startJob() operations in a background thread.
   *
   * @param job the job to restart
   */
  private void triggerRestart(UITranslationJobProgressState job) {
    try {
      AITranslationJob translationJob = translatorAccess.getJobDetails(job.getJobId());
      if (translationJob == null) {
        PluginWorkspaceProvider.getPluginWorkspace().showErrorMessage(
            "Job not found: " + job.getJobId());
        return;
      }
      
      // Validate input files before showing confirmation dialog
      String validationError = validateRestartInputFiles(translationJob);
      if (validationError != null) {
        PluginWorkspaceProvider.getPluginWorkspace().showErrorMessage(
            TRANSLATOR.getTranslation("Validation_Error") + ": " + validationError);
        return;
      }
      
      // Show confirmation dialog before restarting
      int result = PluginWorkspaceProvider.getPluginWorkspace().showConfirmDialog(
          TRANSLATOR.getTranslation("Confirm_Restart"),
          TRANSLATOR.getTranslation("Restart_Confirmation_Message"),
          new String[] {
              TRANSLATOR.getTranslation("Restart_Task"),
              TRANSLATOR.getTranslation("Cancel")
          },
          new int[] {
              1,
              0
          }
      );
      
      // The dialog returns the value paired with each button: 1 for Restart_Task and 0 for Cancel.
      // Any other result, such as closing the dialog, also aborts.
      if (result != 1) {
        return;
      }
      
      // Perform restart operation in background thread
      new Thread(() -> {
        try {
          // Check if XLIFF file has changed since job creation
          // If so, remove token threshold confirmation to force user to confirm again during resume
          if (FilesHelper.hasFileBeenModified(
              translationJob.getInitialXliffFilePath(),
              translationJob.getXliffPath())) {
            // Dropping the stored confirmation makes the triggerResume call below ask again, since
            // the token estimate may differ for the changed file.
            TokenConfirmationHelper.removeConfirmedJob(job.getJobId());
          }
          
          translatorAccess.restartJob(job.getJobId());
          // This restarts first and then resumes, so the job is reset before it starts. The
          // confirmation check inside triggerResume runs on this worker thread.
          triggerResume(job.getJobId());
          log.debug("Job restarted and started: {}", job.getJobId());
        } catch (JobNotFoundException | JobStateException | JobInitializationException ex) {
          log.error("Failed to restart job {}", job.getJobId(), ex);
          PluginWorkspaceProvider.getPluginWorkspace().showErrorMessage(
              TRANSLATOR.getTranslation("Restart_Task") + ": " + ex.getMessage(), ex);
        } catch (IOException ex) {
          log.error("Failed to restart job {} - IO error", job.getJobId(), ex);
          PluginWorkspaceProvider.getPluginWorkspace().showErrorMessage(
              TRANSLATOR.getTranslation("Restart_Task") + ": " + ex.getMessage(), ex);
        } finally {
          refreshTasks();
        }
      }, "restart-job-" + job.getJobId()).start();
      
    } catch (JobNotFoundException ex) {
      log.error("Job not found: {}", job.getJobId(), ex);
      PluginWorkspaceProvider.getPluginWorkspace().showErrorMessage(
          "Job not found: " + job.getJobId());
    }
  }
  
  /**
   * Validates the input files (XLIFF and memory TMX) for a job before restarting.
   *
   * @param job the job to validate
   * @return an error message if validation fails, null if validation passes
   */
  private String validateRestartInputFiles(AITranslationJob job) {
    // The first error found is returned. The TMX file is checked only when the XLIFF file passed.
    String result = null;
    
    String xliffPath = job.getInitialXliffFilePath();
    String memoryFilePath = job.getInitialMemoryFilePath();
    
    // Check if XLIFF file exists
    if (xliffPath == null || xliffPath.isEmpty()) {
      result = TRANSLATOR.getTranslation("XLIFF_File_Not_Exists");
    } else {
      File xliffFile = new File(xliffPath);
      if (!xliffFile.exists() || !xliffFile.isFile()) {
        result = TRANSLATOR.getTranslation("XLIFF_File_Not_Exists");
      } else {
        // Check if XLIFF file is valid
        XliffValidationResponse xliffResponse = 
            translatorAccess.validateXliffFile(xliffFile.toPath());
        if (!xliffResponse.isValid()) {
          // Get detailed validation error message
          result = TextUtil.getFormattedXliffValidationError(xliffResponse);
        }
      }
    }
    
    // Check TMX file if XLIFF is valid
    if (result == null && memoryFilePath != null && !memoryFilePath.isEmpty()) {
      // A null or empty memory path skips the TMX check, so the memory file is optional.
      File memoryFile = new File(memoryFilePath);
      if (!memoryFile.exists() || !memoryFile.isFile()) {
        result = TRANSLATOR.getTranslation("Memory_File_Not_Exists");
      } else {
        try {
          // Check if TMX file is valid using TMXValidator
          TMXValidationResult tmxResult = TMXValidator.validate(memoryFile.toPath());
          if (!tmxResult.isValid()) {
            result = TRANSLATOR.getTranslation("TMX_Invalid_Format");
          }
        } catch (IllegalArgumentException | IllegalStateException e) {
          log.error("Error validating TMX file: {}", memoryFilePath, e);
          result = TRANSLATOR.getTranslation("TMX_Invalid_Format");
        }
      }
    }
    
    return result;
  }
  
  /**
   * Deletes a translation job after user confirmation and cleans up associated token confirmation.
   *
   * @param job the job to delete
   */
  private void triggerDelete(UITranslationJobProgressState job) {
    var result = PluginWorkspaceProvider.getPluginWorkspace().showConfirmDialog(
        TRANSLATOR.getTranslation("Confirm_Deletion"),
        TRANSLATOR.getTranslation("Delete_Confirmation_Message"),
        new String[] {
            TRANSLATOR.getTranslation("Delete"),
            TRANSLATOR.getTranslation("Cancel")
        },
        new int[] {
            1,
            0
        }
    );
    
    if (result != 1) {
      return;
    }
    
    new Thread(() -> {
      try {
        // The backend monitor is detached before deletion. The local activeMonitors entry is
        // removed later, when refreshTasks drops the missing job.
        translatorAccess.removeProgressMonitor(job.getJobId(), activeMonitors.get(job.getJobId()));
        translatorAccess.deleteJob(job.getJobId());
        // Clean up token confirmation for deleted job
        TokenConfirmationHelper.removeConfirmedJob(job.getJobId());
        log.debug("Job deleted: {}", job.getJobId());
      } catch (JobNotFoundException | JobStateException | JobDeletionException e) {
        log.error("Failed to delete job {}", job.getJobId(), e);
      } finally {
        refreshTasks();
      }
    }, "delete-job-" + job.getJobId()).start();  
  }

  /**
   * Saves the completed XLIFF file to a location chosen by the user.
   *
   * @param job the completed job
   */
  private void triggerSaveXliff(UITranslationJobProgressState job) {
    new Thread(() -> {
      try {
        AITranslationJob jobDetails = translatorAccess.getJobDetails(job.getJobId());
        Path xliffPath = translatorAccess.getTranslatedXliff(job.getJobId());
        
        // A null or non-existent translated file shows an error instead of opening the chooser.
        if (xliffPath != null && Files.exists(xliffPath)) {
          // Get directory of original XLIFF and build default filename
          File initialDir = null;
          
          String initialXliffPath = jobDetails.getInitialXliffFilePath();
          if (initialXliffPath != null && !initialXliffPath.isEmpty()) {
            initialDir = new File(initialXliffPath).getParentFile();
          }
          
          String xliffFileName = FilesHelper.buildXliffFileName(xliffPath.getFileName().toString(), "translated_");
          // The dialog defaults to the original XLIFF's folder. Without that path, it falls back
          // to a bare relative file name.
          File defaultFile = (initialDir != null) 
              ? new File(initialDir, xliffFileName)
              : new File(xliffFileName);
          
          // Show file save dialog
          File savedXLIFF = PluginWorkspaceProvider.getPluginWorkspace().chooseFile(
              defaultFile,
              TRANSLATOR.getTranslation("Save_XLIFF"),
              FilesHelper.XLIFF_EXTENSION_FILTERS,
              "",
              true
          );
          
          if (savedXLIFF != null) {
            // The copy below uses REPLACE_EXISTING, so an existing file at the chosen path is
            // overwritten instead of throwing FileAlreadyExistsException.
            log.debug("XLIFF saved to: {}", savedXLIFF.getAbsolutePath());
            // Copy file to chosen destination
            Files.copy(xliffPath, savedXLIFF.toPath(), StandardCopyOption.REPLACE_EXISTING);
            refreshFileParentIfInProject(savedXLIFF);
            showXliffSavedDialog(savedXLIFF);
          }
        } else {
          log.error("Translated XLIFF file not found for job: {}", job.getJobId());
          PluginWorkspaceProvider.getPluginWorkspace().showErrorMessage(
                TRANSLATOR.getTranslation("Translated_XLIFF_Not_Found"), null);
        }
      } catch (JobNotFoundException | IOException ex) {
        log.error("Failed to save XLIFF for job {}", job.getJobId(), ex);
        PluginWorkspaceProvider.getPluginWorkspace().showErrorMessage(
            TRANSLATOR.getTranslation("Failed_To_Save_XLIFF") + ": " + ex.getMessage(), ex);
      }
    }, "save-xliff-" + job.getJobId()).start();
  }

  /**
   * Saves an intermediate translated XLIFF file for a stopped or failed job.
   * This file contains all translations completed up to the point where the job was stopped.
   *
   * @param job the stopped job
   */
  private void triggerDownloadIntermediateXliff(UITranslationJobProgressState job) {
    new Thread(() -> {
      try {
        AITranslationJob jobDetails = translatorAccess.getJobDetails(job.getJobId());
        
        // Get directory of original XLIFF for default save location
        File initialDir = null;
        
        // Here the translated XLIFF path is used only to build the default name. The file itself
        // is produced by createIntermediateXliff.
        String initialXliffPath = jobDetails.getInitialXliffFilePath();
        if (initialXliffPath != null && !initialXliffPath.isEmpty()) {
          initialDir = new File(initialXliffPath).getParentFile();
        }

        // Translated XLIFF path, used for the default file name
        Path xliffPath = translatorAccess.getTranslatedXliff(job.getJobId());
          
        // Build default filename with "intermediate_translated_" prefix
        String xliffFileName = FilesHelper.buildXliffFileName(
            xliffPath.getFileName().toString(), 
            "intermediate_translated_");
          
        File defaultFile = (initialDir != null) 
            ? new File(initialDir, xliffFileName)
            : new File(xliffFileName);
          
        // Show file save dialog
        File savedXLIFF = PluginWorkspaceProvider.getPluginWorkspace().chooseFile(
            defaultFile,
            TRANSLATOR.getTranslation("Save_Intermediate_Translated_XLIFF"),
            FilesHelper.XLIFF_EXTENSION_FILTERS,
            "",
            true
          );
          
        if (savedXLIFF != null) {
          // A false result means the backend had nothing to write, which is reported to the user
          // rather than logged as an error.
          boolean success = translatorAccess.createIntermediateXliff(job.getJobId(), savedXLIFF.toPath());
          if (success) {
            log.debug("Intermediate translated XLIFF saved successfully at: {}", savedXLIFF.getAbsolutePath());
            refreshFileParentIfInProject(savedXLIFF);
            // Show confirmation dialog and offer to open the saved file
            showXliffSavedDialog(savedXLIFF);
          } else {
            PluginWorkspaceProvider.getPluginWorkspace().showErrorMessage(
                TRANSLATOR.getTranslation("No_Intermediate_XLIFF_Available"), null);
          }
        }
      } catch (Exception ex) {
        // Any exception is caught, including failures from null job details or paths, so the
        // worker thread never dies silently.
        log.error("Failed to save intermediate translated XLIFF for job {}", job.getJobId(), ex);
        PluginWorkspaceProvider.getPluginWorkspace().showErrorMessage(
            TextUtil.formatText(TRANSLATOR.getTranslation("Failed_To_Save_Intermediate_XLIFF"), ex.getMessage()), ex);
      }
    }, "save-intermediate-xliff-" + job.getJobId()).start();
  }

  /**
   * Opens the duplicate task dialog with pre-populated fields from the original job.
   * Selects the newly created job when the user confirms.
   *
   * @param job the job to duplicate
   */
  private void triggerDuplicate(UITranslationJobProgressState job) {
    try {
      AITranslationJob translationJob = translatorAccess.getJobDetails(job.getJobId());
      if (translationJob != null) {
        NewTranslationTaskDialog dialog = 
            new NewTranslationTaskDialog(
                translatorAccess, 
                NewTranslationTaskDialog.NewTranslationTaskDialogType.DUPLICATE_TASK, 
                translationJob);
        // Reading the result right after setVisible(true) only reflects the user's choice if
        // setVisible blocks until the dialog closes.
        dialog.setVisible(true);
        
        if (dialog.getResult() == 1) {
          String createdJobId = dialog.getCreatedJobId();
          if (createdJobId != null) {
            log.debug("Task duplicated successfully: {} from {}", createdJobId, job.getJobId());
            // Refresh the tasks list to show the new task and select it
            refreshTasksAndSelect(createdJobId);
          }
        }
      }
    } catch (JobNotFoundException ex) {
      log.error("Failed to duplicate job {}", job.getJobId(), ex);
      PluginWorkspaceProvider.getPluginWorkspace().showErrorMessage(
          TRANSLATOR.getTranslation("Duplicate_Task") + ": " + ex.getMessage(), ex);
    }
  }

  /**
   * Opens the edit task dialog with pre-populated fields from the original job.
   * Refreshes the task list when the user confirms.
   *
   * @param job the job to edit
   */
  private void triggerEdit(UITranslationJobProgressState job) {
    try {
      AITranslationJob translationJob = translatorAccess.getJobDetails(job.getJobId());
      if (translationJob != null) {
        NewTranslationTaskDialog dialog = 
            new NewTranslationTaskDialog(
                translatorAccess, 
                NewTranslationTaskDialog.NewTranslationTaskDialogType.EDIT_TASK, 
                translationJob);
        dialog.setVisible(true);
        
        if (dialog.getResult() == 1) {
          // Refresh the tasks list to show the updated task
          refreshTasks();
        }
      }
    } catch (JobNotFoundException ex) {
      log.error("Failed to edit job {}", job.getJobId(), ex);
      PluginWorkspaceProvider.getPluginWorkspace().showErrorMessage(
          TRANSLATOR.getTranslation("Edit_Task") + ": " + ex.getMessage(), ex);
    }
  }
  
  /**
   * Opens the retry translation dialog for translating failed entries,
   * pre-selecting the translated XLIFF of the original task, and starts the new task.
   *
   * @param job the job for which to retry failed translations
   */
  private void triggerRetryTranslation(UITranslationJobProgressState job) {
    try {
      String dontShowAgainFlag = PluginWorkspaceProvider.getPluginWorkspace().getOptionsStorage()
        .getOption("oxygen.ai.translator.retry.translation.do.not.show.confirmation", Boolean.FALSE.toString());
      
      // Any stored value other than "true" (compared case-insensitively) means the confirmation is
      // still shown.
      if (Boolean.FALSE.equals(Boolean.parseBoolean(dontShowAgainFlag))) {
        RetryTranslationConfirmationDialog confirmDialog = new RetryTranslationConfirmationDialog(job.getJobName());
        confirmDialog.setVisible(true);
        
        // The "don't show again" flag is saved only when the user also confirmed. Cancelling never
        // suppresses future prompts.
        if (confirmDialog.getResult() == 1 && confirmDialog.isDontShowAgainChecked()) {
          PluginWorkspaceProvider.getPluginWorkspace().getOptionsStorage()
              .setOption("oxygen.ai.translator.retry.translation.do.not.show.confirmation", Boolean.TRUE.toString());
        }
        
        if (confirmDialog.getResult() != 1) {
          return;
        }
      }
      
      // Get the full job details with the translation job
      AITranslationJob translationJob = translatorAccess.getJobDetails(job.getJobId());
      if (translationJob == null) {
        return;
      }
      
      // Get the translated XLIFF from the parent task
      Path translatedXliffPath = translatorAccess.getTranslatedXliff(job.getJobId());
      if (translatedXliffPath == null || !Files.exists(translatedXliffPath)) {
        log.error("Translated XLIFF file not found for job: {}", job.getJobId());
        PluginWorkspaceProvider.getPluginWorkspace().showErrorMessage(
            TRANSLATOR.getTranslation("Translated_XLIFF_Not_Found"), new Exception());
        return;
      }
      
      // Open the retry dialog
      NewTranslationTaskDialog dialog = 
          new NewTranslationTaskDialog(
              translatorAccess, 
              NewTranslationTaskDialog.NewTranslationTaskDialogType.RETRY_TASK, 
              translationJob);
      
      // Pre-select the translated XLIFF from the parent task
      dialog.setTranslatedXliffPath(translatedXliffPath.toString());
      dialog.setVisible(true);
      
      // A new task is only acted on when the dialog returned 1 and actually created a job.
      String createdJobId = dialog.getCreatedJobId();
      if (dialog.getResult() != 1 || createdJobId == null) {
        return;
      }
      log.debug("Task retried successfully: {} from {}", createdJobId, job.getJobId());
      // Refresh the tasks list to show the new retry task and select it
      refreshTasksAndSelect(createdJobId);
      // Thanks to short-circuiting, an already confirmed job skips the dialog. The job is started
      // only when confirmed.
      if (TokenConfirmationHelper.isJobConfirmed(createdJobId) || TokenConfirmationHelper.showTokenConfirmationAndMarkJob(createdJobId, translatorAccess)) {
        // Automatically start the retry task
        translatorAccess.startJob(createdJobId);
      } else {
        log.debug("User cancelled token confirmation for retry job {}", createdJobId);
      }
    } catch (JobNotFoundException | JobManagerShutdownException | JobStateException e) {
      log.error("Failed to retry job {}", job.getJobId(), e);
      PluginWorkspaceProvider.getPluginWorkspace().showErrorMessage(
          TRANSLATOR.getTranslation("Retry_Failed_Translations") + ": " + e.getMessage(), e);
    }
  }
  

  /**
   * Downloads the log file for the given job. Always available for any task.
   * Shows a file chooser dialog to let the user select where to save the log file.
   *
   * @param job the job whose log file should be saved
   */
  private void triggerSaveLogFile(UITranslationJobProgressState job) {
    new Thread(() -> {
      try {
        AITranslationJob jobDetails = translatorAccess.getJobDetails(job.getJobId());
        Path logPath = translatorAccess.getLogFile(job.getJobId());
        
        if (logPath != null && Files.exists(logPath)) {
          // Get directory of original XLIFF and build default filename
          File initialDir = null;
          
          String initialXliffPath = jobDetails.getInitialXliffFilePath();
          if (initialXliffPath != null && !initialXliffPath.isEmpty()) {
            initialDir = new File(initialXliffPath).getParentFile();
          }
          
          // The default log name is the job name plus ".log", placed next to the original XLIFF
          // when that path is known.
          File defaultFile = (initialDir != null) 
              ? new File(initialDir, jobDetails.getJobName() + ".log")
              : new File(jobDetails.getJobName() + ".log");
          
          // Show file save dialog
          File savedLogFile = PluginWorkspaceProvider.getPluginWorkspace().chooseFile(
              defaultFile,
              TRANSLATOR.getTranslation("Save_Log_File"),
              new String[]{"log"},
              "",
              true
          );
          
          if (savedLogFile != null) {
            log.debug("Log file saved to: {}", savedLogFile.getAbsolutePath());
            // Copy file to chosen destination
            Files.copy(logPath, savedLogFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            refreshFileParentIfInProject(savedLogFile);
            showLogSavedDialog(savedLogFile);
          }
        } else {
          log.error("Log file not found for job: {}", job.getJobId());
          PluginWorkspaceProvider.getPluginWorkspace().showErrorMessage(
              TRANSLATOR.getTranslation("Log_File_Not_Found"), null);
        }
      } catch (Exception ex) {
        log.error("Failed to save log file for job {}", job.getJobId(), ex);
        PluginWorkspaceProvider.getPluginWorkspace().showErrorMessage(
            TRANSLATOR.getTranslation("Failed_To_Save_Log_File") + ": " + ex.getMessage(), ex);
      }
    }, "save-log-" + job.getJobId()).start();
  }

  /**
   * Custom cell renderer using the card panel layout.
   * Manages selection state and button hover effects for task cards.
   */
  private class TaskCellRenderer implements ListCellRenderer<UITranslationJobProgressState> {

    /** The reusable card panel component. */
    private final TranslationTaskCardPanel panel;
    
    /** Wrapper panel to manage spacing between cards. */
    private final JPanel wrapper;
    
    /** Spacing around each task card in pixels. */
    private static final int CARD_SPACING = 4;
    
    /**
     * Creates a new renderer with wrapper panel for spacing.
     */
    TaskCellRenderer() {
      // A single card panel is reused for every cell. It holds no per-cell state beyond what
      // getListCellRendererComponent sets before each paint.
      this.panel = new TranslationTaskCardPanel(translatorAccess);
      
      // Wrapper provides spacing between cards
      this.wrapper = new JPanel(new BorderLayout()) {
        @Override
        public String getToolTipText(MouseEvent event) {
          // Tooltip requests arrive in wrapper coordinates. The point is translated into the card
          // panel's coordinates so the tooltip matches the child under the pointer.
          if (event != null) {
            // Convert event point to panel coordinates
            java.awt.Point pointInPanel = SwingUtilities.convertPoint(this, event.getPoint(), panel);
            // Create a new event with panel coordinates for proper tooltip detection
            MouseEvent panelEvent = new MouseEvent(panel, event.getID(), event.getWhen(), 
                event.getModifiersEx(), pointInPanel.x, pointInPanel.y, 
                event.getClickCount(), event.isPopupTrigger());
            return panel.getToolTipText(panelEvent);
        }
        return panel.getToolTipText();
      }
      };
      wrapper.setOpaque(false);
      // A 4-pixel empty border on every side gives 8 pixels between adjacent cards. The hover code
      // subtracts these insets.
      wrapper.setBorder(BorderFactory.createEmptyBorder(CARD_SPACING, CARD_SPACING, CARD_SPACING, CARD_SPACING));
      wrapper.add(panel, BorderLayout.CENTER);
    }
    
    /**
     * Configures the renderer with the current task data and selection state.
     *
     * @param list         the list requesting the renderer
     * @param value        the task data to display
     * @param index        the cell index
     * @param isSelected   whether this cell is selected
     * @param cellHasFocus whether this cell has focus
     * @return the configured wrapper panel
     */
    @Override
    public Component getListCellRendererComponent(
        JList<? extends UITranslationJobProgressState> list, UITranslationJobProgressState value, int index,
        boolean isSelected, boolean cellHasFocus) {

      // Update panel with current task data
      panel.updateTask(value);

      // Ensure panel doesn't override wrapper background
      panel.setOpaque(true);
      // The card takes the list background, so selection colouring set below is the only visual
      // difference between cards.
      panel.setBackground(list.getBackground());

      // Apply selection colors
      panel.setCardSelected(
          isSelected,
          ThemeColorProvider.getInstance().getTaskCardSelectionColor());

      // Apply button hover state
      // Use the hoveredButtonIndex directly to match painting logic
      String buttonHover = null;
      // Hover is shown only on the row recorded by the mouse handler. Since the same panel paints
      // every row, other rows must get null.
      if (hoveredButtonIndex == index) {
        buttonHover = hoveredButton;
      }
      panel.setButtonHoverState(buttonHover);

      return wrapper;
    }
  }
  
  /**
   * Checks if a job has any untranslated units.
   *
   * @param jobId the job identifier
   * @return true if the job contains at least one untranslated unit, false otherwise
   */
  private boolean hasUntranslatedUnits(String jobId) {
    try {
      // Only a strictly positive count enables the retry action. A missing job yields false.
      return translatorAccess.getUntranslatedUnitsCount(jobId) > 0;
    } catch (JobNotFoundException e) {
      log.error("Job not found: {}", jobId, e);
      return false;
    }
  }

  /**
   * Refreshes the parent folder in Project view if the file is inside the current project.
   */
  private static void refreshFileParentIfInProject(File file) {
    try {
      // "${pd}" expands to the current project's directory. Null or empty means no project, and
      // nothing is refreshed.
      String projectDirPath = PluginWorkspaceProvider.getPluginWorkspace().getUtilAccess().expandEditorVariables("${pd}", null);
      if (projectDirPath == null || projectDirPath.isEmpty()) {
        return;
      }
      File projectDir = new File(projectDirPath);
      // Canonical paths resolve links and "..", so a file reached by another route still counts as
      // inside the project.
      File canonicalFile = file.getCanonicalFile();
      File canonicalProjectDir = projectDir.getCanonicalFile();
      String filePath = canonicalFile.getAbsolutePath();
      String projectPath = canonicalProjectDir.getAbsolutePath();
      // The separator is appended so that a sibling folder sharing a prefix does not match.
      // Example: "/work/proj2/a.xlf" does not start with "/work/proj/".
      if (filePath.startsWith(projectPath + File.separator) || filePath.equals(projectPath)) {
        // The parent is taken from the given file rather than the canonical one. If that folder
        // does not exist, the whole project folder is refreshed.
        File parentDir = file.getParentFile();
        if (parentDir != null && parentDir.exists()) {
          refreshProjectFolder(parentDir);
        } else {
          refreshProjectFolder(projectDir);
        }
      }
    } catch (java.io.IOException ex) {
      log.warn("Error refreshing file parent folder: {}", ex.getMessage());
    }
  }

  /**
   * Refreshes a folder in the Project view.
   */
  private static void refreshProjectFolder(File folder) {
    // The cast requires the standalone workspace, which is the only one that exposes the project
    // manager.
    StandalonePluginWorkspace pluginWS = (StandalonePluginWorkspace) PluginWorkspaceProvider.getPluginWorkspace();
    ProjectController projectManager = pluginWS.getProjectManager();
    projectManager.refreshFolders(new File[] { folder });
  }
  
  /**
   * Registers a progress monitor for a job to provide real-time UI updates.
   *
   * @param jobState the task state for the job to monitor
   */
  public void registerMonitor(UITranslationJobProgressState jobState) {
    // Prevent duplicate monitors for the same job, keyed by job ID
    if (activeMonitors.containsKey(jobState.getJobId())) {
      // Monitors are keyed by job ID. A second state object for the same job is ignored until the
      // existing monitor is unregistered.
      log.debug("Monitor already exists for job: {}", jobState.getJobId());
      return;
    }
    
    try {
      UITranslationMonitor monitor = new UITranslationMonitor(jobState, this, translatorAccess);
      translatorAccess.registerProgressMonitor(jobState.getJobId(), monitor);
      // The entry is recorded only after backend registration succeeds, so a JobNotFoundException
      // leaves no local entry.
      activeMonitors.put(jobState.getJobId(), monitor);

      log.debug("Registered progress monitor for job: {}", jobState.getJobId());
    } catch (JobNotFoundException e) {
      log.warn("Cannot register monitor for non-existent job: {}", jobState.getJobId());
    }
  }
  
  /**
   * Unregisters a progress monitor for a job.
   * Removes the monitor from active tracking and deregisters from the translator access.
   *
   * @param jobId the job identifier
   */
  public void unregisterMonitor(String jobId) {
    // The entry is removed locally first, so it is gone even if the backend reports the job
    // missing.
    UITranslationMonitor monitor = activeMonitors.remove(jobId);
    if (monitor != null) {
      try {
        translatorAccess.removeProgressMonitor(jobId, monitor);
        log.debug("Unregistered progress monitor for job: {}", jobId);
      } catch (JobNotFoundException e) {
        log.debug("Job not found when trying to unregister monitor for job: {}", jobId, e);
      }
    }
  }
  
  /**
   * Unregisters all active monitors.
   * Should be called when disposing of the panel to prevent memory leaks.
   */
  public void cleanupAllMonitors() {
    // Iterating a ConcurrentHashMap key set while unregisterMonitor removes entries does not throw
    // ConcurrentModificationException.
    for (String jobId : activeMonitors.keySet()) {
      unregisterMonitor(jobId);
    }
    activeMonitors.clear();
  }
  
  /**
   * Gets the count of currently active monitors.
   *
   * @return the number of active monitors
   */
  public int getActiveMonitorCount() {
    return activeMonitors.size();
  }
  
  /**
   * Handles a token threshold exceeded event by checking that the job still exists.
   * Shows an error if the job cannot be found.
   *
   * @param jobId the job identifier
   */
  public void handleTokenThresholdExceeded(String jobId) {
    try {
      AITranslationJob job = translatorAccess.getJobDetails(jobId);
      // This only confirms the job still exists. When it is gone, a generic start failure is
      // shown.
      if (job == null) {
        log.error("Job not found when handling token threshold exceeded: {}", jobId);
        PluginWorkspaceProvider.getPluginWorkspace().showErrorMessage(
            TRANSLATOR.getTranslation("Failed_To_Start_Task"),
            new Exception("Job not found"));
        return;
      }
      
      log.debug("Job details retrieved for restart with increased threshold: {}", jobId);
      
    } catch (JobNotFoundException e) {
      log.error("Failed to retrieve job details when handling token threshold exceeded: {}", jobId, e);
      PluginWorkspaceProvider.getPluginWorkspace().showErrorMessage(
          TRANSLATOR.getTranslation("Failed_To_Start_Task"),
          e);
    }
  }

  /**
   * Shows a confirmation dialog prompting the user to optionally open the saved XLIFF file in Oxygen.
   *
   * @param savedXLIFF the file that was just saved
   */
  private void showXliffSavedDialog(File savedXLIFF) {

    String message = TextUtil.formatText("XLIFF_Open_Confirmation_Message", savedXLIFF.getAbsolutePath());

    String openButton = TRANSLATOR.getTranslation("Open_In_Oxygen");
    String cancelButton = TRANSLATOR.getTranslation("No");

    // Button result 1 opens the file, 0 cancels
    int result = PluginWorkspaceProvider.getPluginWorkspace().showConfirmDialog(
        TRANSLATOR.getTranslation("Information"),
        message,
        new String[] { openButton, cancelButton },
        new int[] { 1, 0 });

    // The result 1 maps to the Open_In_Oxygen button. Any other result, including closing the
    // dialog, leaves the file unopened.
    if (result == 1) {
      FilesHelper.openFileInOxygen(savedXLIFF);
    }
  }

  /**
   * Shows a confirmation dialog prompting the user to optionally open the saved log file in Oxygen.
   *
   * @param savedLogFile the file that was just saved
   */
  private void showLogSavedDialog(File savedLogFile) {
    String message = TextUtil.formatText("Log_Save_Confirmation_Message", savedLogFile.getAbsolutePath());
    
    String openButton = TRANSLATOR.getTranslation("Open_In_Oxygen");
    String cancelButton = TRANSLATOR.getTranslation("No");
    
    // Button result 1 opens the file, 0 cancels
    int result = PluginWorkspaceProvider.getPluginWorkspace().showConfirmDialog(
        TRANSLATOR.getTranslation("Information"),
        message,
        new String[]{openButton, cancelButton},
        new int[]{1, 0});
    
    if (result == 1) {
      FilesHelper.openFileInOxygen(savedLogFile);
    }
  }
}
