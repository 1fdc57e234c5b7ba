/*
 * An immutable holder for the five non-null strings that Map3DTransactionInterface turns into
 * JSON.
 */
package com.selrinix.mapdkb3dsecure

data class Map3DTransaction (override val merchant: String,
                          override val maskedCreditcardNo: String,
                          override val currency: String,
                          override val amount: String,
                          override val dateTime: String) : Map3DTransactionInterface
