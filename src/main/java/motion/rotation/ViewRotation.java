package motion.rotation;

import android.view.View;
import animation.ViewAnimationBase;

/**
 * Base class for the rotational aspect of a view animation.
 */
public abstract class ViewRotation extends ViewAnimationBase {


  public static class BasicViewRotation extends ViewRotation {


    /**
     * Sets the view's rotation to the animated value plus the heading of the path.
     */
    public void rotateTowards(View view, float p, double mv, double dpdt) {
      float a = getRotationValue(p);
      view.setRotation(a + (float) Math.toDegrees(Math.atan2(dpdt, mv)));
    }


    @Override
    public void applyValue(View view, float value) {

    }
  }

  /**
   * Sets the view to the given value.
   */
  abstract public void applyValue(View ana, float value);

  public ViewRotation() {
  }

}
