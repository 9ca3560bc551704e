/*
 * Rigid 3x4 transforms for item placement and the camera view; composing and inverting keep the
 * implied bottom row.
 */
package unnamed;

// rows of [rotation | translation]; the bottom row is always 0 0 0 1
public class Matrix {
 float[] m;

 public Matrix() {
  if_();
 }

 public Matrix(Matrix x) {
  a(x);
 }

 public void if_() {
  m = new float[] {1,0,0,0, 0,1,0,0, 0,0,1,0};
 }

 public void a(Matrix x) {
  m = x.m.clone();
 }

 /**
  * Inverts as the transposed rotation, with translation set to minus that transpose times the old
  * translation; this is exact only for orthonormal rotations.
  */
 public void a() {
  float[] r = new float[12];
  for (int i = 0; i < 3; i++) {
   for (int j = 0; j < 3; j++) {
    r[i*4+j] = m[j*4+i];
    r[i*4+3] -= m[j*4+i] * m[j*4+3];
   }
  }
  m = r;
 }

 public void a(Matrix x, Matrix y) {
  m = mul(x.m, y.m);
 }

 public void a(Rotation r) {
  m = r.m.clone();
 }

 /**
  * The origin becomes t.if_ plus int_ times the rotation's z column, which is what sets a target
  * camera back from its target.
  */
 public void a(Transform t) {
  m = t.do_.m.clone();
  m[3] = t.if_.if_ + t.int_ * m[2];
  m[7] = t.if_.a + t.int_ * m[6];
  m[11] = t.if_.do_ + t.int_ * m[10];
 }

 public void a(int i, Point v) {
  v.if_ = m[i];
  v.a = m[4+i];
  v.do_ = m[8+i];
 }

 static float[] mul(float[] x, float[] y) {
  float[] r = new float[12];
  for (int i = 0; i < 12; i++) {
   r[i] = i%4 == 3 ? x[i] : 0;
   for (int k = 0; k < 3; k++) {
    r[i] += x[i/4*4+k] * y[k*4+i%4];
   }
  }
  return r;
 }
}
