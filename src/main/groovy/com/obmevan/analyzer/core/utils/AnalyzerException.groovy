/*
 * Checked exception that carries a message, optionally with the throwable that caused it.
 */
package com.obmevan.analyzer.core.utils

class AnalyzerException extends Exception {
    AnalyzerException(String msg){
        super(msg)
    }

    AnalyzerException(String msg, Throwable th){
        super(msg, th)
    }
}
