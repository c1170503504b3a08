/*
 * Holds three maps keyed by API file path: unresolved models, resolved models and parsed
 * documents. The getters return the live maps, so callers fill them directly.
 */
package com.obmevan.analyzer.core.scanner.api

import amf.client.model.domain.WebApi

import webapi.WebApiDocument

class ApiConfigurations {
    private final Map<String, WebApi> API_CONFIGURATIONS = [:]
    private final Map<String, WebApi> API_CONFIGURATIONS_RESOLVED = [:]
    private final Map<String, WebApiDocument> API_DOCUMENT = [:]

    Map<String, WebApiDocument> getDocument() {
        return API_DOCUMENT
    }

    Map<String, WebApi> get() {
        return API_CONFIGURATIONS
    }

    Map<String, WebApi> getResolved() {
        return API_CONFIGURATIONS_RESOLVED
    }

    /**
     * Checks only the unresolved map; ApiConfigurationParser fills it together with the other two.
     */
    public boolean isEmpty() {
        return API_CONFIGURATIONS.isEmpty()
    }
}
