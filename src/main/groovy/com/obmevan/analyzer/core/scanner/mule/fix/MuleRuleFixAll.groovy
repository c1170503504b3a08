/*
 * Repeatedly scans a Mule project and applies automatic fixes to what the scan reports. Each round
 * rescans the project root and turns each eligible scan result into a FixRequest, keyed by file,
 * rule key and line. It then runs each request's fixes in order through the node update, node
 * copy, property and custom script processors, which all share one Binding. XML documents
 * registered in that binding by node update or copy fixes are cached per file and written back to
 * disk once at the end of the round. Rounds repeat until no results remain, the result count is
 * unchanged, or the counter passes maxIterations.
 */
package com.obmevan.analyzer.core.scanner.mule.fix

import com.obmevan.analyzer.core.dto.Analysis
import com.obmevan.analyzer.core.dto.FixAllRequest
import com.obmevan.analyzer.core.dto.FixRequest
import com.obmevan.analyzer.core.dto.Rule
import com.obmevan.analyzer.core.dto.ScanResult
import com.obmevan.analyzer.core.scanner.mule.IZMuleScanner
import com.obmevan.analyzer.core.scanner.mule.MuleConstants
import com.obmevan.analyzer.core.scanner.mule.fix.processor.CustomScriptProcessor
import com.obmevan.analyzer.core.scanner.mule.fix.processor.NodeCopyProcessor
import com.obmevan.analyzer.core.scanner.mule.fix.processor.NodeUpdateProcessor
import com.obmevan.analyzer.core.scanner.mule.fix.processor.PropertyProcessor
import com.obmevan.analyzer.core.utils.HttpClient
import com.obmevan.analyzer.core.utils.XmlUtil
import groovy.util.logging.Slf4j
import org.apache.xml.serialize.OutputFormat
import org.apache.xml.serialize.XMLSerializer
import org.w3c.dom.Document

@Slf4j
class MuleRuleFixAll {

    /**
     * Binding keys naming the files whose DOC and NEW_DOC documents are cached for writing after
     * node update or copy fixes.
     */
    final static String DOC_FILE_KEY = "DOC_FILE"
    final static String NEW_DOC_FILE_KEY = "NEW_DOC_FILE"
    /**
     * The counter starts at 0 and is compared with <=, so at most 11 fix rounds run (counters 0 to
     * 10), followed by one final scan.
     */
    static int maxIterations = 10

    def fixAll(FixAllRequest fixAllRequest) {
        // A previous size of 0 means the first round runs whenever the scan finds any results.
        fixIssues(fixAllRequest, 0, 0)
    }

    // Rescans and fixes repeatedly until no issues remain, the issue count stops changing,
    // or the iteration limit is passed
    def fixIssues(FixAllRequest fixAllRequest, counter, prevResultsSize) {
        Analysis analysis = analyzeProject(fixAllRequest)
        def results = analysis.getScanResults().values().flatten()
        // Stopping on an equal count means a round that leaves 5 results after 5 ends the loop,
        // even if the remaining issues differ.
        if (!results.isEmpty() && counter <= maxIterations && (prevResultsSize != results.size())) {
            _fixAll(results, fixAllRequest, analysis)
            prevResultsSize = results.size()
            // Pre-increment passes the already increased counter to the next round.
            return fixIssues(fixAllRequest, ++counter, prevResultsSize)
        }
    }

    def analyzeProject(FixAllRequest fixAllRequest) {
        IZMuleScanner izMuleScanner = new IZMuleScanner(fixAllRequest.rules, fixAllRequest.scanRequest)
        // Returns the Analysis whose scan results drive the next fix round.
        izMuleScanner.scanProject(new File(fixAllRequest.fixRequest.getProjectRootDirectory()))
    }

