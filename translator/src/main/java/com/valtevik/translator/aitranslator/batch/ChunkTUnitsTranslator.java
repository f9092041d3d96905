package com.valtevik.translator.aitranslator.batch;

import com.valtevik.translator.aitranslator.AIConnectorWithCache;
import com.valtevik.translator.aitranslator.CompletionResponseRecord;
import com.valtevik.translator.aitranslator.InterruptionChecker;
import com.valtevik.translator.aitranslator.SingleTranslationResult;
import com.valtevik.translator.aitranslator.TranslationResult;
import com.valtevik.translator.aitranslator.batch.validator.AIBatchValidator;
import com.valtevik.translator.aitranslator.batch.validator.AIBatchValidatorResult;
import com.valtevik.translator.api.aiconnector.AIConnectorException;
import com.valtevik.translator.api.aiconnector.AIExecutor;
import com.valtevik.translator.api.aiconnector.AIValidatorException;
import com.valtevik.translator.api.aiconnector.ITranslationJobSettings;
import com.valtevik.translator.api.aiconnector.Message;
import com.valtevik.translator.jobs.events.EndBatchTranslationUnitsEvent;
import com.valtevik.translator.jobs.events.EndRetranslationEvent;
import com.valtevik.translator.jobs.events.EndTranslationUnitsEvent;
import com.valtevik.translator.jobs.events.EndValidationUnitsEvent;
import com.valtevik.translator.jobs.events.StartBatchTranslationUnitsEvent;
import com.valtevik.translator.jobs.events.StartRetranslationEvent;
import com.valtevik.translator.jobs.events.StartTranslationUnitsEvent;
import com.valtevik.translator.jobs.events.StartValidationUnitsEvent;
import com.valtevik.translator.jobs.events.TranslationRequestType;
import com.valtevik.translator.jobs.execution.TranslationSession;
import com.valtevik.translator.memory.TranslationMemoryIndexer;
import com.valtevik.translator.memory.TranslationMemoryUnit;
import com.valtevik.translator.util.ExceptionHandlerUtil;
import com.valtevik.translator.util.PromptConfigurationReader;
import com.valtevik.translator.util.TranslationUtil;
import com.valtevik.translator.util.XMLUtil;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.channels.ClosedByInterruptException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;

import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

@Slf4j
public class ChunkTUnitsTranslator {
  /**
   * Memory engine
   */
  private TranslationMemoryIndexer indexer;
  
  /**
   * Translation session.
   */
  private TranslationSession translationSession;

  /**
   * Checks whether the execution should stop.
   */
  private InterruptionChecker interruptionChecker;

  private AIExecutor aiExecutor;
  
  /**
   * Configuration
   */
  private ITranslationJobSettings configuration;

  /**
   * If set, the debug messages will be saved in this file.
   */
  private Path chunkDebugFile;
  
  private boolean isXliffGeneratedByFluenta;
  
  private static final String OPEN_XLIFF = "OpenXLIFF";

  /**
   * This text is added to the correction prompt whenever the received unit count differs from the
   * sent count.
   */
  private static final String UNITS_RECEIVED_DO_NOT_MATCH_UNITS_SENT_ERROR_MESSAGE = 
        "CRITICAL REQUIREMENT — DO NOT SKIP ANY TRANSLATION UNITS\n"
      + "\n"
      + "You must return ALL translation units you receive, preserving their order and IDs.\n"
      + "\n"
      + "- If the input <chunk> contains N <trans-unit> elements, your output MUST also contain exactly N <trans-unit> elements.\n"
      + "- Never drop, merge, split, or invent translation units.\n"
      + "- Always keep the same id attributes as in the input.\n"
      + "\n"
      + "Failing to include every single translation unit makes the result unusable, so it is critical that you NEVER omit any <trans-unit>.";
  

  /**
   * Constructor.
   * 
   * @param indexer                The indexer.
   * @param translationSession     The translation session.
   * @param aiExecutor             The AI executor.
   * @param configuration          The configuration object used to read
   *                               preferences.
   * @param interruptionChecker    The interruption checker to use to know when to stop the execution
   */
  public ChunkTUnitsTranslator(TranslationMemoryIndexer indexer,
                               TranslationSession translationSession,
                               AIExecutor aiExecutor,
                               ITranslationJobSettings configuration,
                               InterruptionChecker interruptionChecker) {
    this.indexer = indexer;
    this.translationSession = translationSession;
    // A null checker is replaced with one that never interrupts, so later checks need no null
    // test.
    this.interruptionChecker = interruptionChecker != null ? interruptionChecker : InterruptionChecker.noInterruption();
    this.configuration = configuration;
    this.aiExecutor = aiExecutor;
  }
  
 /** Set file to debug prompts.
   * @param chunkDebugFile The chunk debug file.
   */
  public void setChunkDebugFile(Path chunkDebugFile) {
    this.chunkDebugFile = chunkDebugFile;
  }
  
