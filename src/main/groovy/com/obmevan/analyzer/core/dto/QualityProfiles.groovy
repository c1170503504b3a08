/*
 * Keeps quality profiles in insertion order and derives lookups from them: the default profile,
 * all keys, and name-plus-key display strings.
 */
package com.obmevan.analyzer.core.dto

import com.obmevan.analyzer.core.utils.Constants

class QualityProfiles {
    List<QualityProfile> qualityProfileList = []

    List<QualityProfile> getAll(){
        return qualityProfileList
    }

    QualityProfile getDefault(){
        // The first flagged profile in list order wins; the result is null when none is flagged,
        // and a null isDefault counts as false.
        return qualityProfileList.find{ qp -> qp.isDefault }
    }

    def add(QualityProfile qualityProfile){
        return qualityProfileList.add(qualityProfile)
    }

    List<String> getAllKeys(){
        def qpList = []
        qualityProfileList.each {
            qpList.add(it.key)
        }
        return qpList
    }

    List<String> getDisplayNames(){
        def qpList = []
        qualityProfileList.each {
            // Entries come out in the same order as getAllKeys.
            qpList.add(it.name + Constants.IZ_QUALITY_PROFILE_DISPLAY_SEPARATOR + it.key)
        }
        return qpList
    }


    static class QualityProfile{
        String key
        String name
        Boolean isDefault
    }
}
