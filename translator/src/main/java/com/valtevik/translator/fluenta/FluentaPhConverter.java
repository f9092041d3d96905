package com.valtevik.translator.fluenta;

import com.valtevik.translator.util.XMLUtil;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.transform.TransformerException;

import lombok.extern.slf4j.Slf4j;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Converter for fluenta placeholder tags.
 */
@Slf4j
public final class FluentaPhConverter {

    /**
     * Persists across calls and is keyed by ph id, so a later convert with the same id overwrites
     * the entry that convertBack will use.
     */
    private final Map<String, Node> openingContentMap = new HashMap<>();

    /**
     * Keyed by the id of the opening ph, not by the closing ph's own id, so convertBack can find
     * both from one x-ph-id.
     */
    private final Map<String, Node> closingContentMap = new HashMap<>();

    /**
     * Stored content of a re-paired &lt;ph&gt; opening tag (converted to &lt;g&gt;) 
     * in a translation unit. Returns null if the &lt;ph&gt; with the given id 
     * has not been stored.
     * 
     * @param phId id of the opening &lt;ph&gt; tag that has been re-paired
     * @return stored content (a deep cloned &lt;ph&gt; node) for the given phId, or null if not stored
     */
    public Node getStoredOpeningContent(
            String phId) {
        return openingContentMap.get(phId);
    }

    /**
     * Stored content of a re-paired &lt;ph&gt; closing tag in a translation unit.
     * Returns null if no closing tag paired with the given openingPhId has been
     * stored.
     * 
     * @param openingPhId id of the opening &lt;ph&gt; tag whose closing tag has been
     *                    re-paired
     * @return stored content (a deep cloned &lt;ph&gt; node) for the given
     *         openingPhId, or null if not stored
     */
    public Node getStoredClosingContent(
            String openingPhId) {
        return closingContentMap.get(openingPhId);
    }

    /**
     * Converts the paired &lt;ph&gt; placeholders of a translation unit into &lt;g&gt;
     * elements. Each opening placeholder is stored in openingContentMap, renamed to an
     * empty &lt;g&gt; (with an "x-ph-id" attribute so it can be converted back) and
     * matched with the nearest open start tag of the same name when its closing
     * placeholder is found. The closing placeholder is stored in closingContentMap,
     * the nodes between both placeholders are moved into the &lt;g&gt; and the
     * closing placeholder is removed. Unmatched opening placeholders are restored.
     * 
     * @param tu the translation unit to convert
     * @return the converted translation unit
     */
    public Element convert(
            Element tu) {

        if (log.isDebugEnabled()) {
            try {
                log.debug("Element before conversion: {}", XMLUtil.serializeElement(tu));
            } catch (TransformerException e) {
                log.debug("Could not serialize element before conversion", e);
            }
        }

        // Copied into an array because the NodeList is live, and renaming or removing ph elements
        // in the loop would shift its indexes. The array keeps document order, so an opener is
        // always handled before its closer.
        NodeList list = tu.getElementsByTagName("ph");
        Element[] phNodes = new Element[list.getLength()];
        for (int i = 0; i < list.getLength(); i++) {
            phNodes[i] = (Element) list.item(i);
        }

        // Used as a stack: push adds at the head, and popMatching searches from the head, so a
        // closer pairs with the innermost open tag of the same name.
        Deque<StartTag> startTags = new ArrayDeque<>();

        for (Element ph : phNodes) {
            // Classification and tag names come only from the trimmed text content of the ph, not
            // from its attributes.
            String txt = ph.getTextContent().trim();
            if (isClosingPlaceholder(txt)) {
                String tagName = extractEndTagName(txt);
                StartTag opener = popMatching(startTags, tagName);
                if (opener != null) {
                    // matching opening tag found --> store the closing tag, then pack the siblings in between into the opening tag
                    closingContentMap.put(opener.openingPhId, ph.cloneNode(true));
                    // move the siblings between the opening and the closing tag, keeping document order
                    if (opener.gElement != null) {
                        // Moves everything after the g up to the closing ph into the g. The g was
                        // emptied when it was opened, so it ends up holding only the enclosed
                        // nodes.
                        Node current = opener.gElement.getNextSibling();
                        while (current != null && current != ph) {
                            Node next = current.getNextSibling();
                            opener.gElement.appendChild(current);
                            current = next;
                        }
                    }
                    // remove original placeholder tag
                    ph.getParentNode().removeChild(ph);
                }
            } else if (isOpeningPlaceholder(txt)) {
                String phId = ph.getAttribute("id");
                // Without an id, nothing is stored and the g gets no x-ph-id, so convertBack skips
                // it.
                if (!phId.isEmpty()) {
                    openingContentMap.put(phId, ph.cloneNode(true));
                }
                // rename detaches the ph, so only the returned g is used from here on.
                Element g = rename(ph, "g");
                String tagName = extractStartTagName(txt);
                // Drops the placeholder markup text. The stored clone keeps it for the way back.
                removeAllChildren(g);
                startTags.push(new StartTag(tagName, g, phId));
                if (!phId.isEmpty()) {
                    g.setAttribute("x-ph-id", phId);
                }
            }
        }

        // convert all unmatched tags in startTags back to ph:
        convertOrphanTagsBack(startTags);

        if (log.isDebugEnabled()) {
            try {
                log.debug("Element after conversion: {}", XMLUtil.serializeElement(tu));
            } catch (TransformerException e) {
                log.debug("Could not serialize element after conversion", e);
            }
        }

        return tu;
    }

