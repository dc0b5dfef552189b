/*
 * Reports an AccessState together with a list of volume path strings.
 */
package app.tse;

import java.util.List;

public interface AuthorizationStatus {
  AccessState getAccessState();

  List<String> getVolumePaths();
}
