package kd.bos.permission.opplugin;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;

/**
 * 跳过互斥校验的操作插件
 */
public class SkipMutexHelperValidatePlugin extends AbstractOperationServicePlugIn {
    /**
     * Sets the ignoreValidation option to "true" while validators are being added, which makes
     * later steps skip the mutex check.
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        //set skip mutex validate bool
        this.getOption().setVariableValue("ignoreValidation", "true");
    }
}
