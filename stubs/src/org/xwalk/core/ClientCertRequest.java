// Stand-in for Crosswalk's ClientCertRequest: the type the resource client's callback names.
package org.xwalk.core;

public interface ClientCertRequest {
}
