/*
 * Declares a key-frame type that adds nothing and takes all of its behaviour from i_2.
 */
package motion.rotation;

import androidx.constraintlayout.motion.widget.i_2;

public class RotationKeyFrame extends i_2 {
}
