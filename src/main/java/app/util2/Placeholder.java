/*
 * Class with a single reset method that does nothing.
 */
package app.util2;

public class Placeholder {

    public void reset() {
    }
}