  /**
   * Translates all translation units in a file element.
   * 
   * <p>This method automatically divides the translation units into manageable chunks
   * that can be processed by the Translation API, handling token limits and ensuring
   * efficient translation processing.</p>
   * 
   * <p>Supports interruption: the translation can be stopped, in which case an
   * {@link InterruptedIOException} is thrown.</p>
   * 
   * @param fileElement The DOM element representing the file containing translation units. 
   *                    Must not be null and should contain translatable content.
   * @param sourceLang  The source language.
   * @param targetLang  The target language.
   * @return TranslationResult containing:
   * 		- The initial number of translation units
   * 		- The number of translation units that could not be translated
   * 		- The number of translation units that need to be reviewed
   * @throws AIConnectorException           The communcation with the service encountered an error.
   * @throws InterruptedIOException         If translation is interrupted.
   */
  @SneakyThrows
  public TranslationResult translateFileUnits(Element fileElement, String sourceLang, String targetLang) 
      throws AIConnectorException, InterruptedIOException {

    // Stored per call because TranslationUnitFactory reads it when building the units below.
    isXliffGeneratedByFluenta = isXliffGeneratedByFluenta(fileElement);
    
    List<Element> allPending = TranslationUtil.getTU2Translate(fileElement);
    // Captured before the loop, since the pending list is not changed afterwards and the result
    // reports the starting total.
    final int initialCount = allPending.size();

    // Fetch max token estimate from current config
    int maxContextWindowTokens = TokenEstimator.getMinimumContextWindowLimit(configuration);
    int maxOutputTokens = TokenEstimator.getMinimumOutputTokenLimit(configuration);
    
    log.debug("Using token limit of {} for configuration '{}'", maxContextWindowTokens, configuration);

    int iteration = 0;
    int totalFailed = 0;
    int totalNeedsReview = 0;
    
    // Build the initial list of units to translate
    List<TranslationUnit> remaining = TranslationUnitFactory.fromElements(allPending, isXliffGeneratedByFluenta);

    while (!remaining.isEmpty()) {
      iteration++;
      log.debug("Starting iteration {} with {} remaining translation units", iteration, remaining.size());

      // Capture the size before processing
      final int beforeSize = remaining.size();

      // Filter the remaining units to get a batch that fits within token limit
      List<TranslationUnit> batch = filterTranslationUnitsByTokenLimit(remaining, sourceLang, targetLang, 
    		  maxContextWindowTokens, maxOutputTokens);
      
      // Safety check: if no units fit within token limit, we're stuck
      if (batch.isEmpty()) {
        log.warn("No translation units fit within token limit of {} and {}. {} units cannot be translated.",
        		maxContextWindowTokens, maxOutputTokens, remaining.size());
        // The loop cannot shrink the list any further, so every unit still pending is counted as
        // failed rather than dropped silently.
        totalFailed += remaining.size();
        break;
      }
      
      try {
        translateBatchUnits(batch, iteration, sourceLang, targetLang);
        
        // Process translated units
        List<TranslationUnit> successfullyTranslatedUnits = new ArrayList<>(batch);
        
        log.debug("Successfully translated units: {}", successfullyTranslatedUnits.size());
        
        List<TranslationUnit> needsReview = BatchTranslationHelper.filterTuByState(batch, TUState.NEEDS_REVIEW_L10N);
        totalNeedsReview += needsReview.size();

        List<TranslationUnit> needsTranslation = BatchTranslationHelper.filterTuByState(batch, TUState.NEEDS_TRANSLATION);
        totalFailed += needsTranslation.size();

        // Only units that ended in neither needs-review nor needs-translation are added to memory.
        // This keeps unreviewed or failed output out of future prompts. The removal works on a
        // copy, so the batch itself is unchanged.
        successfullyTranslatedUnits.removeAll(needsReview);
        successfullyTranslatedUnits.removeAll(needsTranslation);
        
        // Update translation memory
        updateTranslationMemory(successfullyTranslatedUnits, sourceLang, targetLang);
      } catch (AIConnectorException | IOException e) {
        if (ExceptionHandlerUtil.shouldShowErrorMessage(e)) {
          if (ExceptionHandlerUtil.isInappropriateContentError(e)) {
            log.warn("Iteration {}: Inappropriate content error when translating chunk.", iteration, e);
          } else {
            log.error("Iteration {}: Error when translating chunk.", iteration, e);
          }
        } else {
          log.debug("Iteration {}: Translation stopped by user.", iteration);
        }

        // Only inappropriate-content errors are absorbed. The batch is marked for translation and
        // the loop moves on. Every other error, including an interruption, is rethrown and ends
        // the whole file. @SneakyThrows lets a checked IOException pass even though the signature
        // does not declare it.
        if (!ExceptionHandlerUtil.isInappropriateContentError(e)) {
          throw e;
        }

        // The whole batch is counted as failed, since none of it was translated.
        BatchTranslationHelper.markNeedsTranslation(batch);
        totalFailed += batch.size();
      }

      // Remove the processed batch from the remaining list
      remaining.removeAll(batch);
      
      // Safety check: if we've made no progress, break to avoid infinite loop
      if (remaining.size() == beforeSize) {
        log.warn("Iteration {}: No progress made. {} units remain untranslated. Breaking to avoid infinite loop.", 
            iteration, remaining.size());
        totalFailed += remaining.size();
        break;
      }
      
      log.debug("Iteration {} complete: {} units remaining", iteration, remaining.size());
    }

    log.debug("Translation complete after {} iteration(s)", iteration);
    
    return new TranslationResult(initialCount, totalFailed, totalNeedsReview);
  }
  
  /**
   * Filters a list of translation units to include only those that fit within the default token limits.
   * 
   * <p>
   * This method iterates through the provided list of translation units and adds them
   * to the result list one by one until adding the next unit would exceed the default
   * token limits. The units are processed in order, and no reordering is performed.
   * </p>
   * 
   * <p>
   * The method estimates the token count based on the XML fragment that would be created
   * from the filtered units, including both source and translated content when available.
   * </p>
   * 
   * @param translationUnits The list of translation units to filter. 
   *                         Must not be {@code null}. May be empty.
   * @param sourceLang       The source language code (e.g., "en", "en-US"). 
   *                         Must not be {@code null}.
   * @param targetLang       The target language code (e.g., "ro", "es-ES"). 
   *                         Must not be {@code null}.
   * @return A new list containing as many translation units as can fit within the token limit.
   *         The order of units is preserved from the input list. Cannot be {@code null}.
   * @throws NullPointerException if {@code translationUnits}, {@code sourceLang}, 
   *                              or {@code targetLang} is {@code null}.
   */
  public List<TranslationUnit> filterTranslationUnitsByTokenLimit(List<TranslationUnit> translationUnits, String sourceLang, String targetLang) {
	  // Uses fixed default limits for callers that have no configuration-based limits.
	  return filterTranslationUnitsByTokenLimit(translationUnits, sourceLang, targetLang, TokenEstimator.MAX_AI_MODEL_CONTEXT_WINDOW_TOKENS, TokenEstimator.MAX_AI_MODEL_OUTPUT_TOKENS);
  }  
  
