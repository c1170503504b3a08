package com.obmevan.analyzer.core.scanner.mule.fix.processor

import com.obmevan.analyzer.core.dto.AutoFixLog
import com.obmevan.analyzer.core.dto.Fix
import com.obmevan.analyzer.core.dto.FixRequest
import com.obmevan.analyzer.core.dto.Namespace
import com.obmevan.analyzer.core.fix.FixProcessor
import com.obmevan.analyzer.core.utils.Generated
import com.obmevan.analyzer.core.utils.IZXMLParser

import javax.xml.parsers.DocumentBuilder
import javax.xml.parsers.DocumentBuilderFactory

import org.apache.xml.serialize.OutputFormat
import org.apache.xml.serialize.XMLSerializer
import org.w3c.dom.Document
import org.w3c.dom.Node
import org.w3c.dom.NodeList

abstract class XmlNodeProcessor extends FixProcessor {

    def inputFile, outputFile, inputDocument, location
    static final String SCHEMA_LOCATION_KEY = "xsi:schemaLocation"

    protected XmlNodeProcessor(Binding sharedData, List<AutoFixLog> autoFixLogs) {
        super(sharedData, autoFixLogs)
        sharedData.setProperty("NAMESPACE", Namespace)
    }

    def initInputDocument(FixRequest fixRequest, Fix fix) {
        inputFile = getInputFile(fixRequest, fix)
        inputDocument = getCachedDocument(inputFile)

        sharedData.setProperty("DOC_FILE", inputFile)
        sharedData.setProperty("DOC", inputDocument)

        return setLocation(fix)
    }

    def setLocation(Fix fix) {
        if (fix.location)
            return this.location = shell.evaluate(fix.location)
        return null
    }

    // The document a fix earlier in this round left for the file, else the file read afresh
    def getCachedDocument(File xmlFile) {
        Map cachedFiles = sharedData.getVariables().get("CACHED_XML_FILES")
        if (cachedFiles && cachedFiles.containsKey(xmlFile))
            return cachedFiles.get(xmlFile)
        return getDocument(xmlFile)
    }

    def addNamespace(prefix, namespace, schemaLocation) {
        return appendNamespace(inputDocument, [new Namespace(prefix, namespace, schemaLocation)])
    }

    @Generated
    def getDocument(File xmlFile) {
        if (!xmlFile) return null

        if (!xmlFile.exists())
            return getTemplateDoc()

        if (xmlFile)
            return IZXMLParser.parse(xmlFile.absolutePath)

        return null
    }

    // Looks up the element whose "lineNumber" user data matches the given line
    @Generated
    def findNode(Document document, String lineNumber) {
        if (!lineNumber) return null
        NodeList nodeList = document.getElementsByTagName("*")
        for (int i = 0; i < nodeList.getLength(); i++) {
            Node node = nodeList.item(i)
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                if (node.getUserData("lineNumber") == lineNumber)
                    return node
            }
        }
        return null
    }

    @Generated
    def writeXML(Document doc, location) {
        OutputFormat format = new OutputFormat(doc)
        format.setIndenting(true)
        format.setIndent(2)
        format.setLineWidth(0)
        format.setOmitXMLDeclaration(true)
        format.setEncoding("UTF-8")
        Writer out = new StringWriter()
        XMLSerializer serializer = new XMLSerializer(out, format)
        serializer.serialize(doc)
        FileOutputStream fileOutputStream = null
        try {
            String xmlData = out.toString()
            if (xmlData.trim().isEmpty()) return null

            fileOutputStream = new FileOutputStream(location)
            return fileOutputStream.write(xmlData.getBytes("UTF-8"))
        } finally {
            if (fileOutputStream) {
                fileOutputStream.flush()
                fileOutputStream.close()
            }
        }
    }

    @Generated
    def getTemplateDoc() {
        InputStream is = null
        try {
            is = getClass().getClassLoader().getResourceAsStream("global_4.x.xml")
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance()
            dbf.setNamespaceAware(true)
            DocumentBuilder parser = dbf.newDocumentBuilder()
            return parser.parse(is)
        } finally {
            if (is)
                is.close()
        }
    }

    @Generated
    def appendNamespace(doc, namespaces) {
        def documentElement = doc.getDocumentElement()
        return  namespaces.each { ns ->
            if ((ns.namespace && ns.schemaLocation)) {
                documentElement.setAttribute("xmlns${ns.prefix? ':' + ns.prefix : ''}", ns.namespace)
                def loc = documentElement.getAttribute(SCHEMA_LOCATION_KEY)
                if (loc && !loc.contains(ns.namespace)) {
                    loc += " ${ns.namespace} ${ns.schemaLocation} ${System.lineSeparator()}"
                    return documentElement.setAttribute(SCHEMA_LOCATION_KEY, loc )
                }
            }
        }
    }
}
