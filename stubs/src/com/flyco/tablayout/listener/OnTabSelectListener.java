// Stand-in for flyco FlycoTabLayout's OnTabSelectListener: told which tab was tapped.
package com.flyco.tablayout.listener;

public interface OnTabSelectListener {
    void onTabSelect(int position);

    void onTabReselect(int position);
}