  /**
   * Filters a list of translation units to include only those that fit within the specified token limit.
   * 
   * <p>
   * This method iterates through the provided list of translation units and adds them
   * to the result list one by one until adding the next unit would exceed the specified
   * token limit. The units are processed in order, and no reordering is performed.
   * </p>
   * 
   * <p>
   * The method estimates the token count based on the XML fragment that would be created
   * from the filtered units, including both source and translated content when available.
   * </p>
   * 
   * @param translationUnits The list of translation units to filter. 
   *                         Must not be {@code null}. May be empty.
   * @param sourceLang       The source language code (e.g., "en", "en-US"). 
   *                         Must not be {@code null}.
   * @param targetLang       The target language code (e.g., "ro", "es-ES"). 
   *                         Must not be {@code null}.
   * @param maxContextWindowTokens The maximum context window tokens allowed (should be positive).
   * @param maxOutputTokens The maximum output tokens allowed (should be positive).
   * @return A new list containing as many translation units as can fit within the token limit.
   *         The order of units is preserved from the input list. Cannot be {@code null}.
   * @throws NullPointerException if {@code translationUnits}, {@code sourceLang}, 
   *                              or {@code targetLang} is {@code null}.
   * @throws IllegalArgumentException if {@code maxOutputTokens} or {@code maxContextWindowTokens} is not positive.
   */
  public List<TranslationUnit> filterTranslationUnitsByTokenLimit(List<TranslationUnit> translationUnits, 
		  String sourceLang, String targetLang, int maxContextWindowTokens, int maxOutputTokens) {
    log.debug("Filtering translation units by token limit: maxContextWindowTokens={}, maxOutputTokens={}", 
	  maxContextWindowTokens, maxOutputTokens);
    
    if (translationUnits == null) {
      throw new NullPointerException("Translation units list cannot be null");
    }
    if (sourceLang == null) {
      throw new NullPointerException("Source language cannot be null");
    }
    if (targetLang == null) {
      throw new NullPointerException("Target language cannot be null");
    }
    if (maxOutputTokens <= 0) {
      throw new IllegalArgumentException("maxOutputTokens must be positive, got: " + maxOutputTokens);
    }
    if (maxContextWindowTokens <= 0) {
      throw new IllegalArgumentException("maxContextWindowTokens must be positive, got: " + maxContextWindowTokens);
    }
    // An empty input returns a new empty list before the prompt is read.
    if (translationUnits.isEmpty()) {
      log.debug("Empty translation units list provided");
      return new ArrayList<>();
    }
    
    // The system prompt is read once, and its length is included in every candidate estimate.
    String systemPrompt = PromptConfigurationReader.getInstance()
    		.getBatchSystemPrompt(translationSession.getTranslatorInfo(), sourceLang, targetLang);
    
    List<TranslationUnit> filteredUnits = new ArrayList<>();
    
    for (int i = 0; i < translationUnits.size(); i++) {
      TranslationUnit candidateUnit = translationUnits.get(i);
      
      // Try adding this unit to our current list
      List<TranslationUnit> candidateList = new ArrayList<>(filteredUnits);
      candidateList.add(candidateUnit);
      
      // Generate the XML fragment that would be created with these units
      String chunkXml = BatchTranslationHelper.createXMLFragmentToTranslate(candidateList, true);
      
      // Calculate worst-case token estimates
      int estimatedContextWindowTokens = TokenEstimator.estimateWorstCaseContextWindowTokens(
                                                                                  systemPrompt.length(), 
                                                                                  chunkXml.length(), 
                                                                                  sourceLang, 
                                                                                  targetLang);
      
      int estimatedOutputTokens = TokenEstimator.estimateWorstCaseOutputTokens(chunkXml.length(), targetLang);
      
      log.debug("Candidate chunk with {} units: estimated context window tokens={}, output tokens={} (limit: {}, {})",
          candidateList.size(), estimatedContextWindowTokens, estimatedOutputTokens, maxContextWindowTokens, maxOutputTokens);
      
      // Check if adding this unit exceeds either limit
      if (estimatedContextWindowTokens < maxContextWindowTokens && estimatedOutputTokens < maxOutputTokens) {
        // We still have room, add this unit
        filteredUnits.add(candidateUnit);
        log.debug("Added translation unit id={}, estimated context window tokens={}, output tokens={} (limit: {}, {})",
            candidateUnit.getId(), estimatedContextWindowTokens, estimatedOutputTokens, maxContextWindowTokens, maxOutputTokens);
      } else {
        // Adding this unit would exceed at least one limit
        if (filteredUnits.isEmpty()) {
          // This single unit exceeds the limit on its own
          log.warn("Single translation unit id={} exceeds token limit. " +
                   "Estimated {} tokens, limit is {}. Consider splitting or using a larger model.",
              candidateUnit.getId(), estimatedContextWindowTokens, maxContextWindowTokens);
        }
        
        log.debug("Token limit reached. Estimated context window tokens: {}, output tokens: {}, limit: {}, {}",
            estimatedContextWindowTokens, estimatedOutputTokens, maxContextWindowTokens, maxOutputTokens);
        break;
      }
    }
    log.debug("Filtered units size: {}, total units size: {}", filteredUnits.size(), translationUnits.size());
    
    return filteredUnits;
  }
  
  /**
   * Creates a string containing relevant translation memory entries for a list of translation units.
   * 
   * <p>
   * This method searches the translation memory for each translation unit in the provided list
   * and returns the first matches as a formatted string.
   * </p>
   * 
   * @param translationUnits The list of translation units to search translation memory for. May be {@code null} or empty.
   * @param sourceLang The source language code.
   * @param targetLang The target language code.
   * @return A string representation of relevant translation memory entries, or an empty string if none found.
   */
  public String createTranslationMemoryStringFromUnits(List<TranslationUnit> translationUnits, String sourceLang, String targetLang) {
    // A null or empty list, or a missing indexer, yields an empty string, and
    // buildTranslationMessages then leaves memory out.
    if (translationUnits == null || translationUnits.isEmpty()) {
      log.debug("No translation units provided");
      return "";
    }
    
    if (indexer == null) {
      log.debug("No indexer available for translation memory search");
      return "";
    }
    
    // The set collapses memory entries that several units matched into one prompt line. Entry
    // order in the prompt follows HashSet iteration and is not fixed.
    Set<TranslationMemoryUnit> allMemoryUnits = new HashSet<>();
    
    for (TranslationUnit unit : translationUnits) {
      String textToTranslate = unit.getSourceTextContent();
      
      if (textToTranslate == null || textToTranslate.isEmpty()) {
        log.debug("Skipping unit with no text content");
        continue;
      }
      
      log.debug("Searching for translation memory for: {}", textToTranslate);
      
      try {
        List<TranslationMemoryUnit> memoryUnits = indexer.searchTranslationMemory(textToTranslate, sourceLang, targetLang);
        
        if (memoryUnits != null && !memoryUnits.isEmpty()) {
          log.debug("Found {} translation memory units for element", memoryUnits.size());
          
          // Add up to 2 matches per unit
          allMemoryUnits.addAll(memoryUnits.subList(0, Math.min(2, memoryUnits.size())));
        }
      } catch (ClosedByInterruptException e) {
        log.debug("Translation memory search interrupted");
        // An interrupted channel stops the whole search, but matches found so far are still
        // returned.
        break;
      } catch (IOException e) {
        // Other I/O errors skip only this unit, unless the thread was interrupted, in which case
        // the search stops.
        if (Thread.currentThread().isInterrupted()) {
          log.debug("Translation memory search interrupted (detected via thread status)");
          break;
        }
        log.warn("Error when searching for translation memory: {}", e.getMessage(), e);
      }
    }
    
    log.debug("Total translation memory units found: {}", allMemoryUnits.size());
   
    return createTranslationMemoryString(allMemoryUnits); 
  }
  
