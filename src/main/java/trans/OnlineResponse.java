package trans;

import android.content.Intent;

/** The host's answer to an online transaction, as the app passes it back. */
public class OnlineResponse {
    private final Intent intent;

    public OnlineResponse(Intent intent) {
        this.intent = intent;
    }

    public String getRspCode() {
        return intent.getStringExtra("rspCode");
    }

    public String getArpc() {
        return intent.getStringExtra("arpc");
    }

    public String getScript() {
        return intent.getStringExtra("script");
    }
}
