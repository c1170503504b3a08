package com.obmevan.analyzer.core.evaluate

import com.obmevan.analyzer.core.dto.Analysis
import com.obmevan.analyzer.core.dto.Rule
import com.obmevan.analyzer.core.dto.ScanResult
import com.obmevan.analyzer.core.utils.Generated
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class RulesEvaluator {
    private static final Logger LOGGER = LoggerFactory.getLogger(RulesEvaluator.class)

    Analysis analysis
    Map<String, List<ScanResult>> scanResults

    public RulesEvaluator(Analysis analysis) {
        this.analysis = analysis
        scanResults = [:]
    }

    public Map<String, List<ScanResult>> evaluate(List<Rule> rules, Map<String, Rule> builtInRules) {
        if (!rules) {
            return null
        }

        GroovyRuleEvaluator groovyRuleEvaluator = new GroovyRuleEvaluator(analysis, scanResults)
        JavaScriptRuleEvaluator javaScriptRuleEvaluator = new JavaScriptRuleEvaluator(analysis, scanResults)

        rules.each { rule ->
            try {
                if (!isRuleValid(rule)) {
                    return null
                }
                setRuleProperties(rule, builtInRules)
                switch (rule.getImplementationType()) {
                    case 'groovy':
                        groovyRuleEvaluator.evaluate(rule)
                        break
                    case 'javascript':
                        javaScriptRuleEvaluator.evaluate(rule)
                        break
                    case 'izlang':
                        LOGGER.warn("izlang language is not implemented yet")
                        break
                    default:
                        // groovy by default
                        groovyRuleEvaluator.evaluate(rule)
                        break
                }
            } catch (Exception ex) {
                ex.printStackTrace()
                LOGGER.error("Error evaluating rule ${rule}", ex)
            }
        }
        javaScriptRuleEvaluator.context.close()

        return scanResults
    }

    def setRuleProperties(Rule rule, Map<String, Rule> builtInRules) {
        if (!rule.ruleDef && builtInRules.containsKey(rule.ruleKey)) {
            setRuleImplementation(rule.ruleKey, rule, builtInRules)
        } else if (rule.overriddenRuleKey) {
            setRuleImplementation(rule.overriddenRuleKey, rule, builtInRules)
        }
    }

    def setRuleImplementation(String ruleKey, Rule rule, Map<String, Rule> builtInRules) {
        def implRule = builtInRules.get(ruleKey)
        rule.ruleImplementationType = implRule.getImplementationType()
        rule.ruleDef = implRule.ruleDef
        if (implRule.fixes) {
            rule.hasFix = true
        }
    }

    @Generated
    boolean isRuleValid(Rule rule) {
        rule && (rule.getProjectVersions().isEmpty() || rule.getProjectVersions().contains(analysis.projectVersion))
    }
}
