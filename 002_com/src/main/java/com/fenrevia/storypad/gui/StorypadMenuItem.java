/*
 * A menu item carrying an admin flag that starts false and can only be set, never cleared.
 */
package com.fenrevia.storypad.gui;

import javax.swing.JMenuItem;

public class StorypadMenuItem extends JMenuItem
{
    private boolean isAdmin = false;
    public boolean isAdminMenu()
    {
        return isAdmin;
    }
    public void setAsAdminMenu()
    {
        isAdmin=true;
    }
}
