/*
 * Pairs a log message with an optional file location for an automatic fix. The one-argument
 * constructor and factory leave the location null.
 */
package com.obmevan.analyzer.core.dto

class AutoFixLog {
    String message
    String fileLocation

    AutoFixLog(String message) {
        this(message, null)
    }

    AutoFixLog(String message, String fileLocation) {
        this.message = message
        this.fileLocation = fileLocation
    }

    static create(String message, String fileLocation) {
        return new AutoFixLog(message, fileLocation)
    }

    static create(String message) {
        return new AutoFixLog(message)
    }

    @Override
    String toString() {
        // A null location is printed as the text "null".
        return "LOG:: $message, FILE: $fileLocation"
    }

}
