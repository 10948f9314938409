/*
 * Once composition is idle, renders the activity's decor view into an ARGB bitmap and saves it as
 * a full-quality PNG relative to the working directory. It then walks the unmerged semantics tree
 * depth-first and prints each node's texts, a parent's before its children's.
 */
package com.example.familytracker

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.onRoot
import org.junit.Test
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The README's start command: the stub backend on 127.0.0.1, FamilyTrackerApp and MainActivity
 * created by Robolectric as the phone would; writes the first screen to target/start-screen.png
 * and prints the texts on it.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp : AppTestBase() {
    @Test
    fun start() {
        compose.waitForIdle()
        val view = compose.activity.window.decorView
        // Native graphics mode is what makes view.draw paint real pixels. A decor view with zero
        // width or height would make createBitmap throw.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val png = File("target/start-screen.png")
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${png.absolutePath}")
        fun texts(node: SemanticsNode): List<String> =
            (node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }) +
                node.children.flatMap { texts(it) }
        texts(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode()).forEach { println("  $it") }
    }
}
