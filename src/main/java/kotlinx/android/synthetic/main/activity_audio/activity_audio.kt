// The view properties that the Kotlin Android Extensions plugin generated from res/layout/activity_audio.xml,
// written out: only the ids that its activity uses, typed as the layout declares them.
package kotlinx.android.synthetic.main.activity_audio

import android.app.Activity
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.solririo.app.fakecall.R

val Activity.toolbar: Toolbar get() = findViewById(R.id.toolbar)
val Activity.fab: Button get() = findViewById(R.id.fab)
val Activity.ivCheck: ImageView get() = findViewById(R.id.ivCheck)
val Activity.ivNoAudio: ImageView get() = findViewById(R.id.ivNoAudio)
val Activity.LtAdQuotes: RelativeLayout get() = findViewById(R.id.LtAdQuotes)
val Activity.rcvAudio: RecyclerView get() = findViewById(R.id.rcvAudio)
val Activity.LtAdd: LinearLayout get() = findViewById(R.id.LtAdd)
