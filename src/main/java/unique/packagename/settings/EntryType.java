/*
 * Enumerates four value kinds, INT, STRING, BOOLEAN and LONG, with an empty constructor.
 */
package unique.packagename.settings;

public enum EntryType {
    INT,
    STRING,
    BOOLEAN,
    LONG;

    EntryType() {
    }
}
