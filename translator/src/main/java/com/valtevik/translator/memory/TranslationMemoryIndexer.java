package com.valtevik.translator.memory;

import com.valtevik.translator.util.TranslationUtil;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import lombok.extern.slf4j.Slf4j;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.StoredField;
import org.apache.lucene.document.StringField;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.StoredFields;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Indexes a Translation Memory in TMX format and provides search functionality using a Lucene index.
 * Supports automatic source language detection and multi-language indexing with separate indexes per source language.
 */
@Slf4j
public class TranslationMemoryIndexer {

  private static final String FIELD_TRANSLATION = "translation";
  private static final String FIELD_CONTENT = "content";
  private static final String FIELD_TARGET_LANGUAGE = "targetLang";

  private boolean isIndexed;
  private final LanguageAnalyzerFactory analyzerFactory;
  private Map<String, Path> indexDirectories = new HashMap<>();
  private Path indexFolder;
  private String headerSourceLanguage; // Source language from TMX header

  /**
   * Creates a new instance of TranslationMemoryIndexer.
   */
  public TranslationMemoryIndexer() {
    this.analyzerFactory = new LanguageAnalyzerFactory();
  }

  /**
   * Indexes a TMX Translation Memory along with any optional translations.
   * If an index already exists on the disk, it is loaded rather than rebuilt.
   *
   * The TMX file is expected to include translation unit (tu) elements with translation unit variant (tuv)
   * children representing content for at least two languages. This method will automatically detect 
   * the source language using the following priority:
   * <ol>
   *   <li>The srclang attribute on the tu element (if present)</li>
   *   <li>The srclang attribute on the header element (if present)</li>
   *   <li>The language from the first tuv's xml:lang attribute</li>
   * </ol>
   *
   * @param indexedTMXFolder               the folder where the index is saved
   * @param translationMemoryStream         the input stream of the TMX file
   *
   * @throws ParserConfigurationException  if a parser configuration error occurs during XML parsing
   * @throws SAXException                   if an error occurs during XML parsing
   * @throws IOException                    if an I/O error occurs while reading the translation memory file
   *                                       or creating the index folder
   */
  public void indexTranslationMemory(Path indexedTMXFolder, InputStream translationMemoryStream) throws ParserConfigurationException, SAXException, IOException {
    if (indexedTMXFolder == null) {
      log.error("Index folder cannot be null and should be a directory on disk");
      return;
    }

    // A repeated call on the same instance is allowed but resets all state first, so earlier
    // indexes are forgotten unless they are reloaded from disk.
    if (isIndexed) {
      log.warn("Translation memory already indexed. It is not recommended to reuse same instance for multiple times.");
    }
    
    // Clear any existing state for clean indexing
    indexDirectories.clear();
    headerSourceLanguage = null;
    isIndexed = false;

    this.indexFolder = indexedTMXFolder;

    final InputStream tmxInputStream = translationMemoryStream;

    boolean indexingSucceeded = false;
    try {
      // If any language subfolder already holds an index, the stream is never parsed. The finally
      // block still closes it.
      if (loadIndicesFromDisk(indexedTMXFolder)) {
        isIndexed = true;
        indexingSucceeded = true;
        log.debug("Loaded {} translation memory indices from {}", indexDirectories.size(), indexedTMXFolder);
        return;
      }

      // Delete any existing index files to start fresh
      TranslationUtil.delete(indexedTMXFolder);

      if (!Files.exists(indexedTMXFolder)) {
        Files.createDirectories(indexedTMXFolder);
      }

      // Handle null input stream gracefully
      if (tmxInputStream == null) {
        // A null stream still leaves an empty folder. addTranslationUnit can then create
        // per-language indexes in it.
        log.debug("Translation memory stream is null. Initializing empty index ready for manual additions.");
        isIndexed = true;
        indexingSucceeded = true;
        return;
      }

      log.debug("Indexing translation memory with multilanguage support");
      DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
      
      // Disable validation, external DTD loading and external entities
      dbFactory.setValidating(false);
      // An unsupported feature makes setFeature throw ParserConfigurationException, which
      // propagates to the caller.
      dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      
      DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
      Document tmxDocument = dBuilder.parse(tmxInputStream);
      // Normalising merges adjacent text nodes, so getTextContent on a seg returns one contiguous
      // string.
      tmxDocument.getDocumentElement().normalize();

      // Extract header source language for fallback
      extractHeaderSourceLanguage(tmxDocument);

      // Group translation units by source language
      Map<String, List<Element>> tusBySourceLanguage = groupTranslationUnitsBySourceLanguage(tmxDocument);
      log.debug("Found {} source languages in TMX file", tusBySourceLanguage.size());

      // Index each source language group separately
      for (Map.Entry<String, List<Element>> entry : tusBySourceLanguage.entrySet()) {
        String sourceLanguage = entry.getKey();
        List<Element> tuElements = entry.getValue();
        log.debug("Indexing {} translation units for source language: {}", tuElements.size(), sourceLanguage);
        indexTranslationUnitsForLanguage(sourceLanguage, tuElements);
      }

      isIndexed = true;
      indexingSucceeded = true;
    } finally {
      if (tmxInputStream != null) {
        try {
          tmxInputStream.close();
        } catch (IOException e) {
          log.warn("Failed to close translation memory stream: {}", e.getMessage());
        }
      }
      // On any exception, the folder and the in-memory map are both dropped. A later call then
      // rebuilds from scratch instead of loading a half-written index.
      if (!indexingSucceeded) {
        TranslationUtil.delete(indexedTMXFolder);
        indexDirectories.clear();
      }
    }
  }

