/*
 * Stores and reads call entries in one SQLite table through SQLiteOpenHelper. saveData inserts a
 * row keyed by an id that the caller supplies. getCallHistory returns every row with the highest
 * id first. getScheduledCall fetches one row by id and returns a placeholder when none matches.
 * delete and deleteAll remove rows. Each method opens the writable database itself, so callers
 * only need a Context to build the helper, and the methods need no particular call order.
 */
package com.solririo.app.fakecall

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.util.Log

import com.solririo.app.fakecall.model.CallDetails

import java.util.ArrayList

class CallHistoryDBOpenHelper(context: Context) : SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {
    /**
     * Column and table names shared by the create, insert and query code; the read methods use the
     * same names as literals, so renaming one here means changing those literals too.
     */
    companion object{
        private var DATABASE_VERSION = 1
        private var DATABASE_NAME = "CallDatabase"
        private var TABLE_NAME = "CallData"
        private var KEY_ID = "id"
        private var KEY_NAME = "name"
        private var KEY_DATE = "date"
        private var KEY_DEVICE = "device"
        private var KEY_IMAGE = "image"
        private var KEY_NUMBER = "number"
        private var KEY_AUDIO = "audio"
    }
    override fun onCreate(db: SQLiteDatabase?) {
        // id is declared INTEGER PRIMARY KEY, which makes it the row's rowid; device is stored as
        // INTEGER and every other column as TEXT.
        val CREATE_CALLS_TABLE = "CREATE TABLE " + TABLE_NAME + "(" + KEY_ID + " INTEGER PRIMARY KEY," + KEY_NAME + " TEXT," + KEY_NUMBER+ " TEXT,"+ KEY_DATE + " TEXT,"+ KEY_DEVICE + " INTEGER,"+ KEY_IMAGE + " TEXT," + KEY_AUDIO + " TEXT)"
        db?.execSQL(CREATE_CALLS_TABLE)
    }

    override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
    }

    /**
     * Returns the value from insert, which is the new rowid; because id is the rowid, saveData(5,
     * ...) returns 5. insert returns -1 when it fails, for example on a duplicate id, and the
     * result stays 0 if an exception escapes before insert returns.
     */
    fun saveData(id: Int, name: String, number: String, date: String, device: Int, image: String, audioPath: String): Long {
        val db = this.writableDatabase
        var rowId: Long = 0
        try {
            val contentValues = ContentValues()
            contentValues.put(KEY_ID, id)
            contentValues.put(KEY_NAME, name)
            contentValues.put(KEY_NUMBER, number)
            contentValues.put(KEY_DATE, date)
            contentValues.put(KEY_DEVICE, device)
            contentValues.put(KEY_IMAGE, image)
            contentValues.put(KEY_AUDIO, audioPath)
            rowId = db.insert(TABLE_NAME, null, contentValues)

        } catch (ex: Exception) {
            Log.d("DB1", " " + ex.message)
            ex.printStackTrace()
        }
        return rowId
    }

    fun getCallHistory(): ArrayList<CallDetails> {
        val db = this.writableDatabase
        val callCardHolderList = ArrayList<CallDetails>()
        // Newest ids first: rows with ids 3, 7 and 5 come back as 7, 5, 3.
        val orderBy = "$KEY_ID DESC"
        val cursor = db.query(TABLE_NAME, null, null, null, null, null, orderBy)

        // moveToFirst is false for an empty table, so the method then returns an empty list.
        if (cursor.moveToFirst()) {
            do {
                val id: Int = cursor.getInt(cursor.getColumnIndex("id"))
                val name: String = cursor.getString(cursor.getColumnIndex("name"))
                val number: String = cursor.getString(cursor.getColumnIndex("number"))
                val date: String = cursor.getString(cursor.getColumnIndex("date"))
                val image: String = cursor.getString(cursor.getColumnIndex("image"))
                val device: Int = cursor.getInt(cursor.getColumnIndex("device"))
                val audioPath: String = cursor.getString(cursor.getColumnIndex("audio"))

                callCardHolderList.add(
                    CallDetails(
                        id,
                        name,
                        number,
                        date,
                        device,
                        image,
                        audioPath
                    )
                )
            } while (cursor.moveToNext())
        }
        cursor.close()
        return callCardHolderList
    }

    /**
     * The id is passed as a bound selection argument rather than pasted into the SQL text.
     */
    fun getScheduledCall(id: String): CallDetails {
        val db = this.writableDatabase
        var callDetails: CallDetails
        val cursor = db.query(TABLE_NAME, null, "$KEY_ID=?", arrayOf(id), null, null, null)
        if (cursor != null && cursor.moveToFirst()) {
            do {
                val id: Int = cursor.getInt(cursor.getColumnIndex("id"))
                val name: String = cursor.getString(cursor.getColumnIndex("name"))
                val number: String = cursor.getString(cursor.getColumnIndex("number"))
                val date: String = cursor.getString(cursor.getColumnIndex("date"))
                val image: String = cursor.getString(cursor.getColumnIndex("image"))
                val device: Int = cursor.getInt(cursor.getColumnIndex("device"))
                val audioPath: String = cursor.getString(cursor.getColumnIndex("audio"))

                // Each pass overwrites callDetails, so the last matching row wins; since id is the
                // primary key, at most one row can match.
                callDetails = CallDetails(id, name, number, date, device, image, audioPath)
            } while (cursor.moveToNext())
        }else{
            // no stored call with this id: fall back to a placeholder entry
            callDetails = CallDetails(11111, "Private Number", "0000000000", "0", 0, "none", "none")
        }
        cursor?.close()
        return callDetails
    }

    /**
     * The count that db.delete returns is ignored, so the result is true even when no row had this
     * id; it is false only when delete throws.
     */
    fun delete(id: String): Boolean {
        var isDeleted = true
        val db = this.writableDatabase
        try {
            db.delete(TABLE_NAME,"$KEY_ID = ?", arrayOf(id))
        } catch (ex: Exception) {
            ex.printStackTrace()
            isDeleted = false
        }
        return isDeleted
    }

    fun deleteAll(): Boolean {
        var isDeleted = true
        val db = this.writableDatabase
        try {
            // A null where clause removes every row while keeping the table itself.
            db.delete(TABLE_NAME, null, null)
        } catch (ex: Exception) {
            ex.printStackTrace()
            isDeleted = false
        }
        return isDeleted
    }

}
