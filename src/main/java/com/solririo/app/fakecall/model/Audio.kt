/*
 * Immutable holder for one audio entry, with duration and size kept as strings, not numbers.
 */
package com.solririo.app.fakecall.model

class Audio(
    val name:String,
    val duration:String,
    val size:String,
    val path:String
)
