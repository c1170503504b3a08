package com.obmevan.analyzer.core.rules

import com.obmevan.analyzer.core.dto.QualityProfiles
import com.obmevan.analyzer.core.dto.Rule
import com.obmevan.analyzer.core.dto.RuleSyncRequest
import com.obmevan.analyzer.core.utils.Constants
import com.obmevan.analyzer.core.utils.Generated
import com.obmevan.analyzer.core.utils.HttpClient
import groovy.json.JsonSlurper
import groovy.xml.XmlSlurper
import org.apache.hc.client5.http.classic.methods.HttpGet
import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse

/**
 * Rules can be loaded from a local file or fetched using remote call to SonarQube
 */
class RulesLoader {

    @Generated
    static Object loadBuiltInRules(Map<String, Rule> ruleDefinition, InputStream rulesXmlInputStream) {
        if (ruleDefinition.isEmpty() && rulesXmlInputStream) {
            def response = new XmlSlurper().parse(rulesXmlInputStream)
            parseBuiltinRules(response, ruleDefinition)
        }
    }

    @Generated
    static Object loadBuiltInRulesFromStr(Map<String, Rule> ruleDefinition, String builtInRulesXml,
                                          boolean loadDesc = false) {
        if (ruleDefinition.isEmpty() && builtInRulesXml) {
            def response = new XmlSlurper().parseText(builtInRulesXml)
            parseBuiltinRules(response, ruleDefinition, loadDesc)
        }
    }

    @Generated
    static CloseableHttpResponse validateConnection(RuleSyncRequest sonarRequest) {
        def url = "${sonarRequest.host}/api/rules/search?languages=connVal"
        HttpGet ruleHttpRequest = HttpClient.createGetRequest(url)
        HttpClient.setAuthentication(ruleHttpRequest, sonarRequest.authentication)
        HttpClient.getHttpResponse(ruleHttpRequest)
    }

    @Generated
    static QualityProfiles getQualityProfiles(RuleSyncRequest sonarRequest) {
        def url = "${sonarRequest.host}/api/qualityprofiles/search?language=${sonarRequest.language}"
        if (sonarRequest.platformType && sonarRequest.platformType == Constants.ANALYZER_PLATFORM_TYPE_PAAS) {
            def qp = "language=${sonarRequest.language}&organization=${sonarRequest.organization}"
            url = "${sonarRequest.host}/api/qualityprofiles/search?${qp}"
        }
        HttpGet ruleHttpRequest = HttpClient.createGetRequest(url)
        HttpClient.setAuthentication(ruleHttpRequest, sonarRequest.authentication)
        def qualityProfile = HttpClient.execute(ruleHttpRequest)
        qualityProfile = new JsonSlurper().parseText(qualityProfile)
        parseQualityProfiles(qualityProfile)
    }

    static parseQualityProfiles(qualityProfile) {
        QualityProfiles profiles = new QualityProfiles()
        qualityProfile.profiles.each { qp ->
            QualityProfiles.QualityProfile qpBean = new QualityProfiles.QualityProfile()
            qpBean.key = qp.key
            qpBean.name = qp.name
            qpBean.isDefault = qp.isDefault
            profiles.add(qpBean)
        }
        profiles
    }

    @Generated
    static List<Rule> getRulesFromServer(RuleSyncRequest ruleSyncRequest) {
        def activeRules = []
        def url = "${ruleSyncRequest.host}/api/rules/search?f=${ruleSyncRequest.fields}"
        url = "${url}&ps=${ruleSyncRequest.pageSize}&s=${ruleSyncRequest.sort}&activation=${ruleSyncRequest.activation}"
        url = "${url}&qprofile=${ruleSyncRequest.qualityProfile}&is_template=${ruleSyncRequest.isTemplate}"
        getRules(url, 1, ruleSyncRequest, activeRules)
        activeRules
    }

    static parseRules(rulesResponse, activeRules, RuleSyncRequest ruleSyncRequest) {
        if (!rulesResponse) {
            return false
        }
        rulesResponse = new JsonSlurper().parseText(rulesResponse)
        if (rulesResponse.actives) {
            rulesResponse.rules.each { rule ->
                def active = rulesResponse.actives[rule.key]
                if (active) {
                    rule.severity = getCleanCodeSeverity(active.severity[0], ruleSyncRequest)
                    activeRules.add(new Rule(rule))
                }
            }
        }
        rulesResponse.rules && rulesResponse.rules.size() == ruleSyncRequest.pageSize
    }

    static getCleanCodeSeverity(String severity, RuleSyncRequest ruleSyncRequest) {
        if (ruleSyncRequest.isCleanCodeEnabled) {
            switch (severity) {
                case "BLOCKER":
                case "CRITICAL":
                    return "HIGH"
                case "MAJOR":
                    return "MEDIUM"
                case "MINOR":
                case "INFO":
                    return "LOW"
            }
        }
        return severity
    }

    private static void parseBuiltinRules(def xmlNode, Map<String, Rule> ruleDefinition, boolean loadDesc = false) {
        xmlNode.rule.each { node ->
            ruleDefinition.put(node.key.text(), new Rule(node, loadDesc))
        }
    }

    @Generated
    private static getRules(String url, int counter, RuleSyncRequest ruleSyncRequest, activeRules) {
        HttpGet ruleHttpRequest = HttpClient.createGetRequest("${url}&p=$counter")
        HttpClient.setAuthentication(ruleHttpRequest, ruleSyncRequest.authentication)
        def rulesResponse = HttpClient.execute(ruleHttpRequest)
        boolean moreRulesExists = parseRules(rulesResponse, activeRules, ruleSyncRequest)
        if (moreRulesExists) {
            counter++
            getRules(url, counter, ruleSyncRequest, activeRules)
        }
    }
}
