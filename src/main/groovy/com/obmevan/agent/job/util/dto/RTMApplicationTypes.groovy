/*
 * Runtime Manager deployment targets that AnypointService switches on; CloudHub 2.0 and RTF share
 * their endpoints.
 */
package com.obmevan.agent.job.util.dto

class RTMApplicationTypes {
    static final String CLOUDHUB = 'CLOUDHUB'
    static final String CLOUDHUB2_0 = 'CLOUDHUB2_0'
    static final String RTF = 'RTF'
    static final String SERVER = 'SERVER'
}
