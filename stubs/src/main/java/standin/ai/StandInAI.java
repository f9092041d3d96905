package standin.ai;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.InputSource;

/**
 * Stand-in for the large language model behind the AI service of the host editor and behind the
 * OpenAI chat-completion API. No model can be had here, so the reply is computed from the request:
 * a "translation" upper-cases every text node and keeps every inline element and attribute, and a
 * quality check compares the element structure of each target with its source.
 */
public class StandInAI {

  private static final ObjectMapper MAPPER = new ObjectMapper();

  /**
   * The text the engine appends to the system prompt when it asks for JSON without a response
   * format.
   */
  private static final String JSON_INSTRUCTIONS = "Respond with only one JSON object";

  private StandInAI() {
  }

  /**
   * Computes the assistant's reply.
   *
   * @param messagesJson  JSON array of {"role","content"} messages.
   * @param jsonRequested true when the caller passed a response format / JSON schema.
   * @return the assistant's content.
   */
  public static String reply(String messagesJson, boolean jsonRequested) {
    try {
      List<String> user = new ArrayList<>();
      for (JsonNode m : MAPPER.readTree(messagesJson)) {
        String content = m.path("content").asText("");
        if ("user".equals(m.path("role").asText())) {
          user.add(content);
        } else if ("system".equals(m.path("role").asText()) && content.contains(JSON_INSTRUCTIONS)) {
          jsonRequested = true;
        }
      }
      // The first user message holds the text to work on, after an optional translation memory
      // block (in a batch retry, later messages hold the previous reply and the correction).
      String first = user.isEmpty() ? "" : user.get(0);
      int start = first.indexOf("<chunk");
      start = start >= 0 ? start : first.indexOf("<to-translate");
      if (start < 0) {
        // A correction without the text to translate: nothing can be computed from it.
        return user.isEmpty() ? "" : user.get(user.size() - 1).toUpperCase(Locale.ROOT);
      }
      Element root = parse(first.substring(start));
      boolean chunk = "chunk".equals(root.getLocalName());
      if (jsonRequested) {
        // The batch check sends one chunk of units with targets, the single check sends the
        // source and the translation as two user messages.
        return chunk ? evaluateChunk(root) : evaluateSingle(root, parse(user.get(1)));
      }
      if (chunk) {
        for (Element unit : elements(root, "trans-unit")) {
          Element source = child(unit, "source");
          Element old = child(unit, "target");
          if (old != null) {
            unit.removeChild(old);
          }
          Element target = unit.getOwnerDocument().createElementNS(source.getNamespaceURI(), "target");
          target.setAttribute("state", "translated");
          for (Node n = source.getFirstChild(); n != null; n = n.getNextSibling()) {
            target.appendChild(n.cloneNode(true));
          }
          unit.insertBefore(upperCase(target), source.getNextSibling());
        }
        return serialize(root);
      }
      return serialize(upperCase(root));
    } catch (Exception e) {
      throw new IllegalArgumentException("Cannot answer the request: " + e.getMessage(), e);
    }
  }

  /**
   * Batch quality check: one evaluation per trans-unit of the chunk.
   */
  private static String evaluateChunk(Element chunk) throws Exception {
    ObjectNode result = MAPPER.createObjectNode();
    ArrayNode evaluations = result.putArray("evaluations");
    for (Element unit : elements(chunk, "trans-unit")) {
      ObjectNode evaluation = evaluations.addObject().put("id", unit.getAttribute("id"));
      evaluation.setAll(evaluate(child(unit, "source"), child(unit, "target")));
    }
    return MAPPER.writeValueAsString(result);
  }

  /**
   * Single-unit quality check: the three sections for one source and its translation.
   */
  private static String evaluateSingle(Element source, Element target) throws Exception {
    return MAPPER.writeValueAsString(evaluate(source, target));
  }

  private static ObjectNode evaluate(Element source, Element target) {
    boolean empty = target == null || (target.getTextContent().isBlank() && !source.getTextContent().isBlank());
    boolean sameStructure = target != null && structure(source, false).equals(structure(target, false));
    boolean sameWrapping = target != null && structure(source, true).equals(structure(target, true));
    ObjectNode evaluation = MAPPER.createObjectNode();
    evaluation.putObject("text_translation_quality").put("quality", empty ? 0 : 100)
        .put("explanation", empty ? "The translation is empty." : "The text is translated.");
    evaluation.putObject("xml_structure_preserved").put("same_xml_structure", sameStructure ? "yes" : "no")
        .put("explanation", sameStructure ? "The target has the elements of the source."
            : "The target does not have the same elements as the source.");
    evaluation.putObject("elements_wrapping_similar_text_nodes").put("wrapping_similar_text", sameWrapping ? "yes" : "no")
        .put("explanation", sameWrapping ? "Each element wraps the text it wraps in the source."
            : "Some elements do not wrap the text they wrap in the source.");
    return evaluation;
  }

  /**
   * The element tree below the given element, as names, ids and (optionally) where text stands.
   */
  private static String structure(Element element, boolean withText) {
    StringBuilder sb = new StringBuilder("(");
    for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (n instanceof Element) {
        sb.append(n.getLocalName()).append('#').append(((Element) n).getAttribute("id"))
            .append(structure((Element) n, withText));
      } else if (withText && n instanceof Text && !n.getNodeValue().isBlank()) {
        sb.append('T');
      }
    }
    return sb.append(')').toString();
  }

  private static Element upperCase(Element element) {
    NodeList children = element.getChildNodes();
    for (int i = 0; i < children.getLength(); i++) {
      Node n = children.item(i);
      if (n instanceof Text) {
        n.setNodeValue(n.getNodeValue().toUpperCase(Locale.ROOT));
      } else if (n instanceof Element) {
        upperCase((Element) n);
      }
    }
    return element;
  }

  private static List<Element> elements(Element root, String localName) {
    List<Element> result = new ArrayList<>();
    NodeList list = root.getElementsByTagNameNS("*", localName);
    for (int i = 0; i < list.getLength(); i++) {
      result.add((Element) list.item(i));
    }
    return result;
  }

  private static Element child(Element parent, String localName) {
    for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (n instanceof Element && localName.equals(n.getLocalName())) {
        return (Element) n;
      }
    }
    return null;
  }

  private static Element parse(String xml) throws Exception {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    factory.setNamespaceAware(true);
    return factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml.trim()))).getDocumentElement();
  }

  private static String serialize(Element element) throws Exception {
    Transformer transformer = TransformerFactory.newInstance().newTransformer();
    transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
    StringWriter writer = new StringWriter();
    transformer.transform(new DOMSource(element), new StreamResult(writer));
    return writer.toString();
  }
}
