/*
 * Wraps an Android button whose click, arriving on the UI thread, goes to its form's pressed. The
 * press is only queued there, not handled on the UI thread. The label is fixed at construction and
 * null becomes empty.
 */
package ralrarex.android.widget;

import android.content.Context;
import android.view.View;

/**
 * A push button on a widget Form. A press is handed to the form's onAction with action 1 on the
 * thread that calls the form's process.
 */
public class Button extends Component {

    public Button(String label) {
        this.label = label == null ? "" : label;
    }

    @Override
    View createView(Context context) {
        android.widget.Button v = new android.widget.Button(context);
        v.setText(label);
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clicked) {
                // form is set only by Form.add, so a button never added to a form ignores its
                // clicks.
                if (form != null)
                    form.pressed(Button.this);
            }
        });
        return v;
    }

    private final String label;

}
