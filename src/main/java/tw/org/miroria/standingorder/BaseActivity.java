package tw.org.miroria.standingorder;

import android.app.Activity;

public class BaseActivity extends Activity {
}
