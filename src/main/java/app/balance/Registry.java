package app.balance;

/*
 * Interface implemented by ServiceRegistry
 *
 */
public interface Registry {
}
