// The view properties that the Kotlin Android Extensions plugin generated from res/layout/activity_edit_call.xml,
// written out: only the ids that its activity uses, typed as the layout declares them.
package kotlinx.android.synthetic.main.activity_edit_call

import android.app.Activity
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import de.hdodenhof.circleimageview.CircleImageView
import com.solririo.app.fakecall.R

/**
 * Each getter runs findViewById on every read and keeps no reference, so it works only after
 * setContentView has set this layout; if the id is not in the current view tree, the non-null type
 * makes the read fail with a NullPointerException.
 */
val Activity.toolbar: Toolbar get() = findViewById(R.id.toolbar)
val Activity.tf_name: EditText get() = findViewById(R.id.tf_name)
val Activity.tf_phone_numbers: EditText get() = findViewById(R.id.tf_phone_numbers)
val Activity.btn_view_contact: ImageButton get() = findViewById(R.id.btn_view_contact)
val Activity.ivDefaultImage: ImageView get() = findViewById(R.id.ivDefaultImage)
val Activity.ivRemoveImage: ImageView get() = findViewById(R.id.ivRemoveImage)
/**
 * The cast to CircleImageView is not checked at compile time: if the layout declares another view
 * class under this id, the read throws a ClassCastException.
 */
val Activity.ivContactImage: CircleImageView get() = findViewById(R.id.ivContactImage)
val Activity.btCall: Button get() = findViewById(R.id.btCall)
val Activity.LtAddVoice: RelativeLayout get() = findViewById(R.id.LtAddVoice)
val Activity.LtSelectDevice: RelativeLayout get() = findViewById(R.id.LtSelectDevice)
val Activity.LtTime: RelativeLayout get() = findViewById(R.id.LtTime)
val Activity.LtSettings: RelativeLayout get() = findViewById(R.id.LtSettings)
val Activity.tvAudioName: TextView get() = findViewById(R.id.tvAudioName)
val Activity.tvSelectedDevice: TextView get() = findViewById(R.id.tvSelectedDevice)
val Activity.tvTimeSet: TextView get() = findViewById(R.id.tvTimeSet)
val Activity.LtAddFragment: LinearLayout get() = findViewById(R.id.LtAddFragment)
/**
 * The activity_audio package has a property with this same name, so a file importing both
 * packages' properties would get an ambiguous reference; each activity imports only its own
 * layout's set.
 */
val Activity.LtAdQuotes: RelativeLayout get() = findViewById(R.id.LtAdQuotes)
