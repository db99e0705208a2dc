/*
 * Holds the version details reported for the running application; Lombok generates getters,
 * setters, equals, hashCode and toString for its private fields.
 */
package my.com.calvono.rebana.version.api.vo;

import java.util.List;

import lombok.AccessLevel;
import lombok.Data;
import lombok.experimental.FieldDefaults;

@Data
@FieldDefaults(level = AccessLevel.PRIVATE)
public class VersionInfo {
  String application;
  String backendVersion;
  String frontendVersion;
  String buildNumber;
  String buildTime;
  String gitCommit;
  String gitBranch;
  String starterVersion;
  List<String> profiles;
  String displayVersion;
}
