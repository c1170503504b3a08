/*
 * Constants shared by the C# scanner: language key, fallback project version, root marker
 * extensions and an initially empty built-in rules map.
 */
package com.obmevan.analyzer.core.scanner.csharp

import com.obmevan.analyzer.core.dto.Rule

class CSharpConstants {
    public final static Map<String, Rule> CSHARP_BUILT_IN_RULES = [:]
    final static String CSHARP_KEY = "csharp"
    final static String DEFAULT_PROJECT_VERSION = "1.0.0"
    final static String[] CSHARP_IDENTIFIER_EXTENSIONS = ["csproj", "sln"] as String[]

}
