/*
 * Declares one call that returns the application's version details.
 */
package my.com.calvono.rebana.version.business.service;

import my.com.calvono.rebana.version.api.vo.VersionInfo;

public interface VersionService {
  VersionInfo getVersion();
}
