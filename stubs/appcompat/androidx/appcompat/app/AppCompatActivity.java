/*
 * Stand-in for androidx.appcompat.app.AppCompatActivity, which Maven Central does not serve:
 * a plain android.app.Activity with the one member MainActivity calls that Activity lacks.
 */
package androidx.appcompat.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {
    public boolean supportRequestWindowFeature(int featureId) {
        return requestWindowFeature(featureId);
    }
}
