package com.obmevan.analyzer.core.scanner.mule

import com.obmevan.analyzer.core.dto.Analysis
import com.obmevan.analyzer.core.dto.Rule
import com.obmevan.analyzer.core.dto.ScanRequest
import com.obmevan.analyzer.core.evaluate.RulesEvaluator
import com.obmevan.analyzer.core.scanner.IZScanner
import com.obmevan.analyzer.core.utils.AnalyzerException
import com.obmevan.analyzer.core.utils.Generated

class IZMuleScanner extends IZScanner {
    final String MULE_KEY = 'mule'

    IZMuleScanner(List<Rule> rules, ScanRequest scanRequest) {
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
            def scanResults = rulesEvaluator.evaluate(rules, MuleConstants.MULE_BUILT_IN_RULES)
            if (scanResults) {
                analysis.scanResults.putAll(scanResults)
            }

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
        MuleConfigurationParser muleConfigurationParser = new MuleConfigurationParser(projectPath, analysis)
        muleConfigurationParser.parse()
        MulePropertiesParser mulePropertiesParser = new MulePropertiesParser(projectPath, analysis)
        mulePropertiesParser.parse()
    }

    @Generated
    private void setProjectProperties(File projectPath) {
        if (!projectPath || !projectPath.exists()) {
            return
        }

        analysis.projectDir = projectPath
        analysis.srcResourcesDirectory = new File(projectPath, MuleConstants.MULE_SRC_RESOURCES_DIR)

        File muleArtifact = new File(projectPath, MuleConstants.MULE_4X_METADATA_FILE)
        if (muleArtifact.exists()) {
            analysis.projectType = MULE_KEY
            analysis.projectVersion = '4.x'
            analysis.srcDirectory = new File(projectPath, MuleConstants.MULE_4X_SRC_DIR)
            analysis.testDirectory = new File(projectPath, MuleConstants.MULE_4X_TEST_DIR)
            analysis.projectHandlerFile = muleArtifact
            analysis.coverageReportFile = new File(projectPath, MuleConstants.MULE_4X_COVERAGE_DIR)
            return
        }

        muleArtifact = new File(projectPath, MuleConstants.MULE_3X_METADATA_FILE)
        if (muleArtifact.exists()) {
            analysis.projectType = MULE_KEY
            analysis.projectVersion = '3.x'
            analysis.srcDirectory = new File(projectPath, MuleConstants.MULE_3X_SRC_DIR)
            analysis.testDirectory = new File(projectPath, MuleConstants.MULE_3X_TEST_DIR)
            analysis.projectHandlerFile = muleArtifact
            analysis.coverageReportFile = new File(projectPath, MuleConstants.MULE_3X_COVERAGE_DIR)
            return
        }
    }
}
