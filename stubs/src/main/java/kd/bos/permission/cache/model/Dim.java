// Stand-in for the host platform's cached dimension: a dimension record's type, id and name.
package kd.bos.permission.cache.model;

public class Dim {

	private String dimType;

	private Long dimId;

	private String dimName;

	public String getDimType() {
		return dimType;
	}

	public void setDimType(String dimType) {
		this.dimType = dimType;
	}

	public Long getDimId() {
		return dimId;
	}

	public void setDimId(Long dimId) {
		this.dimId = dimId;
	}

	public String getDimName() {
		return dimName;
	}

	public void setDimName(String dimName) {
		this.dimName = dimName;
	}
}
