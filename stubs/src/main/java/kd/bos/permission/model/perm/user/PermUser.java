// Stand-in for the host platform's PermUser: a user that may be picked in a permission form.
package kd.bos.permission.model.perm.user;

import java.util.Objects;

public class PermUser {

	private Long userId;

	public PermUser(Long userId) {
		this.userId = userId;
	}

	public Long getUserId() {
		return userId;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof PermUser && Objects.equals(userId, ((PermUser) o).userId);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(userId);
	}
}
