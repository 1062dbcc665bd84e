/*
 * Rejects deletion of user-group role rows whose dimension lies outside the current user's
 * management range. validate collects the rows by primary key. delPermCheck then loads each row's
 * dimension type and id from perm_usrgrprole and reads the row-number and control-type data from
 * the option variables. checkDimManageRange groups the dimensions by type and asks
 * PermCtrlTypeService, once per type, which ids the user has permission for. Every row whose
 * dimension is not permitted gets a row label and an error message. Any exception during the check
 * is logged and replaced by a generic KDBizException.
 */
package kd.bos.permission.opplugin.validator.del.usrgrprole;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.StringUtils;
import kd.bos.permission.cache.helper.IsoDimHelper;
import kd.bos.permission.model.perm.Dim;
import kd.bos.permission.model.perm.PermCtrlType;
import kd.bos.permission.model.perm.req.permctrltype.GetHasPermPermCtrlObjReq;
import kd.bos.permission.model.perm.resp.permctrltype.GetHasPermPermCtrlObjResp;
import kd.bos.permission.service.AbstractPermissionServiceImpl;
import kd.bos.permission.service.permctrltype.PermCtrlTypeService;
import kd.bos.permission.util.PermissionServiceImplFactory;
import kd.bos.servicehelper.QueryServiceHelper;

public class UsrGrpRoleDelValidator extends AbstractValidator {
    private final static Log log = LogFactory.getLog(UsrGrpRoleDelValidator.class);

    private Map<String, String> getOptionVariables(){
        Map<String, String> variables = getOption().getVariables();
        variables = null == variables ? new HashMap<>(8) : variables;
        return variables;
    }

    @Override
    public void validate(){
        Map<Long, ExtendedDataEntity> extDataEntityMap = new HashMap<>(8);
        for (ExtendedDataEntity extendedDataEntity : this.dataEntities) {
            if(null == extendedDataEntity){
                continue;
            }

            Object billPkIdObj = extendedDataEntity.getBillPkId();
            if(null == billPkIdObj){
                continue;
            }

            // The cast requires the bill primary key to be a Long.
            Long billPkId = (Long) billPkIdObj;
            if(StringUtils.isEmpty(billPkId)){
                continue;
            }

            // If two entities share a primary key, the later one replaces the earlier one.
            extDataEntityMap.put(billPkId, extendedDataEntity);
        }

        try {
            // Failures are wrapped in a generic message; the underlying detail appears only in the
            // log.
            delPermCheck(extDataEntityMap);
        }catch (Exception e){
            log.error("UsrGrpRoleDelValidator.validate error.", e);
            throw new KDBizException("UsrGrpRoleDelValidator.validate error.");
        }
    }

    private void delPermCheck(Map<Long, ExtendedDataEntity> extDataEntityMap) throws Exception {
        Set<Long> billPkIdSet = new HashSet<>(extDataEntityMap.keySet());
        if(null == billPkIdSet || billPkIdSet.isEmpty()){
            return ;
        }

        Map<String, Dim> billPkIdDimMap = new HashMap<>(8);
        // Reads dimtype and dimid_id for the selected ids. Rows not found in the table produce no
        // entry, so they are never rejected.
        try (DataSet ds = QueryServiceHelper.queryDataSet("UsrGrpRoleDelValidator.delPermCheck", "perm_usrgrprole",
                "id,usrgrpid_id, dimtype, dimid_id",
                new QFilter[]{new QFilter("id", "in", billPkIdSet)}, "")) {
            while (ds.hasNext()) {
                Row row = ds.next();
                Long id = row.getLong("id");
                ExtendedDataEntity extendedDataEntity = extDataEntityMap.get(id);
                if(null == extendedDataEntity){
                    continue;
                }

                Object billPkIdObj = extendedDataEntity.getBillPkId();
                if(null == billPkIdObj){
                    continue;
                }

                // Converted to a string because billPkIdDimMap and permPkRowNumMap are both looked
                // up by the string form of the key.
                String billPkId = String.valueOf(billPkIdObj);
                if(StringUtils.isEmpty(billPkId)){
                    continue;
                }

                String dimType = row.getString("dimtype");
                Long dimId = row.getLong("dimid_id");
                // Rows with no dimension type or a non-positive dimension id are left out, so they
                // always pass.
                if(StringUtils.isEmpty(dimType) || null == dimId || dimId <= 0 ){
                    continue;
                }
                billPkIdDimMap.put(billPkId, new Dim(dimType, dimId, false));
            }
        }

        long currUserId = RequestContext.get().getCurrUserId();

        // 要产出的行号
        Map<String, String> variables = getOptionVariables();
        String permPkRowNumMapStr = variables.get("permPkRowNumMap");
        // The variable must be present, because parsing fails without it. It maps each primary-key
        // string to a zero-based row index, which is used for the row label.
        Map<String, Integer> permPkRowNumMap = new ObjectMapper().readValue(permPkRowNumMapStr, new TypeReference<HashMap<String, Integer>>() {});

        //权限控制类型及各维度类型的有权维度结果
        String permCtrlTypeMapStr = variables.get("permCtrlTypeMap");
        String dimHasPermDimResultMapStr = variables.get("dimHasPermDimResultMap");

        checkDimManageRange(billPkIdDimMap, currUserId , permPkRowNumMap, permCtrlTypeMapStr, dimHasPermDimResultMapStr);
    }

