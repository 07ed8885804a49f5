/*
 * An empty marker interface that declares no methods for implementers.
 */
package app.sip;

public interface ParkingListener {
}