  /**
   * Extract source language from TMX header element.
   *
   * @param tmxDocument the parsed TMX document
   */
  private void extractHeaderSourceLanguage(Document tmxDocument) {
    NodeList headerList = tmxDocument.getElementsByTagName("header");
    if (headerList.getLength() > 0) {
      Element headerElement = (Element) headerList.item(0);
      headerSourceLanguage = headerElement.getAttribute("srclang");
      // getAttribute returns "" when srclang is absent, so the field is then left blank and
      // ignored by detectSourceLanguage.
      if (headerSourceLanguage != null && !headerSourceLanguage.trim().isEmpty()) {
        headerSourceLanguage = getLanguagePart(headerSourceLanguage.trim());
        log.debug("Found header source language: {}", headerSourceLanguage);
      }
    }
  }

  /**
   * Group translation units by their detected source language.
   *
   * @param tmxDocument the parsed TMX document
   * @return a map of source languages to their corresponding translation units
   */
  private Map<String, List<Element>> groupTranslationUnitsBySourceLanguage(Document tmxDocument) {
    Map<String, List<Element>> tusBySourceLanguage = new HashMap<>();

    NodeList tuList = tmxDocument.getElementsByTagName("tu");
    for (int i = 0; i < tuList.getLength(); i++) {
      Node tuNode = tuList.item(i);
      if (tuNode.getNodeType() == Node.ELEMENT_NODE) {
        Element tuElement = (Element) tuNode;

        // Determine source language for this translation unit
        String sourceLanguage = detectSourceLanguage(tuElement);
        // A tu with no srclang anywhere and no xml:lang on its first tuv is left out of every
        // index.
        if (sourceLanguage == null) {
          log.warn("Could not determine source language for translation unit, skipping");
          continue;
        }

        // Add to appropriate language group
        tusBySourceLanguage.computeIfAbsent(sourceLanguage, k -> new ArrayList<>()).add(tuElement);
      }
    }

    return tusBySourceLanguage;
  }

