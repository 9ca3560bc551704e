/*
 * Orientation rows built from a trackball drag, a turn about y or a viewing direction.
 */
package unnamed;

// a rotation, kept as a Matrix's rows with a translation of 0
public class Rotation {
 float[] m;

 public Rotation() {
  if_();
 }

 public void if_() {
  m = new Matrix().m;
 }

 public void a(Rotation r) {
  m = r.m.clone();
 }

 public void a(Matrix x) {
  m = x.m.clone();
  m[3] = m[7] = m[11] = 0;
 }

 /**
  * Multiplies on the right, so r turns about this rotation's own axes.
  */
 public void if__2(Rotation r) {
  m = Matrix.mul(m, r.m);
 }

 // turns the view so that the scene follows a drag from (x0,y0) to (x1,y1) on the trackball
 public void a(float x0, float y0, float x1, float y1) {
  float[] p = ball(x0, y0), q = ball(x1, y1);
  // With c = p·q and u = q × p, the rows below are c·I + u·uᵀ/(1+c) plus the cross-product terms,
  // the rotation that carries q onto p.
  float c = p[0]*q[0] + p[1]*q[1] + p[2]*q[2];
  float[] u = {q[1]*p[2] - q[2]*p[1], q[2]*p[0] - q[0]*p[2], q[0]*p[1] - q[1]*p[0]};
  m = new float[12];
  for (int i = 0; i < 3; i++) {
   for (int j = 0; j < 3; j++) {
    m[i*4+j] = (i == j ? c : 0) + u[i]*u[j] / (1 + c);
   }
  }
  m[1] -= u[2];
  m[2] += u[1];
  m[4] += u[2];
  m[6] -= u[0];
  m[8] -= u[1];
  m[9] += u[0];
 }

 /**
  * (0.6, 0) lifts to (0.6, 0, 0.8); (2, 0) lies outside the unit disc and goes to the rim at (1,
  * 0, 0).
  */
 static float[] ball(float x, float y) {
  float r = x*x + y*y, s = (float) Math.sqrt(r);
  return r > 1 ? new float[] {x/s, y/s, 0} : new float[] {x, y, (float) Math.sqrt(1 - r)};
 }

 // this = this turned by deg degrees about its own y axis
 public void turn(float deg) {
  double r = Math.toRadians(deg);
  Rotation t = new Rotation();
  t.m[0] = t.m[10] = (float) Math.cos(r);
  t.m[2] = (float) Math.sin(r);
  t.m[8] = -t.m[2];
  if__2(t);
 }

 // the rotation whose -z axis points along d, its x axis level
 public void look(Point d) {
  float n = (float) Math.sqrt(d.if_*d.if_ + d.a*d.a + d.do_*d.do_);
  // The columns are x, z × x and z; d = (0, 0, -1) gives z = (0, 0, 1), x = (1, 0, 0) and the
  // identity.
  float zx = -d.if_/n, zy = -d.a/n, zz = -d.do_/n, h = (float) Math.sqrt(zx*zx + zz*zz);
  float xx = zz/h, xz = -zx/h;
  m = new float[] {xx, zy*xz, zx, 0, 0, zz*xx - zx*xz, zy, 0, xz, -zy*xx, zz, 0};
 }
}
