// Stand-in for the rate-prompt library, which no registry serves: FrontActivity calls none of its
// own members, so it is a plain Activity.
package com.zemariamm.appirater;

import android.app.Activity;

public class AppiraterBase extends Activity {
}
