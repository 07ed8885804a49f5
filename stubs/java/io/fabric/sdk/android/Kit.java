// Stand-in for io.fabric.sdk.android.Kit (Fabric SDK, retired and not served): the base of the kits
// passed to Fabric.with. Plain stand-in; nothing is reported anywhere.
package io.fabric.sdk.android;

public abstract class Kit {
}
