/*
 * Holds the start and end of one emoticon match, plus a text field that the constructor leaves
 * null.
 */
package app.chat.ui;

public class SmileyMatch {
    public String text;
    public Integer start;
    public Integer end;

    public SmileyMatch(Integer _start, Integer _end) {
        this.start = _start;
        this.end = _end;
    }
}
