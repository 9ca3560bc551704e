/*
 * Mutable 3-D point: a(Matrix) applies rotation and translation, a(float) scales and if_ adds, all
 * in place.
 */
package unnamed;

public class Point {
 public float if_, a, do_;

 public void a(Matrix g) {
  float[] m = g.m;
  float x = if_, y = a, z = do_;
  if_ = m[0]*x + m[1]*y + m[2]*z + m[3];
  a = m[4]*x + m[5]*y + m[6]*z + m[7];
  do_ = m[8]*x + m[9]*y + m[10]*z + m[11];
 }

 public void a(float s) {
  if_ *= s;
  a *= s;
  do_ *= s;
 }

 public void if_(Point v) {
  if_ += v.if_;
  a += v.a;
  do_ += v.do_;
 }
}
