/*
 * Records, for a policy XML string, the line of each element under a dotted path of element names
 * from the root. getPathIndex runs a SAX parse with this handler, where startElement pushes a name
 * and records it and endElement pops it, so the stack tracks the current nesting.
 */
package com.obmevan.analyzer.core.scanner.apimgmt

import javax.xml.parsers.SAXParserFactory

import org.xml.sax.Attributes
import org.xml.sax.Locator
import org.xml.sax.helpers.DefaultHandler

class XMLPathLineHandler extends DefaultHandler {
    Locator locator
    List<String> stack = []
    Map<String, Integer> pathToLine = [:]

    static Map<String, Integer> getPathIndex(String xml) {
        def factory = SAXParserFactory.newInstance()
        // With namespaces off, qName keeps any prefix as written.
        factory.setNamespaceAware(false)
        // keep external entities and DTDs from being resolved
        factory.setFeature("http://xml.org/sax/features/external-general-entities", false)
        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
        factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
        def parser = factory.newSAXParser()
        def handler = new XMLPathLineHandler()
        parser.parse(new ByteArrayInputStream(APIMgmtConfigurationParser.getSafeXML(xml).bytes), handler)
        return handler.pathToLine
    }

    @Override
    void setDocumentLocator(Locator locator) {
        this.locator = locator
    }

    @Override
    void startElement(String uri, String localName, String qName, Attributes attributes) {
        stack.add(qName)
        String basePath = stack.join('.')
        // Sibling elements with the same path share one key, so the later line overwrites the
        // earlier.
        pathToLine[basePath] = locator.lineNumber
        for (int i = 0; i < attributes.length; i++) {
            String attrName = attributes.getQName(i)
            // For <policies><inbound><set-header name="x">, this adds
            // "policies.inbound.set-header.@name" with its element's line.
            pathToLine["${basePath}.@${attrName}"] = locator.lineNumber
        }
    }

    @Override
    void endElement(String uri, String localName, String qName) {
        stack.remove(stack.size() - 1)
    }
}
