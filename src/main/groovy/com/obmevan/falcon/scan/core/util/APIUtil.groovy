/*
 * Fetches an API asset from Anypoint Exchange and reads its endpoints. downloadAPI trades client
 * credentials for an access token and asks the Exchange asset endpoint for the asset's file list.
 * It downloads the fat-raml file through downloadInputStream into the temp directory and unzips it
 * into a directory with the same random name. getEndpoints then parses that directory into a
 * WebApi and lists its endpoints. The token goes out as a bearer header on both requests.
 */
package com.obmevan.falcon.scan.core.util

import amf.client.model.domain.WebApi

import com.obmevan.agent.job.util.auth.AccessToken
import com.obmevan.agent.job.util.dto.Context
import com.obmevan.analyzer.core.dto.Analysis
import com.obmevan.analyzer.core.dto.ScanRequest
import com.obmevan.analyzer.core.scanner.api.ApiConfigurationParser
import com.obmevan.analyzer.core.scanner.api.IZApisScanner

import groovy.json.JsonSlurper

import net.lingala.zip4j.ZipFile

import org.apache.hc.client5.http.classic.methods.HttpGet
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient
import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse
import org.apache.hc.client5.http.impl.classic.HttpClients
import org.apache.hc.core5.http.io.entity.EntityUtils

class APIUtil {
    private static final String AUTHORIZATION_KEY = "Authorization"
    private static final String BEARER_KEY = "bearer"

    private static final int DOWNLOAD_PROGRESS_PER = 10


    /**
     * gav must expose groupId, artifactId and version, and config must hold clientId and
     * clientSecret; the result is a directory such as <tmpdir>/<uuid>, beside <tmpdir>/<uuid>.zip.
     */
    static File downloadAPI(Map config, def gav) {
        Context context = Context.builder().context([:]).build()
        context.context.put("anypointClientId", config.clientId)
        context.context.put("anypointClientSecret", config.clientSecret)

        def accessToken = AccessToken.get(context)
        HttpGet httpGet = new HttpGet("https://anypoint.mulesoft.com/exchange/api/v2/" +
                "assets/${gav.groupId}/${gav.artifactId}/${gav.version}/asset")
        httpGet.addHeader(AUTHORIZATION_KEY, "$BEARER_KEY ${accessToken}")
        String respStr
        try (CloseableHttpClient client = HttpClients.createDefault()
             CloseableHttpResponse response = client.execute(httpGet)) {
            respStr = EntityUtils.toString(response.getEntity())
        }
        def jsonResp = new JsonSlurper().parseText(respStr)
        // Takes the first listed file whose classifier contains fat-raml; safe navigation skips
        // entries that have no classifier.
        def downloadLink = jsonResp.files.find { it.classifier?.contains("fat-raml") }
        URL url = new URL(downloadLink.downloadURL)
        URLConnection connection = url.openConnection()
        connection.setRequestProperty(AUTHORIZATION_KEY, "$BEARER_KEY ${accessToken}")
        String zipName = UUID.randomUUID().toString()
        File apiZipPath = downloadInputStream(connection.getInputStream(),
                new File(System.getProperty("java.io.tmpdir")), zipName + ".zip", connection.contentLengthLong)
        def appDir = new File(apiZipPath.getParentFile(), zipName)
        appDir.mkdirs()
        new ZipFile(apiZipPath).extractAll(appDir.toString())
        return appDir
    }

    /**
     * Expects a directory laid out as downloadAPI returns it; the scanner's metadata names the
     * project handler file that the parser loads as the root document.
     */
    static def getEndpoints(File ramlDir) {
        IZApisScanner scanner = new IZApisScanner([], new ScanRequest())
        Analysis analysis = scanner.getMetaData(ramlDir)
        ApiConfigurationParser apiConfigurationParser = new ApiConfigurationParser(ramlDir, analysis)
        def doc = apiConfigurationParser.getWebApi(analysis.projectHandlerFile, true)
        WebApi webApi = doc.encodes()
        return webApi.endPoints()
    }

    private static downloadInputStream(InputStream is, File downloadPath, String filename, def contentLength) {
        File outputFile = new File(downloadPath, filename)
        FileOutputStream fos = new FileOutputStream(outputFile)
        def totalRead = 0
        def lastPrintedPercentage = -10

        int inByte = 0
        def buffer = new byte[8192]
        try {
            while ((inByte = is.read(buffer)) != -1) {
                fos.write(buffer, 0, inByte)
                totalRead += inByte
                // contentLengthLong is -1 when the server sends no length, and progress tracking is
                // then skipped.
                if (contentLength && contentLength > 0) {
                    def percentage = ((totalRead * 100.0) / contentLength).round(2)
                    if (percentage >= lastPrintedPercentage + DOWNLOAD_PROGRESS_PER) {
                        // Keeps the value on a multiple of ten: with contentLength 1000 and 250 bytes
                        // read, percentage is 25.00, which reaches -10 + 10, so it becomes 25 - 5 =
                        // 20, and the next change needs 30 or more.
                        lastPrintedPercentage = percentage - (percentage % DOWNLOAD_PROGRESS_PER)
                    }
                }
            }
        } finally {
            is.close()
            fos.close()
        }
        return outputFile
    }
}
