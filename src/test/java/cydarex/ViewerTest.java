/*
 * Drives Viewer end to end. Scenes open through Viewer.main with system properties as parameters,
 * or through AppletHost with a page URL and name=value arguments. They are checked by rendered
 * pixels, item positions, synthetic mouse and menu events and timed animation. Each test takes the
 * newest Frame's Viewer, and close stops them all.
 */
package cydarex;

import static org.junit.Assert.*;

import java.awt.CheckboxMenuItem;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Menu;
import java.awt.PopupMenu;
import java.awt.TextArea;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import javax.tools.ToolProvider;
import org.junit.After;
import org.junit.Test;
import unnamed.Item;
import unnamed.Matrix;
import unnamed.Point;
import unnamed.Scene;
import unnamed.SceneReader;

public class ViewerTest {
 /**
  * A 100-wide square facing +z at the origin, a camera 100 in front of it and lights 50 in front
  * and behind; the front light hits it face-on, the back one not at all.
  */
 static final String SQUARE = "node sq 0 0 0 C8C8C8\nv -50 -50 0\nv 50 -50 0\nv 50 50 0\nv -50 50 0\nf 0 1 2 3\n"
  + "camera cam 0 0 100\nlight front 0 0 50\nlight back 0 0 -50\n";
 /**
  * Over 4 s the square rises 100 and turns 90 degrees; over 2 s the camera backs off 50 along z.
  */
 static final String ANIM = SQUARE + "anim sq 4 0 100 0 90\nanim cam 2 0 0 50 0\n";

 static Viewer open(String file, String... props) {
  for (String p : props) {
   // The properties are cleared as soon as main returns.
   System.setProperty(p.split("=")[0], p.split("=", 2)[1]);
  }
  Viewer.main(new String[] {file});
  for (String p : props) {
   System.clearProperty(p.split("=")[0]);
  }
  return last();
 }

 static Viewer last() {
  // Assumes the newest Frame holds the Viewer as component 0.
  Frame[] f = Frame.getFrames();
  return (Viewer) f[f.length - 1].getComponent(0);
 }

 /**
  * File.toURI ends an existing directory's URI with a slash, so appending a file name points
  * inside it.
  */
 static final String PAGE = new File("scenes").toURI().toString();

 static Viewer host(String... args) throws Exception {
  // Compiles AppletHost against target/classes and runs its main through a separate class loader;
  // that main builds the Frame.
  ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp", "target/classes", "-d", "target/stubs", "stubs/AppletHost.java");
  ClassLoader l = new URLClassLoader(new URL[] {new File("target/stubs/").toURI().toURL()});
  l.loadClass("AppletHost").getMethod("main", String[].class).invoke(null, (Object) args);
  return last();
 }

 static String scene(String text) throws Exception {
  File f = File.createTempFile("scene", ".txt");
  f.deleteOnExit();
  Files.writeString(f.toPath(), text);
  return f.getPath();
 }

 static int pixel(Viewer v, int x, int y) {
  v.canvas.draw(v.scene);
  BufferedImage b = new BufferedImage(v.canvas.getWidth(), v.canvas.getHeight(), BufferedImage.TYPE_INT_RGB);
  v.canvas.paint(b.getGraphics());
  // A negative coordinate picks the centre; the mask drops alpha so results compare as RGB.
  return b.getRGB(x < 0 ? b.getWidth() / 2 : x, y < 0 ? b.getHeight() / 2 : y) & 0xFFFFFF;
 }

 static Point position(Item e) {
  Point p = new Point();
  // Column 3 of the world matrix is the position.
  e.byte_.world.a(3, p);
  return p;
 }

 static void mouse(Viewer v, int id, int mods, int x, int y) {
  v.canvas.dispatchEvent(new MouseEvent(v.canvas, id, 0, mods, x, y, 1, false, 1));
 }

 static Point at(Viewer v, int item) {
  // update moves items to the current animation time and releases the lock.
  v.scene.lock();
  v.scene.update();
  return position(v.scene.items.get(item));
 }

 static void drag(Viewer v, int mods, int dx, int dy) {
  mouse(v, MouseEvent.MOUSE_PRESSED, InputEvent.BUTTON1_DOWN_MASK, 100, 100);
  for (int i = 1; i <= 4; i++) {
   // Four equal steps carry the modifiers, while the press carries only the button mask.
   mouse(v, MouseEvent.MOUSE_DRAGGED, mods | InputEvent.BUTTON1_DOWN_MASK, 100 + dx * i / 4, 100 + dy * i / 4);
  }
  mouse(v, MouseEvent.MOUSE_RELEASED, 0, 100 + dx, 100 + dy);
 }

