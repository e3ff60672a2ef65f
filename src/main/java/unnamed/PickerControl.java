package unnamed;

/**
 * A group of radio options built into a panel (the transit time modes).
 */
public final class PickerControl {
    private final boolean preselect;
    private ChangeListener group;

    /**
     * A radio group; with preselect the first option starts chosen.
     */
    public PickerControl(boolean preselect) {
        this.preselect = preselect;
        this.group = new ChangeListener(preselect);
    }

    /** The group new options are added to (see PanelBuilder.addOption). */
    public final ChangeListener getGroup() {
        return group;
    }

    /** Drops the options, before the panel holding them is built again. */
    public final void clear() {
        // A new group replaces the old one, so options added earlier no longer belong to it. The
        // preselect choice carries over.
        group = new ChangeListener(preselect);
    }

    public final ChangeListener getOption(int index) {
        return group.getOption(index);
    }

    /** Index of the chosen option, -1 when none is. */
    public final int getSelected() {
        return group.getValue();
    }
}
