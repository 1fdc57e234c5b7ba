/*
 * Maps transaction codes to constants. bySignMethod scans all values for an exact string match and
 * returns UNDEFINED for null or any unmatched code.
 */
package com.selrinix.dkbtan.objects

enum class TransactionMethod(val value: String) {

    UNDEFINED("-1"),
    SCA_BINDING("400"),
    SCA_BINDING_OPT("401"),
    SCA_VERIFICATION("402"),
    SCA_STARTPAGE("403"),
    GOOGLE_PAY("410");

    companion object {
        fun bySignMethod(transaction: String?): TransactionMethod {
            for (tanMethod in TransactionMethod.values()) {
                if (tanMethod.value == transaction) {
                    return tanMethod
                }
            }
            return UNDEFINED
        }
    }
}
