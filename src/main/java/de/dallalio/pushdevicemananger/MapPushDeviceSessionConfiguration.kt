/*
 * Holds the settings for a push-device session lookup: a supplier token, a service path and two
 * cookie names, each with a default.
 */
package de.dallalio.pushdevicemananger

data class MapPushDeviceSessionConfiguration(val supplierToken: String = "YOUR_SUPPLIER_TOKEN",
                                             val serviceAPI: String = "/dkb-api/sessionService/sessioninformation",
                                             val sessionCookieName: String = "DKBSESSID",
                                             val serverIdCookieName: String = "SERVERID")
