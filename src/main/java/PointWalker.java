/*
 * Holds a swoop path as a flat list of relative steps and hands them out one at a time.
 * chooseDirection must be called before each dive: it rewinds the walk and decides whether x steps
 * are used as written or negated. nextPoint then returns the steps until the list runs out.
 */
import java.awt.Point;
import java.util.StringTokenizer;

/**
 * One swoop path, walked step by step as written or mirrored left to right.
 */
public class PointWalker {

  private AppletGraphics engine;
  private int[] steps;
  private int position;
  private int direction;

  /**
   * Builds a path from its steps.
   *
   * @param engine The engine giving the screen size and random numbers.
   * @param steps The relative steps as "dx,dy,dx,dy,...".
   */
  public PointWalker(AppletGraphics engine, String steps) {
    StringTokenizer tokenizer = new StringTokenizer(steps, ",");
    this.engine = engine;
    // Steps alternate dx and dy, so the count is expected to be even; an empty string gives no
    // steps at all.
    this.steps = new int[tokenizer.countTokens()];
    for (int i = 0; i < this.steps.length; ++i) {
      this.steps[i] = Integer.parseInt(tokenizer.nextToken());
    }
    direction = 1;
  }

  /**
   * Rewinds the path for a diver at (x, y) and picks its horizontal direction.
   *
   * @param x The diver's x.
   * @param y The diver's y.
   * @return False when the path ends off screen both ways.
   */
  public boolean chooseDirection(int x, int y) {
    // For "10,5,10,5" the end is (20, 10). From x 570 the written end is at 590 and the mirrored
    // end at 550; y is never mirrored, because only dx is negated.
    int endX = 0;
    int endY = 0;
    for (int i = 0; i < steps.length; i += 2) {
      endX += steps[i];
      endY += steps[i + 1];
    }
    position = 0;
    // Only the end point is checked. Directions whose end lies on the screen are the choices, and
    // one of them is taken at random.
    if ((y + endY < 0) || (y + endY > engine.getHeight())) {
      // On a refusal, position has already been rewound, but direction keeps its last value.
      return false;
    }
    boolean written = (x + endX >= 0) && (x + endX <= engine.getWidth());
    boolean mirrored = (x - endX >= 0) && (x - endX <= engine.getWidth());
    if (written && mirrored) {
      direction = (engine.randomInt(0, 1) == 0) ? 1 : -1;
    } else if (written) {
      direction = 1;
    } else if (mirrored) {
      direction = -1;
    } else {
      return false;
    }
    return true;
  }

  /**
   * Returns the next step of the path.
   *
   * @return The step as (dx, dy), or null once the steps are used up.
   */
  public Point nextPoint() {
    if (position + 1 >= steps.length) {
      return null;
    }
    // direction is 1 or -1 and only flips dx, so a mirrored path swoops the same depth the other
    // way.
    Point step = new Point(steps[position] * direction, steps[position + 1]);
    position += 2;
    return step;
  }
}
