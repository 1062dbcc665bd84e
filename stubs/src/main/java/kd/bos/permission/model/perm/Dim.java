// Stand-in for the host platform's Dim: one dimension value, its type (entity number) and id.
package kd.bos.permission.model.perm;

import java.util.Objects;

public class Dim {

	private String dimType;

	private Long dimId;

	public Dim() {
	}

	/**
	 * The third argument (false in the project) is not kept by the stand-in.
	 */
	public Dim(String dimType, Long dimId, boolean flag) {
		this.dimType = dimType;
		this.dimId = dimId;
	}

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

	@Override
	public boolean equals(Object o) {
		return o instanceof Dim && Objects.equals(dimType, ((Dim) o).dimType) && Objects.equals(dimId, ((Dim) o).dimId);
	}

	@Override
	public int hashCode() {
		return Objects.hash(dimType, dimId);
	}
}