  /**
   * Creates a string representation of translation memory units.
   * 
   * @param translationUnits The set of translation memory units.
   * @return A formatted string containing the translation memory entries.
   */
  private String createTranslationMemoryString(Set<TranslationMemoryUnit> translationUnits) {
    StringBuilder sb = new StringBuilder();
    
    if (translationUnits != null && !translationUnits.isEmpty()) {
      sb.append("<TranslationMemory>\n"); //NOSONAR
      for (TranslationMemoryUnit unit : translationUnits) {
        sb.append("  <Segment source=\"").append(unit.getSourceContent())
          .append("\" target=\"").append(unit.getTranslatedContent()).append("\"/>\n");
      }
      sb.append("</TranslationMemory>"); //NOSONAR
    } 
    
    return sb.toString();
  }
  
  /**
   * Validates the result from an AI translation request and optionally performs translation review.
   *
   * <p>This method:</p>
   * <ol>
   *   <li>Checks if the response is well-formed XML</li>
   *   <li>If well-formed and introspection is available, performs translation evaluation using AI</li>
   *   <li>Checks that the number of units received matches the number of units sent</li>
   *   <li>Returns a result describing any validation issues found</li>
   * </ol>
   *
   * @param translationFromServer The translation response from AI.
   * @param chunkToValidate       The chunk with translations to be evaluated.
   * @param translationResult     The result from calling the AI service with the translated text. Must not be null.
   * @param sourceLang            The source language.
   * @param targetLang            The target language.
   * @return A {@link ValidationResult} describing the outcome of the validation.
   * @throws AIConnectorException   The communication with the service encountered an error.
   * @throws InterruptedIOException If the validation is interrupted.
   */
  ValidationResult validateTranslationText(String translationFromServer, 
		  				String chunkToValidate,
		  				SingleTranslationResult translationResult, String sourceLang, String targetLang) 
		  										throws AIConnectorException, InterruptedIOException {
    String translationInvalidMessage = null;
    AIBatchValidatorResult translationEvaluation = null;
    
    long startTime = System.currentTimeMillis();
    String wellformedMessage = XMLUtil.getWellFormednessError(translationFromServer);
    
    log.debug("Validate translation: wellformed: {}, chunkToValidate: {}", wellformedMessage == null, chunkToValidate);
    
    // Without introspection, validity comes from well-formedness alone. The unit counts are not
    // compared, the only correction prompt is the parser error of a reply that is not well-formed,
    // and no validation events are fired.
    if (!translationSession.isIntrospectionAvailable()) {
      log.debug("Introspection is not available. Skipping validation.");
      
      return new ValidationResult(
    		  wellformedMessage == null,
    		  wellformedMessage == null ? null : getNotWellformedPrompt(wellformedMessage),
    		  wellformedMessage == null,
    		  null);
    }
    
    // Start and end validation events are fired only when introspection is available.
    translationSession.getTranslationEventsPublisher().fireTranslationEvent(
        new StartValidationUnitsEvent(configuration.getIntrospectionEngine(), translationResult.unitsSent()));
    
    if (wellformedMessage == null) {
      try {
        translationEvaluation = new AIBatchValidator(configuration.getIntrospectionEngine(), translationSession, aiExecutor, chunkDebugFile)
             .evaluate(chunkToValidate, sourceLang, targetLang);
        

        if (translationEvaluation != null && !translationEvaluation.isTranslationValid()) {
          log.debug("Translation is not valid.");          
          
          translationInvalidMessage = getRetryTranslationPrompt(translationEvaluation);
        } 
      } catch(AIValidatorException e) {
        // The validation failed, disable introspection for this session.
        log.error("Error when validating translation: {}", e.getMessage(), e);
        // After a validator failure, introspection stays off for the rest of the session.
        // translationEvaluation stays null, so this result depends only on well-formedness and the
        // unit counts.
        translationSession.setIntrospectionAvailable(false);
      }
    } else {
      // A reply that is not well-formed skips AI evaluation; the parser error becomes the
      // correction text for the retry.
      translationInvalidMessage = getNotWellformedPrompt(wellformedMessage);
    }
    
    // A count mismatch adds the fixed instruction to whatever correction is already there, so a
    // single retry prompt covers both problems. When the reply is not well-formed or fails to
    // parse, unitsReceived is 0, so a mismatch is always flagged in that case as well.
    if (translationResult.unitsReceived() != translationResult.unitsSent()) {
      translationInvalidMessage = (translationInvalidMessage != null ? translationInvalidMessage : "")
          + "\n\n" + UNITS_RECEIVED_DO_NOT_MATCH_UNITS_SENT_ERROR_MESSAGE;
    }
    
    long endTime = System.currentTimeMillis();
    long durationMillis = endTime - startTime;

    translationSession.getTranslationEventsPublisher().fireTranslationEvent(
        new EndValidationUnitsEvent(configuration.getIntrospectionEngine(), wellformedMessage == null, translationEvaluation, durationMillis));
    
    // Valid only when the reply is well-formed, no correction message was produced, and the sent
    // and received counts agree.
    return new ValidationResult(wellformedMessage == null && translationInvalidMessage == null && 
    															translationResult.unitsReceived() == translationResult.unitsSent(),
    						   	translationInvalidMessage,
    						    wellformedMessage == null, 
    						    translationEvaluation);
  }
  
  
  /**
   * @param wellformedMessage The parser error of a reply that is not well-formed.
   * @return The correction text that asks the model to fix the parsing error.
   */
  private static String getNotWellformedPrompt(String wellformedMessage) {
    return "Cannot parse AI response. XML is not wellformed. \nError message: " + wellformedMessage
        + "\n Fix the parsing error and return a wellformed XML fragment.";
  }
  
  /**
   * Represents the result of a translation validation operation.
   * 
   * <p>This record encapsulates the outcome of validating a translation response from an AI service.</p>
   * 
   * @param isTranslationValid True if the translation was successfully validated and can be used.
   * @param retryTranslationPrompt Prompt explaining why the translation is not valid.
   * @param wellformed True if the translation response is wellformed XML.
   * @param batchValidatorResult The batch validator result.
   */
  record ValidationResult(
		  boolean isTranslationValid,
		  String retryTranslationPrompt,
		  boolean wellformed, 
		  AIBatchValidatorResult batchValidatorResult) {}

