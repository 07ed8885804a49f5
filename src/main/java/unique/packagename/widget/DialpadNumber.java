/*
 * Dial-pad number field that keeps its text to digits, star, hash, spaces and at most one leading
 * plus, and shrinks its font once the number reaches ten characters. A touch switches it into edit
 * mode, which shows the cursor. The watcher built in init filters input only while edit mode is
 * on, and it drops out of edit mode when the field empties or the cursor reaches the end. The
 * overridden append, the key dispatch and the watcher all resize the text after changes, and the
 * watcher also shifts the selection by the change in length.
 */
package unique.packagename.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.netlive.pbx.R;

public class DialpadNumber extends MainEditText {

	/**
	 * Kept so afterTextChanged can detach and reattach this same watcher around its own edits.
	 */
	public TextWatcher textWatcher;
	/**
	 * True while the user is editing by touch; it gates the character filter in afterTextChanged
	 * and always matches cursor visibility.
	 */
	public boolean editMode = false;

	public DialpadNumber(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public DialpadNumber(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		init();
	}

	public DialpadNumber(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public DialpadNumber(Context context) {
		super(context);
		init();
	}

	/**
	 * Inserts at the cursor instead of at the end, first deleting any selected range; e.g. "1234"
	 * with "23" selected and "9" appended gives "194". It then resizes the font for the new
	 * length.
	 */
	@Override
	public void append(CharSequence text, int start, int end) {
		int selStart = getSelectionStart();
		int selEnd = getSelectionEnd();
		if (selStart != selEnd) {
			getText().replace(selStart, selEnd, "");
		}
		getText().insert(selStart, text);
		setupTextSize(getText());
	}

	/**
	 * Wires the touch listener and the filtering watcher, then starts outside edit mode so the
	 * cursor stays hidden until the first touch.
	 */
	public void init() {
		setTextIsSelectable(true);
		textWatcher = getNewTextWatcher();
		addTextChangedListener(textWatcher);
		this.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				applyEditMode(DialpadNumber.this, true);
				// Returning false leaves the touch unconsumed, so normal handling still places the
				// cursor after edit mode is switched on.
				return false;
			}
		});
		setIsEditMode(false);
	}

	public static void applyEditMode(DialpadNumber dialpadNumber, boolean isEditMode) {
		dialpadNumber.setIsEditMode(isEditMode);
	}

	private void setIsEditMode(boolean isMode) {
		setCursorVisible(isMode);
		editMode = isMode;
	}

	public boolean isEditMode() {
		return editMode;
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Resizes after every key event, including events that did not change the text.
		boolean kp = super.dispatchKeyEvent(event);
		setupTextSize(getText());
		return kp;
	}

	/**
	 * Fewer than 10 characters uses the big dimension and 10 or more uses the small one, so a
	 * 9-digit number is big and a 10-digit one is small. The dimensions are already in pixels, so
	 * they are applied as pixel sizes.
	 */
	private void setupTextSize(CharSequence text) {
		if (text.length() < 10) {
			setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.dialpad_size_text_big));
		} else {
			setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.dialpad_size_text_small));
		}
	}

	/**
	 * Leaves edit mode, hiding the cursor, when the text is empty, is a single space, or the
	 * cursor sits at the end. Otherwise the mode is unchanged, and this never enters edit mode.
	 */
	public final void updateEditModeForText(Editable s) {

		if (s.length() == 0) {
			setIsEditMode(false);
		}

		if (s.length() == 1 && s.toString().startsWith(" ")) {
			setIsEditMode(false);
		}

		if (isTextSelectable()) {
			if (s.length() == getSelectionStart()) {
				setIsEditMode(false);
			}
		}
	}

	/**
	 * Creates TextWatcher for correct text input
	 */
	private TextWatcher getNewTextWatcher() {
		return new TextWatcher() {

			// Selection and length captured just before a change, used afterwards to shift the
			// selection; they stay -1 until the first change.
			public int selStartBefore = -1;
			public int selEndBefore = -1;
			public int lengthBefore = -1;

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				// Sizes the font from the text as it was before the change.
				if (s != null) {
					updateTextSize(DialpadNumber.this, s);
					if (isTextSelectable()) {
						selStartBefore = getSelectionStart();
						selEndBefore = getSelectionEnd();
						lengthBefore = getText().length();
					}
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Detached while it rewrites the text, so the clear and append below do not call
				// this watcher again; it is reattached at the end.
				removeTextChangedListener(textWatcher);
				if (s != null) {
					if (isEditMode()) {
						int selStart = -1;
						int selEnd = -1;
						int l = -1;
						if (isTextSelectable()) {
							selStart = getSelectionStart();
							selEnd = getSelectionEnd();
							l = getText().length();
						}

						String text = s.toString();

						// Any plus anywhere becomes one leading plus; e.g. "12+3a" becomes "+123",
						// and only digits, star, hash and spaces survive from the rest.
						if (text.contains("+")) {
							// maintain just one "+" sign
							text = "+" + text.replaceAll("[^0-9*#\\u0020]", "");
						} else {
							text = text.replaceAll("[^0-9*#\\u0020]", "");
						}
						s.clear();
						s.append(text);

						if (isTextSelectable()) {
							// Moves the cursor left by the number of removed characters; e.g.
							// "12a3" (length 4) with the cursor at 4 filters to "123", so the
							// cursor goes to 4 - (4 - 3) = 3.
							setSelectionSafely(s, selStart - (l - s.length()), selEnd - (l - s.length()));
						}
					}

					updateEditModeForText(s);

					if (isTextSelectable()) {
						// Then places the selection relative to where it was before the change,
						// shifted by the net length difference. This runs after the filtering
						// step, so its result is the one that stands.
						setSelectionSafely(s, selStartBefore - (lengthBefore - s.length()), selEndBefore - (lengthBefore - s.length()));
					}
				}
				addTextChangedListener(textWatcher);
			}
		};
	}

	/**
	 * Makes safe selection for edit text. Make sure that we dont set select length which is greater or smaller then real text
	 */
	public final void setSelectionSafely(CharSequence text, int selStart, int selEnd) {
		// if selection if bigger then real text length we will get Exception an we do not want that
		if (selStart > text.length()) {
			selStart = text.length();
		}
		if (selEnd > text.length()) {
			selEnd = text.length();
		}
		// not allow negative selection
		if (selStart < 0) {
			selStart = 0;
		}
		if (selEnd < 0) {
			selEnd = 0;
		}
		// Clamping to the range 0 to length keeps values such as the initial -1 away from
		// setSelection; e.g. start -1 and end 7 on a 5-character text become 0 and 5.
		setSelection(selStart, selEnd);
	}

	/**
	 * Static entry to the private resizing; it takes the text explicitly, so callers can size from
	 * text other than the current content.
	 */
	public static void updateTextSize(DialpadNumber dialpadNumber, CharSequence s) {
		dialpadNumber.setupTextSize(s);
	}
}
