package com.obmevan.analyzer.core.license

import com.obmevan.analyzer.core.utils.AnalyzerException
import com.obmevan.analyzer.core.utils.Constants
import com.obmevan.analyzer.core.utils.Generated
import com.obmevan.analyzer.core.utils.HttpClient
import groovy.json.JsonOutput
import groovy.json.JsonSlurper
import org.apache.hc.client5.http.classic.methods.HttpPost
import java.nio.charset.StandardCharsets
import java.security.MessageDigest

public class License {

    @Generated
    public static Map getLicenseModules(LicenseRequest licenseRequest) {
        if (!licenseRequest.getBusinessGroup() || !licenseRequest.getEmailId() || !licenseRequest.getProjectKey()) {
            throw new AnalyzerException("Email Id or Organization or projectKey is not configured")
        }

        def privilegesJson = [:]
        privilegesJson.applicationKey = licenseRequest.getApplicationKey()
        privilegesJson.businessKey = licenseRequest.getBusinessGroup()
        privilegesJson.emailId = licenseRequest.getEmailId()
        privilegesJson.projectKey = licenseRequest.getProjectKey()
        privilegesJson.token = getMD5(licenseRequest.getBusinessGroup())
        privilegesJson = JsonOutput.toJson(privilegesJson)

        String url = "${licenseRequest.getHost()}${Constants.IZ_LICENSE_SERVER_GET_PRIVILEGES_HOST}"
        HttpPost httpPost = HttpClient.createPostRequest(url, privilegesJson)
        httpPost.setHeader("Content-Type", "application/json")

        def licenseModules = new JsonSlurper().parseText(HttpClient.execute(httpPost))

        if (licenseModules && licenseModules.header && licenseModules.header.code == 0) {
            return (Map) licenseModules.body
        }

        return [:]
    }

    public static String getMD5(String value) throws Exception {
        MessageDigest md = MessageDigest.getInstance("MD5")
        byte[] hashInBytes = md.digest(value.getBytes(StandardCharsets.UTF_8))

        StringBuilder sb = new StringBuilder()
        for (byte b : hashInBytes) {
            sb.append(String.format("%02x", b))
        }

        return sb.toString()
    }

    @Generated
    public static boolean validateLicense(Map<String, String> request) {
        Map modules = getModules(request)
        return isModuleValid(modules.modules, request.licenseModule)
    }

    @Generated
    public static boolean isModuleValid(List<String> modules, String licenseModule) {
        return modules && (modules.contains(licenseModule) || modules.contains("*"))
    }

    @Generated
    public static Map getModules(Map<String, String> request) {
        String businessGroup = ""
        if (request.platformType == Constants.ANALYZER_PLATFORM_TYPE_PAAS) {
            businessGroup = request.organization
            if (businessGroup == null || businessGroup.isEmpty()) {
                throw new AnalyzerException(
                    "Error validating license. Organization is not provided." +
                    " Use -Dsonar.organization=<Your organization key created in IZ Analyzer>")
            }
        } else {
            businessGroup = request.businessGroup
        }

        LicenseRequest licenseRequest = new LicenseRequest(request.platformType, request.host)
        licenseRequest.setEmailId(request.emailId)
        licenseRequest.setBusinessKey(businessGroup)
        licenseRequest.setProjectKey(request.projectKey)

        if (licenseRequest.getEmailId() == null || licenseRequest.getProjectKey() == null || businessGroup == null || businessGroup.isEmpty()) {
            throw new AnalyzerException("Error validating license." +
                    " Email Id or Business group or sonar.projectKey is not configured ")
        }

        return getLicenseModules(licenseRequest)
    }
}
