package app.scan;

public class ZxingScanActivity extends android.app.Activity {
}
