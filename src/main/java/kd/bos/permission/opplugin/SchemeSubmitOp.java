package kd.bos.permission.opplugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.cache.model.EncryptionScheme;
import kd.bos.permission.service.scheme.EncryptSchemeService;
import kd.bos.service.ServiceFactory;
import kd.bos.util.ExceptionUtils;

/**
 * 加密方案提交操作插件
 *
 */
public class SchemeSubmitOp extends AbstractOperationServicePlugIn {

    private static final Log LOG = LogFactory.getLog(SchemeSubmitOp.class);
    private static final String SYSTEM_TYPE = "bos-permission-opplugin";

    /**
     * 校验并设置每个加密方案的key，存在失败的单据时取消操作，只保留成功的单据
     *
     * @param e 事务开始事件参数
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        //通过eventArg获取到要操作的单据数据集合
        DynamicObject[] dataEntities = e.getDataEntities();
        // An empty or missing entity array exits before any service lookup, leaving the operation
        // result untouched.
        if (dataEntities == null || dataEntities.length <= 0) {
            return;
        }
        EncryptSchemeService service = (EncryptSchemeService) ServiceFactory.getService("EncryptSchemeService");
        List<DynamicObject> errorDataEntities = new ArrayList<>(dataEntities.length);
        List<DynamicObject> successDataEntities = new ArrayList<>(dataEntities.length);
        for (DynamicObject dataEntity : dataEntities) {
            setSchemeKey(errorDataEntities, successDataEntities, dataEntity, service);
        }
        // One failed scheme cancels the whole operation and marks the result failed, while the
        // entity set is narrowed to the passing ones; the per-entity errors were already added to
        // the operation result.
        if (!errorDataEntities.isEmpty()) {
            e.setCancelOperation(true);
            // 取消后整体操作失败，失败的详情信息从getOperationResult()中获取
            getOperationResult().setSuccess(false);
            e.setDataEntities(successDataEntities.toArray(new DynamicObject[0]));
        }
    }

    private OperateErrorInfo createOperateErrorInfo(Object pkId, String errorMsg) {
        OperateErrorInfo info = new OperateErrorInfo("", ErrorLevel.Error, pkId);
        info.setMessage(errorMsg);
        return info;
    }

    /**
     * 设置加密方案的key，并且判断加解密算法是否可用
     *
     * @param errorDataEntities  校验失败的单据
     * @param successDataEntities 校验通过的单据
     * @param dataEntity
     * @param service
     */
    private void setSchemeKey(List<DynamicObject> errorDataEntities,
                              List<DynamicObject> successDataEntities,
                              DynamicObject dataEntity,
                              EncryptSchemeService service) {
        try {
            EncryptionScheme scheme = getScheme(dataEntity);
            String schemeKey = service.getSchemeKey(scheme);
            if (StringUtils.isBlank(schemeKey)) {
                setErrorMsg(errorDataEntities, dataEntity);
                return;
            }
            long schemeId = dataEntity.getLong("id");
            String length = dataEntity.getString("length");
            String algorithm = dataEntity.getString("algorithm");
            // The work key is derived from the scheme id plus the scheme key, so a blank scheme
            // key is rejected before this call.
            String workKey = service.getWorkKey(schemeId, schemeKey);
            // A trial encryption of a fixed sample text checks that the configured algorithm and
            // key length actually run in this environment before the key is stored.
            JSONObject supportResult = service.encrypt(workKey, algorithm, Integer.parseInt(length)
                    , ResManager.loadKDString("数据测试", "SchemeSubmitOp_0", SYSTEM_TYPE));
            LOG.debug(String.format(ResManager.loadKDString("加密方案提交测试结果：%1$s", "SchemeSubmitOp_4", SYSTEM_TYPE)
                    , JSON.toJSONString(supportResult)));
            // The result must carry a "success" field; if it is absent the unboxing throws and the
            // catch below records the scheme as failed.
            boolean isSupport = supportResult.getBoolean("success");
            if (!isSupport) {
                String errorMsg = String.format(ResManager.loadKDString("提交失败，当前环境暂不支持密钥长度为%1$s的[%2$s]加密算法。"
                        , "SchemeSubmitOp_1", SYSTEM_TYPE), length, algorithm);
                setErrorMsg(errorDataEntities, dataEntity, errorMsg);
                return;
            }
            // 有效性校验通过，设置schemeKey
            dataEntity.set("scheme_key", schemeKey);
            successDataEntities.add(dataEntity);
        } catch (Exception ex) {
            LOG.error(String.format(ResManager.loadKDString("加密方案id失败，原因：%1$s", "SchemeSubmitOp_3", SYSTEM_TYPE)
                    , ExceptionUtils.getExceptionStackTraceMessage(ex)));
            setErrorMsg(errorDataEntities, dataEntity);
        }
    }

    /**
     * Uses the generic message that points the user at the log.
     */
    private void setErrorMsg(List<DynamicObject> errorDataEntities, DynamicObject dataEntity) {
        String errorMsg = ResManager.loadKDString("提交失败，请检查日志。", "SchemeSubmitOp_2", SYSTEM_TYPE);
        setErrorMsg(errorDataEntities, dataEntity, errorMsg);
    }

    /**
     * Records the error against the entity's primary key in the operation result and also adds the
     * entity to the error list that the caller uses to decide on cancelling.
     */
    private void setErrorMsg(List<DynamicObject> errorDataEntities, DynamicObject dataEntity, String errorMsg) {
        OperateErrorInfo info = createOperateErrorInfo(dataEntity.getPkValue(), errorMsg);
        getOperationResult().addErrorInfo(info);
        errorDataEntities.add(dataEntity);
    }

    /**
     * Copies the form fields into the service model; length is parsed with parseInt, so a blank or
     * non-numeric value throws here.
     */
    private EncryptionScheme getScheme(DynamicObject dataEntity) {
        EncryptionScheme scheme = new EncryptionScheme();
        scheme.setPkId(dataEntity.getLong("id"));
        scheme.setNumber(dataEntity.getString("number"));
        scheme.setName(dataEntity.getString("name"));
        scheme.setAlgorithm(dataEntity.getString("algorithm"));
        scheme.setLength(Integer.parseInt(dataEntity.getString("length")));
        scheme.setSource(dataEntity.getString("source"));
        scheme.setTrustDataKey(dataEntity.getString("trust_data_key_tag"));
        return scheme;
    }
}
