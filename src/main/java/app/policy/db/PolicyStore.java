/*
 * Declares an empty store type with no members; SqlPolicyStore implements it.
 */
package app.policy.db;

public interface PolicyStore
{
}
