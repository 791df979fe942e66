// Stand-in for the app engine's entry activity, a plain Activity: the engine itself is a host program.
package com.uzmap.pkg;

import android.app.Activity;

public class EntranceActivity extends Activity {
}