  /**
   * Index translation units for a specific source language.
   *
   * @param sourceLanguage the source language code
   * @param tuElements     list of translation unit elements
   */
  private void indexTranslationUnitsForLanguage(String sourceLanguage, List<Element> tuElements) throws IOException {
    // An empty group creates no directory, so that language never appears in indexDirectories.
    if (tuElements == null || tuElements.isEmpty()) {
      return;
    }

    Path indexDirectory = getOrCreateIndex(sourceLanguage);
    Analyzer analyzer = getAnalyzer(sourceLanguage);
    IndexWriterConfig config = new IndexWriterConfig(analyzer);
    // Appending lets manual additions and repeated groups accumulate in the same language index.
    config.setOpenMode(IndexWriterConfig.OpenMode.CREATE_OR_APPEND);

    try (FSDirectory directory = FSDirectory.open(indexDirectory);
         IndexWriter writer = new IndexWriter(directory, config)) {

      int indexedCount = 0;

      for (Element tuElement : tuElements) {
        // Keys are the language parts of the xml:lang values, as the detected source language is:
        // a detected "en" matches xml:lang="en-US".
        Map<String, String> languageContentMap = extractLanguageContent(tuElement);

        // Look up the content in the source language
        String sourceContent = languageContentMap.get(sourceLanguage);
        if (sourceContent == null) {
          log.warn("No content found for detected source language '{}' in translation unit", sourceLanguage);
          continue;
        }

        // Each source/target pair becomes its own Lucene document that carries the full source
        // text. For example, a tu with en, fr and de variants and source "en" yields 2 documents,
        // one for fr and one for de.
        for (Map.Entry<String, String> entry : languageContentMap.entrySet()) {
          String targetLanguage = entry.getKey();
          String targetContent = entry.getValue();

          if (sourceLanguage.equals(targetLanguage)) {
            continue;
          }

          org.apache.lucene.document.Document doc = new org.apache.lucene.document.Document();

          log.debug("Indexing translation unit ['{}'->'{}']: '{}' -> '{}'", sourceLanguage, targetLanguage, sourceContent, targetContent);

          doc.add(new TextField(FIELD_CONTENT, sourceContent, Field.Store.YES));
          doc.add(new StoredField(FIELD_TRANSLATION, targetContent));
          // StringField is indexed unanalysed, so the target-language filter in search only
          // matches this exact string.
          doc.add(new StringField(FIELD_TARGET_LANGUAGE, targetLanguage, Field.Store.YES));

          writer.addDocument(doc);
          indexedCount++;
        }
      }

      writer.commit();
      log.debug("Indexed {} documents for source language: {}", indexedCount, sourceLanguage);
    }
  }

  /**
   * Extract content for all languages from a translation unit element.
   *
   * @param tuElement the translation unit element
   * @return a map of language codes to their corresponding content
   */
  private Map<String, String> extractLanguageContent(Element tuElement) {
    Map<String, String> languageContentMap = new HashMap<>();

    // Extract all translation unit variants
    NodeList tuvList = tuElement.getElementsByTagName("tuv");
    for (int j = 0; j < tuvList.getLength(); j++) {
      Node tuvNode = tuvList.item(j);
      if (tuvNode.getNodeType() == Node.ELEMENT_NODE) {
        Element tuvElement = (Element) tuvNode;
        // The factory is not namespace-aware, so "xml:lang" is looked up by its qualified name.
        // DOM returns "" rather than null when the attribute is absent. If one tu repeats a
        // language, the later tuv replaces the earlier one in the map.
        String tuvLang = tuvElement.getAttribute("xml:lang");
        if (tuvLang != null && !tuvLang.trim().isEmpty()) {
          String content = extractSegmentContent(tuvElement);
          if (content != null) {
            languageContentMap.put(getLanguagePart(tuvLang), content);
          }
        }
      }
    }

    return languageContentMap;
  }

  /**
   * Detect source language from translation unit using priority order:
   * 1. srclang attribute on tu element
   * 2. srclang attribute on header element
   * 3. xml:lang from first tuv
   *
   * @param tuElement the translation unit element
   * @return the detected source language code, or null if not found
   */
  private String detectSourceLanguage(Element tuElement) {
    // 1. Check srclang attribute on tu element
    String sourceLang = tuElement.getAttribute("srclang");
    if (sourceLang != null && !sourceLang.trim().isEmpty()) {
      log.debug("Source language from <tu> srclang: {}", sourceLang);
      return getLanguagePart(sourceLang.trim());
    }

    // 2. Check srclang attribute on header element (stored during document processing)
    if (headerSourceLanguage != null && !headerSourceLanguage.trim().isEmpty()) {
      log.debug("Source language from <header> srclang: {}", headerSourceLanguage);
      // A header srclang applies to every tu that lacks its own. When one is present, the
      // first-tuv fallback is never reached.
      return getLanguagePart(headerSourceLanguage.trim());
    }

    // 3. Check xml:lang from first tuv
    NodeList tuvList = tuElement.getElementsByTagName("tuv");
    if (tuvList.getLength() > 0) {
      // getElementsByTagName includes nested descendants in document order, so "first" means the
      // first tuv anywhere under the tu.
      Element firstTuv = (Element) tuvList.item(0);
      String xmlLang = firstTuv.getAttribute("xml:lang");
      if (xmlLang != null && !xmlLang.trim().isEmpty()) {
        log.debug("Source language from first <tuv> xml:lang: {}", xmlLang);
        return getLanguagePart(xmlLang.trim());
      }
    }

    return null;
  }

