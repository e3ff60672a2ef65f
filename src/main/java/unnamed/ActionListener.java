/*
 * Callback interface: implementers receive each ActionEvent through onAction.
 */
package unnamed;

public interface ActionListener {
   void onAction(ActionEvent event);
}
