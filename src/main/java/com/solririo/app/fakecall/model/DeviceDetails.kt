/*
 * Immutable record pairing an integer id and an integer image with a string name.
 */
package com.solririo.app.fakecall.model

class DeviceDetails(
    val id:Int,
    val image:Int,
    val name:String
)
