/*
 * Posted after the found user's avatar download; loads that avatar into the fragment's avatar
 * view.
 */
package app.contacts;

public class ContactInfoUpdater implements Runnable {
    public final ContactInfoFragment owner;

    public ContactInfoUpdater(ContactInfoFragment owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.foundUser.loadAvatar(owner.getActivity(), owner.avatarImage);
    }
}
