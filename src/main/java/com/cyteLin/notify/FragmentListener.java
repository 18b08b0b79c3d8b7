/*
 * A single callback that receives a FragmentManager and a Fragment.
 */
package com.cyteLin.notify;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

public interface FragmentListener {
    void onFragmentAttached(FragmentManager manager, Fragment fragment);
}
