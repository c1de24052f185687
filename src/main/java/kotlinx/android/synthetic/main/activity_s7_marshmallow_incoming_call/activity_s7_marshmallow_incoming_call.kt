// The view properties that the Kotlin Android Extensions plugin generated from res/layout/activity_s7_marshmallow_incoming_call.xml,
// written out: only the ids that its activity uses, typed as the layout declares them.
package kotlinx.android.synthetic.main.activity_s7_marshmallow_incoming_call

import android.app.Activity
import android.widget.Chronometer
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import de.hdodenhof.circleimageview.CircleImageView
import com.solririo.app.fakecall.R

/**
 * These names repeat ones in the activity_ios_call_slide package with the same ids and types, so
 * each getter resolves against whichever layout the activity has set; importing both packages
 * would make the names ambiguous.
 */
val Activity.tvContactName: TextView get() = findViewById(R.id.tvContactName)
val Activity.tvContactNumber: TextView get() = findViewById(R.id.tvContactNumber)
val Activity.imgContactImage: CircleImageView get() = findViewById(R.id.imgContactImage)
val Activity.chronometerDuration: Chronometer get() = findViewById(R.id.chronometerDuration)
val Activity.fabAnswerCall: ImageButton get() = findViewById(R.id.fabAnswerCall)
val Activity.fabDenyCall: ImageButton get() = findViewById(R.id.fabDenyCall)
val Activity.fabEndCall: ImageButton get() = findViewById(R.id.fabEndCall)
/**
 * Each arrow and loading getter does its own view lookup on every read, so code that touches them
 * again and again searches the view tree each time; holding the result in a local avoids that.
 */
val Activity.arrow_right1: ImageView get() = findViewById(R.id.arrow_right1)
val Activity.arrow_right2: ImageView get() = findViewById(R.id.arrow_right2)
val Activity.arrow_right3: ImageView get() = findViewById(R.id.arrow_right3)
val Activity.arrow_left1: ImageView get() = findViewById(R.id.arrow_left1)
val Activity.arrow_left2: ImageView get() = findViewById(R.id.arrow_left2)
val Activity.arrow_left3: ImageView get() = findViewById(R.id.arrow_left3)
val Activity.loading1: ImageView get() = findViewById(R.id.loading1)
val Activity.loading2: ImageView get() = findViewById(R.id.loading2)
val Activity.loading3: ImageView get() = findViewById(R.id.loading3)
val Activity.tvIncoming: TextView get() = findViewById(R.id.tvIncoming)
val Activity.contact_info: LinearLayout get() = findViewById(R.id.contact_info)
/**
 * Typed RelativeLayout as in this layout; reading it on an activity whose layout gives this id
 * another view class throws a ClassCastException, and on one without the id it throws a
 * NullPointerException.
 */
val Activity.rlPhoneAnswering: RelativeLayout get() = findViewById(R.id.rlPhoneAnswering)