  /**
   * Verifies if the translation operation has been interrupted.
   * 
   * @throws InterruptedIOException if translation was interrupted
   */
  private void verifyInterruption() throws InterruptedIOException {
    if (!interruptionChecker.shouldContinue()) {
      log.debug("Translation interrupted");
      throw new InterruptedIOException("Translation was interrupted");
    }
  }

  /**
   * Retries translation for invalid segments with different models.
   * 
   * @param translationUnits         The list of translation units to retry translation for.
   * @param validationResult         The result from the previous translation attempt.
   * @param sourceLang               The source language code.
   * @param targetLang               The target language code.
   * @return The updated validation result after retrying translation.
   * @throws AIConnectorException The connection with the server encountered an error.
   * @throws InterruptedIOException If translation is interrupted.
   */
  private ValidationResult retryTranslation(List<TranslationUnit> translationUnits,
                                            ValidationResult validationResult,
                                            String sourceLang, String targetLang)
      throws AIConnectorException, InterruptedIOException { 
    
    // There is one retry per configured retry engine. An empty or null list means no retries, and
    // the incoming result is returned unchanged.
    int maxRetries = configuration.getRetryTranslationEngines() != null 
                         ? configuration.getRetryTranslationEngines().size() : 0;
    
    ValidationResult currentValidationResult = validationResult;

    for (int attempt = 0; attempt < maxRetries; attempt++) {
      log.debug("Invalid translation obtained after {} retry attempt(s).", attempt + 1);

      // The previous model is used only for logging. With retry engines [A, B], attempt 0 moves
      // from the main engine to A, and attempt 1 moves from A to B.
      String lastTranslationModel = attempt == 0 ? configuration.getTranslationEngine() 
              : configuration.getRetryTranslationEngines().get(attempt - 1);

      String nextModel = configuration.getRetryTranslationEngines().get(attempt);
      
      if (nextModel == null) {
        log.warn("No next model found for attempt {}", attempt);
        log.warn("Current model: {}. Next model: {}", lastTranslationModel, nextModel);
        log.warn("Retry translation engines: {}", configuration.getRetryTranslationEngines());
        break;
      } 
       
      // Only units still flagged are resent, so the unit count on the retry can be smaller than
      // the batch. This is why the states are updated from each validation before the next
      // attempt.
      List<TranslationUnit> unitsToRetranslate = BatchTranslationHelper.getTU2Translate(translationUnits);
      
      String currentChunkToTranslate = BatchTranslationHelper.createXMLFragmentToTranslate(unitsToRetranslate, false);
      
      log.debug("Text to translate: \n\n{}", currentChunkToTranslate);
      
      String currentChunkWithTranslation = BatchTranslationHelper.createXMLFragmentToTranslate(unitsToRetranslate, true);
      
      log.debug("Translated after filtering: \n\n{}", currentChunkWithTranslation);
      
      // The correction text comes from the previous validation and becomes the final user message
      // of the retry.
      String retryTranslationPrompt = currentValidationResult.retryTranslationPrompt;

      String translationMemory = createTranslationMemoryStringFromUnits(unitsToRetranslate, sourceLang, targetLang);
      
      log.debug("Retry translation currentChunkToTranslate: \n\n{}", currentChunkToTranslate);
      log.debug("Retry translation currentChunkToTranslate: \n\n{}", currentChunkWithTranslation);
      SingleTranslationResult retryTranslationResult = 
          retryTranslation(currentChunkToTranslate, unitsToRetranslate.size(),
                           currentChunkWithTranslation, translationMemory, retryTranslationPrompt, 
                           sourceLang, targetLang, nextModel);
     
      log.debug("Retry translation result: \n\n{}\n----------------------", retryTranslationResult);
      
      String retryTranslationWellformedError = XMLUtil.getWellFormednessError(retryTranslationResult.text());
      
      if (retryTranslationWellformedError == null) {
        BatchTranslationHelper.mergeTranslations(unitsToRetranslate, retryTranslationResult.text());
        
        currentChunkWithTranslation = BatchTranslationHelper.createXMLFragmentToTranslate(unitsToRetranslate, true);
        
        log.debug("After retry translation: \n\n{}", currentChunkWithTranslation);
      } else {
        // A retry reply that is not well-formed is not merged. Its units are marked for
        // translation, and validation still runs so that the parser error feeds the next attempt's
        // prompt.
        BatchTranslationHelper.markNeedsTranslation(unitsToRetranslate);
      }
      
      log.debug("[{}] - Validating translation. max retries: {}", attempt, maxRetries);
      
      currentValidationResult = validateTranslationText(retryTranslationResult.text(), 
                                                        currentChunkWithTranslation, 
    		  											retryTranslationResult, sourceLang, targetLang);
      
      if (currentValidationResult.isTranslationValid()) {
        log.debug("Valid translation obtained after {} retry attempt(s).", attempt + 1);
        break;
      } else if(currentValidationResult.wellformed) {
        // Flags are refreshed only from a well-formed result. This lets the next attempt pick the
        // right subset through getTU2Translate.
        BatchTranslationHelper.updateTranslationUnits(translationUnits, currentValidationResult); 
      } 
    }
    return currentValidationResult;
  }

  /**
   * Builds the list of messages for the translation request.
   *
   * @param toTranslate        The text to translate
   * @param translationMemory  Translation memory content
   * @param sourceLanguage     Source language
   * @param targetLanguage     Target language
   * @return List of messages for the API call
   */
  private List<Message> buildTranslationMessages(
      String toTranslate,
      String translationMemory,
      String sourceLanguage,
      String targetLanguage) {
    List<Message> messages = new ArrayList<>();
    
    String batchSystemPrompt = PromptConfigurationReader.getInstance()
      .getBatchSystemPrompt(translationSession.getTranslatorInfo(), sourceLanguage, targetLanguage);
    
    Message messageSystem = new Message("system", batchSystemPrompt);
    messages.add(messageSystem);
    
    StringBuilder sb = new StringBuilder();
    // Translation memory, when present, goes before the fragment with a blank line between. An
    // empty memory string adds nothing.
    if (translationMemory != null && !translationMemory.isEmpty()) {
      sb.append(translationMemory).append("\n\n");
    }
    sb.append(toTranslate);
    
    Message messageUser = new Message("user", sb.toString());
    messages.add(messageUser);
    
    return messages;
  }

