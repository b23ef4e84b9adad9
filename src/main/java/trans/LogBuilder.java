package trans;

import android.content.Intent;

/** The transaction log records read from the card. */
public class LogBuilder extends TransResultBuilder {

    public LogBuilder(Intent intent) {
        super(intent);
    }

    public void setCount(int count) {
        intent.putExtra("count", count);
    }

    public void setLog(int index, String record) {
        intent.putExtra("log" + index, record);
    }
}
