/*
 * View subclass with only a Context constructor and no behaviour beyond what View itself provides.
 */
package widget;

import android.content.Context;
import android.view.View;

/** A view whose content takes part in autofill. */
public class AutofillView extends View {
    public AutofillView(Context context) {
        super(context);
    }
}
