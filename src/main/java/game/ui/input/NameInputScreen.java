/*
 * Provides a modal form for entering a name, with a title label, a text field prefilled with a
 * fallback, and confirm and back buttons. runModal drives the form frame by frame until onAction
 * sets done, then returns result. Confirming checks display width, forbidden characters and
 * emptiness. A failed check shows a warning dialog and keeps the form open; a passing check stores
 * the name. Back stores null.
 */
package game.ui.input;

import ralrarex.android.ui.AppScreen;
import ralrarex.android.ui.IApplication;
import ralrarex.android.ui.MessageDialog;
import ralrarex.android.ui.UiManager;
import ralrarex.android.util.Localization;
import ralrarex.android.util.StringUtil;
import ralrarex.android.widget.Button;
import ralrarex.android.widget.Component;
import ralrarex.android.widget.Form;
import ralrarex.android.widget.Label;
import ralrarex.android.widget.TextField;

public final class NameInputScreen extends Form {
	private boolean done;
	private AppScreen parentScreen;
	public String result;
	public String fallback;
	private Label titleField;
	private TextField textField;
	private Button okButton;
	private Button backButton;
	private int maxWidth;
	private boolean keepTrailingMarker = true; // when false, the '\b' appended to an edited name is stripped
	private char[] forbiddenChars = { '/', '|', '<', '>' };
	private String fieldLabel = "名前";
	public String initialText;

	public NameInputScreen(String title, String fallback) {
		this.fallback = fallback;
		this.maxWidth = 14;
		titleField = new Label(title);
		textField = new TextField(fallback);
		okButton = new Button("決定");
		backButton = new Button("戻る");
		// Captured right after the field is built, so confirmation can tell an untouched name from
		// an edited one.
		initialText = textField.text;
		add(titleField);
		add(textField);
		add(okButton);
		add(backButton);
	}

	public NameInputScreen() {}

	// waits until the screen is free, then runs this form until it is closed
	public final String runModal(AppScreen parentScreen) {
		// Waits, polling every 100 ms, while the select key is still down, so a press that is
		// still held is not read by the form.
		while ((parentScreen.getKeyState() & UiManager.KEY_SELECT) != 0) {
			try {
				Thread.sleep(100L);
			} catch (InterruptedException e) {}
		}
		this.parentScreen = parentScreen;
		done = false;
		while (!done) {
			super.process();
			IApplication.waitFrames(1);
		}
		return result;
	}

	@Override
	public final void onAction(Component source, int action) {
		if (action == 1) {
			if (source == okButton) {
				final String text = textField.text.replace('\n', ' ');
				// half-width characters count 1, all others 2
				int width = 0;
				for (int i = 0; i < text.length(); ++i) {
					final char ch = text.charAt(i);
					// Half-width covers printable ASCII and U+FF61 to U+FF9F. For example, "ab"
					// plus one full-width character gives 1 + 1 + 2 = 4 against a limit of 14.
					if ((ch < '\u007f' && ch >= ' ') || (ch > '\uff60' && ch <= '\uff9f')) {
						++width;
					} else {
						width += 2;
					}
				}
				int tooLong;
				if (width > this.maxWidth) {
					tooLong = 1;
				} else {
					tooLong = 0;
				}
				int error = tooLong;
				// Later checks overwrite earlier errors, so empty text takes priority over
				// forbidden characters, which take priority over a name that is too long.
				for (int j = 0; j < this.forbiddenChars.length; ++j) {
					if (text.indexOf(this.forbiddenChars[j]) != -1) {
						error = 2;
						break;
					}
				}
				if (text.length() == 0) {
					error = 3;
				}
				if (error == 0) {
					this.result = text;
					// Unchanged text returns fallback with no marker; any edited name gets a
					// trailing '\b' unless keepTrailingMarker is false.
					if (this.result.equals(this.initialText)) {
						this.result = this.fallback;
					} else {
						this.result += "\b";
					}
					if (!this.keepTrailingMarker && this.result.endsWith("\b")) {
						this.result = this.result.substring(0, this.result.length() - 1);
					}
					this.done = true;
					return;
				}
				if (error == 1) {
					int limit = this.maxWidth;
					if (Localization.isForeign()) {
						// Only the number shown to the user is halved, for example 14 becomes 7;
						// the width check above still uses the full limit.
						limit /= 2;
					}
					final MessageDialog dialog = new MessageDialog(MessageDialog.WARNING, "ﾒｯｾｰｼﾞ");
					dialog.setMessage(StringUtil.format(Localization.getString("全角<0>文字以内にして下さい"), String.valueOf(limit)));
					dialog.show();
					return;
				}
				if (error == 2) {
					final MessageDialog dialog = new MessageDialog(MessageDialog.WARNING, "ﾒｯｾｰｼﾞ");
					String s = "";
					for (int k = 0; k < this.forbiddenChars.length; ++k) {
						if (s.length() > 0) {
							s += " ";
						}
						s += this.forbiddenChars[k];
					}
					dialog.setMessage(StringUtil.format(Localization.getString("システムの都合上 <0> は使えません"), s));
					dialog.show();
					return;
				}
				if (error == 3) {
					final MessageDialog dialog = new MessageDialog(MessageDialog.WARNING, "ﾒｯｾｰｼﾞ");
					dialog.setMessage(StringUtil.format(Localization.getString("<0>を入力して下さい"), this.fieldLabel));
					dialog.show();
				}
			} else {
				// Any action-1 event from a component other than okButton, such as backButton,
				// closes the form with a null result.
				this.result = null;
				this.done = true;
			}
		}
	}
}
