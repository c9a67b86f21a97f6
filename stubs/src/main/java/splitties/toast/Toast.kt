// Stand-in for splitties-toast (not served here; splitties-appctx is): toast(resId) on appCtx.
package splitties.toast

import android.widget.Toast
import androidx.annotation.StringRes
import splitties.init.appCtx

fun toast(@StringRes msgResId: Int) = Toast.makeText(appCtx, msgResId, Toast.LENGTH_SHORT).show()
