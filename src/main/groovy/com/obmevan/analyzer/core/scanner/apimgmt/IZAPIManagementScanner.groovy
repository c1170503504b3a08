package com.obmevan.analyzer.core.scanner.apimgmt

import com.obmevan.analyzer.core.dto.Analysis
import com.obmevan.analyzer.core.dto.Rule
import com.obmevan.analyzer.core.dto.ScanRequest
import com.obmevan.analyzer.core.evaluate.RulesEvaluator
import com.obmevan.analyzer.core.scanner.IZScanner
import com.obmevan.analyzer.core.utils.AnalyzerException
import com.obmevan.analyzer.core.utils.Generated

import org.apache.commons.io.FileUtils

import java.util.stream.Collectors

/**
 * This class is the entry point for a scan of an API Management project.
 */

class IZAPIManagementScanner extends IZScanner {

    IZAPIManagementScanner(List<Rule> rules, ScanRequest scanRequest) {
        super(rules, scanRequest)
    }

    @Override
    @Generated
    Analysis scanProject(File projectPath) throws AnalyzerException {
        try {
            super.scanProject(projectPath)
            setProjectProperties(projectPath)
            if (!this.analysis.isValidProject()) {
                return this.analysis
            }
            init(projectPath)
            RulesEvaluator rulesEvaluator = new RulesEvaluator(this.analysis)
            def scanResults = rulesEvaluator.evaluate(this.rules, APIManagementConstants.API_MGMT_BUILT_IN_RULES)
            if (scanResults) {
                this.analysis.scanResults.putAll(scanResults)
            }
        }
        catch (Exception e) {
            throw new AnalyzerException("Error scanning project", e)
        }

        return this.analysis
    }

    @Generated
    Analysis scanPolicyXml(String policyXml, String fileName) throws AnalyzerException {
        try {
            APIMgmtConfigurationParser parser = new APIMgmtConfigurationParser(new File(fileName), this.analysis)
            parser.parsePolicyString(policyXml, fileName)
            RulesEvaluator rulesEvaluator = new RulesEvaluator(this.analysis)
            def scanResults = rulesEvaluator.evaluate(this.rules, APIManagementConstants.API_MGMT_BUILT_IN_RULES)
            if (scanResults) {
                this.analysis.scanResults.putAll(scanResults)
            }
        }
        catch (Exception e) {
            throw new AnalyzerException("Error scanning configuration", e)
        }

        return this.analysis
    }

    @Override
    Analysis getMetaData(File projectPath) {
        super.scanProject(projectPath)
        setProjectProperties(projectPath)
        return this.analysis
    }

    def init(File projectPath) {
        APIMgmtConfigurationParser parser = new APIMgmtConfigurationParser(projectPath, this.analysis)
        return parser.parse()
    }

    @Generated
    private void setProjectProperties(File projectPath) {
        if (!(projectPath && projectPath.exists())) {
            return
        }
        this.analysis.projectDir = projectPath
        this.analysis.projectHandlerFile = projectPath
        this.analysis.projectType = APIManagementConstants.API_MGMT_APP_KEY
        if (projectPath.isDirectory()) {
            List policyFiles = getFilesList(projectPath)
            if (!policyFiles.isEmpty()) {
                this.analysis.projectVersion = "1.0.0"
            }
        }
    }

    static def getFilesList(File projectPath) {
        Collection files = FileUtils.listFiles(projectPath, ["xml"] as String[], true)
        List policyFiles = files.stream()
                .filter { f -> f.getName().endsWith(APIManagementConstants.POLICY_FILENAME) && !f.getName().contains("-tempFile") }
                .collect(Collectors.toList())
        return policyFiles
    }
}
