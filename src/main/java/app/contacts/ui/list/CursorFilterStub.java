/*
 * Implements CursorFilterListener with an empty body and adds no members.
 */
package app.contacts.ui.list;

import app.util3.cursor.CursorFilterListener;

public class CursorFilterStub implements CursorFilterListener {
}
