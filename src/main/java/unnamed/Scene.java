/*
 * Holds the items and an animation clock. update rebuilds every world matrix from the loaded pose,
 * anim line, target and case_ offset, then releases the lock, so callers take lock() first; a,
 * if__5 and try_ do this themselves. Time runs from start minus held, and it stops, or wraps when
 * looping, at the longest anim duration.
 */
package unnamed;

import java.util.Vector;
import java.util.concurrent.locks.ReentrantLock;

public class Scene {
 public String r = "";
 public Vector<Item> items = new Vector<>(), cameras = new Vector<>(), lights = new Vector<>();
 ReentrantLock lock = new ReentrantLock();
 SceneListener listener;
 Item camera;
 boolean loop;
 long start = -1, held, holdAt;
 float length;

 public Scene(SceneListener listener) {
  this.listener = listener;
 }

 public void add(Item e) {
  e.f = items.size();
  // loaded keeps the pose as read, which is the base for every anim pass and for try_.
  e.loaded.if_(e.byte_.a);
  items.add(e);
  if (e.kind.equals("camera")) {
   cameras.add(e);
   if (camera == null) {
    camera = e;
   }
   listener.cameraAdded(e);
  } else if (e.kind.equals("light")) {
   lights.add(e);
   listener.lightAdded(e);
  }
 }

 public void lock() {
  lock.lock();
 }

 public void update() {
  long now = holdAt > 0 ? holdAt : System.currentTimeMillis();
  // Example: with start 10000, held 500 and now 12500, t = 2 s.
  float t = (now - start - held) / 1000f;
  if (loop) {
   t %= length;
  }
  Matrix m = new Matrix();
  for (Item e : items) {
   Frames b = e.byte_;
   if (start >= 0 && e.anim != null) {
    // Progress is capped at 1 and always counted from loaded: anim 4 0 100 0 90 at t = 1 gives 25
    // up and 22.5 degrees.
    float f = Math.min(t / e.anim[0], 1);
    b.a.if_(e.loaded);
    b.a.if_.if_ += f * e.anim[1];
    b.a.if_.a += f * e.anim[2];
    b.a.if_.do_ += f * e.anim[3];
    b.a.do_.turn(f * e.anim[4]);
   }
   // SceneReader only accepts targets already added, so the target comes earlier in items and its
   // world matrix is from this pass.
   if (e.long_ != null) {
    Transform target = new Transform();
    e.long_.byte_.world.a(3, target.if_);
    b.int_.a(target);
   }
   m.a(e.case_);
   b.world.a(b.int_, m);
   m.a(b.a);
   b.world.a(b.world, m);
   Rotation r = new Rotation();
   r.a(b.world);
   b.for_.a(r);
  }
  // That last pass had t past every duration, so once start is -1 the items stay at their final
  // pose.
  if (!loop && t > length) {
   start = -1;
  }
  lock.unlock();
 }

 public Item camera() {
  return camera;
 }

 public void int__2(int id) {
  camera = items.get(id);
 }

 public void do__2(String name) {
  for (Item e : cameras) {
   if (e.e.equals(name)) {
    camera = e;
   }
  }
 }

 public void do_(int id) {
  Item e = items.get(id);
  e.on = !e.on;
 }

 public void a(String name) {
  for (Item e : lights) {
   if (e.e.equals(name)) {
    do_(e.f);
   }
  }
 }

 public void a() {
  lock();
  length = 0;
  for (Item e : items) {
   if (e.anim != null) {
    length = Math.max(length, e.anim[0]);
   }
  }
  start = System.currentTimeMillis();
  held = holdAt = 0;
  update();
 }

 public void if_(boolean loop) {
  this.loop = loop;
 }

 public void a(boolean hold) {
  if (hold) {
   holdAt = System.currentTimeMillis();
  }
 }

 public void if__5() {
  lock();
  if (holdAt > 0) {
   held += System.currentTimeMillis() - holdAt;
   holdAt = 0;
  }
  update();
 }

 public void try_() {
  lock();
  start = -1;
  for (Item e : items) {
   e.byte_.a.if_(e.loaded);
   e.case_.if_(new Transform());
  }
  update();
 }

 public boolean a(Item e) {
  return cameras.contains(e);
 }
}
