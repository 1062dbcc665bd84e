// Stand-in for the host platform's AdmGroup: an admin group as the permission log records it.
package kd.bos.permission.model.perm;

public class AdmGroup {

	private Long id;

	private String number;

	private String name;

	private int level;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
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

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}
}
