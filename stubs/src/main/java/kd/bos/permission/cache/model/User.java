// Stand-in for the host platform's cached user: the user's name.
package kd.bos.permission.cache.model;

public class User {

	private String ftruename;

	public String getFtruename() {
		return ftruename;
	}

	public void setFtruename(String ftruename) {
		this.ftruename = ftruename;
	}
}
