package com.obmevan.analyzer.core.scanner.api

import com.obmevan.analyzer.core.dto.Analysis
import com.obmevan.analyzer.core.dto.Rule
import com.obmevan.analyzer.core.dto.ScanRequest
import com.obmevan.analyzer.core.evaluate.RulesEvaluator
import com.obmevan.analyzer.core.scanner.IZScanner
import com.obmevan.analyzer.core.utils.AnalyzerException
import com.obmevan.analyzer.core.utils.Generated

class IZApiScanner extends IZScanner {
    IZApiScanner(List<Rule> rules, ScanRequest scanRequest) {
        super(rules, scanRequest)
    }

    @Override
    @Generated
    Analysis scanProject(File projectPath) throws AnalyzerException {
        try {
            super.scanProject(projectPath)
            if (!analysis.isValidProject()) {
                return analysis
            }
            init(projectPath)
            RulesEvaluator rulesEvaluator = new RulesEvaluator(analysis)
            def scanResults = rulesEvaluator.evaluate(rules, ApiConstants.API_BUILT_IN_RULES)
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
        return analysis
    }

    private void init(File projectPath) throws Exception {
        analysis.projectDir = scanRequest.projectPath
        new ApiConfigurationParser(projectPath, analysis).parse()
    }

}
