package com.taltatia.ddoctor.view.swipemenulistview;

/**
 * The menu that a SwipeMenuCreator fills for one list item.
 */
public class SwipeMenu {
}