    /**
     * Extract segment content from a translation unit variant.
     *
     * @param tuvElement the translation unit variant element
     * @return the segment content, or null if not found
     */
    private String extractSegmentContent(Element tuvElement) {
        // All descendant seg elements are searched, and the first one with non-blank text wins. A
        // tuv with only blank segs returns null and is omitted from the language map.
        NodeList segList = tuvElement.getElementsByTagName("seg");
        for (int i = 0; i < segList.getLength(); i++) {
            Node segNode = segList.item(i);
            if (segNode.getNodeType() == Node.ELEMENT_NODE) {
                Element segElement = (Element) segNode;
                String content = segElement.getTextContent();
                if (content != null && !content.trim().isEmpty()) {
                    return content.trim();
                }
            }
        }
        return null;
    }

  /**
   * Loads all available indices from the given folder.
   *
   * @param indexFolder the folder holding TM indices
   * @return true if the indices were loaded successfully, false otherwise
   */
  private boolean loadIndicesFromDisk(Path indexFolder) throws IOException {
    if (indexFolder == null || !Files.exists(indexFolder) || !Files.isDirectory(indexFolder)) {
      return false;
    }

    boolean loaded = false;
    // Only subdirectories are considered, and each one's name becomes the language key.
    try (DirectoryStream<Path> languageDirectories = Files.newDirectoryStream(indexFolder, path -> Files.isDirectory(path))) {

      for (Path languageDir : languageDirectories) {
        String language = languageDir.getFileName().toString();
        try (Directory directory = FSDirectory.open(languageDir)) {
          try {
            if (DirectoryReader.indexExists(directory)) {
              indexDirectories.put(language, languageDir);
              loaded = true;
              log.debug("Loaded translation memory index for language {} from {}", language, languageDir);
            }
          } catch (IOException e) {
            log.warn("Failed to load translation memory index for language {}: {}", language, e.getMessage());
            // Returning false here leads to deletion and rebuilding of the whole folder. Entries
            // already put into indexDirectories stay until the caller clears them.
            return false;
          }
        }
      }
    }

    return loaded;
  }

  /**
   * Gets or creates an index for the given source language.
   *
   * @param sourceLanguage the source language code
   * @return the index directory
   * @throws IOException if an I/O error occurs
   */
  private Path getOrCreateIndex(String sourceLanguage) throws IOException {
    Path indexDirectory = indexDirectories.get(sourceLanguage);
    if (indexDirectory == null) {
      log.debug("Creating new index for source language: {}", sourceLanguage);
      Path langIndexPath = indexFolder.resolve(sourceLanguage);
      Path baseFolder = indexFolder.toAbsolutePath().normalize();
      // A language code that resolves outside indexFolder, such as "../x", is rejected before any
      // directory is created. indexFolder must already be set by indexTranslationMemory.
      if (!langIndexPath.toAbsolutePath().normalize().startsWith(baseFolder)) {
        throw new IOException("Invalid source language for index folder: " + sourceLanguage);
      }
      Files.createDirectories(langIndexPath);
      indexDirectories.put(sourceLanguage, langIndexPath);
      indexDirectory = langIndexPath;
    }

    return indexDirectory;
  }

  /**
   * Gets the document count from an index.
   *
   * @param indexDirectory the index directory
   * @return the number of documents in the index
   */
  private int getIndexDocumentCount(Directory indexDirectory) {
    try (DirectoryReader reader = DirectoryReader.open(indexDirectory)) {
      // numDocs counts source/target pairs, not translation units. The three-language tu example
      // above counts as 2.
      return reader.numDocs();
    } catch (IOException e) {
      log.warn("Could not get document count from index: {}", e.getMessage());
      return 0;
    }
  }

  /**
   * Gets the appropriate analyzer for the given source language.
   *
   * @param language the source language code (e.g., "en", "ro", "fr")
   * @return the appropriate Analyzer
   */
  private Analyzer getAnalyzer(String language) {
    return analyzerFactory.getAnalyzer(language);
  }

