/*
 * Parses line-based scene text: about, node followed by its v and f lines, camera, light and anim.
 * Node, camera and light lines each become an Item that is added to the scene at once. The first
 * bad line stops reading and goes to the listener with its line number; otherwise the scene gets a
 * first update and listener.a() is called.
 */
package unnamed;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Vector;

public class SceneReader {

 public static SceneReader read(Scene scene, DataInputStream in, ReaderListener listener) {
  BufferedReader r = new BufferedReader(new InputStreamReader(in));
  Vector<String> about = new Vector<>();
  Item node = null;
  int n = 0;
  String s = "";
  try {
   while ((s = r.readLine()) != null) {
    // n counts every line read, blank and # lines included, so reported numbers match the file.
    n++;
    String[] w = s.trim().split("\\s+");
    String k = w[0];
    int c = w.length;
    Item e = new Item();
    if (k.isEmpty() || k.startsWith("#")) {
     continue;
    } else if (k.equals("about")) {
     about.add(s.trim().substring(5).trim());
     scene.r = String.join("\n", about);
    } else if ((k.equals("v") || k.equals("f")) && node == null) {
     throw new Exception("no node before it");
    } else if (k.equals("v") && c == 4) {
     node.vertices.add(point(w, 1));
    } else if (k.equals("f") && c >= 4) {
     int[] f = new int[c - 1];
     for (int i = 0; i < f.length; i++) {
      f[i] = Integer.parseInt(w[i + 1]);
      // Indices are 0-based into the vertices of the current node read so far.
      if (f[i] < 0 || f[i] >= node.vertices.size()) {
       throw new Exception("no vertex " + f[i]);
      }
     }
     node.faces.add(f);
    } else if (k.equals("node") && c == 6) {
     e.byte_.a.if_ = point(w, 2);
     // The colour is parsed as hex, so GG0000 throws NumberFormatException and is reported as a
     // bad number.
     e.color = Integer.parseInt(w[5], 16);
     e.vertices = new Vector<>();
     e.faces = new Vector<>();
     node = e;
    } else if (k.equals("camera") && (c == 5 || c == 6)) {
     Point d = point(w, 2);
     d.a(-1);
     if (c == 6) {
      // With a target, the item's own position stays zero and int_ holds the distance; update then
      // places it int_ back along z from the target, which lands where the line put it.
      e.long_ = find(scene, w[5]);
      d.if_(e.long_.byte_.a.if_);
      e.byte_.a.int_ = (float) Math.sqrt(d.if_*d.if_ + d.a*d.a + d.do_*d.do_);
     } else {
      e.byte_.a.if_ = point(w, 2);
     }
     e.byte_.a.do_.look(d);
    } else if (k.equals("light") && c == 5) {
     e.byte_.a.if_ = point(w, 2);
    } else if (k.equals("anim") && c == 7) {
     float[] a = new float[5];
     for (int i = 0; i < 5; i++) {
      a[i] = Float.parseFloat(w[i + 2]);
     }
     find(scene, w[1]).anim = a;
    } else {
     throw new Exception("cannot read '" + s.trim() + "'");
    }
    if (k.matches("node|camera|light")) {
     e.kind = k;
     e.e = w[1];
     scene.add(e);
    }
   }
   scene.lock();
   scene.update();
   listener.a();
  } catch (IOException x) {
   listener.a(x.getMessage());
  } catch (NumberFormatException x) {
   // Caught before the general case so that parse errors read as a bad number.
   listener.a("line " + n + ": bad number in '" + s.trim() + "'");
  } catch (Exception x) {
   listener.a("line " + n + ": " + x.getMessage());
  }
  return new SceneReader();
 }

 static Point point(String[] w, int i) {
  Point p = new Point();
  p.if_ = Float.parseFloat(w[i]);
  p.a = Float.parseFloat(w[i + 1]);
  p.do_ = Float.parseFloat(w[i + 2]);
  return p;
 }

 static Item find(Scene scene, String name) throws Exception {
  for (Item e : scene.items) {
   if (e.e.equals(name)) {
    return e;
   }
  }
  throw new Exception("unknown name '" + name + "'");
 }
}
