/*
 * Checks PointWalker.chooseDirection on a real engine hosted in an AppletFrame. The cases rely on
 * a screen wider than 550 and narrower than 590, and less than 385 high. The same path is reused
 * across dives, so each call must also rewind it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.applet.Applet;
import java.awt.Point;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The rule that picks a swoop path's direction for a diver.
 */
public class PointWalkerTest {

  private AppletFrame frame;
  private AppletGraphics engine;

  @Before
  public void open() throws Exception {
    Applet applet = new Applet();
    frame = new AppletFrame(applet, new String[] {"web"});
    engine = new AppletGraphics(applet, 16, 16, 1, "Test", true, 25L, null);
  }

  @After
  public void close() {
    frame.dispose();
  }

  @Test
  public void pathsEndOnTheScreenOrAreRefused() {
    PointWalker path = new PointWalker(engine, "10,5,10,5");
    // Near the right edge only the mirrored path ends on the screen.
    for (int dive = 0; dive < 20; ++dive) {
      assertTrue(path.chooseDirection(570, 100));
      assertEquals(new Point(-10, 5), path.nextPoint());
      assertEquals(new Point(-10, 5), path.nextPoint());
      assertNull(path.nextPoint());
    }
    // With room on both sides, either way is taken.
    boolean left = false;
    boolean right = false;
    // A hundred random picks from x 288 are expected to include both signs of dx.
    for (int dive = 0; dive < 100; ++dive) {
      assertTrue(path.chooseDirection(288, 100));
      int dx = path.nextPoint().x;
      left |= dx < 0;
      right |= dx > 0;
    }
    assertTrue(left && right);
    // A 300 step reaches 588 one way and -12 the other, so both are refused. From y 375 the end at
    // 385 is below the screen.
    assertFalse(new PointWalker(engine, "300,0").chooseDirection(288, 100));
    assertFalse(path.chooseDirection(288, 375));
  }
}
