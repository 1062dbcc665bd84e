// Stand-in for the host platform's UserScopeResult: the users an administrator administers.
package kd.bos.permission.api;

import java.util.List;

public interface UserScopeResult {

	boolean isAllUser();

	List<Long> getUserIDs();
}
