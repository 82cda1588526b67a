/* Stand-in for the outside bolt remoting library (not served by any registry): turns an address string into a Url. */
package com.alipay.remoting;

public interface RemotingAddressParser {

    /** Address form "ip:port?_KEY=value&..."; throws IllegalArgumentException when malformed. */
    Url parse(String url);
}
