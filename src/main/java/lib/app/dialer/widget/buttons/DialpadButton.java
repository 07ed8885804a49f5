package lib.app.dialer.widget.buttons;

import android.content.Context;
import android.media.SoundPool;
import android.os.SystemClock;
import android.text.Editable;
import android.text.Selection;
import android.util.AttributeSet;
import android.widget.TextView;

import unique.packagename.widget.Button;

/**
 * A dialpad key. A press plays its tone (Button.release on touch down); a completed click types its
 * first character into the number view; a long press types its second character (0 gives +), and
 * further long presses within a second swap it for the next one (2: a, b, c). Inactive keys play
 * but do not type.
 */
public class DialpadButton extends Button {
	/**
	 * How long a long-pressed character stays open for the next long press to replace it.
	 */
	public static final long CYCLE_TIMEOUT = 1000;

	public TextView textView;
	public String[] characters = new String[0];
	public boolean active = true;
	public SoundPool soundPool;
	/**
	 * Index in characters of the character the last long press typed, -1 when none is open.
	 */
	public int cycleIndex = -1;
	public long cycleTime;
	/**
	 * Counts characters typed or deleted by any key, so a cycle only continues when nothing was typed since.
	 */
	private static int typeCount;
	private int cycleTypeCount;

	public DialpadButton(Context context) {
		super(context);
	}

	public DialpadButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DialpadButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setTextView(TextView textView) {
		this.textView = textView;
	}

	public void setCharacters(String[] characters) {
		this.characters = characters != null ? characters : new String[0];
		reset();
	}

	public void setSoundPool(SoundPool soundPool) {
		this.soundPool = soundPool;
	}

	@Override
	public SoundPool getSoundPool() {
		return soundPool;
	}

	public void setActive(boolean active) {
		this.active = active;
		reset();
	}

	/**
	 * Closes an open long-press cycle, so the next long press types a new character.
	 */
	public void reset() {
		cycleIndex = -1;
		cycleTime = 0;
	}

	/**
	 * The touch ended on the key without being cancelled: the click.
	 */
	@Override
	public void onPressCancelled() {
		onClick();
	}

	/**
	 * Called by the key group on a long press. A handled long press marks the press as done, so
	 * the touch-up that follows does not also click.
	 */
	@Override
	public boolean isHapticEnabled() {
		boolean handled = onLongPress();
		if (handled) {
			setPressedState(true);
		}
		return handled;
	}

	public void onClick() {
		reset();
		if (!active || characters.length == 0) {
			return;
		}
		type(characters[0], false);
	}

	public boolean onLongPress() {
		if (!active || characters.length < 2) {
			return false;
		}
		long now = SystemClock.uptimeMillis();
		boolean cycling = cycleIndex > 0 && cycleTypeCount == typeCount && now - cycleTime < CYCLE_TIMEOUT;
		int next = cycling ? cycleIndex + 1 : 1;
		if (next >= characters.length) {
			next = 1;
		}
		type(characters[next], cycling);
		cycleTypeCount = typeCount;
		cycleIndex = next;
		cycleTime = now;
		return true;
	}

	/**
	 * Types text at the caret; replaceLast first removes the character before it.
	 */
	public final void type(String text, boolean replaceLast) {
		if (textView == null || text.length() == 0) {
			return;
		}
		if (replaceLast) {
			deleteOne();
		}
		CharSequence current = textView.getText();
		if (current instanceof Editable) {
			Editable editable = (Editable) current;
			int start = Selection.getSelectionStart(editable);
			int end = Selection.getSelectionEnd(editable);
			if (start < 0 || end < 0) {
				start = end = editable.length();
			}
			editable.replace(Math.min(start, end), Math.max(start, end), text);
		} else {
			textView.append(text);
		}
		typeCount++;
	}

	/**
	 * Deletes the selection, or else the character before the caret (the last one when there is
	 * no caret).
	 */
	public void deleteOne() {
		if (textView == null) {
			return;
		}
		CharSequence text = textView.getText();
		if (text instanceof Editable) {
			Editable editable = (Editable) text;
			int start = Selection.getSelectionStart(editable);
			int end = Selection.getSelectionEnd(editable);
			if (start < 0 || end < 0) {
				start = end = editable.length();
			}
			if (start > end) {
				int swap = start;
				start = end;
				end = swap;
			}
			if (start != end) {
				editable.delete(start, end);
			} else if (start > 0) {
				editable.delete(start - 1, start);
			}
		} else if (text.length() > 0) {
			textView.setText(text.subSequence(0, text.length() - 1));
		}
		typeCount++;
	}

	public void deleteAll() {
		if (textView != null) {
			textView.setText("");
		}
		typeCount++;
	}
}
