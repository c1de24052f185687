/*
 * Immutable record of one call entry: id and device are integers, all other fields strings.
 */
package com.solririo.app.fakecall.model

class CallDetails(
    val id:Int,
    val name:String,
    val number:String,
    val date:String,
    val device:Int,
    val image:String,
    val audioPath:String
)
