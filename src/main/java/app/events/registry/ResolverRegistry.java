/*
 * Holds the resolver steps in a static list, seeded at class load with one ReferenceResolver.
 */
package app.events.registry;

import java.util.LinkedList;
import java.util.List;

public class ResolverRegistry
{
    public final static List<ResolverStep> factories = new LinkedList<ResolverStep>();

    static {
    	factories.add(new ReferenceResolver());
	}
}
