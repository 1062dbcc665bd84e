// Stand-in for the host platform's ExtendedDataEntity: one operation row as the validators see it.
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;

public class ExtendedDataEntity {

	private DynamicObject dataEntity;

	private String billNo;

	/**
	 * The row's bill number is its {@code number} as the operation receives it.
	 */
	public ExtendedDataEntity(DynamicObject dataEntity) {
		this.dataEntity = dataEntity;
		this.billNo = dataEntity == null ? null : dataEntity.getString("number");
	}

	public DynamicObject getDataEntity() {
		return dataEntity;
	}

	/**
	 * Replaces the row the operation goes on with.
	 */
	public void setDataEntity(DynamicObject dataEntity) {
		this.dataEntity = dataEntity;
	}

	public Object getBillPkId() {
		return dataEntity.getPkValue();
	}

	/**
	 * The bill number set on it, else the row's {@code number} when the operation received it, even
	 * after the row is replaced.
	 */
	public String getBillNo() {
		return billNo;
	}

	public void setBillNo(String billNo) {
		this.billNo = billNo;
	}

	public void setValue(String name, Object value) {
		dataEntity.set(name, value);
	}

	/**
	 * A property of the row, as {@link DynamicObject#get(String)} gives it.
	 */
	public Object getValue(String name) {
		return dataEntity.get(name);
	}
}
