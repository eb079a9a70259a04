/*
 * Callback the context menu actions fire once an item has been handled.
 */
package edu.garsalio.ric.mango.viewerslice.menus.context;

public interface ContextMenuListener 
{
	void contextMenuItemSelected();
}
