package com.obmevan.analyzer.core.scanner.oic

import com.obmevan.analyzer.core.dto.Analysis
import com.obmevan.analyzer.core.dto.Rule
import com.obmevan.analyzer.core.dto.ScanRequest
import com.obmevan.analyzer.core.evaluate.RulesEvaluator
import com.obmevan.analyzer.core.scanner.IZScanner
import com.obmevan.analyzer.core.utils.AnalyzerException
import com.obmevan.analyzer.core.utils.Generated

public class IZOICScanner extends IZScanner {

    IZOICScanner(List<Rule> rules, ScanRequest scanRequest) {
        super(rules, scanRequest)
    }

    // Recursively collects every file named exactFileName below directory into srcFiles
    static findProjectSource(File directory, String exactFileName, srcFiles) {

        if (directory.exists() && directory.isDirectory()) {

            directory.eachFile { file ->
                if (file.isDirectory()) {
                    return findProjectSource(file, exactFileName, srcFiles)
                }

                if (file.name == exactFileName) {
                    return srcFiles.add(file)
                }
            }
        }
    }

    @Override
    @Generated
    Analysis scanProject(File projectPath) throws AnalyzerException {
        try {
            super.scanProject(projectPath)
            setProjectProperties(projectPath)

            if(!analysis.isValidProject()) return null

            init(projectPath)
            RulesEvaluator rulesEvaluator = new RulesEvaluator(analysis)
            def scanResults = rulesEvaluator.evaluate(rules, OICConstants.OIC_BUILT_IN_RULES)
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
        OICConfigurationParser oicConfigurationParser = new OICConfigurationParser(projectPath, analysis)
        oicConfigurationParser.parse()
    }

    @Generated
    private void setProjectProperties(File projectPath) {
        if (!projectPath || !projectPath.exists()) return

        List srcFiles = []
        findProjectSource(projectPath, 'project.xml', srcFiles)
        if (srcFiles.isEmpty()) return
        analysis.srcDirectory = srcFiles[0].getParentFile()
        analysis.projectHandlerFile = srcFiles[0]
        analysis.projectDir = projectPath
        analysis.projectType = "oic"
        analysis.projectVersion = "1.x"
    }
}
