package com.valtevik.translator.aitranslator.single;

import com.valtevik.translator.aitranslator.AIConnectorWithCache;
import com.valtevik.translator.aitranslator.AITranslationErrorCode;
import com.valtevik.translator.aitranslator.AITranslationException;
import com.valtevik.translator.aitranslator.CompletionResponseRecord;
import com.valtevik.translator.aitranslator.InterruptionChecker;
import com.valtevik.translator.aitranslator.SingleTranslationResult;
import com.valtevik.translator.aitranslator.TranslatedElement;
import com.valtevik.translator.api.aiconnector.AIConnectorException;
import com.valtevik.translator.api.aiconnector.AIExecutor;
import com.valtevik.translator.api.aiconnector.ITranslationJobSettings;
import com.valtevik.translator.api.aiconnector.Message;
import com.valtevik.translator.jobs.events.NotWellformedTranslationEvent;
import com.valtevik.translator.jobs.events.TranslationRequestType;
import com.valtevik.translator.jobs.execution.TranslationSession;
import com.valtevik.translator.memory.TranslationMemoryIndexer;
import com.valtevik.translator.memory.TranslationMemoryUnit;
import com.valtevik.translator.util.PromptConfigurationReader;
import com.valtevik.translator.util.XMLUtil;
import com.valtevik.translator.util.XliffFragmentAnalyzer;
import com.valtevik.translator.validator.AITranslationEvaluation;
import com.valtevik.translator.validator.AITranslationValidator;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import lombok.Generated;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Translates a single <code>&lt;tu&gt;</code> element from an XLIFF file.
 * 
 */
public class TUElementTranslator {
  /**
   * Logger for logging.
   */
  @Generated
  private static final Logger log = LoggerFactory.getLogger(TUElementTranslator.class);

  private TranslationMemoryIndexer indexer;

  /**
   * Caching connector to the AI executor, tracking metrics through the translation session.
   */
  private AIConnectorWithCache connectorWithCache;

  /**
   * Translation session
   */
  private TranslationSession translationSession;
  
  /**
   * Checker for interruption signals
   */
  private InterruptionChecker interruptionChecker;
  
  /**
   * AI executor to use for API calls 
   */
  private AIExecutor aiExecutor;
  
  /**
   * Configuration
   */
	private ITranslationJobSettings configuration;

	/**
	 * Correct translation prompt start.
	 */
  private static final String CORRECT_TRANSLATION_PROMPT_START = "Correct translation to resolve next issues:\n";

  /**
   * Correct textual translations prompt
   */
  private static final String CORRECT_TRANSLATION_TEXT_QUALITY = "\n* Translation quality\n%s";

  /**
   * XML structure preserved prompt
   */
  private static final String CORRECT_TRANSLATION_XML_STRUCTURE = "\n* XML Structure is NOT preserved\n%s";

  /**
   * Elements wrapping similar text nodes prompt
   */
  private static final String CORRECT_TRANSLATION_ELEMENTS_WRAPPING_SIMILAR_TEXT_NODES = "\n* XML elements are NOT wrapping similar text nodes\n%s";

  /**
   * Inappropriate content error code
   */
  private static final String INAPPROPRIATE_CONTENT_ERROR_CODE = "Inappropriate_content";
  

  /**
   * Constructor of the translator of a <code>&lt;tu&gt;</code> element from an
   * XLIFF file.
   * 
   * @param indexer             the translation memory indexer.
   * @param translationSession  translation session
   * @param aiExecutor          the {@link AIExecutor} to use for API calls.
   * @param configuration       translation job configuration
   * @param interruptionChecker Checker for interruption signals
   */
  public TUElementTranslator(
      TranslationMemoryIndexer indexer,
      TranslationSession translationSession, 
      AIExecutor aiExecutor,
      ITranslationJobSettings configuration,
      InterruptionChecker interruptionChecker) {
    this.indexer = indexer;
    this.translationSession = translationSession;
    this.interruptionChecker = interruptionChecker != null ? interruptionChecker : InterruptionChecker.noInterruption();
    this.configuration = configuration;
    this.aiExecutor = aiExecutor;
    this.connectorWithCache = new AIConnectorWithCache(
        translationSession, 
        aiExecutor);
  }

