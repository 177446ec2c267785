// Stand-in for the Tapjoy SDK's action request, not the SDK: the project only passes it along.
package com.tapjoy;

public interface TJActionRequest {
}
