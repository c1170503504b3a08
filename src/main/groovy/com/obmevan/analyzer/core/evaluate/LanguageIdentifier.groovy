package com.obmevan.analyzer.core.evaluate

import com.obmevan.analyzer.core.dto.ScanRequest
import com.obmevan.analyzer.core.scanner.LanguageScanValidator
import com.obmevan.analyzer.core.scanner.csharp.CSharpLanguageScanValidator
import com.obmevan.analyzer.core.utils.Constants
import org.apache.commons.io.FileUtils

/**
 * Decides whether a project folder can be scanned for a language and which of its files are the
 * sources to scan. The scan request's languageIdentifierScript, when set, decides instead of the
 * language's validator: a Groovy script that sees PROJECT_DIR, LANGUAGE and FALCON_MODULE and
 * returns true or false.
 */
class LanguageIdentifier {
    static final Map<String, Map> LANGUAGES = [
            csharp: [validator: new CSharpLanguageScanValidator(), extensions: ["cs"]]
    ]

    static Map canScan(File projectRoot, ScanRequest scanRequest, String languageKey) {
        Map language = LANGUAGES.get(languageKey)
        if (!language || !projectRoot?.isDirectory()) {
            return [canScan: false, scanFiles: [srcFiles: []]]
        }
        boolean canScan
        if (scanRequest?.languageIdentifierScript) {
            Binding binding = new Binding(PROJECT_DIR: projectRoot, LANGUAGE: languageKey,
                    FALCON_MODULE: scanRequest.sharedData.get(Constants.FALCON_MODULE_KEY))
            canScan = new GroovyShell(binding).evaluate(scanRequest.languageIdentifierScript) as boolean
        } else {
            canScan = ((LanguageScanValidator) language.validator).canScan(projectRoot)
        }
        List<File> srcFiles = canScan ? FileUtils.listFiles(projectRoot, language.extensions as String[], true).sort() : []
        return [canScan: canScan, scanFiles: [srcFiles: srcFiles]]
    }
}
