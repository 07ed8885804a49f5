/*
 * Callback with a single method that receives a search query string.
 */
package app.contacts.list;

public interface SearchQueryListener {

	public void onQueryChanged(String query);
}
