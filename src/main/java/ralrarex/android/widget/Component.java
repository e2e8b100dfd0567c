/*
 * Base of the form controls. Form sets form when a control is added, fills view once by calling
 * createView while building on the UI thread, and calls showing before each display so subclasses
 * can push the caller's values into the view.
 */
package ralrarex.android.widget;

import android.content.Context;
import android.view.View;

/**
 * A control on a widget Form, backed by an Android view that the form makes on the UI thread the
 * first time it is shown.
 */
public abstract class Component {

    Component() {
    }

    /**
     * Makes the Android view. Called on the UI thread.
     */
    abstract View createView(Context context);

    /**
     * Copies the caller's side of the control into its view each time the form is shown. Called on
     * the UI thread.
     */
    void showing() {
    }

    /** The form this control was added to. */
    Form form;

    /** The Android view; made and touched on the UI thread only. */
    View view;

}
