/*
 * Callback receiving a Badge and an object; FormInput matches the badge against its shared dialog
 * buttons.
 */
package unnamed;

public interface CommandHandler {
    void onCommand(Badge badge, Object obj);
}
