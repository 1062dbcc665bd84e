// Stand-in for the host platform's AbstractOperationServicePlugIn: the hooks the engine calls in the host's order.
package kd.bos.entity.plugin;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;

public abstract class AbstractOperationServicePlugIn {

	protected OperateOption operateOption;

	protected OperationResult operationResult;

	/**
	 * Called by the engine once, before any hook.
	 */
	public void initialize(OperateOption option, OperationResult result) {
		this.operateOption = option;
		this.operationResult = result;
	}

	public OperateOption getOption() {
		return operateOption;
	}

	public OperationResult getOperationResult() {
		return operationResult;
	}

	public void onPreparePropertys(PreparePropertysEventArgs e) {
	}

	public void onAddValidators(AddValidatorsEventArgs e) {
	}

	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
	}

	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
	}

	public void endOperationTransaction(EndOperationTransactionArgs e) {
	}

	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
	}
}
