package com.obmevan.analyzer.core.scanner.kubernetes

import com.obmevan.agent.job.util.dto.Issue
import com.obmevan.analyzer.core.dto.Analysis
import com.obmevan.analyzer.core.dto.Rule
import com.obmevan.analyzer.core.dto.ScanRequest
import com.obmevan.analyzer.core.dto.ScanResult
import com.obmevan.analyzer.core.scanner.IZScanner
import com.obmevan.analyzer.core.utils.AnalyzerException
import com.obmevan.analyzer.core.utils.Generated
import com.obmevan.k8s.core.K8sScanner
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class IZKubernetesScanner extends IZScanner {
    private static final String KUBERNETES_KEY = "kubernetes"

    private static final transient Logger log = LoggerFactory.getLogger(IZKubernetesScanner.class)

    IZKubernetesScanner(List<Rule> rules, ScanRequest scanRequest) {
        super(rules, scanRequest)
    }

    @Override
    @Generated
    Analysis scanProject(File projectPath) throws AnalyzerException {
        try {
            super.scanProject(projectPath)
            setProjectProperties(projectPath)
            if(!analysis.isValidProject()){
                return analysis
            }
            K8sScanner k8sScanner = new K8sScanner(scanRequest.getContext())
            def k8sRules = convertRules()
            k8sScanner.setRules(k8sRules)
            k8sScanner.parseFolder(projectPath)
            if(scanRequest.context?.context?.get('publishAppTags')) {
                k8sScanner.setApplication(scanRequest.context?.context?.get('application'))
                k8sScanner.saveAppTags()
            }
            Map issues = k8sScanner.getIssues(resultType: "map")
            Map scanResults = convertToScanResults(issues)
            analysis.scanResults.putAll(scanResults)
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

    @Generated
    private void setProjectProperties(File projectPath){
        if(!projectPath || !projectPath.exists()){
            return
        }
        K8sScanner k8sScanner = new K8sScanner(scanRequest.getContext())
        def containsKubeFiles = k8sScanner.containsKubernetesConfig(projectPath)
        if(!containsKubeFiles){
            return
        }
        analysis.setSrcDirectory(projectPath)
        analysis.setProjectHandlerFile(new File("kube.yaml"))
        analysis.setProjectDir(projectPath)
        analysis.setProjectType(KUBERNETES_KEY)
        analysis.setProjectVersion("1.x")
    }

    // Converts the rules into the map structure expected by K8sScanner
    private def convertRules() {
        def falconRules = []
        for (rule in rules) {
            falconRules.add([
                    rule    : [
                            id         : rule.getRuleKey(),
                            ruleDef    : rule.getRuleDef(),
                            name       : rule.getRuleName(),
                            languageId : rule.getLanguageId(),
                            severity   : [
                                    id: rule.getSeverity()
                            ],
                            category   : [
                                    id: rule.getRuleType()
                            ]
                    ]
            ])
        }
        return falconRules
    }

    private def convertToScanResults(Map<String, List<Issue>> issues) {
        def scanResults = [:]
        issues?.each {
            def key = it.key
            def value = it.value
            def fileResults = []
            value.each {
                def rule = new Rule(it.ruleId)
                rule.setSeverity(it.severityId)
                rule.setRuleType(it.categoryId)
                rule.setLanguageId(KUBERNETES_KEY)
                rule.setRuleName(it.details?.ruleName)
                fileResults.add(new ScanResult(rule, it.lineNo, it.target, analysis.getProjectType()))
            }
            scanResults.put(key, fileResults)
        }
        return scanResults
    }

}
