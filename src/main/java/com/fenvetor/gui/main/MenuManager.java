package com.fenvetor.gui.main;

import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.Icon;

/**
 * Manages menu items after all components are already
 * created. You may copy registered actions and
 * create submenus on their basis.
 */
public class MenuManager {
    /**
     * Menu IDs are plain strings; any other string simply creates a new list.
     */
    public static final String MENU_FILE = "file";
    public static final String MENU_VIEW = "view";
    public static final String MENU_OPTIONS = "options";
    public static final String MENU_HELP = "help";

    private HashMap<String, ArrayList<Item>> menus = new HashMap<String, ArrayList<Item>>();

    /**
     * Requests an addition of a new action to a given registry.
     *
     * @param menuID menu ID. If such menu does not exist
     *        then a new one will be created.
     * @param title the caption (formatted title) of the new action
     * @param listener the listener to handle an action event
     * @param icon the icon to use in the resultant menu
     *        item. May be <code>null</code>
     */
    public void addMenuAction(String menuID, String title, ActionListener listener, Icon icon) {
        // Appends to the stored list, because getMenuActions returns the live list rather than a
        // copy.
        ArrayList<Item> actionList = getMenuActions(menuID);
        Item item = new Item(title, listener, icon);
        actionList.add(item);
    }

    /**
     * Obtains the list of menu subitems registered for a menu,
     * creating an empty one if there is none yet.
     * 
     * @param menuID the main menu ID
     * @return the list of sub menu items from which you
     *         may instantiate additional menu item
     */
    public ArrayList<Item> getMenuActions(String menuID) {
        // Even a query creates and stores an empty list for an unknown ID. Callers get the stored
        // list itself, so changes they make alter the registry.
        if (!menus.containsKey(menuID)) {
            ArrayList<Item> list = new ArrayList<Item>();
            menus.put(menuID, list);
            return list;
        }
        return menus.get(menuID);
    }

    /**
     * A non-static inner class, so creating one outside MenuManager needs an instance, as in
     * manager.new Item(...).
     */
    public class Item {
        private ActionListener act = null;
        private String title = "";
        private Icon icon = null;

        public Item(String title, ActionListener act) {
            this(title, act, null);
        }

        public Item(String title, ActionListener act, Icon icon) {
            this.title = title;
            this.act = act;
            this.icon = icon;
        }

        public ActionListener getActionListener() {
            return act;
        }

        public String getTitle() {
            return title;
        }

        public Icon getIcon() {
            return icon;
        }
    }
}
