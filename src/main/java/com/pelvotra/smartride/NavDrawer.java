/*
 * Fills the drawer list from R.array.drawer_items, passes each tapped position to
 * MainActivity.onDrawerItem and then closes the drawer. The latest instance is kept in a static
 * field so other code can open the drawer.
 */
package com.pelvotra.smartride;

import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The navigation drawer of MainActivity: its items choose the layout or update the firmware.
 */
public class NavDrawer {
    /**
     * The most recently built drawer; null until the first NavDrawer is constructed.
     */
    private static NavDrawer drawer;

    private final DrawerLayout drawerLayout;
    private final ListView drawerList;

    public NavDrawer(final MainActivity activity) {
        drawerLayout = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        drawerList = (ListView) activity.findViewById(R.id.drawer_list);
        drawerList.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1,
                activity.getResources().getStringArray(R.array.drawer_items)));
        drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The item's action runs before the drawer closes.
                activity.onDrawerItem(position);
                drawerLayout.closeDrawer(drawerList);
            }
        });
        drawer = this;
    }

    public static NavDrawer getDrawer() {
        return drawer;
    }

    public void openDrawer() {
        drawerLayout.openDrawer(drawerList);
    }
}