  /**
	 * 
	 * @param sourceElement The element to translate (a &lt;source&gt; from an
	 *                      xliff 1.2 or a &lt;tu&gt; from a xliff 2.0).
	 * @return The string representation for the source element.
   * @throws TransformerException 
   */
  String createXMLFragmentToTranslate(Element sourceElement) throws TransformerException {
  	Element sourceElementClone = sourceElement;
  	String value = sourceElement.getAttributeNS("http://www.w3.org/XML/1998/namespace", "space");
  	if (value == null || value.isEmpty()) {
  		// Clone the source element and set xml:space="preserve" on the clone.
  		sourceElementClone = (Element) sourceElement.cloneNode(true);
  		sourceElementClone.setAttributeNS("http://www.w3.org/XML/1998/namespace", "xml:space", "preserve");
  	}
  	String xmlFragmentToTranslate = XMLUtil.serializeElement(sourceElementClone);
  	xmlFragmentToTranslate = xmlFragmentToTranslate
  	    .replaceAll("<source", "<to-translate")
        .replaceAll("</source>", "</to-translate>");
		return xmlFragmentToTranslate;
	}

	/**
   * Translates a single <code>&lt;tu&gt;</code> element from an XLIFF file and returns the translated
   * element.
   * 
   * @param sourceElement The <code>&lt;source&gt;</code> element from the
   *                      XLIFF segment which should be translated
   * @param sourceLang the source language
   * @param targetLang the target language
   * @return A {@link TranslatedElement} containing the translated element
   * @throws AITranslationException        When something unexpected happens.
   * @throws AIConnectorException when the AI connector returns an error.
   * @throws InterruptedIOException when the translation is interrupted.
   */
  @SuppressWarnings("null")
  public TranslatedElement translate(
  		Element sourceElement, 
  		String sourceLang, String targetLang) 
      throws AITranslationException, AIConnectorException, InterruptedIOException {
  	
  	// Verify if the source element contains only text, no xml tags.
  	boolean onlyText = XliffFragmentAnalyzer.isOnlyText(sourceElement);
  	log.debug("Element contains only text: {}", onlyText);
  	
  	// Extract the text content from the source element
    String textToTranslate = sourceElement.getTextContent();
    String translationMemoryString = null;
    
    // Search for translation memory
    if (indexer != null && textToTranslate != null) {
  		// Clean and normalize the text content
  		textToTranslate = textToTranslate.trim().replaceAll("\\s+", " ");
      
      log.debug("Searching for translation memory for: " + textToTranslate);
      try {
        List<TranslationMemoryUnit> translationUnits = indexer.searchTranslationMemory(textToTranslate ,sourceLang, targetLang);
        log.debug("Translation units found: {}", translationUnits);
				translationMemoryString = createTranslationMemoryString(translationUnits);
        log.debug("Translation memory found: {} ", translationMemoryString);
      } catch (IOException e) {
        log.warn("Error when searching for translation memory.", e);
      }
    }
    
    // Check for interruption before proceeding with AI call
    if (!this.interruptionChecker.shouldContinue()) {
      log.debug("Translation interrupted before AI call");
      throw new InterruptedIOException("Translation was interrupted");
    }

		// Prepare the XML fragment to translate
    try {
			String xmlFragmentToTranslate = createXMLFragmentToTranslate(sourceElement);
      log.debug("To translate: \n\n{}", xmlFragmentToTranslate);
      
			// Translate the XML fragment using AI
			SingleTranslationResult translatedTextRecord = translateText(xmlFragmentToTranslate, translationMemoryString,
					sourceLang, targetLang, this.configuration.getTranslationEngine());
			
			String translatedText = translatedTextRecord.text();
      log.debug("Translation: \n\n{}", translatedTextRecord.text());

			// Validate the translation and retranslate if necessary
			if (translatedText != null && this.configuration.isIntrospectionEnabled()
          && (this.configuration.performIntrospectionForAllUnits() || !onlyText)) {
				translatedText = validateTranslation(xmlFragmentToTranslate, translatedTextRecord.text(), sourceLang,
						targetLang);
			}
      log.debug("Translation after validation: \n\n{}", translatedText);

			if (translatedText != null) {
			  try {
          Element targetElem = XMLUtil.parseDocument(translatedText)
              .getDocumentElement();
          log.debug("Target element: \n\n{}", XMLUtil.serializeElement(targetElem));
					return new TranslatedElement(targetElem, false);
        } catch (ParserConfigurationException | SAXException | IOException e) {
          String translationInvalidMessage = "Cannot parse AI response. Reason: " + e.getMessage();
          throw new AITranslationException(translationInvalidMessage, AITranslationErrorCode.CANNOT_PARSE_AI_RESPONSE_ERROR);
        }
			} else {
        String translationInvalidMessage = "Cannot translate translation-unit.";
        log.debug("{}", translationInvalidMessage);
        
				throw new AITranslationException(translationInvalidMessage, AITranslationErrorCode.CANNOT_TRANSLATE_AFTER_MAX_RETRIES);
			}
		} catch (TransformerException e) {
		  log.warn("Error when creating XML fragment to translate.", e);
			throw new AITranslationException("Error when creating XML fragment to translate.", e, AITranslationErrorCode.CANNOT_CREATE_XML_FRAGMENT_TO_TRANSLATE_ERROR);
		} catch (AIConnectorException e) {
		  // If the AI flagged the content as inappropriate, we throw an exception with a specific error code and message.
		  if(INAPPROPRIATE_CONTENT_ERROR_CODE.equals(e.getMessage())) {
		    throw new AITranslationException("This message was flagged as inappropriate and can't be processed.", 
		        e, AITranslationErrorCode.INAPPROPRIATE_CONTENT_ERROR);
		  } else {
		    throw e;
		  }
		} 
  }

