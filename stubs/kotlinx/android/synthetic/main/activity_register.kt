// Stands in for the kotlin-android-extensions synthetic accessors of layout activity_register.
package kotlinx.android.synthetic.main.activity_register

import android.app.Activity
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.whaleonsky.kitevpnm.R

/**
 * Each access calls findViewById again, while the extensions cache views per activity.
 */
val Activity.etNickname: EditText get() = findViewById(R.id.etNickname)
val Activity.etEmail: EditText get() = findViewById(R.id.etEmail)
val Activity.etEmailCheck: EditText get() = findViewById(R.id.etEmailCheck)
val Activity.etPassword: EditText get() = findViewById(R.id.etPassword)
val Activity.etConfirmPassword: EditText get() = findViewById(R.id.etConfirmPassword)
val Activity.ivPassVisiable: ImageView get() = findViewById(R.id.ivPassVisiable)
val Activity.ivConfirmPassVisiable: ImageView get() = findViewById(R.id.ivConfirmPassVisiable)
val Activity.llEmailCode: LinearLayout get() = findViewById(R.id.llEmailCode)
val Activity.llEmailCheck: LinearLayout get() = findViewById(R.id.llEmailCheck)
val Activity.llPassword: LinearLayout get() = findViewById(R.id.llPassword)
val Activity.llConfirmPassword: LinearLayout get() = findViewById(R.id.llConfirmPassword)
val Activity.tvEmailCode: TextView get() = findViewById(R.id.tvEmailCode)
val Activity.tvTermService: TextView get() = findViewById(R.id.tvTermService)
