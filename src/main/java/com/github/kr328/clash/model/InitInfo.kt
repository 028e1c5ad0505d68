/*
 * Groups three strings; base_url and bootstrap_img can be reassigned, bootstrap_url cannot.
 */
package com.github.kr328.clash.model

data class InitInfo(
    var base_url: String,
    var bootstrap_img: String,
    val bootstrap_url: String,
)
