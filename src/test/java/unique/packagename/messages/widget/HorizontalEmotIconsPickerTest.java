/*
 * A Robolectric test of the emoticon picker in a one-to-one chat. It sets a caret inside typed
 * text and opens the picker with the smiley button. It waits until the picker has laid out its
 * grid pages, then taps the first icon on the page whose adapter offset is 0. The icon's text must
 * land at the caret. After sending, the message bubble must render that text as a single
 * ImageSpan.
 */
package unique.packagename.messages.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.jalvatra.sip.SipUri;
import com.netlive.pbx.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.chat.ui.BaseMessagesFragment;
import unique.packagename.TestSupport;
import unique.packagename.messages.MessagesFragmentActivity;

/** Job 4.10: the smiley button opens the picker; a picked icon's text goes in at the caret and shows as an image. */
@RunWith(RobolectricTestRunner.class)
public class HorizontalEmotIconsPickerTest {

    @Test
    public void pickedEmoticonIsInsertedAtCaretAndShownAsImage() throws Exception {
        TestSupport.signIn();
        // The peer is only parsed from a SIP URI; no backend account is created for it.
        SipUri peer = SipUri.parse("sip:4432@pbx.example");
        MessagesFragmentActivity chat = Robolectric.buildActivity(MessagesFragmentActivity.class,
                MessagesFragmentActivity.createIntent(RuntimeEnvironment.getApplication(), peer, null)).setup().get();
        EditText input = chat.findViewById(R.id.edt_message_content);
        input.setText("hi there");
        // The caret sits after "hi ", before "there"; since the result must be "hi <lol> there",
        // the pick has to add "<lol> " at that point.
        input.setSelection(3);

        chat.findViewById(R.id.btn_messages_pico_candy).performClick();
        HorizontalEmotIconsPicker picker = chat.findViewById(R.id.emot_icons_picker);
        assertEquals(View.VISIBLE, picker.getVisibility());
        // the picker sizes its pages in its first measure; the next layout pass (on a device the
        // keyboard hiding) adds them
        TestSupport.await(() -> {
            picker.requestLayout();
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            return picker.getChildCount() > 0;
        });
        GridView page = null;
        // Child order is not relied on: the page is the GridView whose adapter offset is 0, and if
        // none has it, page stays null and the click throws.
        for (int i = 0; i < picker.getChildCount(); i++) {
            GridView g = (GridView) picker.getChildAt(i);
            if (((HorizontalEmotIconsPicker.EmotIconsGridAdapter) g.getAdapter()).offset == 0) page = g;
        }
        // Clicks position 0 without a view, which is enough for the page's item-click handling to
        // insert the icon text.
        page.performItemClick(null, 0, 0);
        assertEquals("hi <lol> there", input.getText().toString());

        chat.findViewById(R.id.btn_message_send).performClick();
        BaseMessagesFragment fragment = null;
        for (Fragment f : chat.getSupportFragmentManager().getFragments()) {
            if (f instanceof BaseMessagesFragment) fragment = (BaseMessagesFragment) f;
        }
        ListView list = fragment.getListView();
        // Waits up to 15000 ms for two rows; row 1 is the sent message.
        assertTrue(TestSupport.await(() -> list.getAdapter().getCount() == 2, 15000));
        TextView bubble = list.getAdapter().getView(1, null, list).findViewById(R.id.messages_list_row_text);
        Spanned text = (Spanned) bubble.getText();
        // Exactly one ImageSpan must cover the bubble text.
        assertEquals(1, text.getSpans(0, text.length(), ImageSpan.class).length);
        // The span's character is U+FFFC in place of "<lol>"; non-breaking spaces are turned into
        // plain spaces and the text is trimmed, so spacing in the bubble does not affect the
        // comparison.
        assertEquals("hi \uFFFC there", text.toString().replace('\u00A0', ' ').trim());
    }
}
