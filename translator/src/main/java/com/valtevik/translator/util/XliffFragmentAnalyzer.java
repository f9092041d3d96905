/*
 * Decides whether a source or seg-source element holds only character data by recursively counting
 * every element at any depth below it; a count of zero means text only.
 */
package com.valtevik.translator.util;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class XliffFragmentAnalyzer {

  // Default constructor
  private XliffFragmentAnalyzer() {
    // default
  }

  /**
   * Whether this fragment is only text.
   * 
   * @param source {@code source} or {@code seg-source} element, mandatory.
   */
  public static boolean isOnlyText(Element source) {
    if (source == null) {
      throw new IllegalArgumentException("source element must not be null");
    }
    
    int xmlElementsCount = traverse(source);

    return xmlElementsCount == 0;
  }

  /**
   * Only element nodes add to the count, so text, comments and processing instructions are
   * ignored; <source>a<g>b<x/></g></source> gives 1 for g plus 1 for x, so 2.
   */
  private static int traverse(Node node) {
    NodeList children = node.getChildNodes();

    int xmlElementsCount = 0;
    int childrenCount = children.getLength();

    for (int i = 0; i < childrenCount; i++) {
      Node child = children.item(i);
      if (child.getNodeType() == Node.ELEMENT_NODE) {
        xmlElementsCount++;
        xmlElementsCount += traverse(child);
      }
    }

    return xmlElementsCount;
  }
}
