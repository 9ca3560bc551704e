package unnamed;

import java.util.Vector;

public class ah {
 public String e, kind;
 public int f, color;
 public ah long_;
 public ai byte_ = new ai();
 public aj case_ = new aj(), loaded = new aj();
 public Vector<al> d;
 public Vector<int[]> faces;
 public boolean on = true;
 public float[] anim; // seconds, dx, dy, dz, degrees
}
