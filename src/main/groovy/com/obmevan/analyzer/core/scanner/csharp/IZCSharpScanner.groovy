package com.obmevan.analyzer.core.scanner.csharp

import com.obmevan.analyzer.core.dto.Analysis
import com.obmevan.analyzer.core.dto.Rule
import com.obmevan.analyzer.core.dto.ScanRequest
import com.obmevan.analyzer.core.evaluate.LanguageIdentifier
import com.obmevan.analyzer.core.evaluate.RulesEvaluator
import com.obmevan.analyzer.core.scanner.IZScanner
import com.obmevan.analyzer.core.utils.AnalyzerException
import com.obmevan.analyzer.core.utils.Generated
import org.apache.commons.io.FileUtils

class IZCSharpScanner extends IZScanner {

    IZCSharpScanner(List<Rule> rules, ScanRequest scanRequest) {
        super(rules, scanRequest)
    }

    @Override
    @Generated
    Analysis scanProject(File projectPath) throws AnalyzerException {
        try {
            super.scanProject(projectPath)
            setProjectProperties(projectPath)
            if (!analysis.isValidProject()) {
                return analysis
            }

            init(projectPath)

            RulesEvaluator rulesEvaluator = new RulesEvaluator(analysis)
            def scanResults = rulesEvaluator.evaluate(rules, CSharpConstants.CSHARP_BUILT_IN_RULES)
            if (scanResults) analysis.scanResults.putAll(scanResults)

        } catch (Exception e) {
            throw new AnalyzerException("Error scanning project", e)
        }

        return analysis
    }

    @Override
    Analysis getMetaData(File projectPath) {
        super.scanProject(projectPath)
        setProjectProperties(projectPath)
        return analysis
    }

    def init(File projectPath) {
        CSharpConfigurationParser parser = new CSharpConfigurationParser(projectPath, analysis)
        return parser.parse()
    }

    @Generated
    private void setProjectProperties(File projectPath) {
        if (!projectPath || !projectPath.exists() || !projectPath.isDirectory()) return

        analysis.projectDir = projectPath
        analysis.projectHandlerFile = projectPath

        def canScan = LanguageIdentifier.canScan(projectPath, scanRequest, CSharpConstants.CSHARP_KEY)
        if (canScan.canScan) {
            analysis.projectType = CSharpConstants.CSHARP_KEY
            analysis.projectVersion = CSharpConstants.DEFAULT_PROJECT_VERSION
        }
    }

    // A project needs a .csproj or .sln file at its root and at least one .cs source file
    static boolean canScanProject(File projectPath) {
        List csFiles = CSharpConfigurationParser.getFilesList(projectPath)
        Collection identifierFiles = FileUtils.listFiles(projectPath, CSharpConstants.CSHARP_IDENTIFIER_EXTENSIONS, false)

        return !identifierFiles.isEmpty() && !csFiles.isEmpty()
    }
}
