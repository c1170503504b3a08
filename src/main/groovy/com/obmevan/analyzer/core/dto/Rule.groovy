package com.obmevan.analyzer.core.dto

import com.obmevan.analyzer.core.utils.Generated
import groovy.xml.slurpersupport.NodeChild

class Rule {

    final String emptyStr = ""
    final String projectVersionKey = "project-version-"

    String ruleKey
    String templateRuleKey
    String overriddenRuleKey
    String ruleName
    String severity
    String languageId
    String ruleType
    String ruleDef
    String htmlDesc
    String ruleImplementationType
    String fixCode
    List<Fix> fixes
    boolean hasFix

    String convertedDesc
    List<String> tags
    def projectVersions = []

    Rule() {
    }

    Rule(String ruleKey) {
        this.ruleKey = ruleKey
    }

    @Generated
    Rule(NodeChild nodeChild, boolean loadDesc = false) {
        ruleKey = nodeChild.key.text()
        ruleName = nodeChild.name.text()
        severity = nodeChild.severity.text()
        ruleType = nodeChild.ruletype.text()
        ruleImplementationType = nodeChild.implementation.type.text()
        ruleDef = nodeChild.implementation.code.text()
        if(loadDesc) htmlDesc = nodeChild.description
        if (nodeChild.fix.code && nodeChild.fix.code.text()) {
            fixCode = nodeChild.fix.code.text()
            fixes = getFixes(nodeChild.fix.code.text())
            hasFix = true
        }
    }

    @Generated
    Rule(Map jsonNode, String type) {
        ruleImplementationType = jsonNode.implementationType
        overriddenRuleKey =  jsonNode.overriddenRuleKey
        if(jsonNode.projectVersions) projectVersions = jsonNode.projectVersions
        ruleDef = jsonNode.ruleDef
        severity = jsonNode.severity
        languageId = jsonNode.languageId ?: jsonNode.lang
        templateRuleKey = jsonNode.templateRuleKey
        ruleType = jsonNode.ruleType
        ruleKey = jsonNode.ruleKey
        tags = jsonNode.tags
        ruleName = jsonNode.ruleName
        htmlDesc = jsonNode.htmlDesc
        fixCode = jsonNode.fixCode
        if(jsonNode.fixes && !jsonNode.fixes.isEmpty()) {
            fixes = []
            jsonNode.fixes.each { fixJson -> fixes.add(new Fix(fixJson))}
            hasFix = true
        } else if(jsonNode.fixCode){
            fixCode = jsonNode.fixCode
            fixes = getFixes(jsonNode.fixCode)
            hasFix = true
        }
    }

    Rule(Map jsonNode) {
        setRuleKey(jsonNode)
        setTemplateRuleKey(jsonNode)
        ruleName = jsonNode.name
        severity = jsonNode.severity
        ruleType = jsonNode.type
        htmlDesc = jsonNode.htmlDesc
        languageId = jsonNode.languageId ?: jsonNode.lang
        if(!jsonNode.params.isEmpty()) {
            def impl = jsonNode.params.find { param -> param.key == 'Implementation' }
            ruleDef = impl?impl.defaultValue:emptyStr
            def implLang = jsonNode.params.find { param -> param.key == 'Code Type' }
            ruleImplementationType = implLang?implLang.defaultValue:'groovy'
            def overwrittenRule = jsonNode.params.find{param -> param.key == 'Rule Key'}
            overriddenRuleKey = overwrittenRule?( overwrittenRule.defaultValue ?: overwrittenRule.value):emptyStr
            def autoFix = jsonNode.params.find { fix -> fix.key == 'Auto Fix'}
            if (autoFix && autoFix.defaultValue && !autoFix.defaultValue.isEmpty()) {
                fixes = getFixes(autoFix.defaultValue)
                hasFix = true
            }
        }
        def tags = jsonNode.sysTags
        tags.addAll(jsonNode.tags)
        if(!tags.isEmpty()) {
            setTags(tags)
        }
    }

    // Evaluates the fix definition as a script with the Fix class bound
    static List<Fix> getFixes(String fixDefinition) {
        Binding sharedData = new Binding()
        sharedData.setProperty('Fix', Fix.class)
        GroovyShell shell = new GroovyShell(sharedData)
        return shell.evaluate(fixDefinition)
    }

    @Generated
    void setTags(List<String> tags) {
        this.tags = tags
        initProjectVersions()
    }

    void setRuleKey(String key) {
        ruleKey = key
    }

    void setRuleKey(Map jsonNode) {
        if (jsonNode.key)
            ruleKey = jsonNode.key.replaceAll(jsonNode.repo + ":", emptyStr)
        else
            ruleKey = emptyStr
    }

    @Generated
    void setTemplateRuleKey(jsonNode) {
        if (jsonNode.templateKey)
            templateRuleKey = jsonNode.templateKey.replaceAll("${jsonNode.repo}:", emptyStr)
        else
            templateRuleKey = emptyStr
    }

    void setTemplateRuleKey(String templateRuleKey) {
        this.templateRuleKey = templateRuleKey
    }

    @Generated
    void initProjectVersions() {
        tags.each{tag ->
            if(tag.startsWith(projectVersionKey))
                return projectVersions.add(tag.replaceAll(projectVersionKey, emptyStr))
        }
    }

    List getProjectVersions() {
        projectVersions
    }

    def getImplementationType() {
        if(!ruleImplementationType) return 'groovy'
        return ruleImplementationType.toLowerCase()
    }

    String toString(){
        return "Rule key ${ruleKey}, severity:: ${severity}, type :: ${ruleType}," +
                "\n                 description:: ${this.htmlDesc}, language:: ${languageId} "
    }
}
