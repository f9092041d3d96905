package com.valtevik.translator.aitranslator.batch;

import com.valtevik.translator.aitranslator.batch.validator.AIBatchValidatorResult;
import com.valtevik.translator.fluenta.FluentaPhConverter;
import com.valtevik.translator.util.TranslationUtil;
import com.valtevik.translator.util.XMLUtil;

import javax.xml.transform.TransformerException;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Represents a single translation unit extracted from an XLIFF file.
 * 
 * <p>This class encapsulates an XLIFF translation unit (&lt;trans-unit&gt; or &lt;unit&gt; element)
 * and provides methods to access its components (source, target), manage its state, and create
 * clones for translation operations. It handles both standard XLIFF and Fluenta format with
 * placeholder conversion.</p>
 * 
 * <h3>XLIFF Structure</h3>
 * <p>A typical translation unit in XLIFF contains:</p>
 * <pre>{@code
 * <trans-unit id="1" xml:space="preserve">
 *   <source>Source text to translate</source>
 *   <target state="translated">Translated text</target>
 * </trans-unit>
 * }</pre>
 * 
 * <h3>Unit States</h3>
 * <p>The state attribute on the target element tracks translation progress:</p>
 * <ul>
 *   <li>{@link TUState#TRANSLATED} - Unit has been translated</li>
 *   <li>{@link TUState#NEEDS_TRANSLATION} - Unit needs translation (no target or empty target)</li>
 * </ul>
 * 
 * <h3>Use Cases</h3>
 * <ul>
 *   <li><b>Context Window Optimization:</b> Remove target elements to create source-only clones for batch processing</li>
 *   <li><b>Validation:</b> Add introspection notes as &lt;note&gt; elements after target elements</li>
 *   <li><b>State Management:</b> Update target state attributes during translation workflow</li>
 * </ul>
 * 
 *
 * @see TUState
 */
@Slf4j
@EqualsAndHashCode(onlyExplicitlyIncluded = true)
public class TranslationUnit {

	/**
	 * Set once in the constructor. It decides whether the live element gets Fluenta placeholder
	 * conversion when a target is copied in.
	 */
	private boolean isFluentaXliff;

	/**
	 * A deep copy taken at construction. Only copyTargetElement writes to it, so notes and state
	 * changes made on element never appear in translation clones.
	 */
	private Element elementCloneForTranslation;

	/**
	 * ID attribute from the XLIFF element.
	 */
	@NonNull
	@Getter
	@EqualsAndHashCode.Include
	private final String id;

	/**
	 * Reference to the DOM element representing this translation unit.
	 * This element is part of the XLIFF document being processed.
	 */
	@NonNull
	private final Element element;

	/**
	 * Normalized text content of the source element.
	 * Whitespace is collapsed and trimmed.
	 */
	@Getter
	private final String sourceTextContent;

	/**
	 * Private constructor for builder. Creates the clone for translation and normalizes source content.
	 */
	@Builder
	private TranslationUnit(String id, Element element, boolean isFluentaXliff) {
		this.id = id;
		this.element = element;
		this.isFluentaXliff = isFluentaXliff;

		// Cloned before anything changes element. A null element fails here with
		// NullPointerException.
		this.elementCloneForTranslation = (Element) element.cloneNode(true);

		// Cache normalized source text
		Element sourceElement = TranslationUtil.getChildElementByLocalName(element, "source");
		// A unit without a source is still built, with empty source text.
		if (sourceElement == null) {
			log.warn("Translation unit has no source element, id: {}", id);
			this.sourceTextContent = "";
		} else {
			this.sourceTextContent = normalizeTextContent(sourceElement);
		}
	}

	/**
	 * Copies the target element from a translated unit into this translation unit's element
	 * and into its clone used for translation.
	 * 
	 * <p>Handles Fluenta format conversion if needed (converts placeholders back).
	 * Replaces any existing target element with the translated one.</p>
	 * 
	 * @param translatedUnit The element containing the translated target
	 * @return true if the target was successfully copied, false if translatedUnit has no target element
	 */
	public boolean copyTargetElement(Element translatedUnit) {
		// The clone receives the target as given, without Fluenta conversion; only the live
		// element gets convertBack. Both calls fail under the same condition before any change, so
		// the second result stands for both.
		copyTargetElement(translatedUnit, elementCloneForTranslation, false);
		return copyTargetElement(translatedUnit, this.element, this.isFluentaXliff);
	}

	/**
	 * Internal helper to copy target element from translated unit to target unit.
	 * 
	 * <p>This method:</p>
	 * <ol>
	 *   <li>Extracts the target element from the translated unit</li>
	 *   <li>Removes any existing target from the destination</li>
	 *   <li>For Fluenta XLIFF: converts source to get placeholder structure, then converts target back</li>
	 *   <li>Imports the target into the destination document</li>
	 * </ol>
	 * 
	 * @param translatedUnit The source unit containing the translated target
	 * @param targetTU The destination element to receive the target
	 * @param isFluentaXliff Whether Fluenta-specific placeholder conversion is needed
	 * @return true if successful, false if translatedUnit has no target element
	 */
	private static boolean copyTargetElement(Element translatedUnit, Element targetTU, boolean isFluentaXliff) {
		// Returning here leaves the destination untouched, so an existing target survives a failed
		// copy.
		Element translatedTarget = TranslationUtil.getChildElementByLocalName(translatedUnit, "target");
		if (translatedTarget == null) {
			log.warn("Translated unit has no target element, id: {}", translatedUnit.getAttribute("id"));
			return false;
		}

		// Remove existing target from destination
		Element existingTarget = TranslationUtil.getChildElementByLocalName(targetTU, "target");
		// The new target is appended as the last child, so it ends up after any notes or other
		// elements that followed the old one.
		if (existingTarget != null) {
			targetTU.removeChild(existingTarget);
		}

		// Handle Fluenta-specific placeholder conversion
		if (isFluentaXliff) {
			FluentaPhConverter fluentaPhConverter = new FluentaPhConverter();
			Element oldSource = TranslationUtil.getChildElementByLocalName(targetTU, "source");

			// First convert source to establish placeholder structure
			Element oldSourceClone = (Element) oldSource.cloneNode(true);
			// Its result is discarded and it works on a clone, so the destination source is not
			// modified. The same converter instance then runs convertBack.
			fluentaPhConverter.convert(oldSourceClone);

			// Then convert target to match source placeholder structure
			Element elementClone = (Element) translatedTarget.cloneNode(true);
			// Converting a clone leaves translatedUnit unchanged.
			translatedTarget = fluentaPhConverter.convertBack(elementClone);
		}

		// Import and append target to destination
		Element importedTarget = (Element) targetTU.getOwnerDocument().importNode(translatedTarget, true);
		targetTU.appendChild(importedTarget);

		return true;
	}

	/**
	 * Normalizes text content by trimming and collapsing whitespace.
	 * 
	 * @param sourceElement The element to extract and normalize text from
	 * @return Normalized text content, or empty string if sourceElement is null
	 */
	private static String normalizeTextContent(Element sourceElement) {
		String textContent = sourceElement != null ? sourceElement.getTextContent() : null;
		// For example, "  Hello\n\t world " becomes "Hello world". Text inside child elements is
		// folded too, since getTextContent joins all descendant text.
		if (textContent != null) {
			// Collapse multiple whitespace chars to single space and trim
			textContent = textContent.trim().replaceAll("\\s+", " ");
		}
		return textContent != null ? textContent : "";
	}

	/**
	 * Gets the current XML fragment (XLIFF content) of this translation unit.
	 * 
	 * <p>Returns the serialized XML representing this trans-unit, including any notes
	 * or modifications made after construction.</p>
	 * 
	 * @return XML fragment as a string, or empty string if serialization fails
	 */
	public String getCurrentXMLFragment() {
		String currentXMLFragment = "";
		try {
			// Serializes the live element, so notes and state changes are included. A failure
			// yields "" rather than an exception.
			currentXMLFragment = XMLUtil.serializeElement(element);
		} catch (TransformerException e) {
			log.error("Error serializing translation unit element", e);
		}
		return currentXMLFragment;
	}

	/**
	 * Updates the state attribute of the target element in the XLIFF document.
	 * 
	 * <p>Sets the {@code state} attribute on the &lt;target&gt; element to track translation progress.
	 * If no target element exists, logs a warning and does nothing.</p>
	 * 
	 * <h3>Standard XLIFF States</h3>
	 * <ul>
	 *   <li>"translated" - Translation has been completed</li>
	 *   <li>"needs-translation" - Translation is required (default for new units)</li>
	 * </ul>
	 * 
	 * <h3>Usage Example</h3>
	 * <pre>{@code
	 * translationUnit.updateTargetState("translated");
	 * // Modifies: <target state="translated">...</target>
	 * }</pre>
	 * 
	 * @param state The state value to set (must not be null)
	 * @throws NullPointerException if state is null
	 */
	public void updateTargetState(String state) {
		// Checked before the lookup, so null fails even when there is no target.
		if (state == null) {
			throw new NullPointerException("State cannot be null");
		}

		Element targetElement = TranslationUtil.getChildElementByLocalName(this.element, "target");
		if (targetElement != null) {
			// Set without a namespace, overwriting any existing state value.
			targetElement.setAttribute("state", state);
			log.debug("Set state='{}' on translation unit id: {}", state, this.id);
		} else {
			log.warn("Translation unit id={} has no target element, cannot set state attribute", this.id);
		}
	}

	/**
	 * Adds introspection validation results as &lt;note&gt; elements in the XLIFF document.
	 * 
	 * <p>Inserts the result as XLIFF notes immediately after the &lt;target&gt; element.
	 * Only adds notes for quality issues that fail validation:</p>
	 * 
	 * <ul>
	 *   <li>Text quality score &lt; 80</li>
	 *   <li>XML structure not preserved (sameXmlStructure != "yes")</li>
	 *   <li>Similar text nodes not wrapped correctly (wrappingSimilarText != "yes")</li>
	 * </ul>
	 * 
	 * <p>Multiple notes appear in the order listed above, each with a simple problem description:</p>
	 * <pre>{@code
	 * <target state="translated">...</target>
	 * <note from="Oxygen AI Translator" annotates="target">Text quality is low (quality: 75). Explanation here</note>
	 * <note from="Oxygen AI Translator" annotates="target">XML Structure NOT Preserved. Explanation here</note>
	 * }</pre>
	 * 
	 * @param introspectionResult The validation result containing quality and structure evaluations
	 */
	public void addIntrospectionResult(AIBatchValidatorResult.Evaluation introspectionResult) {
		// A null result is ignored without logging.
		if (introspectionResult == null) {
			return;
		}

		Element targetElement = TranslationUtil.getChildElementByLocalName(this.element, "target");

		if (targetElement == null) {
			log.warn("Translation unit id={} has no target element, cannot add introspection result", this.id);
			return;
		}

		// Collect notes to add in order
		int notesAdded = 0;
		// Each note goes after the previous one, so they keep the order quality, structure,
		// wrapping. All sit directly after the target and before any older siblings.
		Element insertAfter = targetElement;

		// Add quality issue note if present
		if (introspectionResult.getTextTranslationQuality() != null && introspectionResult.getTextTranslationQuality().getQuality() < AIBatchValidatorResult.MIN_TRANSLATION_QUALITY) {
			StringBuilder noteText = new StringBuilder();
			noteText.append("Text quality is low (quality: ").append(introspectionResult.getTextTranslationQuality().getQuality()).append(")");
			if (introspectionResult.getTextTranslationQuality().getExplanation() != null && !introspectionResult.getTextTranslationQuality().getExplanation().trim().isEmpty()) {
				noteText.append(". ")
					.append(introspectionResult.getTextTranslationQuality().getExplanation());
			}
			Element noteElement = createNoteElement(noteText.toString());
			insertAfter = insertAfterElement(insertAfter, noteElement);
			notesAdded++;
		}

		// Add XML structure issue note if present
		if (introspectionResult.getXmlStructurePreserved() != null && !"yes".equals(introspectionResult.getXmlStructurePreserved().getSameXmlStructure())) {
			StringBuilder noteText = new StringBuilder();
			noteText.append("XML Structure NOT Preserved");
			final String explanation = introspectionResult.getXmlStructurePreserved().getExplanation();
			if (explanation != null && !explanation.trim().isEmpty()) {
				noteText.append(". ")
					.append(explanation);
			}
			Element noteElement = createNoteElement(noteText.toString());
			insertAfter = insertAfterElement(insertAfter, noteElement);
			notesAdded++;
		}

		// Add similar text node issue note if present
		if (introspectionResult.getElementsWrappingSimilarTextNodes() != null && !"yes".equals(introspectionResult.getElementsWrappingSimilarTextNodes().getWrappingSimilarText())) {
			StringBuilder noteText = new StringBuilder();
			noteText.append("Elements wrapping similar text nodes incorrect");
			final String explanation = introspectionResult.getElementsWrappingSimilarTextNodes().getExplanation();
			if (explanation != null && !explanation.trim().isEmpty()) {
				noteText.append(". ")
					.append(explanation);
			}
			Element noteElement = createNoteElement(noteText.toString());
			insertAfter = insertAfterElement(insertAfter, noteElement);
			notesAdded++;
		}

		if (notesAdded > 0) {
			log.debug("Added {} introspection result note(s) for translation unit id: {}", notesAdded, this.id);
		}
	}

	/**
	 * Creates an XLIFF &lt;note&gt; element with the specified text.
	 * 
	 * @param text The note text content
	 * @return A new note element
	 */
	private Element createNoteElement(String text) {
		// Always created in the XLIFF 1.2 namespace, whatever namespace the unit uses. The
		// attributes carry no namespace.
		Element noteElement = element.getOwnerDocument().createElementNS("urn:oasis:names:tc:xliff:document:1.2", "note");
		noteElement.setAttribute("from", "Oxygen AI Translator");
		noteElement.setAttribute("annotates", "target");
		noteElement.setTextContent(text);
		return noteElement;
	}

	/**
	 * Inserts a new element immediately after the specified reference element.
	 * 
	 * @param afterElement The element to insert after
	 * @param newElement The element to insert
	 * @return The inserted element (for chaining)
	 */
	private Element insertAfterElement(Element afterElement, Element newElement) {
		// Inserts into element, so afterElement must be a direct child of it.
		Node nextSibling = afterElement.getNextSibling();
		if (nextSibling != null) {
			element.insertBefore(newElement, nextSibling);
		} else {
			element.appendChild(newElement);
		}
		return newElement;
	}

	/**
	 * Gets the current state of this translation unit.
	 * 
	 * @return The state parsed from the target's state attribute, or TUState.NEEDS_TRANSLATION if there is no target
	 */
	public TUState getTargetState() {
		// This default applies when there is no target.
		TUState targetState = TUState.NEEDS_TRANSLATION;

		Element targetElement = TranslationUtil.getChildElementByLocalName(this.element, "target");
		if (targetElement != null) {
			String stateValue = targetElement.getAttribute("state");
			// DOM getAttribute returns an empty string for a missing attribute, so a target
			// without state reaches TUState.from with "".
			targetState = stateValue != null ? TUState.from(stateValue) : TUState.NEEDS_TRANSLATION;
		}

		return targetState;
	}

	/**
	 * Source Only Version: Returns a trans-unit for translation without its target.
	 * 
	 * @return Cloned trans-unit element with target removed
	 */
	public Element getElementWithoutTarget() {
		return getElementForTranslation(true);
	}

    /**
     * Contextual Version: Returns a trans-unit with both source and target.
     * 
     * @return Cloned trans-unit element
     */
    public Element getElementWithTarget() {
        return getElementForTranslation(false);
    }
    
    /**
     * Creates a clone of the element prepared for translation.
     * 
     * <p>Clones the element and optionally removes the target element for source-only
     * translation. Handles Fluenta format by converting placeholders if needed.</p>
     * 
     * @param removeTarget If true, removes the &lt;target&gt; element from the clone
     * @return Cloned element ready for translation
     */
    private Element getElementForTranslation(boolean removeTarget) {
        // Copies the cached clone on every call so callers can modify the result. The Fluenta
        // conversion below also works on this copy, leaving the cached clone unconverted.
        Element elementClone = (Element) this.elementCloneForTranslation.cloneNode(true);

        // Remove target element if requested (for source-only translation)
        if (removeTarget) {
            // The target is removed before the source conversion. A unit without a target is
            // returned with its source only.
            Element targetElement = TranslationUtil.getChildElementByLocalName(elementClone, "target");
            if (targetElement != null) {
                elementClone.removeChild(targetElement);
            }
        }

        // Handle Fluenta-specific placeholder conversion
        if (this.isFluentaXliff) {
            FluentaPhConverter fluentaPhConverter = new FluentaPhConverter();
            Element oldSource = TranslationUtil.getChildElementByLocalName(elementClone, "source");
            Element newSource = fluentaPhConverter.convert(oldSource);

            elementClone.replaceChild(newSource, oldSource);
        }

        return elementClone;
    }

	/**
	 * Returns the DOM element representing this translation unit.
	 */
	Element getElement() {
		// Returns the live element, not a copy, so changes reach the XLIFF document.
		return element;
	}

	/**
	 * Gets the source element of this translation unit.
	 * 
	 * @return The &lt;source&gt; element
	 */
	public Element getSourceElement() {
		return TranslationUtil.getChildElementByLocalName(this.element, "source");
	}

	/**
	 * Gets the target element of this translation unit, if it exists.
	 * 
	 * @return The &lt;target&gt; element, or null if none exists
	 */
	public Element getTargetElement() {
		return TranslationUtil.getChildElementByLocalName(this.element, "target");
	}

	/**
	 * Marks this translation unit as needing translation.
	 * 
	 * <p>Creates an empty target element with state="needs-translation" if no target
	 * exists. Does nothing if a target already exists (regardless of its state).</p>
	 */
	public void markNeedsTranslation() {
		Element targetElement = TranslationUtil.getChildElementByLocalName(this.element, "target");
		// An existing target is kept whatever its state, so this never resets a translated unit.
		if (targetElement == null) {
			// Create empty target with needs-translation state
			Element needsTranslationTarget = XMLUtil.createNeedsTranslationTarget(element.getOwnerDocument());
			// importNode copies the created target into the same document, and the copy is
			// appended as the last child.
			Element importedTarget = (Element) element.getOwnerDocument().importNode(needsTranslationTarget, true);
			element.appendChild(importedTarget);
			
			// Update state attribute
			updateTargetState("needs-translation");
		}
	}
}
