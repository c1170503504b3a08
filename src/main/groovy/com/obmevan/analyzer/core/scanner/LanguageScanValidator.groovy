package com.obmevan.analyzer.core.scanner

/**
 * Tells whether a project folder holds a project of one language; LanguageIdentifier asks the
 * validator of the language a scanner names.
 */
abstract class LanguageScanValidator {
    abstract boolean canScan(File projectPath)
}
