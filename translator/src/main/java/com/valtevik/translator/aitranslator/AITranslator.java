package com.valtevik.translator.aitranslator;

import com.valtevik.translator.api.aiconnector.AIConnectorException;

import java.io.File;
import java.io.InputStream;
import java.io.InterruptedIOException;

import org.w3c.dom.Element;

public interface AITranslator {

	/**
	 * Performs the translation of an XLIFF input stream. Translate all the file units and writes the translated XLIFF document to outputFile.
	 * @param xliffInputStream stream of the XLIFF document to be translated.
	 * @param outputFile - file where will be saved the output stream.
	 */
	void translateXliff(InputStream xliffInputStream, File outputFile) throws AIConnectorException, InterruptedIOException,  AITranslationException;

	/**
	 * Method to translate the content of a <file> element
	 * @param fileElement Contains an XLIFF <file> element.
	 * @return The returned XLIFF document contains a <file> element filled with translation.
	 * @throws AIConnectorException 
	 * @throws InterruptedIOException 
	 */
	TranslationResult translateFileElement(Element fileElement) throws AIConnectorException, InterruptedIOException;
	
	/**
	 * Translate an XLIFF translation unit element
	 * @param unitElement Contains an XLIFF translation unit to be translated
	 * @return A translated unit element
	 * @throws AITranslationException if the translation of the unit fails.
	 * @throws AITranslatorUnexpectedException
	 */
	TranslatedElement translateUnitElement(Element unitElement,	String sourceLanguage, String targetLanguage) throws AITranslationException, AIConnectorException, InterruptedIOException;
	
}
