/*
 * Holds an XML namespace prefix, its URI and its schema location; the static create factory only
 * calls the constructor.
 */
package com.obmevan.analyzer.core.dto

class Namespace {
    String prefix
    String namespace
    String schemaLocation

    Namespace(String prefix, String namespace, String schemaLocation) {
        this.prefix = prefix
        this.namespace = namespace
        this.schemaLocation = schemaLocation
    }

    static create(String prefix, String namespace, String schemaLocation) {
        return new Namespace(prefix, namespace, schemaLocation)
    }
}
