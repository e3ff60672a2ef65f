package unnamed;

/**
 * Has no members of its own; everything comes from BaseSearchPanel.
 */
public final class DefaultScreen extends BaseSearchPanel implements CommandHandler {
}
