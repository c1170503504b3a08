/*
 * Turns the C# sources of a project into ANTLR parse trees and stores them on the shared analysis
 * under the CSHARP_FILES key. The two-argument constructor sets that key to an empty list, and
 * parse later replaces it with one map per file. parse asks LanguageIdentifier which source files
 * to scan, then lexes and parses each file's text. The static getFilesList lists every .cs file
 * recursively for project detection.
 */
package com.obmevan.analyzer.core.scanner.csharp

import com.obmevan.analyzer.core.dto.Analysis
import com.obmevan.analyzer.core.dto.ScanRequest
import com.obmevan.analyzer.core.evaluate.LanguageIdentifier
import com.obmevan.analyzer.core.parser.IZParser
import com.obmevan.analyzer.core.utils.Constants
import com.obmevan.parser.csharp.CSharpLexer
import com.obmevan.parser.csharp.CSharpParser
import org.antlr.v4.runtime.CharStreams
import org.antlr.v4.runtime.CommonTokenStream
import org.apache.commons.io.FileUtils

class CSharpConfigurationParser implements IZParser {

    File projectRoot
    Analysis analysis

    CSharpConfigurationParser() {}

    CSharpConfigurationParser(File projectRoot, Analysis analysis) {
        this.projectRoot = projectRoot
        this.analysis = analysis
        // Dereferences analysis, so this constructor needs a non-null Analysis, and readers find
        // an empty list before parse runs.
        this.analysis.parsedConfiguration.put("CSHARP_FILES",[])
    }

    @Override
    def parse() {
        def compilationUnits = []

        ScanRequest scanRequest = new ScanRequest()
        scanRequest.sharedData.put(Constants.FALCON_MODULE_KEY, analysis.parsedConfiguration.get(Constants.FALCON_MODULE_KEY))
        scanRequest.languageIdentifierScript = analysis.languageIdentifierScript

        def canScan = LanguageIdentifier.canScan(projectRoot, scanRequest, CSharpConstants.CSHARP_KEY)
        // The safe navigation makes csFiles null when nothing qualifies; Groovy's each then
        // iterates zero times and an empty list is stored.
        def csFiles = canScan?.scanFiles?.srcFiles

        csFiles.each {
            String src = it.text
            def stream = CharStreams.fromString(src)
            def lexer = new CSharpLexer(stream)
            // With the default listeners removed, syntax errors are not printed to the console,
            // and ANTLR's recovery still yields a tree.
            lexer.removeErrorListeners()
            def tokens = new CommonTokenStream(lexer)

            def parser = new CSharpParser(tokens)
            parser.removeErrorListeners()

            // The map literal becomes one Map entry per file, keeping the token stream and source
            // lines beside the tree for rules that need them.
            compilationUnits.add(
                    parseTree: parser.compilation_unit(),
                    tokenStream: tokens,
                    filePath: it.absolutePath,
                    fileName: it.name,
                    sourceCode: src,
                    sourceLines: src.readLines()
            )
        }

        analysis.parsedConfiguration.put("CSHARP_FILES", compilationUnits)
    }

    static def getFilesList(File projectPath) {
        return FileUtils.listFiles(projectPath, ["cs"] as String[], true)
    }
}
