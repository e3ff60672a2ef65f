/*
 * Keeps an ordered list of child items with at most one selected child, tracked by its index, and
 * routes drawing, pointer hits, keys, nearest-item search and focus moves down into the children.
 * Coordinates handed to children are made local by subtracting each child's offset and the
 * container's content offset from getOffsetX and getOffsetY. Inserting and removing children
 * shifts selectedIndex so it keeps pointing at the same item, and a container reporting
 * isPassThrough uses the inherited Item behaviour for height, offsets, nearest search and focus.
 */
package unnamed;

import java.util.Vector;

public abstract class NodeContainer extends Item {

	/**
	 * Holds only non-null items whose parent field is this container; insertChild and
	 * removeChildAt keep both sides in step.
	 */
	private final Vector children = new Vector(32, 32);
	private int selectedIndex = -1;

	public NodeContainer() {
		
	}

	public NodeContainer(int x, int y, int width, int height) {
		super(x, y, width, height);
	}
	
	public void onChildAdded(Item item) {}

	public final boolean clear() {
		return removeAll();
	}

	public boolean isPassThrough() {
		return false;
	}
	
	public int getOffsetY() {
		return 0;
	}
	
	public int getOffsetX() {
		return 0;
	}
	
	public final boolean addChild(Item item) {
		return insertChild(item, getChildCount());
	}

	public final int getChildCount() {
		return children.size();
	}

	public final Item getLastChild() {
		return (Item)children.lastElement();
	}

	public final Item getChild(int index) {
		return (Item)children.elementAt(index);
	}

	public final int indexOfChild(Item item) {
		return children.indexOf(item);
	}

	public final boolean removeChildAtSafe(int index) {
		return removeChildAt(index);
	}

	public final boolean tryAddChild(Item item) {
		return addChild(item);
	}

	public void notifyChildren(int eventType) {
		int childCount = getChildCount();

		for(int i = 0; i < childCount; ++i) {
			Item child = getChild(i);
			child.notifyChildren(eventType);
		}
	}

	/** Time passed: every child advances. */
	public void tick(int elapsed) {
		notifyChildren(elapsed);
	}

	public final void deselect() {
		setSelected(null);
	}

	/**
	 * Step used by navigateFocus: direction 1 moves to the previous child, 2 to the next, and any
	 * other direction ends the walk; for example i 0 with direction 1 gives -1.
	 */
	public int findNextIndex(int direction, int i) {
		switch(direction) {
		case 1:
			--i;
			break;
		case 2:
			++i;
			break;
		default:
			i = -1;
		}

		if(i >= 0 && i < getChildCount()) {
			return i;
		} else {
			return -1;
		}
	}

	public final boolean removeChild(Item item) {
		if(item != null && item.parent == this) {
			int index = indexOfChild(item);
			return index != -1 ? removeChildAt(index) : false;
		} else {
			return false;
		}
	}

	public final void detach(Item child) {
		removeChild(child);
	}

