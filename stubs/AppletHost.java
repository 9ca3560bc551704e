// Stand-in for the web browser that hosts the applet: it hands Viewer the page's URL and the
// name=value parameters of its command line, and prints the pages Viewer asks it to show.
// Run: java -cp target/classes stubs/AppletHost.java PAGE_URL scene=FILE [name=value...]

import cydarex.Viewer;
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Frame;
import java.awt.Image;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;

public class AppletHost implements AppletStub, AppletContext {
 URL page;
 HashMap<String, String> parameters = new HashMap<>();

 public static void main(String[] args) throws Exception {
  AppletHost host = new AppletHost();
  host.page = new URL(args[0]);
  for (int i = 1; i < args.length; i++) {
   String[] pair = args[i].split("=", 2);
   host.parameters.put(pair[0], pair[1]);
  }
  Viewer viewer = new Viewer();
  viewer.setStub(host);
  Frame frame = new Frame("AppletHost");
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

 public boolean isActive() { return true; }
 public URL getDocumentBase() { return page; }
 /**
  * The code base is always the page URL here, while a browser reports the folder holding the
  * applet's classes, which can differ.
  */
 public URL getCodeBase() { return page; }
 public String getParameter(String name) { return parameters.get(name); }
 public AppletContext getAppletContext() { return this; }
 public void appletResize(int width, int height) {}
 public AudioClip getAudioClip(URL url) { return null; }
 public Image getImage(URL url) { return null; }
 public Applet getApplet(String name) { return null; }
 public Enumeration<Applet> getApplets() { return null; }
 public void showDocument(URL url) {}
 /**
  * Prints the URL and target instead of showing the page in a browser window.
  */
 public void showDocument(URL url, String target) { System.out.println(url + " " + target); }
 public void showStatus(String status) {}
 public void setStream(String key, InputStream stream) {}
 public InputStream getStream(String key) { return null; }
 public Iterator<String> getStreamKeys() { return null; }
}
