/*
 * Local pose of an item: rotation do_, position if_ and the distance int_ that Matrix.a(Transform)
 * adds along z.
 */
package unnamed;

public class Transform {
 public Rotation do_ = new Rotation();
 public Point if_ = new Point();
 public float int_;

 public void if_(Transform t) {
  do_.a(t.do_);
  if_.a(0);
  if_.if_(t.if_);
  int_ = t.int_;
 }

 public void a(Rotation r) {
  do_.m = Matrix.mul(r.m, do_.m);
 }

 public void a(int i, Point v) {
  Matrix g = new Matrix();
  g.a(do_);
  g.a(i, v);
  if (i == 3) {
   v.a(0);
   v.if_(if_);
  }
 }
}
