package controly

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Counter bumped by [show] so observers of [poke] can react. */
class Controls{
    /**
     * Each show() changes the value, so Compose readers of poke recompose.
     */
    var poke by mutableStateOf(0)
    fun show(){
        poke++
    }
}
