/*
 * Adds no members of its own; everything comes from GenericException.
 */
package unnamed;

public final class SpacerWidget extends GenericException
{
}