 static Point seen(Viewer v, float x, float y, float z) {
  v.scene.lock();
  v.scene.update();
  // The inverted camera world matrix takes the point into view space, where -z is depth ahead, +x
  // is right and +y is up.
  Matrix view = new Matrix(v.scene.camera().byte_.world);
  view.a();
  Point p = new Point();
  p.if_ = x;
  p.a = y;
  p.do_ = z;
  p.a(view);
  return p;
 }

 @After
 public void close() throws Exception {
  for (Frame f : Frame.getFrames()) {
   for (Component c : f.getComponents()) {
    // The thread is read before stop so it can be joined; removeAll leaves nothing for a later
    // close to stop again.
    Thread t = ((Viewer) c).thread;
    ((Viewer) c).stop();
    t.join();
   }
   f.removeAll();
   f.dispose();
  }
 }

 @Test
 public void showsTheSceneFromTheFirstCamera() {
  Viewer v = open("scenes/sample.txt");
  assertEquals("front", v.scene.camera().e);
  // Expects the first camera, the background in a corner and a centre pixel whose blue exceeds its
  // red by over 50.
  assertEquals(0xE7EDEF, pixel(v, 0, 0));
  int c = pixel(v, -1, -1);
  assertTrue(Integer.toHexString(c), (c & 0xFF) > (c >> 16) + 50);
 }

 @Test
 public void bgcolorSetsTheBackground() {
  assertEquals(0, pixel(open("scenes/sample.txt", "bgcolor=0x000000"), 0, 0));
 }

 @Test
 public void loadErrorsAreShownInsteadOfTheScene() throws Exception {
  Viewer v = open("no/such.txt");
  assertEquals("could not load 'no/such.txt'", v.message);
  Thread.sleep(500);
  // No canvas exists after the failed load; the second file names vertex 99 when there is only
  // one.
  assertNull(v.canvas);
  assertEquals("line 3: no vertex 99", open(scene("node a 0 0 0 FF0000\nv 0 0 0\nf 0 0 99\n")).message);
 }

 static String read(String text) {
  Viewer v = new Viewer();
  // A fresh Viewer listens to both the Scene and the reader, and message holds the report.
  SceneReader.read(new Scene(v), new DataInputStream(new ByteArrayInputStream(text.getBytes())), v);
  return v.message;
 }

 @Test
 public void readerRefusesBadLines() {
  // Covers too few words, an unknown keyword, a two-corner face, a vertex before any node, a bad
  // float and bad hex, names not yet read and a negative index; comment and blank lines still
  // count toward the line number.
  assertEquals("line 2: cannot read 'node box 1 2'", read("# box\nnode box 1 2\n"));
  assertEquals("line 1: cannot read 'cube a 0 0 0'", read("cube a 0 0 0"));
  assertEquals("line 2: cannot read 'f 0 1'", read("node a 0 0 0 FF0000\nf 0 1"));
  assertEquals("line 1: no node before it", read("v 0 0 0"));
  assertEquals("line 1: bad number in 'light l 0 x 0'", read("light l 0 x 0"));
  assertEquals("line 1: bad number in 'node a 0 0 0 GG0000'", read("node a 0 0 0 GG0000"));
  assertEquals("line 2: unknown name 'b'", read("node a 0 0 0 FF0000\ncamera c 1 0 0 b"));
  assertEquals("line 3: no vertex -1", read("node a 0 0 0 FF0000\nv 0 0 0\nf 0 0 -1"));
  assertEquals("line 3: unknown name 'b'", read("about x\n\nanim b 1 0 0 0 0"));
 }

 @Test
 public void targetCameraFollowsItsTarget() {
  Scene s = open("scenes/sample.txt").scene;
  Item cam = s.cameras.get(1), cube = s.items.get(0);
  s.lock();
  // After the cube moves 100 along x, the second camera keeps its offset and sees the cube dead
  // ahead at distance int_.
  cube.byte_.a.if_.if_ = 100;
  s.update();
  Point p = position(cam), t = position(cube);
  assertEquals(-300, p.if_, 0.01);
  assertEquals(200, p.a, 0.01);
  assertEquals(250, p.do_, 0.01);
  Matrix view = new Matrix(cam.byte_.world);
  view.a();
  t.a(view);
  assertEquals(0, t.if_, 0.01);
  assertEquals(0, t.a, 0.01);
  assertEquals(-cam.byte_.a.int_, t.do_, 0.01);
 }

