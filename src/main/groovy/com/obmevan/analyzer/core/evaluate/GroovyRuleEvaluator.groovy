package com.obmevan.analyzer.core.evaluate

import com.obmevan.analyzer.core.dto.Analysis
import com.obmevan.analyzer.core.dto.Rule
import com.obmevan.analyzer.core.dto.ScanResult
import com.obmevan.analyzer.core.utils.Generated
import org.apache.commons.io.FilenameUtils

class GroovyRuleEvaluator {

    GroovyShell shell
    Map<String, List<ScanResult>> scanResults
    Analysis analysis
    Binding sharedData

    GroovyRuleEvaluator() {}

    GroovyRuleEvaluator(Analysis analysis, Map<String, List<ScanResult>> scanResults) {
        sharedData = new Binding()
        shell = new GroovyShell(sharedData)
        this.scanResults = scanResults
        this.analysis = analysis
        analysis.parsedConfiguration.each {
            sharedData.setProperty(it.key, it.value)
        }
    }

    def evaluate(Rule rule) {
        if(!rule.ruleDef) {
            return null
        }
        def result = shell.evaluate(rule.ruleDef)
        return mapResults(result, rule)
    }

    @Generated
    def mapResults(result, Rule rule) {
        if(!result) {
            return null
        } else if (result instanceof String) {
            if(result.equals("PROJECT_HANDLE")) {
                ScanResult scanResult = new ScanResult(rule, 1, analysis.projectHandlerFile.getAbsolutePath(), analysis.projectType)
                return addScanResults(analysis.projectHandlerFile.getAbsolutePath(), scanResult)
            }
            def file = FilenameUtils.concat(analysis.projectDir.getAbsolutePath(), result)
            ScanResult scanResult = new ScanResult(rule, 1, file, analysis.projectType)
            return addScanResults(file, scanResult)
        } else if (result instanceof Map) {
            if(result.isEmpty()) {
                return null
            }
            return mapResultsByType(rule, result)
        } else if (result instanceof List) {
            return result.each { res ->
                def scanResult = new ScanResult(rule, Integer.valueOf(res.'@_lineNumber'.text()), res.'@_fileName'.text(), analysis.projectType)
                setNode(res, scanResult)
                addScanResults(res.'@_fileName'.text(), scanResult)
            }
        } else {
            return null
        }
    }

    @Generated
    def mapResultsByType(Rule rule, def result) {
        def type = result.keySet().iterator().next()
        switch (type) {
            case "PROPERTY":
                def propertyErrors = result.get(type)
                return propertyErrors.each { filePath, propertyKeys ->
                    propertyKeys.each { propertyKey ->
                        def lineNumber = analysis.parsedConfiguration.get("CONFIGURATIONS").getLineNumberForKey(filePath, propertyKey)
                        def scanResult = new ScanResult(rule, lineNumber, filePath, analysis.projectType)
                        setNode(propertyKey, scanResult)
                        addScanResults(filePath, scanResult)
                    }
                }
            case "API":
                Map apiKeys = result.get(type)
                return apiKeys.each {key, value ->
                    value.each {node ->
                        File file = null
                        def position = 1
                        if(node?.annotations()?.location()?.isPresent()) {
                            file = new File(new URI(node.annotations().location().get()).getPath())
                            position = node.position().start().line()
                        } else {
                            file = new File(key)
                        }
                        def scanResult = new ScanResult(rule, position, file.getAbsolutePath(), analysis.projectType, analysis.projectVersion)
                        scanResult.id = node?.id()
                        setNode(node, scanResult)
                        addScanResults(file.getAbsolutePath(), scanResult)
                    }
                }
            default:
                break
        }
        return null
    }

    def setNode(def node, ScanResult scanResult) {
        if(analysis.isTest){
            scanResult.node = node
            return node
        }
        return null
    }

    def addScanResults(def filePath, def scanResult) {
        if(!scanResults.containsKey(filePath)) {
            scanResults.put(filePath, new ArrayList<ScanResult>())
        }
        return scanResults.get(filePath).add(scanResult)
    }

}
