package com.valtevik.translator.aitranslator.batch;

import com.valtevik.translator.aitranslator.AITranslatorUnexpectedException;
import com.valtevik.translator.aitranslator.batch.validator.AIBatchValidatorResult;
import com.valtevik.translator.util.XMLUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import lombok.Builder;
import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Helper methods for the batch translation of XLIFF translation units.
 */
@Slf4j
public class BatchTranslationHelper {
    
    /**
     * Result of the merge operation with the translated fragment.
     */
    @Builder
    @Getter
    public static class MergeResult {
        private final int successfulUnits;
        private final int failedUnits;
        private final Element translatedChunkElement;
        
        /**
         * @return Number of successfully converted units
         */
        public int getSucceededCount() {
            // Alias of the Lombok getter getSuccessfulUnits, returning the same field.
            return successfulUnits;
        }
        
        /**
         * @return Number of failed units (have errors)
         */
        public int getFailedCount() {
            return failedUnits;
        }
    }
    
    /**
     * Merges translations from a parsed translated fragment document to target elements.
     * Each original unit is matched by its id with a trans-unit from the parsed document.
     * 
     * @param originalUnits List of original translation units
     * @param translatedXml Raw XML fragment with translations
     * @return Merge result indicating success and failure counts
     */
    public static MergeResult mergeTranslations(List<TranslationUnit> originalUnits, String translatedXml) {
        // Returned unchanged when the fragment cannot be parsed: zero counts and a null chunk
        // element. Callers can tell this apart from a real merge by the null element.
        MergeResult result = MergeResult.builder().successfulUnits(0).failedUnits(0).translatedChunkElement(null).build();
        try {
            int successfulCount = 0;
            int failedCount = 0;
            Element translatedChunkElement = null;
            

            // Parse the fragment document once
            translatedChunkElement = XMLUtil.parseDocument(translatedXml)
                .getDocumentElement();  

            // Build a map of id -> Element from the fragment for efficient lookup
            Map<String, Element> translatedMap = new HashMap<>();
            // Matches trans-unit at any depth in the fragment, by tag name as written.
            NodeList translatedUnits = translatedChunkElement.getElementsByTagName("trans-unit");
            for (int i = 0; i < translatedUnits.getLength(); i++) {
                Element translatedUnit = (Element) translatedUnits.item(i);
                String id = translatedUnit.getAttribute("id");
                // Units without an id cannot be matched. For duplicate ids, the later unit in
                // document order wins.
                if (id != null && !id.isEmpty()) {
                    translatedMap.put(id, translatedUnit);
                }
            }
 
            
            // Process each original unit - find its counterpart by id
            for (TranslationUnit originalUnit : originalUnits) {
                String tuId = originalUnit.getId();
                // Each original unit ends up counted exactly once, as success or failure. For
                // example, 5 units give succeeded + failed = 5.
                if (tuId == null || tuId.isEmpty()) {
                    log.warn("Original translation unit has no id attribute, cannot merge");
                    failedCount++;
                    continue;
                }
                
                Element translatedUnit = translatedMap.get(tuId);
                if (translatedUnit == null) {
                    log.warn("No translated unit found for id: {}", tuId);
                    failedCount++;
                    continue;
                }
                
                // Use the unit's copyTargetElement method to copy target element from parsed fragment
                try {
                    // A false return counts as a failure without an exception. Exceptions are
                    // caught per unit so one bad unit does not stop the rest from merging.
                    boolean success = originalUnit.copyTargetElement(translatedUnit);
                    if (success) {
                        successfulCount++;
                        log.debug("Successfully merged translation for unit id: {}", tuId);
                    } else {
                        failedCount++;
                    }
                } catch (Exception e) {
                    log.warn("Failed to copy target element for id {}: {}", tuId, e.getMessage());
                    failedCount++;
                }
            }
            result = MergeResult.builder().successfulUnits(successfulCount).failedUnits(failedCount).translatedChunkElement(translatedChunkElement).build();
            
            
        } catch (ParserConfigurationException |  SAXException | IOException e) {
            // Parsing happens before any unit is touched, so on this path no original unit has
            // been modified.
            log.error("Unexpected exception when merging translations: {}.", e.getMessage(), e);
        }
        
        return result;
    }
    