  /**
   * Translates an XML fragment with the given AI model.
   *
   * @param toTranslate       The XML fragment to translate
   * @param translationMemory Translation memory content
   * @param sourceLanguage    Source language
   * @param targetLanguage    Target language
   * @param model             The AI model to use
   * @param unitsSent         The number of units sent for translation
   * @return SingleTranslationResult with the response text and the number of units sent and received
   * @throws AIConnectorException   The communication with the service encountered an error.
   * @throws InterruptedIOException If the translation is interrupted.
   */
  public SingleTranslationResult translateText(String toTranslate, 
      String translationMemory, String sourceLanguage, String targetLanguage, String model,
      int unitsSent
      ) throws AIConnectorException, InterruptedIOException {
    String failedTranslationMessage = null;
    long startTime = System.currentTimeMillis();
    
    translationSession.getTranslationEventsPublisher()
        .fireTranslationEvent(new StartTranslationUnitsEvent(model, unitsSent));
    
    log.debug("Translate text: \n\n {}", toTranslate);
    List<Message> messages = buildTranslationMessages(toTranslate, translationMemory, sourceLanguage, targetLanguage);
    
    if (!interruptionChecker.shouldContinue()) {
      log.debug("Translation interrupted before OpenAI API call");
      throw new InterruptedIOException("Translation was interrupted");
    }

    // A new connector is created for each request, so debug mode has to be enabled every time.
    AIConnectorWithCache connectorWithCache = new AIConnectorWithCache(translationSession, aiExecutor);
    if (chunkDebugFile != null) {
      connectorWithCache.enableDebugMode(chunkDebugFile);
    }

    log.debug("Translating text with model: {}", model);
    
    CompletionResponseRecord responseRecord = connectorWithCache
        .chatCompletion(messages, model, TranslationRequestType.TRANSLATE);

    // Stays null when the reply has no message. unitsReceived then stays 0.
    String responseStr = null;
    if (responseRecord.completionResponse() != null && responseRecord.completionResponse().getMessage() != null) {    
      Message assistantMessage = responseRecord.completionResponse().getMessage();
      responseStr = assistantMessage.getContent();

      responseStr = cleanResponseString(responseStr);
      
      log.debug("Translation received from OpenAI: \n" + responseStr);
    }
    
    failedTranslationMessage = XMLUtil.getWellFormednessError(responseStr);

    int unitsReceived = 0;
    
    if (failedTranslationMessage == null) {
      try {
        // A parse failure here is only logged, which leaves unitsReceived at 0 and causes a count
        // mismatch during validation.
        unitsReceived = TranslationUtil.getTranslationUnitCount(XMLUtil.parseDocument(responseStr).getDocumentElement());
      } catch (ParserConfigurationException | SAXException | IOException e) {
        log.debug("Error parsing translation response: {}", e.getMessage());
      }
    }
    
    long endTime = System.currentTimeMillis();
    long durationMillis = endTime - startTime;
    
    translationSession.getTranslationEventsPublisher()
    .fireTranslationEvent
        (new EndTranslationUnitsEvent(model, unitsSent, unitsReceived, failedTranslationMessage, durationMillis));
        
    return new SingleTranslationResult(responseStr, unitsSent, unitsReceived);
  }
  
  /**
   * Generates a correction message prompt for the AI based on the structured translation evaluation result.
   * This method delegates the formatting to the AIBatchValidatorResult record and loads the appropriate prompt template.
   *
   * @param translationEvaluation The evaluation result containing issues found during translation review
   * @return A formatted correction prompt string to be used in retry translation attempts
   */
  public String getRetryTranslationPrompt(AIBatchValidatorResult translationEvaluation) throws AIConnectorException, InterruptedIOException {
    String issues = translationEvaluation.createIssuesString();
        
    PromptConfigurationReader promptConfigurationReader = PromptConfigurationReader.getInstance();
    
    String correctionPrompt = promptConfigurationReader.getBatchCorrectionPrompt(issues);
    
    log.debug("Retry translation prompt: {}", correctionPrompt);
    
    return correctionPrompt;
  }
  
  /**
   * Builds the list of messages for the retry translation request.
   *
   * @param currentToTranslateText        The original text to translate
   * @param currentTranslation           The previous translation attempt
   * @param translationMemory            Translation memory content
   * @param translationInvalidMessage    Correction instructions
   * @param sourceLanguage               Source language
   * @param targetLanguage               Target language
   * @return List of messages for the API call
   */
  private List<Message> buildRetryTranslationMessages(
      String currentToTranslateText,
      String currentTranslation,
      String translationMemory,
      String translationInvalidMessage,
      String sourceLanguage,
      String targetLanguage) {
    List<Message> messages = new ArrayList<>();

    String batchSystemPrompt = PromptConfigurationReader.getInstance()
        .getBatchSystemPrompt(translationSession.getTranslatorInfo(), sourceLanguage, targetLanguage);
    
    Message messageSystem = new Message("system", batchSystemPrompt);
    messages.add(messageSystem);
    log.debug("System prompt: \n\n{}\n----------------------", batchSystemPrompt);
    
    StringBuilder sb = new StringBuilder();
    // Translation memory goes in front of the source fragment, separated by a blank line, in the
    // same layout as the first translation request.
    if (translationMemory != null && !translationMemory.isEmpty()) {
      sb.append(translationMemory).append("\n\n");
    }
    sb.append(currentToTranslateText);
    
    Message toTranslateMessage = new Message("user", sb.toString());
    messages.add(toTranslateMessage);
    log.debug("User message: \n\n{}\n----------------------", sb.toString());
    
    // Message order matters: system, then user source, then the earlier answer as assistant, then
    // the correction as user. The model reads the correction as feedback on its own previous
    // reply.
    Message translatedMessage = new Message("assistant", currentTranslation);
    messages.add(translatedMessage);
    log.debug("Assistant message: \n\n{}\n----------------------", translatedMessage);
    
    Message correctionMessage = new Message("user", translationInvalidMessage);
    messages.add(correctionMessage);
    log.debug("Correction message: \n\n{}\n----------------------", translationInvalidMessage);
    
    return messages;
  }
  
