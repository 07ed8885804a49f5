package app.core.chat;

import androidx.fragment.app.Fragment;

/** The conference screen's extra-content page: an empty placeholder the screen adds under its tag. */
public class ExtraContentFragment extends Fragment {
}
