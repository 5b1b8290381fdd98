/*
 * Hosts one applet in a fixed-size AWT window and acts as both its stub and its context. The
 * constructor takes the code base folder and name=value parameters from the command line, hooks
 * itself in as the stub, lays the applet out at 576 x 384, shows the window, then calls init() and
 * start() in that order. After that the applet calls back for its code base, parameters, images
 * and sounds. Closing the window stops the applet and ends the process.
 */
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.io.File;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

/**
 * A stand-in for the browser's Java plug-in, which can't be had: it does the host's part for an
 * applet, a window at the game's size, the code base folder, the page's parameters, images and
 * sounds.
 */
public class AppletFrame extends Frame implements AppletStub, AppletContext {

  private Applet applet;
  private URL codeBase;
  /**
   * Keys are stored lower-cased, so "HOST=localhost" is found by getParameter("host") or
   * getParameter("Host"); values keep their case.
   */
  private Hashtable parameters;

  /**
   * Starts Xeroids.
   *
   * @param args The code base folder, then name=value applet parameters.
   * @throws MalformedURLException When the folder gives no URL.
   */
  public static void main(String[] args) throws MalformedURLException {
    new AppletFrame(new Xeroids(), args);
  }

  /**
   * Shows the applet in a window, then calls its init() and start().
   *
   * @param applet The applet.
   * @param args The code base folder, then name=value applet parameters.
   * @throws MalformedURLException When the folder gives no URL.
   */
  public AppletFrame(Applet applet, String[] args) throws MalformedURLException {
    super("Xeroids");
    this.applet = applet;
    // args[0] must be present. A relative folder such as "web" is resolved against the working
    // directory, and for an existing directory File.toURI ends the URL with a slash, so names like
    // "images/x.gif" resolve inside it.
    codeBase = new File(args[0]).getAbsoluteFile().toURI().toURL();
    parameters = new Hashtable();
    for (int i = 1; i < args.length; ++i) {
      // The name is everything before the first '=' and the value everything after it, so "a=b=c"
      // maps a to "b=c"; every parameter needs an '='.
      int split = args[i].indexOf('=');
      parameters.put(args[i].substring(0, split).toLowerCase(), args[i].substring(split + 1));
    }
    // The stub is set before init(), so the applet can read its parameters and code base from
    // there.
    applet.setStub(this);
    applet.setPreferredSize(new Dimension(576, 384));
    add(applet);
    pack();
    setResizable(false);
    // The engine takes the applet's size and graphics when it starts, so it is shown first.
    setVisible(true);
    applet.requestFocus();
    applet.init();
    applet.start();
  }

  public boolean handleEvent(Event event) {
    if (event.id == Event.WINDOW_DESTROY) {
      // stop() runs before the exit, and the exit never returns, so super.handleEvent only sees
      // other events.
      applet.stop();
      System.exit(0);
    }
    return super.handleEvent(event);
  }

  public boolean isActive() {
    return true;
  }

  public URL getDocumentBase() {
    return codeBase;
  }

  public URL getCodeBase() {
    return codeBase;
  }

  public String getParameter(String name) {
    return (String) parameters.get(name.toLowerCase());
  }

  public AppletContext getAppletContext() {
    return this;
  }

  /**
   * The window cannot be resized, so resize requests are ignored.
   */
  public void appletResize(int width, int height) {
  }

  public AudioClip getAudioClip(URL url) {
    return Applet.newAudioClip(url);
  }

  public Image getImage(URL url) {
    return Toolkit.getDefaultToolkit().getImage(url);
  }

  public Applet getApplet(String name) {
    return null;
  }

  public Enumeration getApplets() {
    Vector applets = new Vector();
    applets.addElement(applet);
    return applets.elements();
  }

  public void showDocument(URL url) {
  }

  public void showDocument(URL url, String target) {
  }

  public void showStatus(String status) {
  }

  public void setStream(String key, InputStream stream) {
  }

  public InputStream getStream(String key) {
    return null;
  }

  public Iterator getStreamKeys() {
    return null;
  }
}
