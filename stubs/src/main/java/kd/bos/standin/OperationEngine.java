// Stand-in for the host platform's operation service: runs one operation through its plug-ins in the host's order.
package kd.bos.standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;

public final class OperationEngine {

	private OperationEngine() {
	}

	/**
	 * Creates the plug-ins, lets them register validators, runs those on the rows (rows with errors
	 * leave), then the transaction with the operation's own write, then the after hook. A runtime exception
	 * from a validator, or inside the transaction (the store rolled back), fails the operation with its message.
	 */
	public static OperationResult execute(String entity, String operation, List<String> plugInClasses,
			OperateOption option, DynamicObject[] dataEntities) throws ReflectiveOperationException {
		OperationResult result = new OperationResult();
		List<AbstractOperationServicePlugIn> plugIns = new ArrayList<>();
		for (String className : plugInClasses) {
			AbstractOperationServicePlugIn plugIn = (AbstractOperationServicePlugIn) Class.forName(className)
					.getDeclaredConstructor().newInstance();
			plugIn.initialize(option, result);
			plugIns.add(plugIn);
		}
		PreparePropertysEventArgs prepare = new PreparePropertysEventArgs();
		plugIns.forEach(p -> p.onPreparePropertys(prepare));
		AddValidatorsEventArgs addValidators = new AddValidatorsEventArgs();
		plugIns.forEach(p -> p.onAddValidators(addValidators));

		List<ExtendedDataEntity> valid = new ArrayList<>();
		for (DynamicObject dataEntity : dataEntities) {
			valid.add(new ExtendedDataEntity(dataEntity));
		}
		for (AbstractValidator validator : addValidators.getValidators()) {
			if (valid.isEmpty()) {
				break;
			}
			validator.initialize(entity, operation, option);
			validator.setDataEntities(valid.toArray(new ExtendedDataEntity[0]));
			Map<ExtendedDataEntity, String> billNos = new HashMap<>();
			valid.forEach(row -> billNos.put(row, row.getBillNo()));
			try {
				validator.validate();
			} catch (RuntimeException e) {
				// A validator that throws (any runtime exception) fails the whole operation with its message.
				result.addError(null, e.getMessage());
				return finish(result, false);
			}
			for (Map.Entry<ExtendedDataEntity, List<String>> error : validator.getValidateResult().entrySet()) {
				Object pk = error.getKey() == null ? null : error.getKey().getBillPkId();
				// A row label the validator set (setBillNo) goes with its errors, as the host lists them.
				String billNo = error.getKey() == null || Objects.equals(billNos.get(error.getKey()),
						error.getKey().getBillNo()) ? null : error.getKey().getBillNo();
				error.getValue().forEach(message -> result.addError(pk, billNo, message));
				valid.remove(error.getKey());
			}
		}
		if (valid.isEmpty()) {
			return finish(result, false);
		}

		BeforeOperationArgs before = new BeforeOperationArgs(valid);
		plugIns.forEach(p -> p.beforeExecuteOperationTransaction(before));
		if (before.isCancel()) {
			return finish(result, false);
		}
		DynamicObject[] rows = before.getDataEntities();
		Map<String, Map<Object, DynamicObject>> snapshot = Store.snapshot();
		try {
			BeginOperationTransactionArgs begin = new BeginOperationTransactionArgs(rows);
			plugIns.forEach(p -> p.beginOperationTransaction(begin));
			if (begin.isCancelOperation()) {
				Store.restore(snapshot);
				return finish(result, false);
			}
			rows = begin.getDataEntities();
			write(entity, operation, rows);
			EndOperationTransactionArgs end = new EndOperationTransactionArgs(rows);
			plugIns.forEach(p -> p.endOperationTransaction(end));
		} catch (RuntimeException e) {
			Store.restore(snapshot);
			result.addError(null, e.getMessage());
			return finish(result, false);
		}
		AfterOperationArgs after = new AfterOperationArgs(rows);
		plugIns.forEach(p -> p.afterExecuteOperationTransaction(after));
		return finish(result, true);
	}

	/**
	 * The operation's own write: save and submit write the rows (a new row gets the next id), delete removes
	 * them, enable and disable set {@code enable}. Other operations write nothing.
	 */
	private static void write(String entity, String operation, DynamicObject[] rows) {
		for (DynamicObject row : rows) {
			switch (operation) {
			case "save":
			case "submit":
				Object id = row.getPkValue();
				if (id == null || Long.valueOf(0L).equals(id)) {
					row.set("id", Store.nextId(entity));
				}
				Store.put(row);
				break;
			case "delete":
				Store.remove(entity, row.getPkValue());
				break;
			case "enable":
			case "disable":
				row.set("enable", "enable".equals(operation) ? "1" : "0");
				Store.put(row);
				break;
			default:
				break;
			}
		}
	}

	private static OperationResult finish(OperationResult result, boolean completed) {
		result.setSuccess(completed && result.getErrors().isEmpty());
		return result;
	}
}
