/* Stand-in for the TopRightMenu library's MenuItem (not served): an icon and a label. */
package com.zaaach.toprightmenu;

public class MenuItem {
    final int icon;
    final String text;

    public MenuItem(int icon, String text) {
        this.icon = icon;
        this.text = text;
    }
}
