/*
 * Fragment base that stores one navigation button id; GetNavigationButton returns 0 until
 * SetNavigationButton is called.
 */
package com.rentavia.AX_DSP;

import androidx.fragment.app.Fragment;

public class CScreenNavigation extends Fragment
{
    private int nav_button_id;

    public void SetNavigationButton( int i_nav_button_id )
    {
        nav_button_id = i_nav_button_id;
    }

    public int GetNavigationButton() {
        return nav_button_id;
    }
}
