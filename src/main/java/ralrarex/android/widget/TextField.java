/*
 * Keeps the public text field and an EditText in step both ways. A watcher writes every edit into
 * text on the UI thread, and showing writes text back into the view before each display. text is
 * volatile because the owner's thread reads and sets it while the UI thread writes it.
 */
package ralrarex.android.widget;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

/**
 * A one-line text entry on a widget Form. text always holds what the field shows: the user's
 * edits are copied into it as they are made, and a value set by the caller is shown the next time
 * the form is shown.
 */
public class TextField extends Component {

    public TextField(String text) {
        this.text = text == null ? "" : text;
    }

    @Override
    View createView(Context context) {
        EditText v = new EditText(context);
        v.setSingleLine(true);
        v.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                text = s.toString();
            }
        });
        return v;
    }

    @Override
    void showing() {
        EditText v = (EditText) view;
        // text is public and may be set to null, which is shown as empty.
        String value = text == null ? "" : text;
        // Comparing first avoids a setText when nothing changed, which would fire the watcher and
        // move the cursor. After a real change the cursor is put at the end.
        if (!value.contentEquals(v.getText())) {
            v.setText(value);
            v.setSelection(value.length());
        }
    }

    /** The entered text. */
    public volatile String text;

}
