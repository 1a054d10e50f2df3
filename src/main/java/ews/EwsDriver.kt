package ews

/**
 * The Exchange (EWS) connection of an account: the service URL, the credentials and the state of
 * its notification subscription (subscription id and watermark). MailHelper opens one for server
 * type 3, and a scanned message carries it (AlertManager.MatchCallback.getAlertSound). The EWS
 * requests themselves (autodiscover, subscribe, fetch) belong to the mail scan engine, which is not
 * written yet.
 */
class EwsDriver(
    val serviceUrl: String?,
    val domain: String?,
    val user: String?,
    val password: String?,
    var subscription: String?,
    var watermark: String?,
    val acceptAllCertificates: Boolean
)
