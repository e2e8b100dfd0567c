/*
 * Shows fixed text in a TextView. It takes no input and sends nothing to the form; in the layout
 * it only ends a row of Buttons.
 */
package ralrarex.android.widget;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

/**
 * A line of text on a widget Form.
 */
public class Label extends Component {

    public Label(String text) {
        this.text = text == null ? "" : text;
    }

    @Override
    View createView(Context context) {
        TextView v = new TextView(context);
        v.setText(text);
        return v;
    }

    private final String text;

}
