/*
 * Declares the six read-only string fields that describe a card transaction.
 */
package com.selrinix.mapdkb3dsecure

interface SecureCardTransactionInterface {
    val id: String
    val merchant: String
    val maskedCreditcardNo: String
    val currency: String
    val amount: String
    val dateTime : String
}
