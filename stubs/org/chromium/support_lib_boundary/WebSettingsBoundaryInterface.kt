// Stand-in for androidx.webkit's WebSettingsBoundaryInterface (androidx.webkit is not served here): the one
// setting ContentHolder calls.
package org.chromium.support_lib_boundary

/**
 * androidx.webkit's interface declares many more settings methods, such as setSafeBrowsingEnabled;
 * only this one remains.
 */
interface WebSettingsBoundaryInterface {
    fun setPaymentRequestEnabled(enabled: Boolean)
}
