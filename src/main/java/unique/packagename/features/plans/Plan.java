/*
 * Carries one calling plan as a Parcelable. writeToParcel flattens its fields, and the Parcel
 * constructor, reached through CREATOR, reads them back in the same order. Booleans travel as
 * ints, 1 or 0, and the items list is preceded by a presence flag.
 */
package unique.packagename.features.plans;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * One calling plan of the /pl.ashx getPlans list. timeLeft and items come later from getPlan and
 * stay null until then. Travels between the plan screens under "key_plan".
 */
public class Plan implements Parcelable {

	public String name;
	public String description;
	public int id;
	public boolean purchased;
	public int periodNumber;
	public double periodCost;
	public double price;
	public boolean active;
	public boolean extendable;
	public String expiration;
	public int daysLeft;
	public String timeLeft;
	public ArrayList<String> items;

	public Plan() {
	}

	/**
	 * Reads fields in exactly the order writeToParcel writes them; adding or reordering a field on
	 * only one side shifts every later read.
	 */
	protected Plan(Parcel in) {
		name = in.readString();
		description = in.readString();
		id = in.readInt();
		purchased = in.readInt() != 0;
		periodNumber = in.readInt();
		periodCost = in.readDouble();
		price = in.readDouble();
		active = in.readInt() != 0;
		extendable = in.readInt() != 0;
		expiration = in.readString();
		daysLeft = in.readInt();
		timeLeft = in.readString();
		items = in.readInt() != 0 ? in.createStringArrayList() : null;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(name);
		dest.writeString(description);
		dest.writeInt(id);
		dest.writeInt(purchased ? 1 : 0);
		dest.writeInt(periodNumber);
		dest.writeDouble(periodCost);
		dest.writeDouble(price);
		dest.writeInt(active ? 1 : 0);
		dest.writeInt(extendable ? 1 : 0);
		dest.writeString(expiration);
		dest.writeInt(daysLeft);
		dest.writeString(timeLeft);
		// Flag 0 means null and 1 means a string list follows, so a null items list comes back
		// null rather than empty.
		dest.writeInt(items != null ? 1 : 0);
		if (items != null) {
			dest.writeStringList(items);
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Creator<Plan> CREATOR = new Creator<Plan>() {
		@Override
		public Plan createFromParcel(Parcel in) {
			return new Plan(in);
		}

		@Override
		public Plan[] newArray(int size) {
			return new Plan[size];
		}
	};
}