  /**
   * Retries the translation for invalid translated text using the specified AI model.
   * This method sends a correction request to the AI service, including the original XML chunk,
   * the previous translation attempt, and correction instructions.
   *
   * @param currentToTranslateText The original XML chunk that was sent for translation
   * @param unitsSent The number of units sent for translation
   * @param currentTranslation The previous translation attempt
   * @param translationMemory Translation memory content
   * @param translationInvalidMessage The correction instructions obtained from the evaluation result
   * @param  sourceLanguage The source language
   * @param  targetLanguage The target language
   * @param model The AI model to use for correction
   * @return A SingleTranslationResult containing the new translation attempt
   * @throws AIConnectorException If the communication with the AI service encountered an error
   * @throws InterruptedIOException If the translation process is interrupted
   */
  SingleTranslationResult retryTranslation(String currentToTranslateText, int unitsSent, String currentTranslation,
      String translationMemory, String translationInvalidMessage, String sourceLanguage, String targetLanguage, String model) 
          throws InterruptedIOException, AIConnectorException {
    log.debug("Retry translation with model {}", model);
    long startTime = System.currentTimeMillis();
    
    List<Message> messages = buildRetryTranslationMessages(currentToTranslateText, currentTranslation, translationMemory, 
            translationInvalidMessage, sourceLanguage, targetLanguage);

    if (!interruptionChecker.shouldContinue()) {
      log.debug("Translation retry interrupted before OpenAI API call");
      throw new InterruptedIOException("Translation retry was interrupted");
    }

    String responseStr = null;
    
    translationSession.getTranslationEventsPublisher()
    .fireTranslationEvent
        (new StartRetranslationEvent(model, unitsSent));
    
    AIConnectorWithCache connectorWithCache = new AIConnectorWithCache(translationSession, aiExecutor);
    if (chunkDebugFile != null) {
      connectorWithCache.enableDebugMode(chunkDebugFile);
    }

    CompletionResponseRecord responseRecord = 
        connectorWithCache.chatCompletion(messages, model, TranslationRequestType.RETRY_TRANSLATE);
 
    if (responseRecord.completionResponse() != null && responseRecord.completionResponse().getMessage() != null) {
      Message assistantMessage = responseRecord.completionResponse().getMessage();
      responseStr = assistantMessage.getContent();
      responseStr = cleanResponseString(responseStr);

      
      log.debug("Corrected response from AI: \n" + responseStr);
    }

    // A missing reply gets a fixed message instead of going through the well-formedness check, and
    // it counts as not well-formed.
    String notWellFormedMessage = responseStr != null ? XMLUtil.getWellFormednessError(responseStr) : "No response from AI model." ;
    
    long endTime = System.currentTimeMillis();
    long durationMillis = endTime - startTime;

    int unitsReceived = 0;
    
    if (notWellFormedMessage == null) {
      try {
        unitsReceived = TranslationUtil.getTranslationUnitCount(XMLUtil.parseDocument(responseStr).getDocumentElement());
      } catch (ParserConfigurationException | SAXException | IOException e) {
        log.debug("Error parsing translation response: {}", e.getMessage());
      }
    }
    translationSession.getTranslationEventsPublisher()
    .fireTranslationEvent
        (new EndRetranslationEvent(model, unitsSent, unitsReceived, notWellFormedMessage, durationMillis));
    
    return new SingleTranslationResult(responseStr, unitsSent, unitsReceived);
  }
  
  /**
   * Strips code fences and swaps named entities so the text can be parsed as XML. The three fence
   * checks run in this order on purpose. The "```xml" check comes before the bare "```" check,
   * because the bare check would otherwise leave a leading "xml" behind. Each length guard keeps
   * the opening and closing markers from overlapping. For example, "```" alone starts and ends
   * with "```" but is shorter than 6 characters, so it is left as is, and substring is never
   * called with a start past the end. Exactly "```xml```" becomes an empty string. A null input
   * returns null.
   */
  String cleanResponseString(String responseStr) {
    if (responseStr != null && responseStr.startsWith("```xml") && responseStr.endsWith("```")
        && responseStr.length() >= "```xml".length() + "```".length()) {
      int startIndex = "```xml".length();
      int endIndex = responseStr.length() - "```".length();
      responseStr = responseStr.substring(startIndex, endIndex);
    }

   if (responseStr != null && responseStr.startsWith("```") && responseStr.endsWith("```")
       && responseStr.length() >= "```".length() + "```".length()) {
     int startIndex = "```".length();
     int endIndex = responseStr.length() - "```".length();
     responseStr = responseStr.substring(startIndex, endIndex);
   }

   if (responseStr != null && responseStr.startsWith("xml") && responseStr.endsWith("xml")
       && responseStr.length() >= "xml".length() + "xml".length()) {
     int startIndex = "xml".length();
     int endIndex = responseStr.length() - "xml".length();
     responseStr = responseStr.substring(startIndex, endIndex);
   }
    
   // XML predefines only five named entities, so a reply that uses HTML names such as &nbsp; would
   // fail the well-formedness check. The numeric references that replace them parse everywhere;
   // for example, "a&nbsp;b" becomes "a&#160;b". Any other HTML entity name is left untouched.
   if (responseStr != null) {
     // Handle &nbsp; (non-breaking space) - convert to &#160;
     responseStr = responseStr.replace("&nbsp;", "&#160;");
     
     // Handle other common problematic entities
     responseStr = responseStr.replace("&ldquo;", "&#8220;");
     responseStr = responseStr.replace("&rdquo;", "&#8221;");
     responseStr = responseStr.replace("&lsquo;", "&#8216;");
     responseStr = responseStr.replace("&rsquo;", "&#8217;");
     responseStr = responseStr.replace("&mdash;", "&#8212;");
     responseStr = responseStr.replace("&ndash;", "&#8211;");
   }
   
   return responseStr; 
  }  

