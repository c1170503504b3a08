/*
 * Parses an XML file into a namespace-aware DOM Document whose elements carry their source line
 * as the user data "lineNumber" (a String, the line where the start tag ends, as IZSlurper
 * counts it), so fix processors can find the element a scan result points at.
 */
package com.obmevan.analyzer.core.utils

import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.parsers.SAXParserFactory

import org.w3c.dom.Document
import org.w3c.dom.Element
import org.w3c.dom.Node
import org.xml.sax.Attributes
import org.xml.sax.Locator
import org.xml.sax.helpers.DefaultHandler

class IZXMLParser {
    static final String LINE_NUMBER_KEY = "lineNumber"
    static final String XMLNS_URI = "http://www.w3.org/2000/xmlns/"

    static Document parse(String filePath) {
        Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument()
        SAXParserFactory factory = SAXParserFactory.newInstance()
        factory.setNamespaceAware(true)
        factory.newSAXParser().parse(new File(filePath), new DomBuilder(document))
        return document
    }

    private static class DomBuilder extends DefaultHandler {
        Document document
        Locator locator
        Deque<Node> stack = new ArrayDeque<>()
        StringBuilder text = new StringBuilder()
        Map<String, String> namespaces = [:]

        DomBuilder(Document document) {
            this.document = document
            stack.push(document)
        }

        @Override
        void setDocumentLocator(Locator locator) {
            this.locator = locator
        }

        @Override
        void startElement(String uri, String localName, String qName, Attributes attrs) {
            flushText()
            Element element = document.createElementNS(uri ?: null, qName)
            for (int i = 0; i < attrs.getLength(); i++) {
                element.setAttributeNS(attrs.getURI(i) ?: null, attrs.getQName(i), attrs.getValue(i))
            }
            // namespace declarations are reported apart from the attributes; keep them on the element
            namespaces.each { name, nsUri -> element.setAttributeNS(XMLNS_URI, name, nsUri) }
            namespaces.clear()
            element.setUserData(LINE_NUMBER_KEY, "" + locator.getLineNumber(), null)
            stack.peek().appendChild(element)
            stack.push(element)
        }

        @Override
        void startPrefixMapping(String prefix, String uri) {
            namespaces.put(prefix ? "xmlns:" + prefix : "xmlns", uri)
        }

        @Override
        void endElement(String uri, String localName, String qName) {
            flushText()
            stack.pop()
        }

        @Override
        void characters(char[] ch, int start, int length) {
            text.append(ch, start, length)
        }

        private void flushText() {
            if (text.length() && stack.peek() != document) {
                stack.peek().appendChild(document.createTextNode(text.toString()))
            }
            text.setLength(0)
        }
    }
}