  /**
   * Creates a string representation of the translation memory units.
   * @param translationUnits The list of translation memory units.
   * @return A string representation of the translation memory units or an empty string if no units are found.
   */
  private String createTranslationMemoryString(List<TranslationMemoryUnit> translationUnits) {
		StringBuilder sb = new StringBuilder();
		if (translationUnits != null && !translationUnits.isEmpty()) {
			sb.append("<TranslationMemory>\n");
			for (int i = 0; i < 2 && i < translationUnits.size(); i++) {
			  TranslationMemoryUnit unit = translationUnits.get(i);
			  sb
			      .append("  <Segment source=\"").append(unit.getSourceContent()).append("\" target=\"") 
			      .append(unit.getTranslatedContent()).append("\"/>\n");
			}
			
			sb
			    .append("</TranslationMemory>");
		}
		
		return sb.toString();
	}

	/**
	 * Checks if the translations of the AI are OK.
	 * 
	 * @param toTranslate       The string representation of the tu element to
	 *                          translate.
	 * @param translationText   The string representation of the translated tu
	 *                          element.
	 * @param sourceLang        The source language.
	 * @param targetLang        The target language.
	 * 
	 * @return {@link ValidationResult} containing the translation evaluation result.
	 * 
	 * @throws AIConnectorException
	 * @throws InterruptedIOException
	 */
	private ValidationResult validateTranslationText(
	    String toTranslate, 
	    String translationText, 
	    String sourceLang, String targetLang) 
	        throws AIConnectorException, InterruptedIOException {
		String translationInvalidMessage = null;
		boolean notWellformed = true;

		try {
		  log.debug("Checking if translation is wellformed: \n\n{}", translationText);
		  XMLUtil.parseDocument(translationText)
          .getDocumentElement();
		  notWellformed = false;
			// Translation is wellformed, validate textual translations and formatting
			AITranslationEvaluation translationEvaluation = new AITranslationValidator(
			    this.configuration.getIntrospectionEngine(),
			    translationSession, 
			    this.aiExecutor).evaluate(toTranslate, translationText, sourceLang, targetLang);

			if (!translationEvaluation.isTranslationValid()) {
			  log.debug("Translation is not valid.");
        translationInvalidMessage = getRetryTranslationPrompt(translationEvaluation);
			}
		} catch (InterruptedIOException e) {
		  throw e;
		} catch (ParserConfigurationException | SAXException | IOException e) {
			// Parsing error, cannot continue
		  log.error("Error when parsing translation.", e);
			translationInvalidMessage = e.getMessage();
		}
		
		return new ValidationResult(translationInvalidMessage, notWellformed);
	}
	
