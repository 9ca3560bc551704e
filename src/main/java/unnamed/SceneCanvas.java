/*
 * Draws a flat-shaded view into an off-screen image, then shows it. Faces go into camera space
 * through the inverted camera world matrix. A face is dropped if any corner is less than 1 in
 * front of the camera or it faces away; the rest are shaded by the lights that are on and painted
 * far to near.
 */
package unnamed;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Polygon;
import java.util.Vector;

public class SceneCanvas extends Canvas {
 Component owner;
 Color background;
 Image image;

 public SceneCanvas(Component owner, int rgb) {
  this.owner = owner;
  background = new Color(rgb);
 }

 public void draw(Scene s) {
  int w = getWidth(), h = getHeight();
  Image next = owner.createImage(w, h);
  Graphics g = next.getGraphics();
  g.setColor(background);
  g.fillRect(0, 0, w, h);
  Vector<Object[]> list = new Vector<>();
  // The lock taken here is released by s.update, which also moves the animation on for the next
  // frame.
  s.lock();
  Matrix view = new Matrix();
  if (s.camera() != null) {
   view.a(s.camera().byte_.world);
   view.a();
  }
  Vector<Point> lights = new Vector<>();
  for (Item e : s.lights) {
   if (e.on) {
    Point p = new Point();
    e.byte_.world.a(3, p);
    p.a(view);
    lights.add(p);
   }
  }
  for (Item e : s.items) {
   if (e.vertices == null) {
    continue;
   }
   Matrix m = new Matrix();
   m.a(view, e.byte_.world);
   Color col = new Color(e.color);
   faces:
   for (int[] f : e.faces) {
    Point[] p = new Point[f.length];
    Point c = new Point();
    Polygon poly = new Polygon();
    for (int i = 0; i < f.length; i++) {
     p[i] = new Point();
     p[i].if_(e.vertices.get(f[i]));
     p[i].a(m);
     if (p[i].do_ > -1) {
      continue faces;
     }
     c.if_(p[i]);
     // Perspective with focal length h: on a canvas 400 pixels high, (50, 0, -100) lands 200
     // pixels right of centre.
     poly.addPoint(w/2 + (int) (h * p[i].if_ / -p[i].do_), h/2 - (int) (h * p[i].a / -p[i].do_));
    }
    c.a(1f / f.length);
    float ax = p[1].if_ - p[0].if_, ay = p[1].a - p[0].a, az = p[1].do_ - p[0].do_;
    float bx = p[2].if_ - p[0].if_, by = p[2].a - p[0].a, bz = p[2].do_ - p[0].do_;
    float nx = ay*bz - az*by, ny = az*bx - ax*bz, nz = ax*by - ay*bx;
    // A face is kept only if its normal, taken from the first three corners, points back toward
    // the eye at the origin.
    if (nx*c.if_ + ny*c.a + nz*c.do_ >= 0) {
     continue;
    }
    float k = 0.3f, n = (float) Math.sqrt(nx*nx + ny*ny + nz*nz);
    for (Point q : lights) {
     float lx = q.if_ - c.if_, ly = q.a - c.a, lz = q.do_ - c.do_;
     // k is 0.3 plus 0.7 times each light's cosine, capped at 1: one light face-on gives 1, none
     // facing gives 0.3, so C8 grey becomes 3C.
     k += 0.7f * Math.max(0, (nx*lx + ny*ly + nz*lz) / n / (float) Math.sqrt(lx*lx + ly*ly + lz*lz));
    }
    k = Math.min(k, 1);
    list.add(new Object[] {c.do_, poly, new Color((int) (col.getRed()*k), (int) (col.getGreen()*k), (int) (col.getBlue()*k))});
   }
  }
  s.update();
  // Ascending z puts the most distant faces first, so nearer ones paint over them.
  list.sort((x, y) -> Float.compare((Float) x[0], (Float) y[0]));
  for (Object[] o : list) {
   g.setColor((Color) o[2]);
   g.fillPolygon((Polygon) o[1]);
  }
  g.dispose();
  image = next;
  g = getGraphics();
  paint(g);
  g.dispose();
 }

 public void paint(Graphics g) {
  if (image != null) {
   g.drawImage(image, 0, 0, null);
  }
 }
}
