// The view properties that the Kotlin Android Extensions plugin generated from res/layout/activity_ios_call_slide.xml,
// written out: only the ids that its activity uses, typed as the layout declares them.
package kotlinx.android.synthetic.main.activity_ios_call_slide

import android.app.Activity
import android.widget.Chronometer
import android.widget.ImageButton
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import de.hdodenhof.circleimageview.CircleImageView
import com.solririo.app.fakecall.R

val Activity.tvContactName: TextView get() = findViewById(R.id.tvContactName)
val Activity.tvContactNumber: TextView get() = findViewById(R.id.tvContactNumber)
val Activity.imgContactImage: CircleImageView get() = findViewById(R.id.imgContactImage)
val Activity.chronometerDuration: Chronometer get() = findViewById(R.id.chronometerDuration)
val Activity.fabDenyCall: ImageButton get() = findViewById(R.id.fabDenyCall)
val Activity.fabEndCall: ImageButton get() = findViewById(R.id.fabEndCall)
val Activity.btnSlideToAnswer: ImageButton get() = findViewById(R.id.btnSlideToAnswer)
val Activity.bg_slide_to_answer: TextView get() = findViewById(R.id.bg_slide_to_answer)
val Activity.rlCallIncomingButtons: ConstraintLayout get() = findViewById(R.id.rlCallIncomingButtons)
val Activity.ltPhoneAnswering: ConstraintLayout get() = findViewById(R.id.ltPhoneAnswering)
