package com.solririo.app.fakecall

import android.app.Activity
import android.app.AlarmManager
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.EditText
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowPendingIntent
import java.time.Duration

internal val app: Application get() = RuntimeEnvironment.getApplication()

/** Runs the main looper while the clock moves on [seconds], a second at a time, as a Chronometer needs to tick. */
internal fun idle(seconds: Long = 0) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ZERO)
    repeat(seconds.toInt()) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)) }
}

internal fun prefs() = app.getSharedPreferences("fake_data", Context.MODE_PRIVATE)

internal fun alarms(): ShadowAlarmManager = shadowOf(app.getSystemService(AlarmManager::class.java))

/** The alarm scheduled for the call stored under [id]. */
internal fun alarmFor(id: Int) = alarms().scheduledAlarms.first { (shadowOf(it.operation) as ShadowPendingIntent).requestCode == id }

internal fun grant(vararg permissions: String) = shadowOf(app).grantPermissions(*permissions)

/** The phone's own parts that a call screen uses: a default ringtone and media the player knows. */
internal fun phoneWithRingtone() {
    Settings.System.putString(app.contentResolver, Settings.System.RINGTONE, "content://media/internal/audio/media/1")
    ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(600_000, 0) }
}

internal fun startMain(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { idle() }

/** Starts the activity that [intent] names, as the system would for a started intent. */
@Suppress("UNCHECKED_CAST")
internal fun <T : Activity> start(intent: Intent): T =
    Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<T>, intent).setup().get().also { idle() }

internal fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

internal fun Activity.click(id: Int) = findViewById<View>(id).performClick()

/** Hands [screen]'s result back to this activity for [request], as the system does when it finishes. */
internal fun Activity.receiveFrom(request: Intent, screen: Activity) {
    shadowOf(this).receiveResult(request, shadowOf(screen).resultCode, shadowOf(screen).resultIntent)
    idle()
}
