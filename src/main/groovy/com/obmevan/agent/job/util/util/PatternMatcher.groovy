/*
 * Decides whether application data satisfies a rule set. matchPatternConfig walks each key of
 * patternConfig.config and reads applicationData[key]. It sends the entry to either the regex-list
 * check (validatePatternType) or the numeric comparison check (validateCompareType), then folds
 * the per-key results with AND by default or OR. validatePatternType applies the exclude list
 * before the include list. validatePattern reports whether any value fully matches any regex.
 */
package com.obmevan.agent.job.util.util

public class PatternMatcher {

    public static boolean matchPatternConfig(patternConfig, applicationData) {

        if(!patternConfig || !applicationData) {
            return false

        }

        String operator = 'and'

        // A missing operator or "and" in any letter case gives AND; any other operator string,
        // such as "or", gives OR.
        boolean isAndCondition = !patternConfig.operator || (patternConfig.operator.toLowerCase() == operator)

        boolean patternOutput

        // The start value is the identity of the fold: true for AND and false for OR, so an empty
        // config yields true under AND and false under OR.
        if(isAndCondition) {
            patternOutput = true

        } else {
            patternOutput = false

        }

        String pattern = 'pattern'
        String comp = 'compare'
        for(String key : patternConfig.config?.keySet()) {
            def val = patternConfig.config.get(key)

            def resp
            def appData = applicationData[key]

            // An entry without a type counts as a pattern check; an unknown type yields false for
            // that key.
            String patternType= (val.type)?: pattern

            switch(patternType) {

                case pattern:
                    resp = validatePatternType(val, appData)
                    break

                case comp:
                     resp = validateCompareType(val, appData)
                    break

                default:
                    resp = false

            }

            // No short-circuit happens, so every entry is checked even after the result is
            // settled.
            if(isAndCondition) {
                patternOutput = (patternOutput && resp)

            } else {
                patternOutput = (patternOutput || resp)

            }

        }
        patternOutput

    }

    public static def validateCompareType(patternConf, appData) {

        // Returns false only when both operator and value are missing; an unlisted operator leaves
        // resp false.
        if(!patternConf.operator && !patternConf.value) {
            return false

        }

        def resp = false
        def operator = patternConf.operator

        switch (operator) {
            case '<':
                // Uses Groovy comparison, so appData 5 with operator '<' and value 10 gives true.
                resp = appData < (patternConf.value)
                break

            case '>':
                resp = appData > (patternConf.value)
                break

            case '<=':
                resp = appData <= (patternConf.value)
                break

            case '>=':
                resp = appData >= (patternConf.value)
                break

        }

        resp

    }

    public static def validatePatternType(patternConf, appData) {

        // If both include exclude blank or appData null
        if((patternConf?.excludePattern?.isEmpty() && patternConf?.includePattern?.isEmpty())
            || appData == null) {

            // Null data, or both lists present but empty, counts as a match.
            return true

        }

        if(patternConf.isEmpty()) {
            return true

        }

        // If exclude pattern specified
        if(patternConf?.excludePattern && !patternConf?.excludePattern?.isEmpty()) {
            // Exclusion wins: a value matching any exclude regex is rejected before includes are
            // looked at.
            boolean resp = validatePattern(patternConf?.excludePattern, appData)

            if(resp) {
                return false

            }

        }

        // If include pattern specified
        if(patternConf?.includePattern && !patternConf.includePattern.isEmpty()) {
            boolean resp = validatePattern(patternConf?.includePattern, appData)

            if(resp) {
                return true

            }

        }

        // Data that escapes exclusion is accepted only when there is no include list to match.
        !patternConf?.includePattern

    }

    public static boolean validatePattern(def patterns, def values) {
        String all ='.*'

        // A literal ".*" entry returns true without looking at the values.
        if(patterns?.contains(all)) {
            return true

        }

        boolean resp = false

        for(String pattern : patterns) {

            for(String value : values) {
                // String.matches needs the whole value to match, so "app" matches "ap.*" but not
                // "pp".
                resp = value.matches(pattern)

                if(resp) break

            }

            if(resp) break

        }

        resp

    }

}
