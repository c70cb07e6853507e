/*
 * The ad formats the SDK handles; AdRulesImpl caps only INTER and REWARD.
 */
package com.garsavan.ads

enum class GarsavanAdFormatType {
    INTER,
    REWARD,
    BANNER,
    MREC,
}
