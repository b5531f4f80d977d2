package com.taltatia.ddoctor.user;

import android.os.Bundle;

/**
 * One tab of a TabSwitcher: its title, icon and arguments.
 */
public class TabInfo {
    public String title;
    public int iconId;
    public Bundle args;
}
