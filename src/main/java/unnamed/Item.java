/*
 * One scene entry as SceneReader fills it, with mesh, colour, animation and transforms that
 * Scene.update rewrites on each pass.
 */
package unnamed;

import java.util.Vector;

public class Item {
 public String e, kind;
 public int f, color;
 public Item long_;
 public Frames byte_ = new Frames();
 public Transform case_ = new Transform(), loaded = new Transform();
 public Vector<Point> vertices;
 public Vector<int[]> faces;
 public boolean on = true;
 public float[] anim; // seconds, dx, dy, dz, degrees
}
