/*
 * Binder subclass whose only addition is a public Context field, initially null.
 */
package app.sipservice;

import android.content.Context;
import android.os.Binder;

public class ServiceBinder extends Binder {

    public Context context;

}
