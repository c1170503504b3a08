package com.obmevan.analyzer.core.dto

import com.obmevan.analyzer.core.utils.Generated

class FixAllRequest {
    List<Rule> rules
    Map<String, Rule> rulesMap
    ScanRequest scanRequest
    FixRequest fixRequest
    final String commaStr = ','
    int maxIssuesToFix = 500
    List<String> ruleTypes
    List<String> ruleSeverities
    List<String> ruleTags

    void setRuleSeverities(String ruleSeverities){
        if(ruleSeverities){
            this.ruleSeverities = ruleSeverities.split(commaStr)
        }
    }

    void setRuleTypes(String ruleTypes){
        if(ruleTypes){
            this.ruleTypes = ruleTypes.split(commaStr)
        }
    }

    void setRuleTags(String ruleTags){
        if(ruleTags){
            this.ruleTags = ruleTags.split(commaStr)
        }
    }

    @Generated
    boolean checkRuleType(String ruleType) {
        return ruleTypes && !ruleTypes.isEmpty() && !ruleTypes.contains(ruleType)
    }
    @Generated
    boolean checkRuleSeverity(String ruleSeverity) {
        return ruleSeverities && !ruleSeverities.isEmpty() && !ruleSeverities.contains(ruleSeverity)
    }
    @Generated
    boolean checkRuleTags(List<String> tags) {
        return ruleTags && !ruleTags.isEmpty() && tags && !tags.isEmpty() && tags.intersect(ruleTags).isEmpty()
    }
}
