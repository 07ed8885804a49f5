package unique.packagename.messages.picker;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One entry of the attachment picker; travels to MessageActionPickerFragment in the
 * "EXTRA_MENU_LIST" argument, so it is Parcelable (the type is written by name).
 */
public class MessageActionPickerItem implements Parcelable {
    public final MessageActionPickerTypes type;

    public MessageActionPickerItem(MessageActionPickerTypes type) {
        this.type = type;
    }

    protected MessageActionPickerItem(Parcel in) {
        type = MessageActionPickerTypes.valueOf(in.readString());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(type.name());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<MessageActionPickerItem> CREATOR = new Creator<MessageActionPickerItem>() {
        @Override
        public MessageActionPickerItem createFromParcel(Parcel in) {
            return new MessageActionPickerItem(in);
        }

        @Override
        public MessageActionPickerItem[] newArray(int size) {
            return new MessageActionPickerItem[size];
        }
    };
}
