package com.valtevik.translator.aitranslator.batch;

import com.valtevik.translator.aitranslator.AITranslationErrorCode;
import com.valtevik.translator.aitranslator.AITranslationException;
import com.valtevik.translator.aitranslator.AITranslator;
import com.valtevik.translator.aitranslator.InterruptionChecker;
import com.valtevik.translator.aitranslator.TranslatedElement;
import com.valtevik.translator.aitranslator.TranslationResult;
import com.valtevik.translator.api.aiconnector.AIConnectorException;
import com.valtevik.translator.api.aiconnector.AIExecutor;
import com.valtevik.translator.api.aiconnector.ITranslationJobSettings;
import com.valtevik.translator.jobs.execution.TranslationSession;
import com.valtevik.translator.memory.TranslationMemoryIndexer;
import com.valtevik.translator.util.XMLUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import lombok.extern.slf4j.Slf4j;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Implementation of {@link AITranslator} for batch translation processing.
 * <p>
 * This class handles the batch translation of XLIFF documents by processing translation units
 * and delegating the actual translation work to specialized classes like {@link ChunkTUnitsTranslator}.
 * 
 * @see AITranslator
 * @see ChunkTUnitsTranslator
 */
@Slf4j
public class AITranslatorBatch implements AITranslator {

    private final TranslationMemoryIndexer memoryIndexer;
    private final ITranslationJobSettings configuration;
    private final TranslationSession translationSession;
    private final InterruptionChecker interruptionChecker;
    private final AIExecutor aiConnector;
    /**
     * Stays null unless setChunkDebugFile is called. Each file element passes it to its own
     * ChunkTUnitsTranslator.
     */
    private Path chunkDebugFile;

    /**
     * Creates a new batch translator with the provided components.
     *
     * @param memoryIndexer      TranslationMemoryIndexer to retrieve similar translations from memory
     * @param translationSession TranslationSession for tracking translation progress
     * @param aiConnector        AIExecutor used to run the AI requests
     * @param configuration      ITranslationJobSettings with the translation job settings
     * @param interruptionChecker InterruptionChecker to check for interruptions
     */
    public AITranslatorBatch(
            TranslationMemoryIndexer memoryIndexer,
            TranslationSession translationSession, 
            AIExecutor aiConnector, 
            ITranslationJobSettings configuration,
            InterruptionChecker interruptionChecker) {
        
        this.memoryIndexer = memoryIndexer;
        this.configuration = configuration;
        this.translationSession = translationSession;
        // A null checker is replaced by one that never interrupts, so shouldContinue() can be
        // called below without a null check.
        this.interruptionChecker = interruptionChecker != null ? 
                                  interruptionChecker : 
                                  InterruptionChecker.noInterruption();
        this.aiConnector = aiConnector;
    }

    /**
     * Translates the complete XLIFF document (supports multi-file documents).
     *
     * <p>This implementation:</p>
     * <ol>
     *   <li>Parses document XLIFF to find all file elements</li>
     *   <li>Processes each file using the chunk translation system</li>
     *   <li>Saves the translated document to the output file</li>
     * </ol>
     *
     * @param xliffInputStream  the <code>InputStream</code> from which to read the XLIFF document
     * @param outputFile        the file where the translated XLIFF will be written
     * @throws AITranslationException if translation fails
     * @throws AIConnectorException
     * @throws InterruptedIOException 
     */
    @Override
    public void translateXliff(InputStream xliffInputStream, File outputFile)
            throws AIConnectorException, InterruptedIOException, AITranslationException {
        // The output file is written only after every file element is translated. An
        // AIConnectorException or InterruptedIOException from any file propagates unwrapped and
        // nothing is saved.
        try {
            // Parse the XLIFF document
            Document xliffDocument = XMLUtil.parseDocument(xliffInputStream);
            
            // Find all file elements in the document
            NodeList fileList = xliffDocument.getElementsByTagName("file");
            
            // Process each file element
            for (int i = 0; i < fileList.getLength(); i++) {
                // getElementsByTagName matches the tag name exactly as written, at any depth, in
                // document order.
                Node fileNode = fileList.item(i);
                if (fileNode.getNodeType() == Node.ELEMENT_NODE) {
                    Element fileElement = (Element) fileNode;
                    // The per-file counts are not summed here; only the modified DOM is kept.
                    translateFileElement(fileElement);
                }
            }
            
            // Save the modified document to a file
            XMLUtil.saveDocument(xliffDocument, outputFile,
                StandardCharsets.UTF_8.name());
            log.debug("Translated XLIFF document saved to: {}", outputFile.getAbsolutePath());
           
        } catch (ParserConfigurationException | SAXException | IOException | TransformerException e) {
            log.debug("Translation interrupted during XLIFF document processing");
            // Only parse, I/O and serialization failures are wrapped here. Translation and
            // interruption failures pass through unchanged.
            throw new AITranslationException("Cannot translate XLIFF document.", e, 
                    AITranslationErrorCode.CANNOT_TRANSLATE_XLIFF_DOCUMENT_ERROR);
        }
    }

