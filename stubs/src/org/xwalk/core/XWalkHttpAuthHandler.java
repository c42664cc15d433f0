// Stand-in for Crosswalk's XWalkHttpAuthHandler: the type the resource client's callback names.
package org.xwalk.core;

public interface XWalkHttpAuthHandler {
}
