/*
 * Drives the whole app on the JVM as a device would, keeping its own back stack of activity
 * controllers instead of relying on Robolectric to chain screens. Every step ends in settle(),
 * which runs the main looper and calls deliver(). deliver() drains the services and activities the
 * app asked the system to start, destroys activities that are finishing, and resumes whichever
 * activity is on top. The resumed set makes pause/resume transitions happen only once per
 * activity. The outside label records that a screen not belonging to the app is in front, which
 * stops the top activity from being resumed.
 */
package br.com.melvilio.telaelevador

import android.app.Activity
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowAlarmManager

/**
 * The device's part of a start, with Robolectric as the host: opens the app as the launcher icon
 * does, starts each activity and service that the app asks the system for, performs the taps in
 * -Dtaps and prints the screen in front after each step. Run as `mvn -q test -Dtest=Launch`.
 *
 * -Dtaps: space-separated click:ID, longclick:ID, item:N, back, home, wait:SECONDS.
 * -Dprefs: space-separated key=value pairs saved in the app's preferences before the start.
 */
@RunWith(RobolectricTestRunner::class)
class Launch {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Ordered oldest to newest; the last entry is the activity in front.
     */
    private val stack = ArrayList<ActivityController<out Activity>>()
    /**
     * Lets enter and leave run a lifecycle transition only when the activity is not already in the
     * target state.
     */
    private val resumed = HashSet<Activity>()
    /**
     * Keyed by class name, so repeated start requests reuse one created service and only deliver
     * another onStartCommand.
     */
    private val services = HashMap<String, ServiceController<out Service>>()
    /**
     * While non-null, deliver() leaves the top activity stopped. show() prints this label instead
     * of the activity.
     */
    private var outside: String? = null

