package unnamed;

/**
 * A piece of a step row: rows, stacks and grids are all items that a panel can place.
 */
public interface Component {
}