    // Setter for debug file
    public void setChunkDebugFile(Path chunkDebugFile) {
        this.chunkDebugFile = chunkDebugFile;
    }

    /**
     * Translates a file element from XLIFF using the batch chunk translation system.
     *
     * @param fileElement the DOM Element representing a file in the XLIFF document
     * @return TranslationResult containing translation statistics
     * @throws AIConnectorException
     * @throws InterruptedIOException 
     */
    @Override
    public TranslationResult translateFileElement(Element fileElement) 
            throws AIConnectorException, InterruptedIOException {
        // Check for interruption at the beginning
        if (!interruptionChecker.shouldContinue()) {
            // This check comes before the start time is taken, so an interrupted call adds no
            // duration to the report.
            log.debug("Translation stopped during translating file");
            throw new InterruptedIOException("Translation was interrupted during file processing");
        }
        
        // Track translation time even in case of interruption
        long startTime = System.currentTimeMillis();
        // Overwritten when translateFileUnits returns; if it throws, this value is never returned.
        TranslationResult translationResult = new TranslationResult(0, 0, 0);
        
        try {
            // DOM getAttribute returns an empty string, not null, when the attribute is absent,
            // and that value is passed on as is.
            String sourceLanguage = fileElement.getAttribute("source-language");
            String targetLanguage = fileElement.getAttribute("target-language");
            
            // Create the ChunkTUnitsTranslator to handle file translation with chunk creation
            ChunkTUnitsTranslator chunkTUnitsTranslator = new ChunkTUnitsTranslator(
                memoryIndexer, 
                translationSession, 
                aiConnector, 
                configuration,
                interruptionChecker
            );

            // Set before translateFileUnits so the debug file is in place for the whole file.
            chunkTUnitsTranslator.setChunkDebugFile(chunkDebugFile);
            
            // Delegate file translation to the specialized ChunkTUnitsTranslator
            translationResult = chunkTUnitsTranslator.translateFileUnits(
                fileElement, sourceLanguage, targetLanguage
            );
            
        } finally {
            // Always record translation time, even in case of interruption
            long endTime = System.currentTimeMillis();
            long translationTime = endTime - startTime;
            log.debug("Translation time: {} ms", translationTime);
            // Durations accumulate per file element in the session report, so a multi-file
            // document reports the sum. This also runs when translateFileUnits throws.
            translationSession.getTranslationReport().incrementTranslationDuration(translationTime);
        }
        
        // Logs only the translated count, not failed or needs-review units.
        log.debug("Completed translation of XLIFF file with {} translation units", 
                translationResult.translatedCount());
        
        return translationResult;
    }

    /**
     * This method is not implemented in the batch translator.
     * 
     * @param transUnitElement Translation unit DOM element to translate
     * @param sourceLanguage Source language code
     * @param targetLanguage Target language code
     * @return nothing, always throws UnsupportedOperationException
     * @throws AITranslationException if translation fails
     * @throws AIConnectorException if communication with AI provider fails
     * @throws InterruptedIOException if the operation is interrupted
     * @throws UnsupportedOperationException always, as this method is not implemented
     */
    @Override
    public TranslatedElement translateUnitElement(Element transUnitElement, 
                                               String sourceLanguage,
                                               String targetLanguage) 
            throws AITranslationException, AIConnectorException, InterruptedIOException {
        // Batch mode works per file element; single-unit callers must use another AITranslator.
        throw new UnsupportedOperationException("Not implemented");
    }
}
