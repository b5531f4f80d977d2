package com.taltatia.ddoctor.view.swipemenulistview;

/**
 * A SwipeMenuCreator is used to define menu items when a listitem creates a
 * context menu.
 */
public interface SwipeMenuCreator {

	/**
	 * This is called when creating the context menu for a list item. The user
	 * can create a menu with any menu items. These menu items are defined as
	 * SwipeMenuItems.
	 * 
	 * @param menu
	 *            The menu which is used to define the menu items.
	 */
    void create(SwipeMenu menu);
}
