/*
 * Declares an empty support-library fragment with only a no-argument constructor.
 */
package com.talririo.iptv_4k.fragments;

import android.support.v4.app.Fragment;

public class FourChannelsFragment extends Fragment {


    public FourChannelsFragment() {
    }


}