  /**
   * Translates a batch of translation units.
   * 
   * @param batch The batch of translation units to translate.
   * @param iteration The current iteration number.
   * @param sourceLang The source language.
   * @param targetLang The target language.
   * @throws AIConnectorException If connection with the AI API encountered a problem
   * @throws InterruptedIOException If translation was interrupted
   */
  private void translateBatchUnits(List<TranslationUnit> batch, int iteration, String sourceLang, String targetLang) 
      throws AIConnectorException, InterruptedIOException {
    log.debug("Iteration {}: Processing batch of {} units (filtered from {} units)", 
              iteration, batch.size(), batch.size());
    
    long startTime = System.currentTimeMillis();
    translationSession.getTranslationEventsPublisher()
        .fireTranslationEvent(new StartBatchTranslationUnitsEvent(batch.size()));
      
    // Create translation memory string from units of the batch.
    String translationMemoryString = createTranslationMemoryStringFromUnits(batch, sourceLang, targetLang);
    
    // Translate the batch's XML Fragment with the AI translation service.
    String xmlFragmentToTranslate = BatchTranslationHelper.createXMLFragmentToTranslate(batch, false);
    
    log.debug("Iteration {}: XML Fragment to translate: \n\n{}", iteration, xmlFragmentToTranslate);
    
    // Checked before the network call so an interruption does not start a new request.
    verifyInterruption();
    SingleTranslationResult translatedTextRecord = translateText(
        xmlFragmentToTranslate, translationMemoryString, sourceLang, targetLang, configuration.getTranslationEngine(), batch.size());
    
    String translationXMLFragment = translatedTextRecord.text();
    
    log.debug("Iteration {}: First translation result: \n\n{}", iteration, translationXMLFragment);
    
    if (translationXMLFragment != null) {
      String wellFormedMessage = XMLUtil.getWellFormednessError(translationXMLFragment);
      log.debug("Iteration {}: Wellformed XML: {}", iteration, wellFormedMessage);
      if (wellFormedMessage != null) {
        // Wellformed is not null when there is an error message.
        log.warn("Iteration {}: First translation result is not wellformed: {}", iteration, wellFormedMessage);
        
        // The batch is marked for translation before validation, so if no retry succeeds these
        // units are counted as failed.
        BatchTranslationHelper.markNeedsTranslation(batch);
      } 

      if (configuration.isIntrospectionEnabled()) {
        // This defaults to the untranslated fragment, so a reply that is not well-formed is still
        // validated and produces a correction prompt for the retry.
        String xmlFragmentWithTranslations = xmlFragmentToTranslate;
        
        if (wellFormedMessage == null) {
          // The translation is wellformed and we can merge it to create the XML fragment with translations.
          BatchTranslationHelper.mergeTranslations(batch, translationXMLFragment);
          
          // Create XML fragment with translations.
          xmlFragmentWithTranslations = BatchTranslationHelper.createXMLFragmentToTranslate(batch, true);
        }
        
        log.debug("Iteration {}: XML fragment with translations: \n\n{}", iteration, xmlFragmentWithTranslations);
        
        // Validate the translation attempt.
        log.debug("Iteration {}: Validating translation", iteration);
        verifyInterruption();
        ValidationResult validationResult = validateTranslationText(translationXMLFragment, 
                                       xmlFragmentWithTranslations, translatedTextRecord, sourceLang, targetLang);
        log.debug("Iteration {}: Validation result: \n\n{}\n----------------------", iteration, validationResult);
        
        // Retry translation.
        if (!validationResult.isTranslationValid()) {
           // The states are set from the first validation before retrying, because the retry
           // resends only the units still flagged.
           BatchTranslationHelper.updateTranslationUnits(batch, validationResult);
          
          validationResult = retryTranslation(batch, validationResult, sourceLang, targetLang);
          
          if (validationResult.wellformed) {
            BatchTranslationHelper.updateTranslationUnits(batch, validationResult, true);
          }
        } else {
          log.debug("Iteration {}: Translation is valid. No retranslation needed.", iteration);
        }
        
        // The fragment is rebuilt only to log the final state and is not used after this point.
        if (log.isDebugEnabled()) {
          translationXMLFragment = BatchTranslationHelper.createXMLFragmentToTranslate(batch, true);
          log.debug("Iteration {}: Translation after retry translation: \n\n{}", iteration, translationXMLFragment);
        }
      } else {
        log.debug("Iteration {}: Merging translations into the current list of translation units. Translation XML fragment: \n\n{}",
            iteration, translationXMLFragment);
        BatchTranslationHelper.mergeTranslations(batch, translationXMLFragment);
      }
    } else {
      // No reply text means nothing can be merged or validated, so the whole batch is left for
      // translation.
      BatchTranslationHelper.markNeedsTranslation(batch);
    }
    
    long durationMillis = System.currentTimeMillis() - startTime;
    // The counts are taken after all merges and retries, so the end event reports the final
    // states.
    int needsTranslationCount = BatchTranslationHelper.filterTuByState(batch, TUState.NEEDS_TRANSLATION).size();
    int needsReviewCount = BatchTranslationHelper.filterTuByState(batch, TUState.NEEDS_REVIEW_L10N).size();
    // Anything neither failed nor flagged for review counts as translated. For example, 10 units
    // with 2 to translate and 1 to review gives 7 translated.
    int translatedCount = batch.size() - needsTranslationCount - needsReviewCount;
    
    log.debug("Iteration {}: Translation duration: {} ms, needs translation count: {}, needs review count: {}, translated count: {}",
        iteration, durationMillis, needsTranslationCount, needsReviewCount, translatedCount);
    translationSession.getTranslationEventsPublisher().fireTranslationEvent(
        new EndBatchTranslationUnitsEvent(batch.size(), durationMillis, needsTranslationCount, needsReviewCount, translatedCount));
  }
  
  /**
   * Checks if the XLIFF file is generated by Fluenta.
   * 
   * @param fileElement The XLIFF file element.
   * @return {@code true} if the XLIFF file is generated by Fluenta, {@code false} otherwise.
   */
  private static boolean isXliffGeneratedByFluenta(Element fileElement) {
    // An absent tool-id attribute never equals OPEN_XLIFF, so the result is false.
    String toolId = fileElement.getAttribute("tool-id");
    return OPEN_XLIFF.equals(toolId);
  }
  
  /**
   * Updates the Translation Memory with the given translation units.
   * 
   * @param translationUnits The list of translation units to add to memory.
   * @param sourceLang       The source language code.
   * @param targetLang       The target language code.
   */
  private void updateTranslationMemory(List<TranslationUnit> translationUnits, String sourceLang, String targetLang) {
    // The try surrounds the whole loop, so the first failure stops memory updates for the rest of
    // the units. Interruptions and errors are logged and not rethrown, so the file translation
    // carries on.
    try {
      for (TranslationUnit unit : translationUnits) {
        Element sourceElement = unit.getSourceElement();
        Element targetElement = unit.getTargetElement();

        // Units without both a source and a target element are not indexed.
        if (sourceElement != null && targetElement != null) {
          indexer.addTranslationUnit(sourceLang, targetLang, sourceElement, targetElement);
        }
      }
    } catch (ClosedByInterruptException e) {
      log.info("Translation memory update interrupted");
    } catch (IOException e) {
      if (Thread.currentThread().isInterrupted()) {
        log.debug("Translation memory update interrupted (detected via thread status)");
      }
      log.warn("Error updating translation memory for unit", e);
    } catch (Exception e) {
      log.warn("Unexpected error updating translation memory", e);
    }
  }
}
