package edu.garsalio.ric.mango.components.menus;

import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang3.StringUtils;

/**
 * Collects the action labels registered by menu items.
 *
 */
public final class MangoMenuUtil {

	/**
	 * A TreeSet keeps the labels sorted and drops duplicates.
	 */
	private static final Set<String> MENU_ITEMS = new TreeSet<String>();

	
	private MangoMenuUtil() {
		//shouldn't be instantiated
	}


	public static void addAction(final String action) {
		// Null, empty or whitespace-only labels are not recorded.
		if (StringUtils.isNotBlank(action)) {
			MENU_ITEMS.add(action);
		}
	}

	public static Set<String> getActionSet() {
		// Returns a copy, so callers cannot change the shared set.
		return new TreeSet<String>(MENU_ITEMS);
	}


}
