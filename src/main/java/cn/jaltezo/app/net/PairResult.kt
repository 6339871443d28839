/*
 * Groups a device id, device token and name into one value.
 */
package cn.jaltezo.app.net

data class PairResult(
  val deviceId: String,
  val deviceToken: String,
  val name: String
)
