/*
 * Rotates a view by a time-cycled value plus the heading of the motion path. Values sampled from
 * curveFit give the period at index 1, and index 2 holds the value returned when the period is
 * zero. The running flag tells callers whether the cycle is still active.
 */
package motion.rotation;

import android.view.View;
import animation.MotionState;
import animation.TimeCycleBase;

public abstract class TimedViewRotation extends TimeCycleBase {

  public TimedViewRotation() {

  }

  public float getInterpolatedValue(float linear_time, long delta_nanos, View view, MotionState state) {
    curveFit.getPosition(linear_time, values);
    float period = values[1];
    // A zero period stops the cycle by clearing running and returns values[2] without advancing
    // lastCycle.
    if (period == 0) {
      running = false;
      return values[2];
    }
    if (Float.isNaN(lastCycle)) {
      throw null;
    }
    double dn = ((delta_nanos - lastTime) * 1E-9 * period + lastCycle) % 1.0;
    lastCycle = (float) dn;
    throw null;

  }

  abstract public boolean hasReachedTarget(View view, float linear_time, long delta_nanos, MotionState state);


  public static class TimedBasicRotation extends TimedViewRotation {

    @Override
    public boolean hasReachedTarget(View view, float linear_time, long delta_nanos, MotionState state) {
      return running;

    }


    /**
     * Sets the view's rotation to the timed value plus the heading of the path.
     */
    public boolean rotateTowards(View view, MotionState state, float linear_time, long delta_nanos, double mv, double dpdt) {
      float p = getInterpolatedValue(linear_time, delta_nanos, view, state);
      // atan2(dpdt, mv) gives the path heading, so with mv 1 and dpdt 1, 45 degrees is added to
      // the timed value.
      view.setRotation(p + (float) Math.toDegrees(Math.atan2(dpdt, mv)));
      return running;
    }
  }
}