    /**
     * Updates the introspection info of a list of translation units based on the parsed
     * validation result. Marks units with invalid translations as "needs-review-l10n".
     * 
     * @param translationUnits List of translation units
     * @param validationResult Result containing evaluations
     */
    public static void updateTranslationUnits(
            List<TranslationUnit> translationUnits,
            ChunkTUnitsTranslator.ValidationResult validationResult) {
        // Marks invalid units for review without attaching the evaluation to them.
        updateTranslationUnits(translationUnits, validationResult, false);
    }
    
    /**
     * Updates the introspection info of a list of translation units based on the parsed
     * validation result.
     * 
     * @param translationUnits List of translation units
     * @param validationResult Result containing evaluations by translation unit id
     * @param addIntrospectionResult If true, adds introspection result to units with invalid translations
     */
    public static void updateTranslationUnits(
            List<TranslationUnit> translationUnits,
            ChunkTUnitsTranslator.ValidationResult validationResult,
            boolean addIntrospectionResult) {
        
        // The list must be non-null; only emptiness is checked.
        if (translationUnits.isEmpty()) {
            log.debug("Empty translation units list, nothing to update");
            return;
        }
        
        // Get evaluations from validation result
        if (validationResult == null || validationResult.batchValidatorResult() == null) {
            log.debug("No validation result available, skipping translation unit updates");
            return;
        }
        AIBatchValidatorResult batchValidatorResult = validationResult.batchValidatorResult();
        
        List<AIBatchValidatorResult.Evaluation> evaluations = batchValidatorResult.getEvaluations();
        if (evaluations == null || evaluations.isEmpty()) {
            log.debug("No evaluations in validation result, skipping translation unit updates");
            return;
        }
        
        // Create a map of evaluations by unique ID
        Map<String, AIBatchValidatorResult.Evaluation> evaluationsById = new HashMap<>();
        for (AIBatchValidatorResult.Evaluation evaluation : evaluations) {
            if (evaluation != null) {
                String tuId = evaluation.getId();
                if (tuId != null && !tuId.isEmpty()) {
                    evaluationsById.put(tuId, evaluation);
                }
            }
        }
        
        // Now update each translation unit based on its ID
        for (TranslationUnit translationUnit : translationUnits) {
            String tuId = translationUnit.getId();
            if (tuId == null || tuId.isEmpty()) {
                log.warn("Translation unit has no id, cannot update");
                continue;
            }
            
            // Find matching evaluation by ID
            AIBatchValidatorResult.Evaluation evaluation = evaluationsById.get(tuId);
            // Units with no evaluation, or with a valid one, keep their current state. This method
            // only ever moves units to needs-review.
            if (evaluation != null) {
                // Check if the translation is invalid using the helper method
                boolean isInvalid = !AIBatchValidatorResult.isTranslationValid(evaluation);
                
                if (isInvalid) {
                    // Mark for review
                    translationUnit.updateTargetState("needs-review-l10n");
                    if (addIntrospectionResult) {
                        translationUnit.addIntrospectionResult(evaluation);
                    }
                }
            }
        }
    }
    
    /**
     * Creates an XML fragment to be sent to translate from a list of TranslationUnit objects.
     * The units are wrapped in a "chunk" element in the XLIFF 1.2 namespace; units without
     * a namespace are moved, with their descendants, into that namespace.
     * 
     * @param units List of TranslationUnit objects
     * @param addTranslations A boolean indicating whether the translated (target) elements should be included
     * @return the serialized chunk element containing all units
     * @throws AITranslatorUnexpectedException if there is an error creating the XML fragment
     */
    public static String createXMLFragmentToTranslate(List<TranslationUnit> units, boolean addTranslations) {
        try {
            // Create a new document factory and builder
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            DocumentBuilder builder = factory.newDocumentBuilder();
            
            // Create a new empty document
            Document doc = builder.newDocument();
            
            // Create a chunk element with the xliff namespace for internal consistency
            final String XLIFF_NAMESPACE = "urn:oasis:names:tc:xliff:document:1.2";
            Element chunkElement = doc.createElementNS(XLIFF_NAMESPACE, "chunk");
            // Tells consumers of the serialized chunk to keep whitespace inside segments as is.
            chunkElement.setAttributeNS("http://www.w3.org/XML/1998/namespace", "xml:space", "preserve");
            doc.appendChild(chunkElement);
            // Leading newline so the first unit starts on its own line in the serialized fragment.
            chunkElement.appendChild(doc.createTextNode("\n"));
            // Import each unit into the document and append it
            for (TranslationUnit unit : units) {
                // Get the appropriate element based on the addTranslations flag
                Element unitElement = addTranslations ? 
                        unit.getElementWithTarget() :
                        unit.getElementWithoutTarget();
                
                // Import the node into our document
                Element importedUnit = (Element) doc.importNode(unitElement, true);
                // Fix namespace if needed
                
                if (importedUnit.getNamespaceURI() == null || importedUnit.getNamespaceURI().isEmpty()) {
                    // Get element name without namespace
                    String nodeName = importedUnit.getNodeName();
                    // Rename to set the proper namespace
                    importedUnit = (Element) doc.renameNode(importedUnit, XLIFF_NAMESPACE, nodeName);
                    
                    // Also adopt children to the namespace
                    adoptChildrenToNamespace(doc, importedUnit, XLIFF_NAMESPACE);
                }
                chunkElement.appendChild(importedUnit);
            }
            
            // Serialize the chunk element to a string
            return XMLUtil.serializeElement(chunkElement);
            
        } catch (org.w3c.dom.DOMException | ParserConfigurationException | 
                TransformerException e) {
            log.error("Unexpected exception when creating XML fragment to translate: {}.", e.getMessage(), e);
            throw new AITranslatorUnexpectedException("Failed to create XML fragment to translate", e);
        }
    }
    
