/*
 * Checks WebAppInfo's version comparisons: whether version is newer than currentVersion, and
 * whether currentVersion is ahead of version.
 */
package com.zenvetix.android.sandbox.db

import org.junit.Assert.assertEquals
import org.junit.Test

class WebAppInfoTest {
    private fun newer(version: String?, current: String?) = WebAppInfo("a", version = version, currentVersion = current).hasNewVersion()
    private fun rolledBack(version: String?, current: String?) = WebAppInfo("a", version = version, currentVersion = current).isNeedUpdateCurrentVersion()

    @Test
    fun versionsCompareNumberByNumber() {
        // "1.10.0" beats "1.9.0" because parts compare as numbers, not as text. An empty
        // currentVersion counts as having a newer version.
        assertEquals(listOf(true, true, false, false, false, true),
            listOf(newer("V1.2.0", "1.1.9"), newer("1.10.0", "1.9.0"), newer("1.0.0", "1.0.0"), newer("1.0", "0.9.9"), newer("1.0.0", "1.0.1"), newer("1.0.0", "")))
        // True only when the current version is ahead, here "V1.0.1" over "1.0.0".
        assertEquals(listOf(true, false, false),
            listOf(rolledBack("1.0.0", "V1.0.1"), rolledBack("1.0.1", "1.0.0"), rolledBack("1.0.0", "")))
    }
}
