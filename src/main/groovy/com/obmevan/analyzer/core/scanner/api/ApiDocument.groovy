/*
 * Wraps an AMF Document, forwarding unknown calls and property access to it, and adds
 * sourceVendor, which derives a vendor name from the document's source spec.
 */
package com.obmevan.analyzer.core.scanner.api

import amf.core.client.platform.model.document.Document

/**
 * Wraps a single AMF API {@link amf.core.client.platform.model.document.Document},
 * delegating unknown methods and properties to it.
 */
class ApiDocument {

    final Document document

    ApiDocument(Document document) {
        this.document = document
    }


    Optional sourceVendor() {
        def specOpt = this.document.sourceSpec()
        if (!specOpt.isPresent())
            return Optional.empty()
        // Keeps the text before the first space, so an id of "X 1.0" yields "X".
        String vendorName = specOpt.get().id().split(' ') [ 0 ]

        // the vendor name is exposed as a closure on the Expando
        def vendor = new Expando()
        vendor.name = { vendorName }
        Optional.of(vendor)
    }

    /**
     * Calls and property reads or writes not defined here go straight to the wrapped document.
     */
    def methodMissing(String name, def args) {
        document.invokeMethod(name, args)
    }

    def propertyMissing(String name) {
        document."$name"
    }

    def propertyMissing(String name, def value) {
        document."$name" = value
    }

}
