package controly

import javax.swing.SwingUtilities
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** Signs Windows in to a saved network folder again, with the folder's saved login. */
fun signInFolderAction(model: AppModel, folder: MediaFolder): () -> Unit = {
    // Signing in can take a while, so it happens off the screen's thread.
    model.work.launch(Dispatchers.IO) {
        val problem = try { NetworkSignIn.connect(folder) } catch (e: Exception) { e.message ?: "It didn't sign in." }
        SwingUtilities.invokeLater { model.notice = problem ?: "Signed in to ${folder.name}." }
    }
}