 static String labels(Menu m) {
  String s = "";
  for (int i = 0; i < m.getItemCount(); i++) {
   // Checked checkbox items get a + after their label.
   s += m.getItem(i).getLabel() + (m.getItem(i) instanceof CheckboxMenuItem && ((CheckboxMenuItem) m.getItem(i)).getState() ? "+," : ",");
  }
  return s;
 }

 static void choose(Viewer v, Menu m, int i) {
  CheckboxMenuItem it = (CheckboxMenuItem) m.getItem(i);
  // setState fires no ItemEvent, so the event is handed to the Viewer directly.
  it.setState(!it.getState());
  v.itemStateChanged(new ItemEvent(it, ItemEvent.ITEM_STATE_CHANGED, it, 0));
 }

 static String about(Runnable r) throws Exception {
  // r runs on its own thread while this one polls every 50 ms, with no limit, for a showing
  // Dialog.
  new Thread(r).start();
  while (true) {
   for (Window w : Window.getWindows()) {
    if (w instanceof Dialog && w.isShowing()) {
     w.dispose();
     return ((TextArea) ((Dialog) w).getComponent(0)).getText();
    }
   }
   Thread.sleep(50);
  }
 }

 @Test
 public void rightButtonOpensThePopup() {
  Viewer v = open("scenes/sample.txt");
  assertEquals("Start,Reset,-,Cameras,Lights,-,About this file,", labels(v.popup));
  boolean[] shown = {false};
  // This popup only records that show was called.
  v.popup = new PopupMenu() {
   public void show(Component c, int x, int y) {
    shown[0] = true;
   }
  };
  v.mousePressed(new MouseEvent(v.canvas, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON3_DOWN_MASK, 5, 5, 1, false, 3));
  assertTrue(shown[0]);
 }

 @Test
 public void camerasMenuSwitchesTheView() {
  Viewer v = open("scenes/sample.txt", "camera=orbit");
  assertEquals("front,orbit+,", labels(v.cameraMenu));
  assertEquals("orbit", v.scene.camera().e);
  choose(v, v.cameraMenu, 0);
  assertEquals("front+,orbit,", labels(v.cameraMenu));
  assertEquals("front", v.scene.camera().e);
  v.setCamera("orbit");
  assertEquals("orbit", v.scene.camera().e);
 }

 @Test
 public void lightsShadeTheFacesTheyFaceAndSwitchOff() throws Exception {
  Viewer v = open(scene(SQUARE));
  assertEquals("front+,back+,", labels(v.lightMenu));
  // Both lights give k = 0.3 + 0.7 = 1 and full C8C8C8; with front off only the ambient is left,
  // and 200 × 0.3 = 60 = 3C.
  assertEquals(0xC8C8C8, pixel(v, -1, -1));
  choose(v, v.lightMenu, 0);
  assertEquals(0x3C3C3C, pixel(v, -1, -1));
  v.toggleLight("front");
  assertEquals(0xC8C8C8, pixel(v, -1, -1));
 }

 @Test
 public void aboutShowsTheFilesText() throws Exception {
  Viewer v = open("scenes/sample.txt");
  assertEquals("Sample scene: a cube and a pyramid.\nRight button: menu. Left drag: turn the view.",
   about(() -> v.actionPerformed(new ActionEvent(v, 0, "ABOUTFILE"))));
  Viewer w = open(scene(SQUARE));
  // SQUARE has no about lines, so the text is empty.
  assertEquals("", about(w::showAbout));
 }

 @Test
 public void labelsRenameOrLeaveOutItems() {
  // An s_ property renames an item or, when empty, drops it; with Start, Reset and Lights gone,
  // the leading separator goes too.
  assertEquals("Start,Reset,-,Views,Lights,-,", labels(open("scenes/sample.txt", "s_cameras=Views", "s_about=").popup));
  Viewer v = open("scenes/sample.txt", "s_start=", "s_reset=", "s_lights=");
  assertEquals("Cameras,-,About this file,", labels(v.popup));
  assertNull(v.lightMenu);
 }