    /**
     * Unmatched openers are still empty g elements, so replacing them with the stored ph restores
     * the original markup without touching any siblings.
     */
    private void convertOrphanTagsBack(
            Deque<StartTag> startTags) {

        for (StartTag orphanedStart : startTags) {
            if (orphanedStart.gElement() == null || orphanedStart.openingPhId() == null) {
                continue;
            }

            Node originalPh = openingContentMap.get(orphanedStart.openingPhId());
            if (originalPh != null) {
                Document doc = orphanedStart.gElement().getOwnerDocument();

                // restore the &lt;ph&gt; from openingContentMap
                Node restoredPh = originalPh.cloneNode(true);
                if (restoredPh.getOwnerDocument() != doc) {
                    restoredPh = doc.importNode(restoredPh, true);
                }

                orphanedStart.gElement().getParentNode().replaceChild(restoredPh, orphanedStart.gElement());
            }
        }
    }

    /**
     * Converts the &lt;g&gt; elements of a translation unit back into &lt;ph&gt; placeholders.
     * &lt;g&gt; tags with an "x-ph-id" attribute referencing a stored opening tag are replaced by
     * the stored opening tag, followed by their content and the stored closing tag, if any.
     * &lt;g&gt; tags with an "x-ph-id" attribute but no stored opening tag lose that attribute
     * and are renamed to &lt;ph&gt; again. &lt;g&gt; tags without that attribute are left unchanged.
     * 
     * @param tu the translation unit to convert
     * @return the converted translation unit
     */
    public Element convertBack(
            Element tu) {

        if (log.isDebugEnabled()) {
            try {
                log.debug("Element before conversion back: {}", XMLUtil.serializeElement(tu));
            } catch (TransformerException e) {
                log.debug("Could not serialize element before conversion back", e);
            }
        }

        // Copied for the same reason as in convert: replaceChild and rename change the live list.
        NodeList gNl = tu.getElementsByTagName("g");
        Element[] gNodes = new Element[gNl.getLength()];
        for (int i = 0; i < gNl.getLength(); i++) {
            gNodes[i] = (Element) gNl.item(i);
        }

        List<Node> children = new ArrayList<>();

        for (Element g : gNodes) {
            String xPhId = g.getAttribute("x-ph-id");
            if (xPhId.isEmpty()) continue;

            Node savedOpening = openingContentMap.get(xPhId);

            if (savedOpening != null) {

                // the stored node may belong to another document; import it in that case
                Document doc = g.getOwnerDocument();
                // Cloned so the same stored opening can be restored again by a later convertBack.
                Node openingClone = savedOpening.cloneNode(true);
                if (openingClone.getOwnerDocument() != doc) {
                    openingClone = doc.importNode(openingClone, true);
                }

                // move the existing content out
                children.clear();
                while (g.hasChildNodes()) {
                    children.add(g.removeChild(g.getFirstChild()));
                }

                // replace the &lt;g&gt; with a real &lt;ph&gt;
                Node parent = g.getParentNode();
                // Taken before replaceChild. If it is null, insertBefore appends at the end, so
                // the result is opening ph, former children, closing ph, in that order.
                Node nextSibling = g.getNextSibling(); // for re-inserting at same point
                
                parent.replaceChild(openingClone, g);

                // insert the old children after the cloned opening
                for (Node child : children) {
                    parent.insertBefore(child, nextSibling);
                }

                // append the stored closing &lt;ph&gt; (if it exists)
                Node savedClosing = closingContentMap.get(xPhId);
                if (savedClosing != null) {
                    Node closingClone = savedClosing.cloneNode(true);
                    if (closingClone.getOwnerDocument() != doc) {
                        closingClone = doc.importNode(closingClone, true);
                    }
                    parent.insertBefore(closingClone, nextSibling);
                }
            } else {
                // no saved content --> just rename g back to ph and remove the x-ph-id attr
                g.removeAttribute("x-ph-id");
                rename(g, "ph");
            }
        }

        if (log.isDebugEnabled()) {
            try {
                log.debug("Element after conversion back: {}", XMLUtil.serializeElement(tu));
            } catch (TransformerException e) {
                log.debug("Could not serialize element after conversion back", e);
            }
        }

        return tu;
    }

