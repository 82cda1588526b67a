/* Stand-in for the outside config registry client (not served by any registry): the common type of publishers and subscribers. */
package com.alipay.config.client;

public interface Register {
}