    // 维度管辖范围校验
    private void checkDimManageRange(Map<String, Dim> billPkIdDimMap, long currUserId, Map<String, Integer> permPkRowNumMap,
                                     String permCtrlTypeMapStr, String dimHasPermDimResultMapStr) throws Exception {
        if(null == billPkIdDimMap || billPkIdDimMap.isEmpty()){
            return ;
        }

        // Dim values are put in a set so that rows sharing a dimension are checked only once,
        // according to Dim's equality.
        Set<Dim> want2DelDimSet = billPkIdDimMap.values().stream().collect(Collectors.toSet());  //去重
        if(null == want2DelDimSet || want2DelDimSet.isEmpty()){
            return;
        }


        // Groups the ids by dimension type, so rows (A,5), (A,7) and (B,5) become {A:[5,7], B:[5]}
        // and need one service call per type.
        Map<String, Set<Long>> want2DelDimTypeIdSetMap = new HashMap<>(8);
        for (Dim dim : want2DelDimSet) {
            String dimType = dim.getDimType();
            Long dimId = dim.getDimId();
            if(StringUtils.isEmpty(dimType) || null == dimId || Objects.equals(0L, dimId)){
                continue;
            }
            want2DelDimTypeIdSetMap.computeIfAbsent(dim.getDimType(), k -> new HashSet<>(8))
                    .add(dim.getDimId());
        }
        if(null == want2DelDimTypeIdSetMap || want2DelDimTypeIdSetMap.isEmpty()){
            return;
        }

        // 各维度类型下无权维度的错误提示信息
        Map<String, Map<Long, String>> dimErrorMsgMap = new HashMap<>(8);
        // When the option variable is empty, the control types come from IsoDimHelper instead.
        // They are used here only to get the type's display name for messages.
        Map<String, PermCtrlType> permCtrlTypeMap = StringUtils.isEmpty(permCtrlTypeMapStr) ?
                IsoDimHelper.getEntPermCtrlTypeMap(null) :
                new ObjectMapper().readValue(permCtrlTypeMapStr, new TypeReference<HashMap<String, PermCtrlType>>(){});
        permCtrlTypeMap = null == permCtrlTypeMap ? new HashMap<>(0) : permCtrlTypeMap;

        for (Map.Entry<String,Set<Long>>  want2DelDimTypeIdSet: want2DelDimTypeIdSetMap.entrySet()) {
            String dimType = want2DelDimTypeIdSet.getKey();
            Set<Long> want2DelDimIdSet = want2DelDimTypeIdSet.getValue();
            if((StringUtils.isEmpty(dimType) || null == want2DelDimIdSet || want2DelDimIdSet.isEmpty() )){
                continue;
            }
            GetHasPermPermCtrlObjReq hasPermPermCtrlObjReq =
                    new GetHasPermPermCtrlObjReq(dimType, currUserId, want2DelDimIdSet, null);

            GetHasPermPermCtrlObjResp hasPermDimResult =
                    PermCtrlTypeService.getAdminHasPermPermCtrlObj(hasPermPermCtrlObjReq);
            if(null == hasPermDimResult){
                hasPermDimResult = new GetHasPermPermCtrlObjResp();
            }

            // If the user holds every dimension of this type, none of its ids are reported.
            if(hasPermDimResult.isHasAllDimPerm()){
                continue;
            }

            Set<Dim> hasPermDimSet = hasPermDimResult.getHasPermDimSet();
            Set<Long> hasPermDimIdSet = null == hasPermDimSet ? new HashSet<>(0) :
                    hasPermDimSet.stream().map(Dim::getDimId).collect(Collectors.toSet());

            // Finds the ids the user lacks: wanting {5,7} while permitted {5} gives {7}.
            Sets.SetView<Long> noPerm2DelDimIdSet =  Sets.difference(want2DelDimIdSet, hasPermDimIdSet);
            if(null == noPerm2DelDimIdSet || noPerm2DelDimIdSet.isEmpty()){
                continue;
            }

            // Loads dimension details to get display names. An id that getDimMap does not return
            // produces no message, so its row passes.
            Map<Long, kd.bos.permission.cache.model.Dim> dimMap = IsoDimHelper.getDimMap(new ArrayList<>(noPerm2DelDimIdSet), dimType);
            for (Long one : noPerm2DelDimIdSet) {
                kd.bos.permission.cache.model.Dim dim = dimMap.get(one);
                if(null == dim){
                    continue;
                }
                String innerDimType = dim.getDimType();
                Long innerDimId = dim.getDimId();
                if(StringUtils.isEmpty(innerDimType) || null == innerDimId || Objects.equals(0L, innerDimId)){
                    continue;
                }
                String dimName = null == dim ? "" : dim.getDimName();
                String dimTypeName = null == permCtrlTypeMap.get(dimType) ? "" : permCtrlTypeMap.get(dimType).getName();
                // Messages are keyed by the type and id that getDimMap reports. The format inserts
                // the type name twice and the dimension name once.
                dimErrorMsgMap.computeIfAbsent(innerDimType, k-> new HashMap<>(8))
                        .put(innerDimId, String.format(ResManager.loadKDString("删除失败，%1$s“%2$s”不在管理员“%3$s管辖范围”内。","UserRoleDelValidator_1",
                                                "bos-permission-opplugin"), dimTypeName, dimName, dimTypeName));
            }
        }

        if(null == dimErrorMsgMap || dimErrorMsgMap.isEmpty()){
            return;
        }

        // Second pass over all entities. A row gets an error only when a message exists for both
        // its dimension type and its dimension id.
        for (ExtendedDataEntity value : dataEntities) {
            if(null == value || null == value.getBillPkId() || StringUtils.isEmpty(String.valueOf(value.getBillPkId()))){
                continue;
            }

            String billPkId = String.valueOf(value.getBillPkId());

            Dim dim = billPkIdDimMap.get(billPkId);
            if(null != dim){
                if(StringUtils.isEmpty(dim.getDimType()) || null == dim.getDimId() || Objects.equals(0L, dim.getDimId())){
                    continue;
                }

                String dimType = dim.getDimType();
                Map<Long, String> dimIdErrorMsgMap = dimErrorMsgMap.get(dimType);
                if(null == dimIdErrorMsgMap || dimIdErrorMsgMap.isEmpty()){
                    continue;
                }
                Long dimId = dim.getDimId();
                String errorMsg = dimIdErrorMsgMap.get(dimId);
                // 该行的维度在管辖范围内，无需报错
                if(null == errorMsg){
                    continue;
                }
                // Replaces the entity's bill number with a row label built from the zero-based
                // index plus one, so index 0 shows as row 1. Every rejected row's key must
                // therefore be in permPkRowNumMap.
                value.setBillNo(String.format(ResManager.loadKDString("第%1$s行", "UserRoleDelValidator_4",
                        "bos-permission-opplugin"), permPkRowNumMap.get(billPkId) + 1));
                addErrorMessage(value, errorMsg);
            }
        }
    }

    private static AbstractPermissionServiceImpl getPermissionService() {
        return (AbstractPermissionServiceImpl) PermissionServiceImplFactory.getImpl(null);
    }
}
