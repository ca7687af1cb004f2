/*
 * Enum of three form modes, each paired with a fixed Chinese title.
 */
package com.dorronex.app.feature.order

enum class EvidenceFormMode(val title: String) {
    DELIVERY("交付 / 申请验收"),
    DISPUTE("发起争议"),
    SUPPLEMENT("补充争议证据"),
}