    @Test
    fun start() {
        // Preferences are written into the file named tela_elevador before any activity exists.
        val prefs = app.getSharedPreferences("tela_elevador", Context.MODE_PRIVATE).edit()
        // Each word is split at its first '=', so a value may itself contain '='; a word with no
        // '=' stops the run. Only the exact lowercase strings true and false are stored as
        // booleans. For example, kiosk=true is saved as a Boolean and slug=torre-norte as a
        // String.
        words("prefs").map { it.split('=', limit = 2) }.forEach { (k, v) ->
            v.toBooleanStrictOrNull()?.let { prefs.putBoolean(k, it) } ?: prefs.putString(k, v)
        }
        // commit() writes synchronously, so the first activity's onCreate already sees these
        // values.
        prefs.commit()
        ShadowAlarmManager.setAutoSchedule(true)
        // The !! stops the run if the package declares no launcher activity.
        open(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        settle()
        show("start")
        for (tap in words("taps")) {
            perform(tap)
            show(tap)
        }
    }

    /**
     * A missing property gives an empty list. Repeated spaces produce blank words, which are
     * dropped.
     */
    private fun words(property: String) = System.getProperty(property).orEmpty().split(' ').filter(String::isNotBlank)

    private fun perform(tap: String) {
        // Appending "" guarantees a second element. "back" becomes ("back", ""), while
        // "click:ok:x" becomes ("click", "ok:x").
        val (action, arg) = (tap.split(':', limit = 2) + "").let { it[0] to it[1] }
        // This is null when no activity is open. click, longclick and item then fail on !!, while
        // back does nothing.
        val top = stack.lastOrNull()?.get()
        when (action) {
            "click" -> view(top!!, arg).performClick()
            "longclick" -> view(top!!, arg).performLongClick()
            "item" -> find(top!!.window.decorView, RecyclerView::class.java)!!
                .findViewHolderForAdapterPosition(arg.toInt())!!.itemView.performClick()
            "back" -> if (outside != null) outside = null else top?.onBackPressed()
            "home" -> { stack.forEach(::leave); outside = "Launcher" }
            "wait" -> repeat(arg.toInt()) {
                // Time advances one second at a time with a deliver() after each, so work
                // scheduled at second N is picked up before second N+1 runs.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
                deliver()
            }
            else -> error("unknown tap $tap")
        }
        settle()
    }

    private fun view(activity: Activity, name: String): View =
        activity.findViewById(app.resources.getIdentifier(name, "id", app.packageName))

    /**
     * Forty rounds of idle, deliver and a 25 ms sleep give background threads about one real
     * second to post their results back to the main looper.
     */
    private fun settle() = repeat(40) {
        shadowOf(Looper.getMainLooper()).idle()
        deliver()
        Thread.sleep(25)
    }

    private fun deliver() {
        val host = shadowOf(app)
        // Services are started before activities, so an activity opened in the same round already
        // finds its services created.
        generateSequence { host.nextStartedService }.forEach(::startService)
        // Robolectric returns the most recent start first. The sequence is collected and reversed
        // so activities open in the order they were requested, and the last one requested ends up
        // on top.
        generateSequence { host.nextStartedActivity }.toList().asReversed().forEach(::open)
        // filter copies the list, so removing from stack inside forEach does not disturb the
        // iteration.
        stack.filter { it.get().isFinishing }.forEach {
            leave(it)
            it.destroy()
            stack.remove(it)
        }
        // enter() is a no-op when the top activity is already resumed, so calling this every round
        // is harmless.
        if (outside == null) stack.lastOrNull()?.let(::enter)
    }

    private fun startService(intent: Intent) {
        // Services must be started with an explicit component, or the !! stops the run.
        val name = intent.component!!.className
        @Suppress("UNCHECKED_CAST")
        val controller = services.getOrPut(name) {
            Robolectric.buildService(Class.forName(name) as Class<Service>, intent).create()
        }
        // The startId passed is the number of distinct services known so far (1 for the first
        // one), not a count of start requests.
        controller.withIntent(intent).startCommand(0, services.size)
    }

    private fun open(intent: Intent) {
        val name = intent.component?.className
        println("-> started ${name ?: intent.action}")
        // Whatever is shown is paused and stopped first, as happens when any new screen comes to
        // the front.
        stack.forEach(::leave)
        // An implicit intent, or one aimed at another package, becomes a printed label built from
        // its action and data. trim() drops the trailing space when the intent has no data.
        if (name == null || intent.component!!.packageName != app.packageName) {
            outside = "system screen: ${intent.action} ${intent.data ?: ""}".trim()
            return
        }
        outside = null
        @Suppress("UNCHECKED_CAST")
        val controller = Robolectric.buildActivity(Class.forName(name) as Class<Activity>, intent).create()
        // An activity that finishes during onCreate, for example to forward to another screen, is
        // destroyed and never pushed. The intents it started are still picked up by the next
        // deliver().
        if (controller.get().isFinishing) {
            controller.destroy()
            return
        }
        stack += controller
        controller.start().postCreate(null)
        // The activity is marked resumed before resume() runs, so a later enter() does not resume
        // it a second time.
        resumed += controller.get()
        // visible() attaches the window, which is what makes isShown true for the printing in
        // print().
        controller.resume().visible()
    }

    private fun enter(controller: ActivityController<out Activity>) {
        // restart → start → resume mirrors an activity returning from the stopped state.
        if (resumed.add(controller.get())) controller.restart().start().resume()
    }

    private fun leave(controller: ActivityController<out Activity>) {
        if (resumed.remove(controller.get())) controller.pause().stop()
    }

    private fun show(step: String) {
        println("== $step")
        val top = stack.lastOrNull()?.get()
        // An empty stack with no outside label prints as Launcher.
        if (outside != null || top == null) {
            println(outside ?: "Launcher")
            return
        }
        println(top.javaClass.simpleName)
        print(top.window.decorView)
    }

    private fun print(view: View) {
        // A hidden view is skipped together with its whole subtree.
        if (!view.isShown) return
        if (view is TextView && view.text.isNotBlank()) {
            println("  ${view.javaClass.simpleName}: ${view.text}" + if (view.isEnabled) "" else " (disabled)")
        }
        if (view is WebView) println("  WebView: ${view.url}")
        if (view is ViewGroup) for (i in 0 until view.childCount) print(view.getChildAt(i))
    }

    /**
     * Depth-first pre-order search returning the first match. The item tap relies on this to take
     * the first RecyclerView on screen.
     */
    private fun <T> find(view: View, type: Class<T>): T? {
        if (type.isInstance(view)) return type.cast(view)
        if (view is ViewGroup) for (i in 0 until view.childCount) find(view.getChildAt(i), type)?.let { return it }
        return null
    }
}