	private record ValidationResult(String translationInvalidMessage, boolean notWellformed) {}
	

	/**
	 * Validates the given text by checking if it is wellformed, if the textual translations are okay
	 * and if the formatting is preserved. If not, it retries the translation with a new model.
	 * 
	 * @param toTranslate      The string representation of the tu element to translate.
	 * @param translatedText   The string representation of the translated tu element.
	 * @param sourceLang       The source language.
	 * @param targetLang       The target language.
	 * 
	 * @return The validated translated text.
	 * 
	 * @throws AITranslationException When no valid translation could be obtained.
	 * @throws AIConnectorException if AI API call fails.
	 * @throws InterruptedIOException if the translation process is interrupted.
	 */
	private String validateTranslation(String toTranslate, String translatedText, String sourceLang, String targetLang)
			throws AITranslationException, AIConnectorException, InterruptedIOException {
		// Validate the translation for errors
		int maxRetries = this.configuration.getRetryTranslationEngines().size();
		// We will consider the translation from the first engine as the initial base for the validation.
		String currentTranslation = translatedText;
		
		for (int attempt = 0; attempt < maxRetries; attempt++) {
			// Check for interruption before each retry attempt
			if (!this.interruptionChecker.shouldContinue()) {
			  log.debug("Translation interrupted during validation at attempt {}", attempt + 1);
			  throw new InterruptedIOException("Translation was interrupted during validation");
			}
			log.debug("[{}] - Validating translation. max retries: {}", attempt, maxRetries);
			ValidationResult validationResult = validateTranslationText(toTranslate, currentTranslation, sourceLang, targetLang);
			try {
			  log.debug("Translation invalid message: {}", validationResult.translationInvalidMessage);

				if (validationResult.translationInvalidMessage != null) {
				  log.debug("Invalid translation obtained after {} retry attempt(s).", attempt);
				  
					String currentModel = null;
					String nextModel = null;
					if (attempt == 0) {
					  currentModel = this.configuration.getTranslationEngine();
					} else {
					  currentModel = this.configuration.getRetryTranslationEngines().get(attempt - 1);
					}
					nextModel = this.configuration.getRetryTranslationEngines().get(attempt);
					if (((this.translationSession.getTranslationEventsPublisher() != null)
              && (validationResult.notWellformed))) {
            log.debug("Now wellformed {}", validationResult.translationInvalidMessage);
            this.translationSession.getTranslationEventsPublisher().fireTranslationEvent(
                new NotWellformedTranslationEvent(
                    this, 
                    currentModel, validationResult.translationInvalidMessage));
          }
					
					if (nextModel != null) {
						String retryTranslationPrompt = validationResult.translationInvalidMessage;
						if (validationResult.notWellformed) {
						  retryTranslationPrompt = "Cannot parse AI response. Error message: " + validationResult.translationInvalidMessage;
						  retryTranslationPrompt += "\n Fix the parsing error and return a wellformed XML fragment.";
						}
						
						// Retry the translation
						currentTranslation = retryTranslation(retryTranslationPrompt, nextModel).text();
						if (currentTranslation == null) {
						  log.warn("No translation after retry");
							break;
						} else {
						  log.debug("After retry translation: \n\n{}", currentTranslation);
						}
					} else {
            log.warn("No next model found for attempt {}", attempt);
            log.warn("Current model: {}", currentModel);
            log.warn("Next model: {}", nextModel);
            log.warn("Retry translation engines: {}", this.configuration.getRetryTranslationEngines());
            break;
          }
				} else {
				  log.debug("Valid translation obtained after {} retry attempt(s).", attempt);
				  break;
				}
			} catch (InterruptedIOException e) {
			  throw e;
			}
			// If we reached the maximum number of retries, just invalidate the translation.
			if(attempt == maxRetries - 1) {
			  validationResult = validateTranslationText(toTranslate, currentTranslation, sourceLang, targetLang);

			  // If the last retry translation is invalid, we will not use it.
			  log.debug("Validating the last translation: \n\n{}", validationResult.translationInvalidMessage);
        if (validationResult.translationInvalidMessage != null) {
          currentTranslation = null;
        }
			}
		}
		
	  if (currentTranslation != null) {
	    // We succeded to obtain a valid translation for the translation unit
	    return currentTranslation;
	  } else {
	    throw new AITranslationException(
	        "No valid translation after " + maxRetries + " attempts", 
	        AITranslationErrorCode.CANNOT_TRANSLATE_AFTER_MAX_RETRIES);
	  }
	}

