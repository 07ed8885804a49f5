/*
 * Lazily created singleton holding app-wide services: a balance handler that starts unset, a rate
 * service that defaults to NoOpRateService, and a LocationReceiver pool.
 */
package app.balance;

import app.map.places.LocationReceiver;
import app.rate.NoOpRateService;
import app.rate.RateService;

import unique.packagename.features.balance.IBalanceHandler;

public class ServiceRegistry implements Registry{

	//Singleton
	public static Registry instance;

	/*
	 * Synchronized method for keeping unique instance of ServiceRegistry
	 * @return canonical registry
	 */
	public static Registry getInstance() {
		// Every call takes the class lock, so threads racing on the first call still get the same
		// instance.
		synchronized (ServiceRegistry.class){
			if (instance == null) {
				ServiceRegistry instanceType =
				new ServiceRegistry();
				instance = instanceType;
			}
		}

		return instance;
	}


	public IBalanceHandler balanceHandler = null;
	public RateService store = new NoOpRateService();
	public LocationReceiver pool = new LocationReceiver();

	public LocationReceiver getPool() {
		return pool;
	}



}
