/*
 * Base for scanners. The constructor creates one Analysis and fills its parsedConfiguration map
 * with the request's settings, the Analysis itself, the HttpClient and XmlUtil classes, and any
 * shared data, so code using that map can look them up by key. scanProject records the project
 * root and returns the same Analysis. Subclasses supply getMetaData.
 */
package com.obmevan.analyzer.core.scanner

import com.obmevan.analyzer.core.dto.Analysis
import com.obmevan.analyzer.core.dto.Rule
import com.obmevan.analyzer.core.dto.ScanRequest
import com.obmevan.analyzer.core.utils.AnalyzerException
import com.obmevan.analyzer.core.utils.HttpClient
import com.obmevan.analyzer.core.utils.XmlUtil

abstract class IZScanner {
    List<Rule> rules
    ScanRequest scanRequest
    Analysis analysis

    protected IZScanner(List<Rule> rules, ScanRequest scanRequest) {
        this.rules = rules
        this.scanRequest = scanRequest

        this.analysis = new Analysis()
        // The flag is copied only when truthy, so false or null leaves the Analysis default in
        // place.
        if (scanRequest.isTest) {
            this.analysis.isTest = scanRequest.isTest
        }
        this.analysis.parsedConfiguration.put("SCANNER_SETTINGS", scanRequest.scannerSettings)
        this.analysis.parsedConfiguration.put("PROJECT_SETTINGS", scanRequest.projectSettings)
        this.analysis.parsedConfiguration.put("ANALYSIS", this.analysis)
        this.analysis.parsedConfiguration.put("HTTP_CLIENT", HttpClient)
        this.analysis.parsedConfiguration.put("FIX_UTIL", XmlUtil)
        // This runs after the fixed keys, so a sharedData entry named, say, HTTP_CLIENT replaces
        // the one above, and null sharedData adds nothing.
        this.analysis.parsedConfiguration.putAll(scanRequest.sharedData ?: [:])
        this.analysis.classLoader = scanRequest.classLoader
        if (scanRequest.source) {
            this.analysis.parsedConfiguration.put("REQUEST_SOURCE", scanRequest.source)
        }
    }

    Analysis scanProject(File projectPath) throws AnalyzerException {
        // A null path returns null and leaves the Analysis unchanged.
        if (!projectPath) {
            return null
        }
        // Each call overwrites this key on the same shared Analysis.
        this.analysis.parsedConfiguration.put("PROJECT_ROOT_DIR", projectPath)

        return this.analysis
    }

    abstract Analysis getMetaData(File path)

}
