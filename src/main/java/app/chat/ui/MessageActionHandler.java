/*
 * Turns a choice in the message action picker into a fragment action. It switches on the ordinal
 * of the picked item's type to open the media, map or file picker, start photo or video capture,
 * or start a contact pick. After the switch it always hides the attachment menu.
 */
package app.chat.ui;

import app.util.AppUtils;

import android.Manifest;
import android.content.Intent;

import app.messages.picker.ActionPickerListener;

import unique.packagename.contacts.ContactsFragmentActivity;
import unique.packagename.contacts.model.ContactsFilter;
import unique.packagename.contacts.view.ContactPickMode;
import unique.packagename.messages.picker.MessageActionPickerItem;

/**
 * Handles actions picked in the message action picker.
 */
public class MessageActionHandler implements ActionPickerListener {

    public final BaseMessagesFragment chatFragment;

    public MessageActionHandler(BaseMessagesFragment chatFragment) {
        this.chatFragment = chatFragment;
    }

    @Override
    public void onActionPicked(MessageActionPickerItem item) {
        // dispatch on the position of the picked action type
        switch (item.type.ordinal()) {
            // Ordinal 0 and any ordinal above 6 match no case and do nothing, but the menu is
            // still hidden below.
            case 1:
                chatFragment.openMediaPicker();
                break;
            case 2:
                // Capture needs both camera and storage permissions. When either is missing, a
                // request with a rationale and request code 7 is made, and capture is not started
                // here.
                String[] items = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
                if (AppUtils.hasPermissions(chatFragment.getActivity(), items)) {
                    chatFragment.capturePhoto();
                } else {
                    AppUtils.requestPermissionsWithRationale(chatFragment.getActivity(), "We require Camera and Storage Permissions.", 7, items);
                }
                break;
            case 3:
                items = new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
                if (AppUtils.hasPermissions(chatFragment.getActivity(), items)) {
                    chatFragment.openVideoCapture();
                } else {
                    // Video uses request code 8, so its permission result can be told apart from
                    // the photo request's code 7.
                    AppUtils.requestPermissionsWithRationale(chatFragment.getActivity(), "We require Camera and Storage Permissions.", 8, items);
                }
                break;
            case 4:
                chatFragment.openMap();
                break;
            case 5:
                // Opens the contacts screen in pick-by-id mode over all contacts. The result comes
                // back to the fragment's onActivityResult with request code 31.
                Intent intent = ContactsFragmentActivity.createIntentForMode(chatFragment.getContext(),
                        ContactPickMode.PICK_CONTACT_ID, ContactsFilter.ALL);
                chatFragment.startActivityForResult(intent, 31);
                break;
            case 6:
                chatFragment.openFilePicker();
                break;

        }
        // Runs after every branch, including unmatched ordinals and permission requests, so the
        // menu closes whatever was picked.
        chatFragment.hideAttachmentMenu();
    }
}