    /**
     * Helper method to adopt element children to the specified namespace
     * 
     * @param doc The document containing the element
     * @param element The element whose children need to be adopted
     * @param namespaceURI The namespace URI to adopt children to
     */
    private static void adoptChildrenToNamespace(Document doc, Element element, String namespaceURI) {
        // The child list is live. renameNode puts any replacement node at the same position, so
        // the length and indexes stay valid during the loop.
        NodeList children = element.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            if (child.getNodeType() == Node.ELEMENT_NODE) {
                Element childElement = (Element) child;
                if (childElement.getNamespaceURI() == null || childElement.getNamespaceURI().isEmpty()) {
                    String nodeName = childElement.getNodeName();
                    Element renamedChild = (Element) doc.renameNode(childElement, namespaceURI, nodeName);
                    // Recurses into the returned node, which may differ from childElement.
                    adoptChildrenToNamespace(doc, renamedChild, namespaceURI);
                } else {
                    // Already has namespace, but check children
                    adoptChildrenToNamespace(doc, childElement, namespaceURI);
                }
            }
        }
    }

    /**
     * Helper method to get the list of TranslationUnit objects that need translation.
     * This method filters the input list and returns only those units whose target state
     * is either NEEDS_TRANSLATION or NEEDS_REVIEW_L10N.
     *
     * @param units List of TranslationUnit objects to filter
     * @return List of TranslationUnit objects that need translation
     */
    public static List<TranslationUnit> getTU2Translate(List<TranslationUnit> units) {
        // Never returns null; null and empty input both give a new mutable list.
        if (units == null || units.isEmpty()) {
            return new ArrayList<>();
        }
        List<TranslationUnit> unitsToTranslate = new ArrayList<>();
        for (TranslationUnit unit : units) {
            // TRANSLATED and UNKNOWN units are left out.
            if (unit.getTargetState() == TUState.NEEDS_REVIEW_L10N || 
                unit.getTargetState() == TUState.NEEDS_TRANSLATION) {
                unitsToTranslate.add(unit);
            }
        }
        return unitsToTranslate;
    }

    /**
     * Filters the provided list of TranslationUnit objects and returns only those
     * whose target state matches the specified {@code state}.
     *
     * @param units list of TranslationUnit objects to filter (may be empty or null)
     * @param state the TUState value to match (e.g. {@link TUState#NEEDS_REVIEW_L10N})
     * @return list of TranslationUnit objects that have the given target state;
     *         never null (may be empty)
     */
    public static List<TranslationUnit> filterTuByState(List<TranslationUnit> units, TUState state) {
        if (units == null || units.isEmpty()) {
            return new ArrayList<>();
        }
        List<TranslationUnit> filteredUnits = new ArrayList<>();
        for (TranslationUnit unit : units) {
            if (unit.getTargetState() == state) {
                filteredUnits.add(unit);
            }
        }
        return filteredUnits;
    }

    /**
     * Marks all translation units in the provided batch as needing translation
     * by calling {@code markNeedsTranslation()} on each unit.
     *
     * @param batch list of TranslationUnit objects to mark for translation
     */
    public static void markNeedsTranslation(List<TranslationUnit> batch) {
        // The batch must be non-null; an empty batch does nothing.
        for (TranslationUnit unit : batch) {
            unit.markNeedsTranslation();
        }
    }
}
