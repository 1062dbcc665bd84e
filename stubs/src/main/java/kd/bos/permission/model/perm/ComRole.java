// Stand-in for the host platform's ComRole: a common role's base data.
package kd.bos.permission.model.perm;

public class ComRole {

	private String id;

	private String number;

	private String name;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
