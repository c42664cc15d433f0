// Stand-in for Crosswalk's XWalkWebResourceRequest: the type the resource client's callbacks name.
package org.xwalk.core;

public interface XWalkWebResourceRequest {
}
