/*
 * Empty marker interface, implemented by ReferenceResolver and stored by ResolverRegistry.
 */
package app.events.registry;

public interface ResolverStep
{
}
