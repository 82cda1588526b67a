package com.alipay.sofa.runtime.spi.archetype;

import java.util.jar.Manifest;

/**
 * A SPI interface, allow other archetype to provide manifest information
 */
public interface ManifestFragmentService {
  /**
   * Returns a manifest fragment contributed by the providing archetype.
   */
  public Manifest getManifestFragment();
}
