package unnamed;

import java.util.Date;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

/**
 * Two roles, chosen by constructor: a group of radio options built into a panel (the transit time
 * modes), and the native date and time picker, a form with one date field and ok and cancel
 * commands that reports to its handler.
 */
public final class PickerControl implements CommandListener {
    private final boolean preselect;
    private ChangeListener group;

    private Display display;
    private CommandHandler handler;
    private Badge okOption;
    private Badge cancelOption;
    private Command okCommand;
    private Command cancelCommand;
    private Form form;
    private DateField field;
    private Displayable previous;
    private Date date;

    /**
     * A radio group; with preselect the first option starts chosen.
     */
    public PickerControl(boolean preselect) {
        this.preselect = preselect;
        this.group = new ChangeListener(preselect);
    }

    /**
     * The native picker. Commands take the badge texts: ok as OK, cancel as CANCEL.
     */
    public PickerControl(Display display, CommandHandler handler, String title, Badge okOption, Badge cancelOption) {
        this.preselect = false;
        this.display = display;
        this.handler = handler;
        this.okOption = okOption;
        this.cancelOption = cancelOption;
        this.date = new Date();
        okCommand = new Command(okOption.text, Command.OK, okOption.height);
        cancelCommand = new Command(cancelOption.text, Command.CANCEL, cancelOption.height);
        field = new DateField(null, DateField.DATE_TIME);
        form = new Form(title);
        form.append(field);
        form.addCommand(okCommand);
        form.addCommand(cancelCommand);
        form.setCommandListener(this);
    }

    /** The group new options are added to (see PanelBuilder.addOption). */
    public final ChangeListener getGroup() {
        return group;
    }

    /** Drops the options, before the panel holding them is built again. */
    public final void clear() {
        group = new ChangeListener(preselect);
    }

    public final ChangeListener getOption(int index) {
        return group.getOption(index);
    }

    /** Index of the chosen option, -1 when none is. */
    public final int getSelected() {
        return group.getValue();
    }

    public final void setDate(Date value) {
        date = value;
        if (field != null) {
            field.setDate(value);
        }
    }

    public final Date getDate() {
        return date;
    }

    /**
     * DateField input mode: 1 date, 2 time, 3 both.
     */
    public final void setMode(int mode) {
        field.setInputMode(mode);
    }

    public final void show() {
        Displayable current = display.getCurrent();
        if (current != form) {
            previous = current;
        }
        field.setDate(date);
        display.setCurrent(form);
    }

    /**
     * OK keeps the picked date (a cleared field keeps the old one); either command puts the
     * previous screen back before the handler hears of it.
     */
    public void commandAction(Command command, Displayable displayable) {
        boolean ok = command == okCommand;
        if (ok && field.getDate() != null) {
            date = field.getDate();
        }
        display.setCurrent(previous);
        handler.onCommand(ok ? okOption : cancelOption, this);
    }
}
