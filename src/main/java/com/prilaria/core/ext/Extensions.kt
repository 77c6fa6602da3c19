/*
 * Kotlin helpers for toasts, blank-text checks, dp-to-px conversion, view visibility and text
 * changes as an Rx stream. The toast, blank-check and dp helpers each come as a plain function
 * plus an extension that calls it.
 */
package com.prilaria.core.ext

import android.content.Context
import android.support.v4.app.Fragment
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.Toast
import com.prilaria.core.app.Spirit
import io.reactivex.Observable

/** A detached fragment's toast goes through the application context. */
fun showToast(fragment: Fragment, message: String?) {
    // A null message shows nothing.
    if (message == null) return
    Toast.makeText(fragment.context ?: Spirit.applicationContext, message, Toast.LENGTH_SHORT).show()
}

/**
 * Both forms compile to a static method taking the Fragment first, so the JvmName keeps their JVM
 * signatures apart; the same holds for isEmptyExt and dp2pxExt.
 */
@JvmName("showToastExt")
fun Fragment.showToast(message: String?) = showToast(this, message)

/** Blank text counts as empty. */
fun isEmpty(editText: EditText): Boolean = editText.text.toString().trim().isEmpty()

@JvmName("isEmptyExt")
fun EditText.isEmpty(): Boolean = isEmpty(this)

/**
 * Adding 0.5 before truncating rounds to nearest for positive values: 3 dp at density 1.5 is 4.5,
 * plus 0.5 gives 5.
 */
fun dp2px(context: Context, dp: Int): Int = (dp * context.resources.displayMetrics.density + 0.5f).toInt()

@JvmName("dp2pxExt")
fun Context.dp2px(dp: Int): Int = dp2px(this, dp)

fun View.gone() {
    visibility = View.GONE
}

fun View.visible() {
    visibility = View.VISIBLE
}

fun View.isVisible(): Boolean = visibility == View.VISIBLE

/** Emits the text on every change; the watcher is removed on dispose. */
fun EditText.textChangedObservable(): Observable<String> = Observable.create<String> { emitter ->
    val watcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            emitter.onNext(s?.toString().orEmpty())
        }

        override fun afterTextChanged(s: Editable?) {}
    }
    // Only later edits emit; the current text is not sent at subscribe time.
    addTextChangedListener(watcher)
    emitter.setCancellable { removeTextChangedListener(watcher) }
}
