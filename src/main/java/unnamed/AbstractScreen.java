/*
 * Base for full-screen views run by a NavigationController. Subclasses supply the lifecycle hooks,
 * the input handlers and the painting. activate and deactivate flip the active flag, run onEnter
 * or onExit, and ask the manager to pick the screen to show. By default the command badges are
 * null and the back, refresh and search abilities are false.
 */
package unnamed;

public abstract class AbstractScreen {
   private long lastTickTime;
   public boolean active;
   public final Config theme;
   public final CharFormatter resources;
   public final NavigationController manager;

   public Badge getPrimaryKind() {
      return null;
   }

   public Badge getSecondaryKind() {
      return null;
   }

   public boolean canGoBack() {
      return false;
   }

   public boolean canRefresh() {
      return false;
   }

   public boolean canSearch() {
      return false;
   }

   public boolean canGoBackNow() {
      return this.canGoBack();
   }

   /**
    * Ticks the item by the milliseconds since the previous call and reports whether it now has an
    * area to repaint; for example, a last tick at 1000 and now 1040 gives tick(40). With no item
    * only the clock is reset, so the next real tick does not carry the gap.
    */
   public final boolean advanceTimer(Item item) {
      long now = System.currentTimeMillis();
      if (item != null) {
         item.tick((int)(now - this.lastTickTime));
         this.lastTickTime = now;
         return item.takeRepaintArea() != null;
      } else {
         this.lastTickTime = now;
         return false;
      }
   }

   /**
    * The flag is set before onEnter because hooks read it (MessageListPanel builds its list only
    * while active); afterwards the screen becomes the manager's active task.
    */
   public final void activate() {
      this.active = true;
      this.onEnter();
      if (this.manager != null) {
         this.manager.activeTask = this;
         this.manager.selectActiveTask();
      }
   }

   public final void deactivate() {
      this.active = false;
      this.onExit();
      if (this.manager != null) {
         this.manager.selectActiveTask();
      }
   }

   public AbstractScreen(NavigationController manager, Config theme) {
      this.manager = manager;
      this.theme = theme;
      this.resources = CharFormatter.create();
   }

   public void onHide() {
   }

   public void onRelease() {
   }

   public int onEvent(KeyStroke key) {
      return 3;
   }

   public abstract void onExit();

   public abstract void onEnter();

   public abstract boolean tickFrame(boolean force);

   public abstract int handleInput(InputEvent event);

   public abstract int handleEvent(KeyStroke key);

   public abstract void paint(Canvas2 canvas);

   public abstract void onLayout();
}
