/*
 * Scene.add calls these once for each camera and light, in reading order.
 */
package unnamed;

public interface SceneListener {
 void cameraAdded(Item camera);
 void lightAdded(Item light);
}
