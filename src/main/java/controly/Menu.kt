package controly

import androidx.compose.ui.unit.dp

/** Asks [title] with a row for each choice and a Cancel row under them, in a popup. */
fun menu(model: AppModel, title: String, vararg choices: Pair<String, () -> Unit>) {
    val content = MenuPanelContent(title, arrayOf(*choices), model)
    model.show { Panel(640.dp) { with(content) { Content() } } }
}

@JvmName("menuOn")
fun AppModel.menu(title: String, vararg choices: Pair<String, () -> Unit>) = menu(this, title, *choices)
