package unique.packagename.contacts.model;

/**
 * Which contacts a list shows. Stored in intents and arguments ("type") by ordinal:
 * 0 app users only, 1 all contacts, 2 favourites.
 */
public enum ContactsFilter {
    BUDDY,
    ALL,
    FAVORITE
}
