/*
 * Pairs a section type key with the string resource for its group header.
 */
package app.search2;

public class SearchSection {
	public int titleRes;
	public int type;

	public SearchSection(int type, int titleRes) {
		this.titleRes = titleRes;
		this.type = type;
	}
}
