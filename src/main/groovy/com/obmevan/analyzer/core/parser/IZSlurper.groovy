/*
 * XML slurper that stamps each element with its source line number and the file name given at
 * construction, as two extra attributes. The SAX parser hands over a Locator through
 * setDocumentLocator before elements are reported. startElement copies each element's attributes,
 * adds both markers, and then passes the element on to the normal slurping.
 */
package com.obmevan.analyzer.core.parser

import groovy.xml.XmlSlurper
import javax.xml.parsers.ParserConfigurationException
import org.xml.sax.Attributes
import org.xml.sax.Locator
import org.xml.sax.SAXException
import org.xml.sax.ext.Attributes2Impl

/**
 * Xml slurper that adds the attributes <code>_lineNumber</code> and <code>_fileName</code> to every element.
 */
class IZSlurper extends XmlSlurper {
    public static final String LINE_NUM_ATTR = "_lineNumber"
    public static final String FILE_NAME_ATTR = "_fileName"
    public static final String FILE_ENTITY_ATTR = "ENTITY"
    /**
     * startElement reads the current line from this, so it must already be set when elements
     * arrive.
     */
    Locator locator
    String fileName

    IZSlurper(String fileName) throws ParserConfigurationException, SAXException {
        this.fileName = fileName
    }

    @Override
    public void setDocumentLocator(Locator locator) {
        this.locator = locator
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attrs) throws SAXException {
        // The copy is mutable, so the extra attributes are added without changing the parser's own
        // Attributes object.
        Attributes2Impl newAttrs = new Attributes2Impl(attrs)
        // The line number is stored as a string because attribute values are text.
        newAttrs.addAttribute("", LINE_NUM_ATTR, LINE_NUM_ATTR, FILE_ENTITY_ATTR, "" + (locator.getLineNumber()))
        newAttrs.addAttribute("", FILE_NAME_ATTR, FILE_NAME_ATTR, FILE_ENTITY_ATTR, fileName)
        super.startElement(uri, localName, qName, newAttrs)
    }
}
