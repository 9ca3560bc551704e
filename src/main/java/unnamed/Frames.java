/*
 * Holds an item's local Transform and the matrices Scene.update derives from it.
 */
package unnamed;

public class Frames {
 public Transform a = new Transform();
 public Matrix int_ = new Matrix(), world = new Matrix(), for_ = new Matrix();
}
