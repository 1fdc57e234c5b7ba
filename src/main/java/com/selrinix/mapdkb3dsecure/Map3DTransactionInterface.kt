/*
 * Describes a transaction by five nullable strings and turns them into a Json object with one key
 * per property; jsonToString renders that object as text.
 */
package com.selrinix.mapdkb3dsecure

interface Map3DTransactionInterface {
    val merchant: String?
    val amount: String?
    val currency: String?
    val dateTime: String?
    val maskedCreditcardNo: String?
    fun jsonToString(): String {
        return toJSON().toString()
    }
    /**
     * org.json's put removes the key when given null, so a null property is absent from the output
     * rather than written as null.
     */
    fun toJSON(): Json = Json {
        "merchant" To merchant
        "maskedCreditcardNo" To maskedCreditcardNo
        "currency" To currency
        "amount" To amount
        "dateTime" To dateTime
    }
}
