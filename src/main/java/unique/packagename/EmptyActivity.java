/*
 * Activity with no behaviour beyond what SimpleActivity provides.
 */
package unique.packagename;

import app.ui.SimpleActivity;

public class EmptyActivity extends SimpleActivity {
}