 @Test
 public void startPlaysTheAnimLinesFromTheirBeginning() throws Exception {
  Viewer v = open(scene(ANIM));
  v.actionPerformed(new ActionEvent(v, 0, "START"));
  Thread.sleep(300);
  // The square is partly raised at 0.3 s and at the full 100 after 4.8 s, when the camera is at
  // 150.
  assertTrue(at(v, 0).a > 0 && at(v, 0).a < 100);
  Thread.sleep(4500);
  assertEquals(100, at(v, 0).a, 0.01);
  assertEquals(150, at(v, 1).do_, 0.01);
  // startAnim restarts from the beginning.
  v.startAnim();
  assertTrue(at(v, 0).a < 50);
 }

 @Test
 public void animAndLoopParametersStartAndRepeat() throws Exception {
  Viewer v = open(scene(ANIM), "anim=true", "loop=true");
  Thread.sleep(4500);
  // Looping wraps t: near 4.5 s it is about 0.5, so the camera is near 112.5 and the square about
  // 12.5 up.
  assertTrue(at(v, 1).do_ < 149);
  assertTrue(at(v, 0).a > 0);
 }

 @Test
 public void resetPutsEveryItemBackAndStops() throws Exception {
  Viewer v = open(scene(ANIM), "anim=true");
  Thread.sleep(300);
  drag(v, InputEvent.SHIFT_DOWN_MASK, 50, 0);
  v.actionPerformed(new ActionEvent(v, 0, "RESET"));
  Thread.sleep(300);
  // Reset drops both the animation and the shift-drag offset, leaving the square at y 0 and the
  // camera back at (0, 0, 100).
  assertEquals(0, at(v, 0).a, 0.01);
  assertEquals(0, at(v, 1).if_, 0.01);
  assertEquals(100, at(v, 1).do_, 0.01);
  v.startAnim();
  Thread.sleep(300);
  v.resetNodes();
  assertEquals(0, at(v, 0).a, 0.01);
 }

 @Test
 public void holdingTheLeftButtonPausesTheAnimation() throws Exception {
  Viewer v = open(scene(ANIM), "anim=true");
  Thread.sleep(300);
  mouse(v, MouseEvent.MOUSE_PRESSED, InputEvent.BUTTON1_DOWN_MASK, 100, 100);
  float y = at(v, 0).a;
  Thread.sleep(1500);
  // The pose is frozen while held; 300 ms after release, at 25 units a second, it gains well under
  // 30.
  assertEquals(y, at(v, 0).a, 0.01);
  mouse(v, MouseEvent.MOUSE_RELEASED, 0, 100, 100);
  Thread.sleep(300);
  assertTrue(at(v, 0).a > y && at(v, 0).a < y + 30);
 }

 @Test
 public void leftDragTurnsTheViewAboutTheScene() {
  Viewer v = open("scenes/sample.txt");
  drag(v, 0, 60, 0);
  // A sideways drag turns the view about the origin: the point moves right while the origin stays
  // centred.
  assertTrue(seen(v, 20, 25, 45).if_ > 5);
  assertEquals(0, seen(v, 0, 0, 0).if_, 0.01);
  drag(v, 0, 0, 60);
  assertTrue(seen(v, 20, 25, 45).a < -5);
  assertTrue(seen(v, 20, 25, 45).if_ > 5);
 }

 @Test
 public void shiftDragPansWithThePointer() {
  Viewer v = open("scenes/sample.txt");
  drag(v, InputEvent.SHIFT_DOWN_MASK, 50, 50);
  // The origin follows the pointer right and down on screen.
  assertTrue(seen(v, 0, 0, 0).if_ > 5 && seen(v, 0, 0, 0).a < -5);
 }

 @Test
 public void altOrCtrlDragMovesAlongTheViewAxisNoNearerThan10ToATarget() {
  Viewer v = open("scenes/sample.txt");
  drag(v, InputEvent.ALT_DOWN_MASK, 0, 50);
  // Depth changes by 1 per pixel: 50 down from the starting -552.3 gives -602.3, then Ctrl 100 up
  // gives -502.3.
  assertEquals(-602.3, seen(v, 0, 0, 0).do_, 0.1);
  drag(v, InputEvent.CTRL_DOWN_MASK, 0, -100);
  assertEquals(-502.3, seen(v, 0, 0, 0).do_, 0.1);
  v.setCamera("orbit");
  drag(v, InputEvent.ALT_DOWN_MASK, 0, 50);
  assertEquals(-562.3, seen(v, 0, 0, 0).do_, 0.1);
  drag(v, InputEvent.ALT_DOWN_MASK, 0, -600);
  // The 600-pixel drag on the orbit camera would pass its target, so the camera stops 10 from it,
  // leaving the origin at -112.3.
  assertEquals(-112.3, seen(v, 0, 0, 0).do_, 0.1);
 }

