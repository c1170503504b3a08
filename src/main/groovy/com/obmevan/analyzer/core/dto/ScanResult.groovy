package com.obmevan.analyzer.core.dto

import com.obmevan.analyzer.core.utils.Generated

class ScanResult {
    Rule rule
    Integer lineNumber
    String filePath
    String projectType
    String projectVersion
    String id
    String description
    ClassLoader classLoader
    List<ScanResult> scanResults
    def node

    ScanResult(Rule rule, Integer lineNumber, String filePath, String projectType = null, String projectVersion = null) {
        this.rule = rule
        this.lineNumber = lineNumber
        this.filePath = filePath
        this.projectType = projectType
        this.projectVersion = projectVersion
    }

    @Override
    @Generated
    boolean equals(Object obj) {
        ScanResult scanResult = null
        if (obj instanceof ScanResult) {
            scanResult = obj
        } else {
            return false
        }
        return ((rule.ruleKey == scanResult.getRule().getRuleKey()) && (lineNumber == scanResult.getLineNumber())
                && (filePath == scanResult.getFilePath()) && id == scanResult.id)
    }

    @Override
    int hashCode() {
        int hash = lineNumber ?: 0

        if (filePath) {
            hash = hash + filePath.hashCode()
        }

        if (rule && rule.ruleKey) {
            hash = hash + rule.ruleKey.hashCode()
        }
        if (id) {
            hash = hash + id.hashCode()
        }
        return hash
    }

    @Override
    String toString() {
        "Rule Key::  ${rule.ruleKey}, rule name :: ${rule.ruleName}, lineNumber:: ${lineNumber},\n                     file:: ${filePath}, id: ${id}, language:: ${rule.languageId} \n"
    }
}