	/**
	 * Translates the given text from source language to target language using AI.
	 *
	 * @param toTranslate        The string representation of the tu element to translate.
	 * @param translationMemory  The translation memory to use for the translation.
	 * @param sourceLanguage     The source language.
	 * @param targetLanguage     The target language.
	 * @param model              The model to use for translation.
	 * @return {@link SingleTranslationResult} containing the translated text or null if it cannot be translated
	 * @throws AITranslationException When something unexpected happens.
	 * @throws AIConnectorException if AI API call fails.
	 * @throws InterruptedIOException if the translation process is interrupted.
	 */
	public SingleTranslationResult translateText(
	    String toTranslate,
	    String translationMemory, 
	    String sourceLanguage,
	    String targetLanguage, 
			String model)
			throws AITranslationException, AIConnectorException, InterruptedIOException {
		List<Message> messages = new ArrayList<>();

		String polySystemPrompt = PromptConfigurationReader.getInstance().getPolySystemPrompt(translationSession.getTranslatorInfo(),
				sourceLanguage, targetLanguage);
		
		Message messageSystem = new Message("system", polySystemPrompt);
		messages.add(messageSystem);
		
		StringBuilder sb = new StringBuilder();
		if (translationMemory != null && !translationMemory.isEmpty()) {
		  sb.append(translationMemory).append("\n\n");
		}
		sb.append(toTranslate);
		Message messageUser = new Message("user", sb.toString());
		messages.add(messageUser);
		
		// Check for interruption before making the OpenAI API call
		if (!this.interruptionChecker.shouldContinue()) {
		  log.debug("Translation interrupted before OpenAI API call");
		  throw new InterruptedIOException("Translation was interrupted");
		}
		
		log.debug("Translating text with model: {}", model);
		CompletionResponseRecord responseRecord = connectorWithCache
		    .chatCompletion(messages, model, TranslationRequestType.TRANSLATE);

		String responseStr = null;
		if (responseRecord.completionResponse() != null 
				&& responseRecord.completionResponse().getMessage() != null) {
			Message assistantMessage = responseRecord.completionResponse().getMessage();
			responseStr = assistantMessage.getContent();
		  responseStr = cleanResponseString(responseStr);
			log.debug("Received from OpenAI: \n" + responseStr);
		} 

		return new SingleTranslationResult(responseStr, 1, 1);
	}


	/**
	 * Gets the retry translation prompt.
	 * 
	 * @param translationEvaluation {@link AITranslationEvaluation} containing the
	 *                              translation evaluation result.
	 * @return The retry translation prompt.
	 * @throws AIConnectorException
	 * @throws InterruptedIOException
	 */
	public String getRetryTranslationPrompt(AITranslationEvaluation translationEvaluation)
			throws AIConnectorException, InterruptedIOException {
		StringBuilder sb = new StringBuilder();

		sb.append(CORRECT_TRANSLATION_PROMPT_START);

		if (translationEvaluation.getTextTranslationQuality().getQuality() < AITranslationEvaluation.MIN_TRANSLATION_QUALITY) {
			sb.append("\n\n").append(String.format(CORRECT_TRANSLATION_TEXT_QUALITY, 
			    translationEvaluation.getTextTranslationQuality().getExplanation()));
		}

		if ("no".equals(translationEvaluation.getXmlStructurePreserved().getSameXmlStructure())) {
			sb.append("\n\n").append(String.format(CORRECT_TRANSLATION_XML_STRUCTURE,
			    translationEvaluation.getXmlStructurePreserved().getExplanation()));
		}
		
		if ("no".equals(translationEvaluation.getElementsWrappingSimilarTextNodes().getWrappingSimilarText())) {
			sb.append("\n\n").append(String.format(CORRECT_TRANSLATION_ELEMENTS_WRAPPING_SIMILAR_TEXT_NODES,
			    translationEvaluation.getElementsWrappingSimilarTextNodes().getExplanation()));
		}

		log.debug("Retry translation prompt: {}", sb);
		return sb.toString();
	}
	
