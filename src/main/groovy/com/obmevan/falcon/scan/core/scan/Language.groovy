/*
 * The languages a scan covers, each with the id its rule profile is asked for by, a display name,
 * its licence module, the application type id it is registered under, the analyzer scanner that
 * reads it and the rule fix class that fixes its issues (null where it has none).
 */
package com.obmevan.falcon.scan.core.scan

import com.obmevan.analyzer.core.scanner.api.IZApisScanner
import com.obmevan.analyzer.core.scanner.api.fix.ApiRuleFix
import com.obmevan.analyzer.core.scanner.apimgmt.IZAPIManagementScanner
import com.obmevan.analyzer.core.scanner.csharp.IZCSharpScanner
import com.obmevan.analyzer.core.scanner.kubernetes.IZKubernetesScanner
import com.obmevan.analyzer.core.scanner.logicapp.IZLogicAppScanner
import com.obmevan.analyzer.core.scanner.mule.IZMuleScanner
import com.obmevan.analyzer.core.scanner.mule.fix.MuleRuleFix
import com.obmevan.analyzer.core.scanner.oic.IZOICScanner
import com.obmevan.analyzer.core.scanner.wso2.IZWSO2Scanner
import com.obmevan.analyzer.core.scanner.wso2.fix.WSO2RuleFix

enum Language {
    MULE('mule', 'Mule', 'falcon_scan_mule', '1001', IZMuleScanner, MuleRuleFix),
    API('api', 'API', 'falcon_scan_api', '1002', IZApisScanner, ApiRuleFix),
    API_MANAGEMENT('api_management', 'API Management', 'falcon_scan_apimgr', '1003', IZAPIManagementScanner, null),
    KUBERNETES('kubernetes', 'Kubernetes', 'falcon_scan_kubernetes', '1004', IZKubernetesScanner, null),
    LOGIC_APP('logic_app', 'Logic App', 'falcon_scan_logicapp', '1005', IZLogicAppScanner, null),
    OIC('oic', 'OIC', 'falcon_scan_oic', '1006', IZOICScanner, null),
    WSO2('wso2', 'WSO2', 'falcon_scan_wso2', '1007', IZWSO2Scanner, WSO2RuleFix),
    CSHARP('csharp', 'C#', 'falcon_scan_csharp', '1008', IZCSharpScanner, null)

    final String id
    final String name
    final String licenseModule
    final String appTypeId
    final Class scannerClass
    final Class ruleFixClass

    Language(String id, String name, String licenseModule, String appTypeId, Class scannerClass, Class ruleFixClass) {
        this.id = id
        this.name = name
        this.licenseModule = licenseModule
        this.appTypeId = appTypeId
        this.scannerClass = scannerClass
        this.ruleFixClass = ruleFixClass
    }

    String toString() {
        return id
    }
}
