package trans;

import android.content.Intent;

/** The tracks of a magnetic stripe card. */
public class MagResultBuilder extends TransResultBuilder {

    public MagResultBuilder(Intent intent) {
        super(intent);
    }

    public void setTrackFlags(boolean[] flags) {
        intent.putExtra("trackFlags", flags);
    }

    public void setTrack2(String track) {
        intent.putExtra("track2", track);
    }

    public void setTrack3(String track) {
        intent.putExtra("track3", track);
    }

    public void setTracks(String[] tracks) {
        intent.putExtra("tracks", tracks);
    }

    public void setExpiryDate(String date) {
        intent.putExtra("expiryDate", date);
    }

    public void setServiceCode(String code) {
        intent.putExtra("serviceCode", code);
    }

    public void setCardNo(String no) {
        intent.putExtra("cardNo", no);
    }

    public void setMaskedCardNo(String no) {
        intent.putExtra("maskedCardNo", no);
    }

    public String getTrackData() {
        String[] t = intent.getStringArrayExtra("tracks");
        if (t == null) {
            return "";
        }
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < t.length; i++) {
            if (i > 0) {
                b.append("##");
            }
            b.append(t[i] == null ? "" : t[i]);
        }
        return b.toString();
    }
}
