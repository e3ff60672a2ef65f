/*
 * Widget container subclass that adds no members of its own.
 */
package unnamed;

public final class RecentMenu
extends WidgetContainer
{}
