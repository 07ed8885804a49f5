/*
 * Marker type with no members; RatesLoader casts it to RatesActivityHost.
 */
package app.rates.ui;

public interface RatesHost {

}
