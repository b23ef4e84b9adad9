/*
 * Stand-in for the audio-jack chip-reader SDK (package b.b.a): hands out the reader at the audio jack.
 */
package b.b.a;

import android.content.Context;

public class d_2 {

    private d_2() {
    }

    public static b_2 a(Context context) {
        return new b_2(context);
    }
}