  /**
   * Searches Translation Memory for a given segment in the specified source language.
   * Optionally filters results by target language.
   *
   * @param segment        the text to look up
   * @param sourceLanguage the source language code (must match an existing index)
   * @param targetLanguage the target language code (optional, can be null)
   * @return a list of matching translation units
   * @throws IOException if reading from the index fails
   */
  public List<TranslationMemoryUnit> searchTranslationMemory(String segment, String sourceLanguage, String targetLanguage) throws IOException {
    List<TranslationMemoryUnit> results = new ArrayList<>();
    // Indexes and target languages are kept by language part ("en-US" -> "en").
    sourceLanguage = getLanguagePart(sourceLanguage);
    targetLanguage = getLanguagePart(targetLanguage);

    // Get the index for the specified source language
    Path indexDirectory = indexDirectories.get(sourceLanguage);
    if (indexDirectory == null) {
      log.debug("No index found for source language: {}", sourceLanguage);
      return results;
    }

    try (FSDirectory directory = FSDirectory.open(indexDirectory);
         DirectoryReader reader = DirectoryReader.open(directory)) {

      IndexSearcher searcher = new IndexSearcher(reader);
      Analyzer analyzer = getAnalyzer(sourceLanguage);
      log.debug("Analyzer: {}", analyzer);

      QueryParser parser = new QueryParser(FIELD_CONTENT, analyzer);

      // Use more lenient matching - try OR operator instead of AND
      parser.setDefaultOperator(QueryParser.Operator.OR);

      // Escaping makes query-syntax characters in the segment literal, so text such as "a+b (c)"
      // cannot raise a ParseException.
      Query contentQuery = parser.parse(QueryParser.escape(segment));

      // If target language is specified, filter by it
      Query finalQuery;
      log.debug("Target language: '{}'", targetLanguage);
      if (targetLanguage != null && !targetLanguage.trim().isEmpty()) {
        BooleanQuery.Builder queryBuilder = new BooleanQuery.Builder();
        queryBuilder.add(contentQuery, BooleanClause.Occur.MUST);

        TermQuery targetLangQuery = new TermQuery(new Term(FIELD_TARGET_LANGUAGE, targetLanguage));
        // FILTER restricts results to the target language without adding to the score.
        queryBuilder.add(targetLangQuery, BooleanClause.Occur.FILTER);

        finalQuery = queryBuilder.build();
      } else {
        finalQuery = contentQuery;
      }

      // Only the two best-scoring documents are ever returned.
      TopDocs hits = searcher.search(finalQuery, 2);
      log.debug("Hits: {}", hits.totalHits);

      StoredFields storedFields = searcher.storedFields();
      for (ScoreDoc scoreDoc : hits.scoreDocs) {
        org.apache.lucene.document.Document doc = storedFields.document(scoreDoc.doc);
        log.debug("Doc target lang: '{}'", doc.getField(FIELD_TARGET_LANGUAGE).stringValue());
        results.add(new TranslationMemoryUnit(
          doc.get(FIELD_CONTENT),
          doc.get(FIELD_TRANSLATION)
        ));
      }
    } catch (ParseException e) {
      // A parse failure is logged and yields an empty list rather than an exception.
      log.error("Error parsing query: " + e.getMessage(), e);
    }

    return results;
  }

  /**
   * Adds a single translation unit to the index for the given source language.
   *
   * @param sourceLanguage    the source language code
   * @param targetLanguage    the target language code
   * @param sourceElement     the element containing the source text to index
   * @param targetElement     the element containing the translation
   * @throws IOException if an I/O error occurs while writing to the index
   */
  public void addTranslationUnit(String sourceLanguage, String targetLanguage, Element sourceElement, Element targetElement) throws IOException {
    // Validate inputs
    if (sourceLanguage == null || sourceLanguage.trim().isEmpty()) {
      throw new IllegalArgumentException("Source language cannot be null or empty");
    }
    if (sourceElement == null) {
      throw new IllegalArgumentException("Source element cannot be null");
    }
    if (targetElement == null) {
      throw new IllegalArgumentException("Target element cannot be null");
    }

    String sourceText = sourceElement.getTextContent();
    String targetText = targetElement.getTextContent();

    if (sourceText == null || targetText == null) {
      log.error("Source and target element text content cannot be null");
      return;
    }

    // Text is trimmed here and again in the overload, so surrounding whitespace never reaches the
    // index.
    addTranslationUnit(sourceLanguage, sourceText.trim(), targetText.trim(), targetLanguage);
  }

