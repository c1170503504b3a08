/*
 * Parses the project's API specification file (RAML 0.8 or 1.0, Swagger 2.0 or OpenAPI 3.0) into
 * web API models and records them on the analysis. parse() calls getWebApi twice on the analysis's
 * handler file, once without and once with resolution. It stores the unresolved model, the
 * resolved model and the first parsed document in one ApiConfigurations, each keyed by the file's
 * absolute path. getWebApi chooses the parser and resolver from the analysis's project version and
 * holds the shared ApiConstants lock only while parsing.
 */
package com.obmevan.analyzer.core.scanner.api

import amf.client.model.domain.WebApi
import amf.client.resolve.Oas20Resolver
import amf.client.resolve.Oas30Resolver
import amf.client.resolve.Raml08Resolver
import amf.client.resolve.Raml10Resolver
import amf.client.resolve.Resolver

import com.obmevan.analyzer.core.dto.Analysis
import com.obmevan.analyzer.core.parser.IZParser

import org.apache.commons.io.FilenameUtils
import org.slf4j.Logger
import org.slf4j.LoggerFactory

import webapi.Oas20
import webapi.Oas30
import webapi.Raml08
import webapi.Raml10
import webapi.WebApiDocument

class ApiConfigurationParser implements IZParser {
    private static final Logger LOGGER = LoggerFactory.getLogger(ApiConfigurationParser.class)
    /**
     * The extension is compared exactly, so files ending in "yml" or "YAML" go to the plain parse
     * call instead of parseYaml.
     */
    private final String YAML_KEY = "yaml"
    File projectRoot
    Analysis analysis

    /**
     * Leaves projectRoot and analysis null; analysis must be set before parse or getWebApi is
     * called, since both read it.
     */
    ApiConfigurationParser() {
    }

    ApiConfigurationParser(final File projectRoot, final Analysis analysis) {
        this.projectRoot = projectRoot
        this.analysis = analysis
    }

    @Override
    def parse() throws Exception {
        WebApiDocument webApiDocument = getWebApi(analysis.getProjectHandlerFile(), false)
        WebApi webApi = webApiDocument.encodes()
        // Parsing the file a second time gives the resolved view its own document, apart from the
        // unresolved one stored below.
        WebApi webApiResolved = getWebApi(analysis.getProjectHandlerFile(), true).encodes()
        ApiConfigurations apiConfigurations = new ApiConfigurations()
        apiConfigurations.get().put(analysis.getProjectHandlerFile().getAbsolutePath(), webApi)
        apiConfigurations.getResolved().put(analysis.getProjectHandlerFile().getAbsolutePath(), webApiResolved)
        apiConfigurations.getDocument().put(analysis.getProjectHandlerFile().getAbsolutePath(), webApiDocument)
        // Later stages look up the parsed specs through this key.
        analysis.parsedConfiguration.put("API_CONFIGURATIONS", apiConfigurations)
    }

    public WebApiDocument getWebApi(File apiFile, boolean resolve) throws Exception {
        URI uri = apiFile.toURI()
        // Builds the location string from scheme and path, for example "file:/work/app/api.raml".
        String filePath = uri.getScheme() + ":" + uri.getPath()
        String fileExt = FilenameUtils.getExtension(apiFile.getName())
        Resolver resolver = null
        WebApiDocument doc = null

        try {
            // Parsing is serialized through the shared API mutex
            ApiConstants.API_MUTEX.lock()
            // Version strings must match one of these cases exactly; any other value leaves doc
            // and resolver null.
            switch (analysis.getProjectVersion()) {
                case "raml_0.8":
                    doc = Raml08.parse(filePath).get()
                    resolver = new Raml08Resolver()
                    break
                case "raml_1.0":
                    doc = Raml10.parse(filePath).get()
                    resolver = new Raml10Resolver()
                    break
                case "swagger_2.0":
                    if (fileExt == YAML_KEY) {
                        doc = Oas20.parseYaml(filePath).get()
                    } else {
                        doc = Oas20.parse(filePath).get()
                    }
                    resolver = new Oas20Resolver()
                    break
                case "openapi_3.0.0":
                    // Parse errors are logged here and handed on to the caller, as in the other cases.
                    try {
                        if (fileExt == YAML_KEY) {
                            doc = Oas30.parseYaml(filePath).get()
                        } else {
                            doc = Oas30.parse(filePath).get()
                        }
                        resolver = new Oas30Resolver()
                    } catch (Exception e) {
                        LOGGER.error("Error getting Webapi document", e)
                        throw e
                    }
                    break
            }
        }
        finally {
            ApiConstants.API_MUTEX.unlock()
        }

        // Resolution runs after the lock is released, so it is not serialized with other parses.
        if (resolve) {
            resolver?.resolve(doc)
        }
        return doc
    }
}
