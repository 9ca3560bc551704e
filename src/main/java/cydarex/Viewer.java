/*
 * Hosts a 3D scene viewer that runs either as an applet or, through main, in a standalone window.
 * init reads parameters from applet parameters or system properties, builds the right-click popup
 * menu, opens the scene source and passes it to SceneReader. The SceneListener callbacks
 * cameraAdded and lightAdded turn reported cameras and lights into checkbox menu entries. Mouse
 * presses, drags and releases on the canvas move the camera or an item, with each scene change
 * wrapped in lock and update calls. start launches a thread whose run loop keeps drawing the
 * scene, or paints the wrapped message text once message is set, until stop ends it.
 */
package cydarex;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.CheckboxMenuItem;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Menu;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.TextArea;
import java.awt.TextComponent;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Vector;

import unnamed.Item;
import unnamed.Matrix;
import unnamed.Point;
import unnamed.ReaderListener;
import unnamed.Rotation;
import unnamed.Scene;
import unnamed.SceneCanvas;
import unnamed.SceneListener;
import unnamed.SceneReader;
import unnamed.Transform;

/**
 * Serves as its own listener for menus, mouse, scene and reader events, and as the Runnable of the
 * render thread, so all shared state sits in these public fields.
 */
public class Viewer extends Applet
   implements Runnable, ActionListener,
              ItemListener, MouseMotionListener,
              MouseListener, SceneListener, ReaderListener {

// applet parameters
public String message;
/**
 * Set true only by main before init; it makes param read system properties, skips the scene
 * parameter check, reads localFile from disk and leaves out the web link menu entry.
 */
public boolean  standalone = false;
public String  sceneName, sourceUrl;
public String  baseUrl;
/**
 * Created in init only when the source stream opened; it stays null otherwise, which the public
 * control methods check for.
 */
public  Scene   scene;
public  SceneReader  reader;

/**
 * Hex colour text such as the default 0xE7EDEF, turned into the canvas background by Color.decode
 * in init.
 */
public String          bgColor;
/**
 * A camera reported to cameraAdded with exactly this label becomes the checked and active one.
 */
public String          cameraName;
/**
 * When true, a left press no longer picks the camera, so drags have nothing to move.
 */
public boolean         noCamRt  = false;
public boolean         autoAnim = false;
public boolean         loop = false;
public SceneCanvas        canvas;

/**
 * init overwrites these from the s_ parameters; an empty label leaves that menu entry out.
 */
public String  aboutLabel  = "About this file";
public String  startLabel  = "Start";
public String  resetLabel  = "Reset";
public String  cameraLabel = "Cameras";
public String  lightLabel  = "Lights";
public PopupMenu   popup;
public Menu        cameraMenu;
public Menu        lightMenu;

// views and transformatins
public int             pressX, pressY;
/**
 * Drag offset scaled to the canvas size, set back to zero on release.
 */
public float           dragX,  dragY;
/**
 * Both are created at the end of init, so the mouse handlers rely on init having finished.
 */
public Rotation	matrix, tmpMatrix;
public Item            picked; // item that was picked
public boolean         hasPick;        // true if some item has been picked

// file read when running standalone
private static String localFile = "";

/**
 * Keeps its own copy of msg; a non-null message makes the run loop drop the canvas and show the
 * text instead.
 */
public void a(String msg) {
 message = new String(msg);
} 

/**
 * Starts the animation only when the anim parameter was true, then hands the loop flag to the
 * scene, so scene must already exist.
 */
public void a() {
 if (autoAnim) {
  startAnim();
 }
 scene.if_(loop);
}

/**
 * The first camera is checked because the menu is still empty, and later ones start unchecked
 * unless the label equals cameraName, which unchecks every other entry and switches the scene to
 * it. The action command is C_ plus the item's f value, parsed back in itemStateChanged. Nothing
 * happens when the camera label was empty and no menu exists.
 */
public void cameraAdded(Item e) {
 if (cameraMenu != null) {
  CheckboxMenuItem menuItem = new CheckboxMenuItem(e.e);
  menuItem.setActionCommand("C_"+e.f);
  menuItem.setEnabled(true);
  menuItem.setState(cameraMenu.getItemCount()==0);
  menuItem.addItemListener(this);
  cameraMenu.add(menuItem);
  if (cameraName != null) {
   if (cameraName.equals(e.e)) {
    for (int i=0; i<cameraMenu.getItemCount(); i++) {
     CheckboxMenuItem menuI = (CheckboxMenuItem)
                cameraMenu.getItem(i);
     menuI.setState(menuI==menuItem);
    }
    setCamera(e.e);
   }
  }
 }
}

/**
 * Every light starts checked; the L_ prefix routes later toggles to the light branch of
 * itemStateChanged.
 */
public void lightAdded(Item e) {
 if (lightMenu != null) {
  CheckboxMenuItem menuItem = new CheckboxMenuItem(e.e);
  menuItem.setActionCommand("L_"+e.f);
  menuItem.setEnabled(true);
  menuItem.setState(true);
  menuItem.addItemListener(this);
  lightMenu.add(menuItem);
 }
}

public void itemStateChanged(ItemEvent d) {
 CheckboxMenuItem menuItem = (CheckboxMenuItem) d.getItemSelectable();
 if (menuItem != null) {
  char k = menuItem.getActionCommand().charAt(0);
  // Commands have the form letter, underscore, number: for C_3, k is C and p is 3. A suffix
  // Integer.decode cannot parse throws NumberFormatException.
  int p = Integer.decode(menuItem.getActionCommand().substring(2)).intValue();
  switch (k) {
   case 'C' : // camera
    // Radio behaviour: the clicked entry ends up checked even if the click tried to uncheck it,
    // and all others are cleared.
    for (int i=0; i<cameraMenu.getItemCount(); i++) {
     CheckboxMenuItem menuI = (CheckboxMenuItem) cameraMenu.getItem(i);
     menuI.setState(menuI==menuItem);
    }
    scene.int__2(p);
    break;
   case 'L' : // light
    scene.do_(p);
    break;
   default : break;
  }
 }
}

public void actionPerformed(ActionEvent event) {
 // This entry was given no action command, so AWT reports its label instead; in a browser it opens
 // a page in a new window, standalone it does nothing.
 if (event.getActionCommand().equals("CydaRex..."))  {
  if (!standalone) {
   try {
    getAppletContext().showDocument(new URL("http://www.viewer.example/en/viewer1.4/index.html#12"), "_blank");
   } catch (MalformedURLException ex) {}
  }
  return;
 }
 if (event.getActionCommand().equals("ABOUTFILE")) {
  showAbout();
  return;
 }
 if (event.getActionCommand().equals("START")) {
  startAnim();
  return;
 }
 if (event.getActionCommand().equals("RESET")) {
  resetNodes();
  return;
 }
}

// MouseListener implementation
public void mouseExited(MouseEvent d) {}

public void mouseEntered(MouseEvent d) {}

public void mouseClicked(MouseEvent d) {}

public void mousePressed(MouseEvent d) {
 pressX = d.getX(); 
 pressY = d.getY(); 
 // AWT flags a right-button press with META_MASK, so the popup wins over rotation.
 if ( (popup!=null) && ((d.getModifiers() & MouseEvent.META_MASK) != 0) ) { // right button -> popup menu
  popup.show(d.getComponent(),pressX,pressY);
  return; 
 }
 if ( ((d.getModifiers() & MouseEvent.BUTTON1_MASK) != 0) && (!noCamRt) ) {
  // left button -> realtime-rotation
  scene.lock();
  scene.a(true);
  // Only the camera can be picked; with no camera picked stays null and later drags are ignored.
  // Whether long_ is set decides how matrix is seeded.
  picked = scene.camera();
  if (picked!=null) {
   if (picked.long_!=null) {
    matrix.if_();
   } else {
    matrix.a(picked.case_.do_);
   }
   hasPick = true;
  }
  scene.update();
 }
}

/**
 * Clearing picked makes further drags inert until the next left press.
 */
public void mouseReleased(MouseEvent d) {
 dragX = dragY = 0;
 picked=null;
 scene.if__5();
}

// MouseMotionListener implementation
public void mouseMoved(MouseEvent d) {}

/**
 * Modifiers choose the mode: m1 is Alt or Ctrl, m2 Shift, m3 the left button. A plain left drag
 * rotates, Shift alone translates when long_ is null, and Alt or Ctrl alone takes the rotation
 * branch. dx and dy are measured from the previous event because pressX and pressY advance at the
 * end.
 */
public void mouseDragged(MouseEvent d) {
 int mode = d.getModifiers();
 boolean  m1 =(((mode & MouseEvent.ALT_MASK)  == MouseEvent.ALT_MASK) ||
               ((mode & MouseEvent.CTRL_MASK) == MouseEvent.CTRL_MASK));
 boolean  m2 = ((mode & MouseEvent.SHIFT_MASK) == MouseEvent.SHIFT_MASK);
 boolean  m3 = ((mode & MouseEvent.BUTTON1_MASK) == MouseEvent.BUTTON1_MASK);
 if (picked!=null) {
  int x=d.getX(), y=d.getY();
  int dx=x-pressX, dy=y-pressY;
  Dimension s = canvas.getSize();
  int sx=s.width, sy=s.height;
  if ((!m1) && (!m2) && (m3)) {
   // realtime rotation
   dragX = 2*dx/(float)sx;
   dragY = -2*dy/(float)sy;
   if (hasPick && (picked.long_ != null)) {
    // Scene changes in this handler are always wrapped in a lock()/update() pair; keep them paired.
    scene.lock();
    tmpMatrix.a(0,0,dragX,dragY);
    // tmpMatrix is placed between a copy of the camera's for_ matrix and that copy after its a()
    // call, and the product replaces tmpMatrix.
    Matrix InvParentGC = new Matrix(scene.camera().byte_.for_);
    Matrix LocalGC = new Matrix();
    LocalGC.if_();
    LocalGC.a(tmpMatrix);
    LocalGC.a(InvParentGC,LocalGC);
    InvParentGC.a();
    LocalGC.a(LocalGC,InvParentGC);
    tmpMatrix.a(LocalGC);
    picked.byte_.a.a(tmpMatrix);
    scene.update();
    // The drag step is folded into matrix, and tmpMatrix gets if_() so the next event rebuilds it
    // from fresh drag values.
    tmpMatrix.if__2(matrix);
    matrix.a(tmpMatrix);
    tmpMatrix.if_();
   } else {
    tmpMatrix.a(0,0,dragX,dragY);
    // Same conversion into the camera frame, skipped when the scene has no camera.
    if (scene.camera()!=null) {
     Matrix InvParentGC = new Matrix(scene.camera().byte_.for_);
     Matrix LocalGC = new Matrix();
     LocalGC.if_();
     LocalGC.a(tmpMatrix);
     LocalGC.a(InvParentGC,LocalGC);
     InvParentGC.a();
     LocalGC.a(LocalGC,InvParentGC);
     tmpMatrix.a(LocalGC);
    }
    scene.lock();
    picked.case_.do_.a(matrix);
    scene.update();
    tmpMatrix.if__2(matrix);
    matrix.a(tmpMatrix);
    tmpMatrix.if_();
   }                                                          
  } else {
   // copy to dr, local space
   Point dtr=new Point();
   // Needs Shift without Alt or Ctrl, an item without long_, and a pick or scene.a(picked)
   // returning true. Example: dx = 50 on a 500 px canvas gives -50*(200/500) = -20, so a
   // full-width drag is worth 200 units.
   if ((!m1) && (m2) && ((hasPick) || (scene.a(picked))) && (picked.long_ == null)) {
    // translation
    dtr.if_ = (-dx*(200/(float)sx));
    dtr.a = (dy*(200/(float)sy));
   }
   if ((m1) && (!m2) && ((hasPick) || (scene.a(picked)))) {
    // rotation
    if (picked.long_ != null) {
     scene.lock();
     float deltaY = dy;
     Matrix ParentGC = new Matrix();
     Point CrossXY = new Point();
     picked.byte_.int_.a(3,CrossXY);
     ParentGC.a(picked.byte_.int_);
     ParentGC.a();
     CrossXY.a(ParentGC);
     CrossXY.a(-1.0F);

     Matrix LocalGC = new Matrix();
     Point upZ = new Point();
     Transform HelpTr = new Transform();
     HelpTr.if_(picked.byte_.a);
     HelpTr.int_ += deltaY;
     LocalGC.a(HelpTr);
     LocalGC.a();
     HelpTr.a(3,upZ);
     upZ.a(-1.0F);
     ParentGC.a(ParentGC,LocalGC);

     CrossXY.if_(upZ);
     Point move=new Point();
     picked.long_.byte_.int_.a(3,move);
     move.a(ParentGC);
     move.if_(CrossXY);
     move.do_=-move.do_;
     if ((deltaY>0) || (move.do_ > 10)) {
      picked.byte_.a.int_ += deltaY;
     }
     scene.update();
    } else {
     // Without long_, the vertical drag distance goes into dtr.do_.
     dtr.do_=dy;
    }
   }
   if (!hasPick) {
    Item summary=scene.camera();
    if (summary!=null) {
     dtr.a(summary.byte_.for_);
    }
   }
   // The step is taken into the picked item's frame and passed to case_.if_; combinations matching
   // no mode, such as Shift with Alt, send a zero dtr.
   scene.lock();
   dtr.a(picked.byte_.for_);
   picked.case_.if_.if_(dtr);
   scene.update();
  }  
  // Moving the reference point makes each drag event incremental.
  pressX = x; pressY = y;
 }
}

// public methods

public void setCamera(String label) {
 // These control methods do nothing until a scene has been loaded.
 if (scene!=null) {
  scene.do__2(label);
 }
}

public void toggleLight(String label) {
 if (scene!=null) {
  scene.a(label);
 }
}

public void startAnim() {
 if (scene!=null) {
  scene.a();
 }
}

public void resetNodes() {
 if (scene!=null) {
  scene.try_();
 }
}

/**
 * Opens a modal, resizable 300 by 200 px dialog over a hidden frame with the scene's r text
 * read-only, placed 100 to 300 px from the corner on each axis; show blocks until it closes, and
 * closing disposes the frame.
 */
public void showAbout() {
 if (scene!=null) {
  Frame frame = new Frame();
  WindowAdapter op = new WindowAdapter() { //Örtlich begrenzte Klasse
   public void windowClosing(WindowEvent e) {
    frame.dispose();
   }
  };
  final Dialog dialog = new Dialog(frame, "About this file");
  dialog.setModal(true);
  dialog.addWindowListener(op);
  dialog.setResizable(true);
  String s=scene.r;
  TextComponent text = new TextArea(s);
  text.setEditable(false);
  dialog.add(text,"Center");
  dialog.setSize(300,200);
  dialog.setLocation((int)(100+Math.random()*200),(int)(100+Math.random()*200));
  dialog.show();
 }
}

// Applet Information
public String getAppletInfo() {
 return "Applet Information";
}

// ParameterInformation
public String param(String paramName, String defVal) {
 // Standalone reads system properties; as an applet a missing parameter yields defVal, so
 // param("loop","false") returns "false" when loop is absent.
 if (standalone) {
  return System.getProperty(paramName, defVal);
 } else {
  return (getParameter(paramName)!=null)?(getParameter(paramName)):(defVal);
 }
}

public void paint(Graphics g) {
 if (g != null && canvas != null) {
  canvas.paint(g);
 }
}

public void init() {

 try {
  sceneName       = param("scene",null);
  // In a browser a missing scene stops init here, before the popup, canvas and matrices exist,
  // leaving only the message for run.
  if ((!standalone)&&(sceneName==null)) {
   message = new String("Parameter 'scene' not specified");
   return;
  }
  baseUrl         = param("base",null);
  bgColor         = param("bgcolor","0xE7EDEF");
  // Flags become true only for the exact lowercase text true.
  noCamRt         = param("nocamrt","false").equals("true");
  autoAnim        = param("anim","false").equals("true");
  loop            = param("loop","false").equals("true");
  cameraName      = param("camera",null);
  aboutLabel      = param("s_about",aboutLabel);
  startLabel      = param("s_start",startLabel);
  resetLabel      = param("s_reset",resetLabel);
  cameraLabel     = param("s_cameras",cameraLabel);
  lightLabel      = param("s_lights",lightLabel);
 } catch (Exception e) { e.printStackTrace(); }
 popup = new PopupMenu();
 // A separator follows a group only if that group added an entry, so empty labels never leave a
 // stray separator.
 boolean divide=false;
 if (!startLabel.equals("")) {
  MenuItem menuItem = new MenuItem(startLabel);
  menuItem.setEnabled(true);
  menuItem.setActionCommand("START");
  menuItem.addActionListener(this);
  popup.add(menuItem);
  divide=true;
 }
 if (!resetLabel.equals("")) {
  MenuItem menuItem = new MenuItem(resetLabel);
  menuItem.setEnabled(true);
  menuItem.setActionCommand("RESET");
  menuItem.addActionListener(this);
  popup.add(menuItem);
  divide=true;
 }
 if (divide) {
  popup.addSeparator();
 }
 divide=false;
 if (!cameraLabel.equals("")) {
  cameraMenu = new Menu(cameraLabel);
  popup.add(cameraMenu);
  divide=true;
 }
 if (!lightLabel.equals("")) {
  lightMenu = new Menu(lightLabel);
  popup.add(lightMenu);
  divide=true;
 }
 if (divide) {
  popup.addSeparator();
 }
 if (!aboutLabel.equals("")) {
  MenuItem menuItem = new MenuItem(aboutLabel);
  menuItem.setEnabled(true);
  menuItem.setActionCommand("ABOUTFILE");
  menuItem.addActionListener(this);
  popup.add(menuItem);
 }
 if (!standalone) {
  MenuItem menuItem = new MenuItem("CydaRex...");
  menuItem.setEnabled(true);
  menuItem.addActionListener(this);
  popup.add(menuItem);
 }
 add(popup);

 DataInputStream dis = null; // input stream

 try {
  if (standalone) {
   try {
    // sourceUrl is set first so the failure message can name the file; a missing file leaves dis
    // null.
    sourceUrl = localFile;
    dis = new DataInputStream(new FileInputStream(localFile));
   } catch(FileNotFoundException e) {}
  } else {
   URL url;
   // The scene path resolves against the base parameter when given, else against the page's
   // document base.
   if (baseUrl == null) {
    url = new URL(getDocumentBase(), sceneName);
   } else {
    url = new URL(new URL(baseUrl), sceneName);
   }
   sourceUrl = new String(url.toString());
   dis       = new DataInputStream(url.openStream());
  } 
 } catch(Throwable e) {
  // Any failure, such as a malformed URL or an I/O error, leads to the could-not-load message.
  dis = null;
 }

 if (dis!=null) {
  scene  = new Scene(this);
  reader = SceneReader.read(scene,dis,this);
 } else {
  message = new String("could not load '"+sourceUrl+"'");
 }

 setVisible(true);
 // Color.decode accepts the 0x form; text it cannot parse throws NumberFormatException here.
 canvas=new SceneCanvas(this,Color.decode(bgColor).getRGB());
 canvas.setVisible(true);
 setLayout(new BorderLayout());
 add("Center", canvas);
 canvas.addMouseListener(this);
 canvas.addMouseMotionListener(this);

 matrix    =new Rotation();
 tmpMatrix =new Rotation();
}

// Main Thread
public Thread thread;
/**
 * Each pass either paints message or draws the scene, then sleeps; the loop ends once stop clears
 * thread or interrupts a sleep.
 */
public synchronized void run() {
 long startTime = System.currentTimeMillis();
 int pc=0, FPS_SAMPLES=50;
 long frameTimeRecord[] = new long[FPS_SAMPLES];

 thread.setPriority(Thread.MAX_PRIORITY);
 while (Thread.currentThread() == thread) {
  if (message != null) {
   if (canvas != null) {
    // The canvas is not recreated here, so after removal the draw branch stays off.
    remove(canvas);
    canvas = null;
   }
   Graphics graphics = getGraphics();
   if (graphics == null) return;
   Dimension size = getSize();
   FontMetrics fm = graphics.getFontMetrics();
   graphics.setColor(Color.black);
   graphics.clearRect(0, 0, size.width, size.height);
   final int boxHeight = fm.getHeight();
   int posX, posY;
   posX = 10;
   posY = size.height - boxHeight;
   final int endBottom = size.height - boxHeight;
   final int wrapAt = size.width - posX - 10;
   // split the message into lines that fit the applet width
   Vector slist = new Vector();
   String s = new String(message);
   // Each pass splits off the longest prefix that fits the width less 20 px of margins, at least one character.
   while (s.length() > 1 && fm.stringWidth(s) > wrapAt) {
    char[] d = new char[s.length()];
    s.getChars(0, s.length(), d, 0);
    int len = s.length();
    do {
     // len never drops below 1, so even one wide character forms its own line and the outer loop
     // always shortens s.
     len--;
    } while (len>1 && fm.charsWidth(d,0,len)>wrapAt);
    slist.addElement(new String(d,0,len));
    s = new String(d, len, s.length()-len);
   }
   slist.addElement(s);
   // Lines are drawn from the last upward: with a 400 px height and a 15 px font height, three
   // lines land at y 385, 370 and 355.
   int line = slist.size() - 1;
   posY = endBottom;
   while (line >= 0) {
    graphics.drawString((String)slist.elementAt(line), posX, posY);
    posY -= boxHeight;
    line--;
   }
   graphics.dispose();
  } else if (canvas != null && reader != null && scene != null) {
   pc++;
   canvas.draw(scene);
  }
  // Make the call to notifyAll() after the task is completed.
  notifyAll();
  Thread.yield();
  try {
   // elapsed is never negative, so pa is at most 1 and both branches sleep 1 ms; with the 10 ms
   // sleep each pass pauses about 11 ms.
   long pa=1-(System.currentTimeMillis()-startTime);
   if (pa>0) Thread.sleep(pa);
    else Thread.sleep(1);
   startTime=System.currentTimeMillis();
   Thread.sleep(10);
  } catch (InterruptedException e) {
   break;
  }
 }
}

/**
 * A Thread can be started only once, so after stop clears the field a fresh one is created.
 */
public synchronized void start() {
 if (thread == null) {
  thread = new Thread(this);
 }
 thread.start();
}

/**
 * Sets standalone before init so parameters come from system properties and the first argument, if
 * given, names the file to read.
 */
public static void main(String[] args) {
 localFile = (args.length > 0) ? args[0] : "";
 Viewer viewer = new Viewer();
 viewer.standalone = true;
 Frame frame = new Frame("Viewer");
 frame.addWindowListener(new WindowAdapter() {
  public void windowClosing(WindowEvent e) {
   System.exit(0);
  }
 });
 frame.add(viewer);
 frame.setSize(500, 400);
 viewer.init();
 frame.setVisible(true);
 viewer.start();
}

/**
 * Interrupting wakes a sleeping run loop, and clearing thread fails its identity check.
 */
public void stop() {
 if (thread != null) {
  thread.interrupt();
  thread = null;
 }
}

/**
 * Skips the default background clear and repaints directly.
 */
public void update(Graphics graphics) { paint(graphics); }

}
