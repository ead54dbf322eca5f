/*
 * This class starts the app the way a launcher would and then saves a picture of the screen. It
 * resolves the package's launcher activity, builds it, and keeps replacing it with each explicit
 * activity it starts while the main looper runs in 100 ms steps. It then draws every window's root
 * view onto one black bitmap, in order of window type, dims what lies below any window that asks
 * for a dimmed background, and writes the bitmap as a PNG. The launch itself asserts only that a
 * launcher activity exists.
 */
package com.cyravel.melopuzzlegames

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import android.view.WindowManager
import android.view.WindowManagerGlobal
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/**
 * The README's start command: starts the app as a launcher does, lets ~9 s of the splash pass
 * and saves what the screen shows (every window, bottom to top) to target/splash.png.
 * No "Test" suffix, so a plain `mvn test` skips it.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-port-hdpi")
class LaunchSplash {
    @Test
    fun launch() {
        val app = RuntimeEnvironment.getApplication()
        // The launcher intent is limited to this package, so only the app's own entry activity can
        // resolve.
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        val info = app.packageManager.resolveActivity(intent, 0)
        assertNotNull("the manifest has no launcher activity", info)
        // buildActivity needs a concrete class, so the resolved name makes the intent explicit.
        var activity = start(intent.setClassName(app, info!!.activityInfo.name))
        repeat(90) {
            Thread.sleep(5) // lets Lottie's parser thread post its result
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            val next = shadowOf(activity).nextStartedActivity
            // Only intents with a component are followed, so any started intent without one leaves
            // the current activity in place.
            if (next?.component != null) activity = start(next)
        }
        val metrics = app.resources.displayMetrics
        val bitmap = Bitmap.createBitmap(metrics.widthPixels, metrics.heightPixels, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.BLACK)
        val windows = WindowManagerGlobal.getInstance()
        val views = windows.viewRootNames.mapNotNull { windows.getRootView(it) }
        // Windows are sorted by type, lowest first, so higher types are drawn on top; a view
        // without window params counts as type 0 and goes first.
        for (view in views.sortedBy { (it.layoutParams as? WindowManager.LayoutParams)?.type ?: 0 }) {
            val params = view.layoutParams as? WindowManager.LayoutParams
            if (params != null && params.flags and WindowManager.LayoutParams.FLAG_DIM_BEHIND != 0) {
                // A dimAmount of 0.5 gives alpha 127, which darkens everything drawn so far before
                // this window is drawn.
                canvas.drawColor(Color.argb((params.dimAmount * 255).toInt(), 0, 0, 0))
            }
            canvas.save()
            // Each window is centred. At 360dp and hdpi the bitmap is 540 px wide, so a 300 px
            // dialog is shifted right by 120.
            canvas.translate((bitmap.width - view.width) / 2f, (bitmap.height - view.height) / 2f)
            view.draw(canvas)
            canvas.restore()
        }
        File("target").mkdirs()
        // PNG is lossless, so the quality value of 100 has no effect.
        File("target/splash.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("LaunchSplash: ${activity.javaClass.simpleName} on screen, saved target/splash.png")
    }

    @Suppress("UNCHECKED_CAST")
    private fun start(intent: Intent): Activity =
        Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()
}
