package motion.rotation;

import android.view.View;
import animation.KeyCycleBase;

public abstract class LegacyViewRotation extends KeyCycleBase {

  public static class LegacyBasicRotation extends LegacyViewRotation {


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

  abstract public void applyValue(View ana, float value);
}
