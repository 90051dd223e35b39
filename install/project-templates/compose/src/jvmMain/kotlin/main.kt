/*
 * Opens one window titled "Hello" that shows a greeting; closing it exits the application.
 */
import androidx.compose.material.Text
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application

fun main() = application {
    Window(onCloseRequest = ::exitApplication, title = "Hello") {
        Text("Hello, World!")
    }
}
