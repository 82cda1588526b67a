/* Stand-in for the outside TR (taobao remoting) library (not served by any registry): the Hessian 1 reader used by TR callers. */
package com.taobao.remoting.serialize.impl.hessian;

import com.caucho.hessian.io.HessianInput;

import java.io.InputStream;

/** Plain HessianInput over the stream. */
public class HessianInputFix extends HessianInput {

    public HessianInputFix(InputStream is) {
        super(is);
    }
}