    private static boolean isClosingPlaceholder(
            String t) {
        return t.startsWith("</");
    }

    private static boolean isOpeningPlaceholder(
            String t) {
        // "<b>" is opening, "</b>" is closing, "<br/>" is neither. Text not starting with '<' is
        // ignored.
        return t.startsWith("<") && !t.startsWith("</") && !t.contains("/>");
    }

    private static final int END_TAG_PREFIX_LENGTH = 2; // the length of the "</" string at the start of a closing
                                                        // tag

    private static final int START_TAG_PREFIX_LENGTH = 1;

    private static String extractStartTagName(
            String startTag) {
        int tagNameStart = START_TAG_PREFIX_LENGTH;

        // "<b class='x'>" gives "b", and "<b>" gives "b". If there is neither a space nor a '>',
        // substring(1, -1) throws StringIndexOutOfBoundsException.
        int spaceIndex = startTag.indexOf(' ', tagNameStart); // find first space after '<'
        int closingBracketIndex = startTag.indexOf('>', tagNameStart); // find first '>' after '<'

        int tagNameEnd;
        if (spaceIndex != -1) {
            tagNameEnd = spaceIndex;
        } else {
            tagNameEnd = closingBracketIndex;
        }

        return startTag.substring(tagNameStart, tagNameEnd);
    }

    private static String extractEndTagName(
            String endTag) {
        int tagNameStart = END_TAG_PREFIX_LENGTH;

        // find first '>' after '</'
        int tagNameEnd = endTag.indexOf('>', tagNameStart);

        // "</b>" gives "b". The text must contain a '>', or substring throws.
        return endTag.substring(tagNameStart, tagNameEnd);
    }

    /**
     * Builds the new element in the old one's namespace and position, copies the attributes by
     * qualified name, moves the children, then detaches the old element. Callers must use the
     * returned element.
     */
    private static Element rename(
            Element oldEl,
            String newName) {
        Document doc = oldEl.getOwnerDocument();
        String namespaceURI = oldEl.getNamespaceURI();

        Node parent = oldEl.getParentNode();

        Element newEl = (Element) (namespaceURI != null 
                ? parent.insertBefore(doc.createElementNS(namespaceURI, newName), oldEl)
                : parent.insertBefore(doc.createElement(newName), oldEl));

        // copy attributes
        NamedNodeMap attrs = oldEl.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++) {
            Attr a = (Attr) attrs.item(i);
            newEl.setAttribute(a.getName(), a.getValue());
        }

        // move children
        while (oldEl.hasChildNodes()) {
            newEl.appendChild(oldEl.getFirstChild());
        }

        parent.removeChild(oldEl);
        return newEl;
    }

    private record StartTag(String tag, Element gElement, String openingPhId) {
    }

    /**
     * Iterates from the head, which is the most recent push. With opened b, i, b, a "</b>" takes
     * the second b and leaves i open.
     */
    private static StartTag popMatching(
            Deque<StartTag> startTags,
            String tag) {
        Iterator<StartTag> it = startTags.iterator();
        while (it.hasNext()) {
            StartTag s = it.next();
            if (s.tag().equals(tag)) {
                it.remove(); // remove and return
                return s;
            }
        }
        return null;
    }

    private static void removeAllChildren(
            Element el) {
        while (el.hasChildNodes()) {
            el.removeChild(el.getFirstChild());
        }
    }

}
