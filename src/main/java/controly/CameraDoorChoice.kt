/*
 * Callable action that saves the stored cameras' atDoor result for this camera's id.
 */
package controly

internal class CameraDoorChoice(private val model: AppModel, private val camera: Camera) : () -> Unit {
    override fun invoke() = model.store.saveCameras(model.store.cameras.atDoor(camera.id))
}
