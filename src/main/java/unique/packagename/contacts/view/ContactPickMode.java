package unique.packagename.contacts.view;

/**
 * What a tap in a contacts list does. Stored in intents and arguments ("mode") by ordinal, and
 * BaseContactsFragment / PickVippieContactsFragment switch on the ordinals.
 */
public enum ContactPickMode {
    // opens the contact's detail screen
    NORMAL,
    // several app users can be checked
    PICK_MULTIPLE_VIPPIE_NUMBER,
    // share list: taps are ignored
    SHARE,
    // returns one number (with a typed-number footer)
    PICK_PHONE_NUMBER,
    // returns contact_id and contact_lookup_key
    PICK_CONTACT,
    // offers the pick to a LookupSelectionListener host, else returns like PICK_CONTACT
    PICK_CONTACT_ID,
    // returns one number, titled "tell who invites you"
    TELL_WHO_INVITES,
    // returns one number, titled "tell friends"
    TELL_FRIENDS
}
