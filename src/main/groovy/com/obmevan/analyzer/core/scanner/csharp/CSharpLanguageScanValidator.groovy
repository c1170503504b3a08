/*
 * Accepts a project only when IZCSharpScanner.canScanProject finds a root .csproj or .sln file
 * plus any .cs file.
 */
package com.obmevan.analyzer.core.scanner.csharp

import com.obmevan.analyzer.core.scanner.LanguageScanValidator

class CSharpLanguageScanValidator extends LanguageScanValidator {
    @Override
    boolean canScan(File projectPath) {
        return IZCSharpScanner.canScanProject(projectPath)
    }
}