    /**
     * Adds a single translation unit to the index for the given source language.
     *
     * @param sourceLanguage    the source language code
     * @param sourceText        the source text to index
     * @param targetText        the target text
     * @param targetLanguage    the target language code
     * @throws IOException if an I/O error occurs while writing to the index
     */
    void addTranslationUnit(String sourceLanguage, String sourceText, String targetText, String targetLanguage) throws IOException {
        // Validate inputs
        if (sourceLanguage == null || sourceLanguage.trim().isEmpty()) {
            throw new IllegalArgumentException("Source language cannot be null or empty");
        }
        // A blank source or target is skipped with a warning instead of throwing. Only a missing
        // source language is treated as an error.
        if (sourceText == null || sourceText.trim().isEmpty() || targetText == null || targetText.trim().isEmpty()) {
            log.warn("Source and target text cannot be null or empty");
            return;
        }
        sourceLanguage = getLanguagePart(sourceLanguage);
        targetLanguage = getLanguagePart(targetLanguage);

        Path indexDirectory = getOrCreateIndex(sourceLanguage);
        Analyzer analyzer = getAnalyzer(sourceLanguage);
        IndexWriterConfig config = new IndexWriterConfig(analyzer);
        config.setOpenMode(IndexWriterConfig.OpenMode.CREATE_OR_APPEND);

        try (FSDirectory directory = FSDirectory.open(indexDirectory);
             IndexWriter writer = new IndexWriter(directory, config)) {

            org.apache.lucene.document.Document doc = new org.apache.lucene.document.Document();

            //Trim the source and target translation to avoid spaces to be taken into account
            String trimmedSource = sourceText.trim();
            String trimmedTarget = targetText.trim();

            log.debug("Adding translation unit [{}]: '{}' -> '{}'", sourceLanguage, trimmedSource, trimmedTarget);

            doc.add(new TextField(FIELD_CONTENT, trimmedSource, Field.Store.YES));
            doc.add(new StoredField(FIELD_TRANSLATION, trimmedTarget));
            doc.add(new StringField(FIELD_TARGET_LANGUAGE, targetLanguage, Field.Store.YES));

            writer.addDocument(doc);
            // Each call opens its own writer and commits one document, so bulk additions pay one
            // commit per unit.
            writer.commit();
        }
    }

  /**
   * Gets the set of indexed source languages.
   *
   * @return a set of source language codes that have been indexed
   */
  public Set<String> getIndexedSourceLanguages() {
    // This is the live key view of the map, so it empties when close or a new indexing run clears
    // the map.
    return indexDirectories.keySet();
  }

  /**
   * Gets the number of translation units for a specific source language.
   *
   * @param sourceLanguage the source language code
   * @return the number of translation units indexed for this language
   * @throws IOException if an I/O error occurs
   */
  public int getTranslationUnitCount(String sourceLanguage) throws IOException {
    Path indexDirectory = indexDirectories.get(sourceLanguage);
    if (indexDirectory == null) {
      return 0;
    }

    try (FSDirectory directory = FSDirectory.open(indexDirectory)) {
      return getIndexDocumentCount(directory);
    }
  }

  /**
   * Closes the TranslationMemoryIndexer and clears all cached data.
   */
  public void close() {
    // Only the in-memory state is reset. Index files on disk remain and are loaded by the next
    // indexTranslationMemory call on the same folder.
    indexDirectories.clear();
    isIndexed = false;
    indexFolder = null;
    headerSourceLanguage = null;
  }

  /**
   * Checks if the translation memory has been indexed and is ready for searching.
   *
   * @return true if the translation memory has been indexed, false otherwise
   */
  public boolean isIndexed() {
    return isIndexed;
  }

    /**
     * Extracts the language part from a full locale code (e.g. "en-US" -> "en").
     *
     * @param languageCode the full language code
     * @return the base language code
     */
    String getLanguagePart(String languageCode) {
        if (languageCode == null || languageCode.trim().isEmpty()) {
            return "";
        }
        
        // Only the part before the first hyphen is kept, in lowercase. For example, " en-US "
        // becomes "en" and "EN" becomes "en", while "pt_BR" becomes "pt_br" because underscores
        // are not split.
        String[] parts = languageCode.trim().toLowerCase(Locale.ROOT).split("-");
        return parts.length > 0 && !parts[0].isEmpty() ? parts[0] : "";
  }
}
