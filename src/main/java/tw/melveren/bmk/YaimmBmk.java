package tw.melveren.bmk;

import android.util.Log;

public class YaimmBmk {
    public String PID;
    public int CH;
    public int PP;

    public YaimmBmk(String pid, int ch, int pp) {
        PID = pid;
        CH = ch;
        PP = pp;
    }

    public String getBmkTextEpub() {
        return "p." + CH;
    }

    public void debugLog() {
        Log.d("YaimmBmk", "PID:" + PID + " CH:" + CH + " PP:" + PP);
    }
}
