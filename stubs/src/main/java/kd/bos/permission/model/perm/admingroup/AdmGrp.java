// Stand-in for the host platform's AdmGrp: an admin group: id, number, name, level and its admin scheme (0 when none).
package kd.bos.permission.model.perm.admingroup;

public class AdmGrp {

	private Long id;

	private String number;

	private String name;

	private int level;

	private long adminScheme;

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

	public long getAdminScheme() {
		return adminScheme;
	}

	public void setAdminScheme(long adminScheme) {
		this.adminScheme = adminScheme;
	}
}
