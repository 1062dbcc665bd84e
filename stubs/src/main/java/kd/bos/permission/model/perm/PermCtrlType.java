// Stand-in for the host platform's PermCtrlType: a permission control type (a dimension entity) and its name.
package kd.bos.permission.model.perm;

public class PermCtrlType {

	private String name;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
