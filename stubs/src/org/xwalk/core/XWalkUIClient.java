// Stand-in for Crosswalk's XWalkUIClient: UI callbacks; none is overridden or passed on here.
package org.xwalk.core;

public class XWalkUIClient {
    public XWalkUIClient(XWalkView view) {
    }
}
