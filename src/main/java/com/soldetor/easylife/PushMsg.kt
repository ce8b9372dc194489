package com.soldetor.easylife

/** A received message and whether it has been read. */
data class PushMsg(
    val id: Long,
    val title: String,
    val body: String,
    val time: Long,
    var read: Boolean
)
