/*
 * Account details where every field except the format list may be null.
 */
package tv.medellin.mdetv.data

data class AccountInfo(
  val status: String?,
  val expires: Long?,
  val maxConnections: Int?,
  val activeConnections: Int?,
  val allowedFormats: List<String>,
  val serverTimeZone: String?,
)
