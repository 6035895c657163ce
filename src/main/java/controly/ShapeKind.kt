/*
 * Names eight shapes, each paired with a lowercase text label.
 */
package controly

enum class ShapeKind(val label: String) {
    Circle("circle"), Square("square"), Triangle("triangle"), Rectangle("rectangle"), Oval("oval"), Star("star"), Diamond("diamond"), Hexagon("hexagon"),
}
