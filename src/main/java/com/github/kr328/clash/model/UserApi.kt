/*
 * Holds read-only nullable strings; every field except five must be passed to the constructor.
 */
package com.github.kr328.clash.model

data class UserApi(
  val url: String?,
  val qq: String?,
  val email: String?,
  val qiandao: String?,
  val qiandao_time: String?,
  val email_yanzheng: String?,
  val five: String? = "",
)