	public final boolean containsChild(Item item) {
		if(item != null && item.parent == this) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Non-pass-through containers report a fixed 500, a value insertChild compares when deciding
	 * whether a new child takes the selection.
	 */
	public int getPreferredHeight() {
		if(isPassThrough()) {
			return super.getPreferredHeight();
		} else {
			return 500;
		}
	}

	public final boolean hasChildren() {
		return getChildCount() == 0 ? false : true;
	}

	public final boolean removeAll() {
		if(!hasChildren()) {
			return false;
		} else {
			// Removes from the end so the remaining indexes never shift during the loop.
			while(hasChildren()) {
				removeChildAt(getChildCount() - 1);
			}
			return true;
		}
	}

	/**
	 * Follows the chain of selected children downward; a container with no selected child answers
	 * itself.
	 */
	public final Item getDeepestSelected() {
		if(isInteractive()) {
			Item item = getSelectedChild();
			if(item != null) {
				return item.getDeepestSelected();
			} else {
				return this;
			}
		} else {
			return null;
		}
	}

	// Pages driven through getKeyIndex (pop-up, help) get the container's key handling, and
	// read the chosen row as the focused descendant.
	public int getKeyIndex(KeyStroke keyStroke) {
		return findChildForEvent(keyStroke);
	}

	public Item getCurrentOrNull() {
		return getDeepestSelected();
	}

	/** A shown container passes keys on; its items decide whether they take them. */
	public boolean acceptsEvents() {
		return visible;
	}

	public final Item getSelectedChild() {
		if(selectedIndex != -1) {
			return getChild(selectedIndex);
		} else {
			return null;
		}
	}

	public final void clearSelection() {
		super.clearSelection();
		if(selectedIndex != -1) {
			Item item = getChild(selectedIndex);
			item.clearSelection();
			selectedIndex = -1;
		}
	}

	/**
	 * Passing null, or an item that is not a child, clears the selection because indexOfChild
	 * gives -1; selecting the already selected child changes nothing.
	 */
	public final void setSelected(Item item) {
		super.deselect();
		int index = indexOfChild(item);
		if(index != selectedIndex) {
			if(index != -1) {
				item.setHighlighted(true);
			}

			if(selectedIndex != -1) {
				Item selectedChild = getChild(selectedIndex);
				selectedChild.clearSelection();
				selectedIndex = -1;
			}

			selectedIndex = index;
		}
	}

	/**
	 * The selected child adds its own offsets first, so the sum follows the selection chain down
	 * to the selected descendant.
	 */
	public final void accumulateOffset(Rect targetOffset) {
		if(!isPassThrough()) {
			Item child = getSelectedChild();
			if(child != null) {
				child.accumulateOffset(targetOffset);
				targetOffset.x += child.offsetX + getOffsetX();
				targetOffset.y += child.offsetY + getOffsetY();
				return;
			}
		}

		super.accumulateOffset(targetOffset);
	}

	/**
	 * Children are painted inside a canvas translation by the content offset, undone afterwards,
	 * while the offsetX and offsetY arguments pass through unchanged.
	 */
	public void draw(Canvas2 canvas, int offsetX, int offsetY) {
		int dx = getOffsetX();
		int dy = getOffsetY();
		if(dx != 0 || dy != 0) {
			canvas.translate(dx, dy);
		}

		int childCount = getChildCount();

		for(int i = 0; i < childCount; ++i) {
			Item child = getChild(i);
			child.paintIfVisible(canvas, offsetX, offsetY);
		}

		if(dx != 0 || dy != 0) {
			canvas.translate(-dx, -dy);
		}
	}

	/**
	 * Returns the result of the first handler that claims the event: this container's
	 * handleTouchEvent, then the selected child, then findSelfAt; -1 when not interactive or when
	 * the point is outside.
	 */
	public int findAt(InputEvent inputEvent, int x, int y) {
		if(isInteractive()) {
			int dx = x - this.offsetX;
			int dy = y - this.offsetY;
			if(containsPoint(dx, dy)) {
				int eventReceiver = handleTouchEvent(inputEvent, dx, dy);
				if(eventReceiver == -1) {
					int offsetX = getOffsetX();
					int offsetY = getOffsetY();
					// the selected child gets the first chance, then this container itself
					if(selectedIndex != -1) {
						Item child = getChild(selectedIndex);
						if(child.isInteractive()) {
							int selectedReceiver = child.findAt(inputEvent, dx - offsetX, dy - offsetY);
							if(selectedReceiver != -1) {
								return selectedReceiver;
							}
						}
					}

					eventReceiver = findSelfAt(inputEvent);
				}

				return eventReceiver;
			}
		}

		return -1;
	}

	public int handleEvent(KeyStroke keyStroke) {
		return findChildForEvent(keyStroke);
	}

	public int handleKey(KeyStroke keyStroke) {
		return findChildForEvent(keyStroke);
	}

	/**
	 * Asks children in list order and returns the first result other than -1, skipping children
	 * that do not accept events.
	 */
	public int findChildForEvent(KeyStroke keyStroke) {
		int childCount = getChildCount();

		for(int i = 0; i < childCount; ++i) {
			Item child = getChild(i);
			if(child.acceptsEvents()) {
				int index = child.findChildForEvent(keyStroke);
				if(index != -1) {
					return index;
				}
			}
		}

		return -1;
	}

	/**
	 * Each child writes its distance into targetDistance[0] and [1]; the smallest squared distance
	 * wins, ties keep the earlier child, and a zero distance ends the search. The loop passes
	 * false for targetOffset, so when the caller asked for it the winner is queried a second time
	 * with targetOffset set.
	 */
	public final boolean findNearest(int targetX, int targetY, int[] targetDistance, boolean targetOffset, boolean find) {
		if(isPassThrough()) {
			return super.findNearest(targetX, targetY, targetDistance, targetOffset, find);
		} else {
			targetX -= getOffsetX();
			targetY -= getOffsetY();
			int nearestDistanceSquared = Integer.MAX_VALUE;
			int nearestX = Integer.MAX_VALUE;
			int nearestY = Integer.MAX_VALUE;
			int nearestIndex = -1;
			int childCount = getChildCount();

			for(int i = 0; i < childCount; ++i) {
				Item child = getChild(i);
				if(child.findNearest(targetX - child.offsetX, targetY - child.offsetY, targetDistance, false, find)) {
					int distanceX = targetDistance[0];
					int distanceY = targetDistance[1];
					int distanceSquared = distanceX * distanceX + distanceY * distanceY;
					if(distanceSquared < nearestDistanceSquared) {
						nearestX = distanceX;
						nearestY = distanceY;
						nearestIndex = i;
						nearestDistanceSquared = distanceSquared;
					}

					if(distanceSquared == 0) {
						break;
					}
				}
			}

			if(nearestIndex != -1) {
				targetDistance[0] = nearestX;
				targetDistance[1] = nearestY;
				if(targetOffset) {
					Item item = getChild(nearestIndex);
					item.findNearest(targetX - item.offsetX, targetY - item.offsetY, targetDistance, targetOffset, find);
				}

				return true;
			} else {
				return false;
			}
		}
	}

	/**
	 * Starts at the selected child or, with none selected, at the last child for directions 1 and
	 * 3 and the first otherwise. Children are tried in the order findNextIndex gives, so for
	 * directions other than 1 and 2 only the starting child is tried; on success hold is shifted
	 * by that child's offset.
	 */
	public final boolean navigateFocus(int direction, Rect hold, boolean focus) {
		if(isPassThrough()) {
			return super.navigateFocus(direction, hold, focus);
		} else {
			int i = selectedIndex;
			if(i == -1) {
				int childCount = getChildCount();
				if(childCount > 0) {
					switch(direction) {
					case 1:
					case 3:
						i = childCount - 1;
						break;
					default:
						i = 0;
					}
				} else {
					i = -1;
				}
			}

			while(i != -1) {
				Item item = getChild(i);
				if(item.navigateFocus(direction, hold, focus)) {
					if(hold != null) {
						hold.x += item.offsetX;
						hold.y += item.offsetY;
					}

					return true;
				}

				i = findNextIndex(direction, i);
			}

			return false;
		}
	}

	/**
	 * Example: with child 3 selected, removing child 1 moves the selection to index 2, while
	 * removing the selected child unhighlights it and clears the selection. An index outside the
	 * list makes Vector.elementAt throw.
	 */
	public boolean removeChildAt(int index) {
		Item item = getChild(index);
		if(item != null && item.parent == this) {
			if(index == selectedIndex) {
				item.setHighlighted(false);
			}

			item.detach();
			item.parent = null;
			item.detach();
			children.removeElementAt(index);
			if(index != selectedIndex) {
				if(selectedIndex != -1 && index < selectedIndex) {
					--selectedIndex;
				}

				return true;
			} else {
				selectedIndex = -1;
				return true;
			}
		} else {
			return false;
		}
	}

	/**
	 * Rejects null and items already held here, and first takes the item out of any other parent.
	 * If the item's deepest selected descendant reports a larger preferred height than the root's,
	 * the new item becomes the selected child; otherwise its own selection is cleared and, for
	 * example, a selection at index 2 moves to 3 when inserting at 1 or 2.
	 */
	public boolean insertChild(Item item, int insertAt) {
		if(item != null && item.parent != this) {
			if(item.parent != null) {
				NodeContainer parent = item.parent;
				item.parent.removeChild(item);
				parent.detach();
			}

			boolean selection = getRoot().getDeepestSelected().getPreferredHeight() < item.getDeepestSelected().getPreferredHeight();
			if(selection) {
				setSelected(null);
			} else {
				item.clearSelection();
			}

			item.parent = this;
			children.insertElementAt(item, insertAt);
			item.detach();

			if(!selection) {
				if(selectedIndex != -1 && insertAt <= selectedIndex) {
					++selectedIndex;
				}
				return true;
			} else {
				selectedIndex = insertAt;
				return true;
			}
		} else {
			return false;
		}
	}
}