 @Test
 public void leftDragOrbitsATargetCameraThatShiftDoesNotMove() {
  Viewer v = open("scenes/sample.txt", "camera=orbit");
  drag(v, 0, 60, 0);
  assertTrue(seen(v, -40, 20, 25).if_ > 5);
  assertEquals(0, seen(v, 0, 0, 0).if_, 0.01);
  // Orbiting keeps the origin centred at depth -512.3, and shift does not move it.
  assertEquals(-512.3, seen(v, 0, 0, 0).do_, 0.1);
  drag(v, InputEvent.SHIFT_DOWN_MASK, 50, 50);
  assertEquals(0, seen(v, 0, 0, 0).if_, 0.01);
 }

 @Test
 public void nocamrtTurnsTheLeftDragOff() {
  Viewer v = open("scenes/sample.txt", "nocamrt=true");
  drag(v, 0, 60, 60);
  // With nocamrt the drag changes nothing: the depth stays at the starting -552.3 and the point
  // stays centred.
  assertEquals(-552.3, seen(v, 0, 0, 0).do_, 0.1);
  assertEquals(0, seen(v, 20, 25, 45).if_, 0.01);
 }

 @Test
 public void resetPutsMovedCamerasBack() {
  Viewer v = open("scenes/sample.txt");
  drag(v, 0, 60, 30);
  drag(v, InputEvent.SHIFT_DOWN_MASK, 50, 50);
  v.setCamera("orbit");
  drag(v, InputEvent.ALT_DOWN_MASK, 0, 50);
  drag(v, 0, 60, 30);
  v.actionPerformed(new ActionEvent(v, 0, "RESET"));
  // After drags on both cameras, reset returns items 2 and 3 to their file positions.
  assertEquals(-400, at(v, 3).if_, 0.01);
  assertEquals(200, at(v, 2).if_, 0.01);
  assertEquals(450, at(v, 2).do_, 0.01);
 }

 @Test
 public void hostShowsTheSceneRelativeToThePage() throws Exception {
  Viewer v = host(PAGE, "scene=sample.txt");
  // The scene parameter resolves against the page URL.
  assertEquals(PAGE + "sample.txt", v.sourceUrl);
  assertEquals("front", v.scene.camera().e);
 }

 @Test
 public void baseReplacesThePageAsTheScenesPlace() throws Exception {
  // The relative scene path resolves against base, not the page.
  Viewer v = host("file:/nowhere/", "scene=scenes/sample.txt", "base=" + new File(".").toURI());
  assertNull(v.message);
  assertEquals(2, v.scene.lights.size());
 }

 @Test
 public void hostShowsWhyNoSceneWasRead() throws Exception {
  // Messages for a missing scene parameter and for an unreadable file.
  assertEquals("Parameter 'scene' not specified", host(PAGE).message);
  assertEquals("could not load '" + PAGE + "none.txt'", host(PAGE, "scene=none.txt").message);
 }

 @Test
 public void parametersReachViewerThroughTheHost() throws Exception {
  Viewer v = host(PAGE, "scene=sample.txt", "bgcolor=0x000000", "camera=orbit", "s_about=");
  assertEquals(0, pixel(v, 0, 0));
  assertEquals("orbit", v.scene.camera().e);
  assertFalse(labels(v.popup).contains("About"));
 }

 @Test
 public void makersPageItemAsksTheHostToShowIt() throws Exception {
  Viewer v = host(PAGE, "scene=sample.txt");
  PrintStream out = System.out;
  ByteArrayOutputStream b = new ByteArrayOutputStream();
  System.setOut(new PrintStream(b, true));
  // The popup's last item asks the host to show a page; AppletHost prints the URL and target to
  // the captured System.out.
  v.actionPerformed(new ActionEvent(v, 0, v.popup.getItem(v.popup.getItemCount() - 1).getActionCommand()));
  System.setOut(out);
  assertEquals("http://www.viewer.example/en/viewer1.4/index.html#12 _blank\n", b.toString());
 }
}