    def _fixAll(results, FixAllRequest fixAllRequest, Analysis analysis) {
        // Keyed by getIdForScanResult, so results for the same file, rule and line collapse into
        // one request, and the last one put wins.
        def fixRequests = [:]
        results.each { scanResult ->
            try {
                FixRequest fixRequest = new FixRequest()
                fixRequest.lineNumber = "${scanResult.getLineNumber()}"
                fixRequest.projectType = scanResult.getProjectType()
                fixRequest.projectVersion = analysis.getProjectVersion()
                // Requests start in preview mode; the fix loop below also resets preview to true
                // before each fix.
                fixRequest.preview = true
                fixRequest.projectSettings = fixAllRequest.scanRequest.getProjectSettings()
                fixRequest.fileLocation = scanResult.getFilePath()
                fixRequest.id = scanResult.getId()
                fixRequest.ruleKey = scanResult.getRule().getRuleKey()
                fixRequest.projectRootDirectory = fixAllRequest.fixRequest.getProjectRootDirectory()
                // Fix code supplied in rulesMap for the result's rule key takes precedence over
                // the built-in rule lookup.
                if (fixAllRequest.rulesMap && fixAllRequest.rulesMap.containsKey(scanResult.getRule().getRuleKey())) {
                    fixRequest.fixDefinition = fixAllRequest.rulesMap.get(scanResult.getRule().getRuleKey()).fixCode
                }
                Rule fixRule = null
                if (fixRequest.fixDefinition) {
                    fixRule = new Rule()
                    fixRule.fixes = Rule.getFixes(fixRequest.fixDefinition)
                } else {
                    fixRule = MuleConstants.MULE_BUILT_IN_RULES.get(fixRequest.ruleKey)
                }
                // Results whose rule has no fixes are never queued.
                if (fixRule && fixRule.fixes && !fixRule.fixes.isEmpty()) {
                    fixRequest.rule = fixRule
                    Rule rule = scanResult.getRule()
                    // A request is queued only when the scanned rule has a fix and all three check
                    // methods return false.
                    if (rule.getHasFix() && (!fixAllRequest.checkRuleSeverity(rule.getSeverity()) && !fixAllRequest.checkRuleType(rule.getRuleType()) && !fixAllRequest.checkRuleTags(rule.getTags()))) {
                        String scanId = getIdForScanResult(scanResult)
                        // Returning inside the each closure only ends this result's iteration.
                        return fixRequests.put(scanId, fixRequest)
                    }
                }
                null
            } catch (Exception e) {
                // A failure on one result is printed and skipped, so the remaining results are
                // still processed.
                e.printStackTrace()
            }
        }

        // One Binding is shared by every request and processor, so values set by one fix stay
        // visible to later fixes and requests.
        Binding sharedData = new Binding()
        sharedData.setProperty("PROJECT_SETTINGS", fixAllRequest.scanRequest.getProjectSettings())
        sharedData.setProperty("PROJECT_ROOT_DIR", fixAllRequest.fixRequest.getProjectRootDirectory())
        sharedData.setProperty("IS_PREVIEW", fixAllRequest.fixRequest.preview)
        sharedData.setProperty("FIX_UTIL", XmlUtil)
        sharedData.setProperty("HTTP_CLIENT", HttpClient)

        List autoFixLogs = []
        Map cachedXMLFiles = [:]
        // The cache map is exposed through the binding, so processors in this round can reach the
        // same map that is written out at the end.
        sharedData.setProperty("CACHED_XML_FILES", cachedXMLFiles)

        fixRequests.each { scanId, fixRequest ->
            try {
                if (fixRequest) {
                    // These per-request values overwrite those of the previous request.
                    sharedData.setProperty("PROJECT_VERSION", fixRequest.projectVersion)
                    sharedData.setProperty("ISSUE_FILE", new File(fixRequest.fileLocation))
                    // The response resets per request, so a property fix runs only if an earlier
                    // fix of the same request returned a non-null response.
                    def resp = null
                    return fixRequest.rule.fixes.each { fix ->
                        fixRequest.preview = true
                        switch (fix.type) {
                            case "update_node":
                                resp = new NodeUpdateProcessor(sharedData, autoFixLogs).apply(fixRequest, fix)
                                cacheXMLFile(cachedXMLFiles, sharedData)
                                break
                            case "copy_node":
                                resp = new NodeCopyProcessor(sharedData, autoFixLogs).apply(fixRequest, fix)
                                cacheXMLFile(cachedXMLFiles, sharedData)
                                break
                            case "property":
                                fixRequest.preview = false
                                if (resp != null) {
                                    resp = new PropertyProcessor(sharedData, autoFixLogs).apply(fixRequest, fix)
                                }
                                break
                            case "custom_script":
                                resp = new CustomScriptProcessor(sharedData, autoFixLogs).apply(fixRequest, fix)
                                break
                            default:
                                log.warn("Invalid fix type - ${fix.type}")
                        }
                        // DATA carries the latest response, including null, into the next fix of
                        // the same request.
                        sharedData.setProperty("DATA", resp)
                    }
                }
                null
            } catch (Exception e) {
                e.printStackTrace()
            }
        }
        // Writing once after all requests means several fixes to the same file produce a single
        // write.
        cachedXMLFiles.each { xmlFile, doc ->
            writeXML(doc, xmlFile)
        }
    }

    /**
     * Pretty-prints with 2-space indentation, no line wrapping, no XML declaration, and UTF-8
     * declared in the output format.
     */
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
            // If serialization produced only whitespace, the existing file is left untouched.
            if (xmlData.trim().isEmpty()) {
                return null
            }
            fileOutputStream = new FileOutputStream(location)
            return fileOutputStream.write(xmlData.getBytes("UTF-8"))
        } finally {
            if (fileOutputStream) {
                fileOutputStream.flush()
                fileOutputStream.close()
            }
        }
    }

    def cacheXMLFile(Map cachedFiles, sharedData) {
        // Only the first document seen for a file is cached; later documents reported for the same
        // file are not stored.
        if (sharedData.getVariables().containsKey(DOC_FILE_KEY)) {
            if (!cachedFiles.containsKey(sharedData.getProperty(DOC_FILE_KEY))) {
                cachedFiles.put(sharedData.getProperty(DOC_FILE_KEY), sharedData.getProperty("DOC"))
            }
        }
        
        if (sharedData.getVariables().containsKey(NEW_DOC_FILE_KEY)) {
            if (!cachedFiles.containsKey(sharedData.getProperty(NEW_DOC_FILE_KEY))) {
                return cachedFiles.put(sharedData.getProperty(NEW_DOC_FILE_KEY), sharedData.getProperty("NEW_DOC"))
            }
        }
    }

    /**
     * Builds the id as filePath-ruleKey-lineNumber, for example "flows/api.xml-R1-42", turned into
     * a plain String for use as a map key.
     */
    def getIdForScanResult(ScanResult scanResult) {
        "${scanResult.getFilePath()}-${scanResult.getRule().ruleKey}-${scanResult.getLineNumber()}".toString()
    }
}