	/**
   * Retries the translation of the given text using the specified model.
   *
   * @param translationInvalidMessage The prompt to use for the translation retry.
   * @param model                     The model to use for the translation retry.
   * @return {@link SingleTranslationResult} containing the translated text or null if it cannot be translated.
   * @throws AIConnectorException if AI API call fails.
	 * @throws InterruptedIOException if the translation process is interrupted.
   */
	public SingleTranslationResult retryTranslation(String translationInvalidMessage, String model) throws InterruptedIOException, AIConnectorException {
		List<Message> messages = new ArrayList<>();
		Message messageUser = new Message("user", translationInvalidMessage);
		messages.add(messageUser);
  	log.debug("Retry translation with model {}", model);
		
		// Check for interruption before making the OpenAI API call
		if (!this.interruptionChecker.shouldContinue()) {
		  log.debug("Translation retry interrupted before OpenAI API call");
		  throw new InterruptedIOException("Translation retry was interrupted");
		}
		
    log.debug("Retry translation with model: {}", model);
		CompletionResponseRecord responseRecord = this.connectorWithCache
		    .chatCompletion(messages, model, TranslationRequestType.RETRY_TRANSLATE);
		
		String responseStr = null;
		if (responseRecord.completionResponse() != null 
		    && responseRecord.completionResponse().getMessage() != null) {
			Message assistantMessage = responseRecord.completionResponse().getMessage();
			responseStr = assistantMessage.getContent();
		  responseStr = cleanResponseString(responseStr);
		  log.debug("Received from OpenAI: \n" + responseStr);
		} 
		
		return new SingleTranslationResult(
		    responseStr, 
		    1, 
		    1);
	}

  /**
   * Cleans up the response string by removing unwanted characters or formatting.
   * 
   * @param responseStr The raw response string from the AI.
   * 
   * @return The cleaned response string.
   */
  String cleanResponseString(String responseStr) {
  	if (responseStr != null && responseStr.startsWith("```xml") && responseStr.endsWith("```") && responseStr.length() >= 9) {
  		responseStr = responseStr.substring(6, responseStr.length() - 3);
  	}
  	if (responseStr != null && responseStr.startsWith("```") && responseStr.endsWith("```") && responseStr.length() >= 6) {
  		responseStr = responseStr.substring(3, responseStr.length() - 3);
  	}
  	if (responseStr != null && responseStr.startsWith("xml") && responseStr.endsWith("xml") && responseStr.length() >= 6) {
  		responseStr = responseStr.substring(3, responseStr.length() - 3);
  	}
  	
  	// Replace problematic entities with their numeric equivalents
		if (responseStr != null) {
      // Replace non-breaking space
      responseStr = responseStr.replace("&nbsp;", "&#160;");
      // Replace left and right double quotation marks (HTML typographical entities)
      responseStr = responseStr.replace("&ldquo;", "&#8220;");
      responseStr = responseStr.replace("&rdquo;", "&#8221;");
      // Replace left and right single quotation marks
      responseStr = responseStr.replace("&lsquo;", "&#8216;");
      responseStr = responseStr.replace("&rsquo;", "&#8217;");
      // Replace em dash (—)
      responseStr = responseStr.replace("&mdash;", "&#8212;");
      // Replace en dash (–)
      responseStr = responseStr.replace("&ndash;", "&#8211;");
		}
  	
  	return responseStr;
	}
	
}
