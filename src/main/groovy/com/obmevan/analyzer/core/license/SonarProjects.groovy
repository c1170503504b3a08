package com.obmevan.analyzer.core.license

import com.obmevan.analyzer.core.dto.LicenseResponse
import com.obmevan.analyzer.core.dto.SonarRequest
import com.obmevan.analyzer.core.utils.Constants
import com.obmevan.analyzer.core.utils.Generated
import com.obmevan.analyzer.core.utils.HttpClient
import groovy.json.JsonSlurper
import java.nio.charset.StandardCharsets
import org.apache.hc.client5.http.classic.methods.HttpGet
import org.apache.hc.client5.http.classic.methods.HttpUriRequestBase
import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse
import org.apache.hc.core5.http.io.entity.EntityUtils
import org.apache.http.HttpHeaders
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class SonarProjects {

  private static final Logger LOGGER = LoggerFactory.getLogger(SonarProjects.class)

  static final String PUBLIC_VISIBILITY = 'public'

  @Generated
  static List<String> getPrivateProjects(SonarRequest sonarRequest) {
    def projects = []
    paginateProjects(sonarRequest, 1, projects)
    return projects
  }

  @Generated 
  static void paginateProjects(SonarRequest sonarRequest, int page,  List<String> projects) {
    
    String qp = "filter=languages=${sonarRequest.language}&organization=${sonarRequest.organization}" 
    String url = "${sonarRequest.host}${Constants.SONARQUBE_SEARCH_PROJECTS}?ps=100&p=${page}&${qp}"
    HttpGet httpGet = HttpClient.createGetRequest(url)
    setAuthentication(sonarRequest, httpGet)
    def response = HttpClient.execute(httpGet)
    response = new JsonSlurper().parseText(response)
    if(response.components.isEmpty()) {
      return //terminating recursion
    }
    response.components.each { comp ->
      if(comp.visibility == 'private') projects.add(comp.key)
    }
    page++
    paginateProjects(sonarRequest,page,projects)
  }
  /**
   * Checks whether a project with the request's key exists for the request's language.
   */
  @Generated
  static boolean hasProject(SonarRequest sonarRequest) {
    String query = "${sonarRequest.language} and query=\"${sonarRequest.projectKey}\" "
    query = URLEncoder.encode(query.trim(), 'UTF-8')
    String url = "${sonarRequest.host}${Constants.SONARQUBE_SEARCH_PROJECTS}?ps=1&filter=languages=${query}"
    HttpGet httpGet = HttpClient.createGetRequest(url)
    setAuthentication(sonarRequest, httpGet)
    def response = HttpClient.execute(httpGet)
    response = new JsonSlurper().parseText(response)
    return response.paging.total > 0
  }

  @Generated
  static boolean isPublicProject(SonarRequest sonarRequest) {
    def visibility = SonarProjects.PUBLIC_VISIBILITY
    String query = "query=\"${sonarRequest.projectKey}\" "
    query = URLEncoder.encode(query.trim(), StandardCharsets.UTF_8)
    String qp =  "ps=300&organization=${sonarRequest.organization}&filter=${query}"
    String url = "${sonarRequest.host}${Constants.SONARQUBE_SEARCH_PROJECTS}?${qp}"
    HttpGet httpGet =  HttpClient.createGetRequest(url)
    setAuthentication(sonarRequest, httpGet)
    def response = HttpClient.execute(httpGet)
    response = new JsonSlurper().parseText(response)
    response.components.each { comp ->
      if(comp.key == sonarRequest.projectKey) {
        visibility = comp.visibility
        return comp.visibility
      }
    }
    return visibility == SonarProjects.PUBLIC_VISIBILITY
  }

  @Generated 
  static boolean validateProjectLanguage(SonarRequest sonarRequest){
    def projectExistsForLanguage = false
    String query = "${sonarRequest.language} and query=\"${sonarRequest.projectKey}\" "
    query = URLEncoder.encode(query.trim(), StandardCharsets.UTF_8)
    String qp = "ps=300&organization=${sonarRequest.organization}&filter=languages=${query}"
    String url = "${sonarRequest.host}${Constants.SONARQUBE_SEARCH_PROJECTS}?${qp}"
    HttpGet httpGet = HttpClient.createGetRequest(url)
    setAuthentication(sonarRequest, httpGet)
    def response = HttpClient.execute(httpGet)
    response = new JsonSlurper().parseText(response)
      response.components.each { comp ->
       if(comp.key == sonarRequest.projectKey) {
         projectExistsForLanguage = true
         return true
       }
      }
    return projectExistsForLanguage
  }

  @Generated 
  static int getTotalProjects(SonarRequest sonarRequest) {
    String qp =  "ps=1&filter=languages=${sonarRequest.language}"
    String url = "${sonarRequest.host}${Constants.SONARQUBE_SEARCH_PROJECTS}?${qp}"
    HttpGet httpGet = HttpClient.createGetRequest(url)
    if(sonarRequest.authentication){
      HttpClient.setAuthentication(httpGet, sonarRequest.authentication)
    }
    if(sonarRequest.cookies){
      HttpClient.setCookie(httpGet, sonarRequest.getHeaderCookie())
    }
    CloseableHttpResponse response = HttpClient.executeRequest(httpGet)
    if(response.getCode() == 200) {
      def result = EntityUtils.toString(response.getEntity())
      result = new JsonSlurper().parseText(result)
      return result.paging.total
    } else if (response.getCode() == 500) {
      String msg = "Please report this to support@vendor.example. ${EntityUtils.toString(response.getEntity())}"
      LOGGER.warn("There was an error retrieving the projects count. ${msg}")
    }
    return 0
 
  }

  @Generated
  static  LicenseResponse validateLicense(SonarRequest sonarRequest,
                                          Map<String,String> licenseRequest, String module) {
   LicenseResponse licenseResponse = new LicenseResponse()
    try {
      def licenseModules = License.getModules(licenseRequest)
      licenseResponse.modules = licenseModules.modules
      def metadata = licenseModules[module] 
      int currentCount = 0
      boolean hasCurrentProject = false
      if(licenseRequest.platformType  == Constants.ANALYZER_PLATFORM_TYPE_PAAS) {
       def privateProjects = getPrivateProjects(sonarRequest)
       currentCount = privateProjects.size()
       boolean isPublic = isPublicProject(sonarRequest)
       if(!isPublic && privateProjects.contains(sonarRequest.projectKey)  &&
          metadata && currentCount <= metadata.allowedProjects) {
         hasCurrentProject = true
       }
      } else {
        currentCount = getTotalProjects(sonarRequest)
        hasCurrentProject = hasProject(sonarRequest)
      }
      if(licenseResponse.modules && licenseResponse.modules.contains(module)){
          licenseResponse.licenseValid = true
        }
     // without metadata for the module, no project counts are filled in
     if (!metadata) {
       return licenseResponse
     }
     if(hasCurrentProject || currentCount < metadata.allowedProjects) {
         licenseResponse.projectsExceeded = false
     }
     if (currentCount > metadata.allowedProjects) {
       licenseResponse.projectsExceeded = true
     }
     licenseResponse.allowToExceed = metadata.allowToExceed
     licenseResponse.currentProjects = currentCount
     licenseResponse.allowedProjects = metadata.allowedProjects
    } catch (Exception e) {
      LOGGER.error("Error validating license", e)
    }
    return licenseResponse
}
  
  @Generated 
  private static setAuthentication(SonarRequest sonarRequest, HttpUriRequestBase httpRequestBase) {
    if(sonarRequest.authentication) {
      HttpClient.setAuthentication(httpRequestBase, sonarRequest.authentication)
    }
    if(sonarRequest.cookies) {
      HttpClient.setCookie(httpRequestBase, sonarRequest.getHeaderCookie())
    }
    if(sonarRequest.authHeader){
      httpRequestBase.addHeader(HttpHeaders.AUTHORIZATION, sonarRequest.authHeader)
    }
  }
  
}
