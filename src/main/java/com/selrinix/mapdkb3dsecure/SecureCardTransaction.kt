/*
 * Immutable holder implementing SecureCardTransactionInterface with six strings supplied through
 * its constructor.
 */
package com.selrinix.mapdkb3dsecure

class SecureCardTransaction(override val id: String, override val merchant: String, override val maskedCreditcardNo: String, override val currency: String, override val amount: String, override val dateTime: String) : SecureCardTransactionInterface
