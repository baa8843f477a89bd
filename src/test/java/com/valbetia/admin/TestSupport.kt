package com.valbetia.admin

import android.app.Activity
import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.EmptyCoroutineContext
import androidx.appcompat.app.AlertDialog
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.valbetia.admin.store.CommissionDataStore
import com.valbetia.admin.store.CommissionStore
import kotlinx.coroutines.CoroutineDispatcher
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Test helpers. Compose screens are read and driven through their semantics tree. */
fun composeNodes(activity: Activity): List<SemanticsNode> {
    idle()
    val view = activity.window.decorView.descendant(ViewRootForTest::class.java)!!
    // Robolectric draws no frames, so the layout that a frame would run is asked for here.
    view.view.javaClass.getMethod("measureAndLayout", Boolean::class.java).invoke(view.view, false)
    val root = view.semanticsOwner.unmergedRootSemanticsNode
    fun walk(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap(::walk)
    return walk(root)
}

fun SemanticsNode.text(): String =
    (config.getOrNull(SemanticsProperties.Text)?.joinToString("") { it.text } ?: "") +
        (config.getOrNull(SemanticsProperties.EditableText)?.text ?: "")

fun composeTexts(activity: Activity): List<String> =
    composeNodes(activity).map { it.text() }.filter { it.isNotEmpty() }

/** Clicks the nearest clickable node that holds [text] (or a clickable ancestor of it). */
fun clickText(activity: Activity, text: String) {
    val node = composeNodes(activity).last { it.text() == text }
    var n: SemanticsNode? = node
    while (n != null && n.config.getOrNull(SemanticsActions.OnClick) == null) n = n.parent
    n!!.config[SemanticsActions.OnClick].action!!.invoke()
    idle()
}

fun setComposeText(activity: Activity, value: String) {
    val node = composeNodes(activity).first { it.config.getOrNull(SemanticsActions.SetText) != null }
    node.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
    idle()
}

fun <T> View.descendant(cls: Class<T>): T? = if (cls.isInstance(this)) cls.cast(this)
    else (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).descendant(cls) } }

/** Clears the stores that outlive one test, and returns the app's context. */
fun resetApp(): Context {
    val ctx = ApplicationProvider.getApplicationContext<Context>()
    // Robolectric clears the main looper between tests, which can drop a dispatch that Compose's
    // main dispatcher has scheduled: its flags are cleared and a new dispatch restarts it.
    val main = AndroidUiDispatcher.Main[ContinuationInterceptor] as CoroutineDispatcher
    for (flag in listOf("scheduledTrampolineDispatch", "scheduledFrameDispatch"))
        main.javaClass.getDeclaredField(flag).apply { isAccessible = true }.setBoolean(main, false)
    main.dispatch(EmptyCoroutineContext, Runnable {})
    CommissionStore.clearAll(ctx)
    CommissionActivity.staticCommissionList = mutableListOf()
    return ctx
}

fun addCommission(id: String, name: String, rate: String) {
    CommissionActivity.staticCommissionList.add(CommissionDataStore.Commission(id, name, rate))
    CommissionDataStore.save(CommissionActivity.staticCommissionList)
}

fun block(raw: String, vararg entries: Pair<String, Int>) = CommissionStore.SubmissionBlock(
    raw, entries.sumOf { it.second }, entries.map { CommissionStore.SubmissionEntry(it.first, it.second) })

/** Lays a RecyclerView out so that its rows exist. */
fun RecyclerView.laidOut(): RecyclerView {
    measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
    layout(0, 0, 1080, 1920)
    return this
}

fun RecyclerView.row(i: Int): View = laidOut().findViewHolderForAdapterPosition(i)!!.itemView

fun latestDialog(): AlertDialog = ShadowDialog.getLatestDialog() as AlertDialog

fun idle() = shadowOf(Looper.getMainLooper()).idle()
