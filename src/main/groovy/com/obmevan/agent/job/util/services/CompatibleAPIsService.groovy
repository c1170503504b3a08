/*
 * Picks between the merged and the plain rule lookups on RuleAPIService, based on the release
 * sequence in the context.
 */
package com.obmevan.agent.job.util.services

import com.obmevan.agent.job.util.dto.Context
import com.obmevan.agent.job.util.util.Constants

class CompatibleAPIsService {


    static def getActiveProfile(Context context, String languageId){
        // A missing context, release details or sequence, or a sequence of zero, falls back to
        // INITIAL_RELEASE. At or above APPLICATION_SETTINGS the merged profile is fetched.
        int releaseSequence = context.context?.releaseDetails?.releaseSequence ?: Constants.RELEASE_VERSION_DETAILS.INITIAL_RELEASE

        if (releaseSequence >= Constants.RELEASE_VERSION_DETAILS.APPLICATION_SETTINGS)
            return RuleAPIService.getMergedActiveProfile(languageId, context)

        return RuleAPIService.getActiveProfile(languageId, context)
    }

    static def getRuleSetting(Context context, String languageKey, String languageId){
        int releaseSequence = context.context?.releaseDetails?.releaseSequence ?: Constants.RELEASE_VERSION_DETAILS.INITIAL_RELEASE

        if (releaseSequence >= Constants.RELEASE_VERSION_DETAILS.APPLICATION_SETTINGS)
            return RuleAPIService.getMergedRuleSetting(languageKey, languageId, context)

        // The older lookup takes only the language key, so languageId is not passed on here.
        return RuleAPIService.getRuleSetting(languageKey, context)
    }
}
